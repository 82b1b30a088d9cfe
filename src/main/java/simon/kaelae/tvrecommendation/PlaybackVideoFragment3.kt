/*
 * Plays the Movie under extra "Movie3" and exposes its adapter through a companion field shared by
 * every instance, so the latest one created wins.
 */
package simon.kaelae.tvrecommendation

import android.os.Bundle

import androidx.leanback.media.MediaPlayerAdapter

/**
 * Pane 3 of PlaybackActivityFOURoriginal, playing extra "Movie3".
 */
class PlaybackVideoFragment3 : PlaybackVideoFragment() {
    override val movieExtra = "Movie3"

    companion object {
        lateinit var playerAdapter: MediaPlayerAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must follow super.onCreate, which creates mediaPlayerAdapter. Until then
        // playerAdapter is unset, and reading it throws.
        playerAdapter = mediaPlayerAdapter
    }
}
