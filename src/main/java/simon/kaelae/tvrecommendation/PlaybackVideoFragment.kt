package simon.kaelae.tvrecommendation

import android.net.Uri
import android.os.Bundle

import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.app.VideoSupportFragmentGlueHost
import androidx.leanback.media.MediaPlayerAdapter
import androidx.leanback.media.PlaybackTransportControlGlue

/**
 * The original player: leanback's video fragment with transport controls, playing the Movie in
 * the intent extra named by movieExtra.
 */
open class PlaybackVideoFragment : VideoSupportFragment() {
    open val movieExtra = "Movie"
    lateinit var mediaPlayerAdapter: MediaPlayerAdapter
    private lateinit var transportControlGlue: PlaybackTransportControlGlue<MediaPlayerAdapter>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The players' activities have an AppCompat theme: the controls add leanback's attributes.
        context!!.theme.applyStyle(R.style.Theme_Leanback, false)
        val (_, title, description, _, videoUrl, _) = activity?.intent?.getSerializableExtra(movieExtra) as Movie
        mediaPlayerAdapter = MediaPlayerAdapter(activity)
        transportControlGlue = PlaybackTransportControlGlue(activity, mediaPlayerAdapter)
        transportControlGlue.host = VideoSupportFragmentGlueHost(this)
        transportControlGlue.title = title
        transportControlGlue.subtitle = description
        transportControlGlue.playWhenPrepared()
        mediaPlayerAdapter.setDataSource(Uri.parse(videoUrl))
    }

    override fun onPause() {
        super.onPause()
        transportControlGlue.pause()
    }
}
