/*
 * Plays the Movie under extra "Movie1" and exposes its adapter through a companion field shared by
 * every instance, so the latest one created wins.
 */
package simon.kaelae.tvrecommendation

import android.os.Bundle

import androidx.leanback.media.MediaPlayerAdapter

/**
 * Pane 1 of PlaybackActivityFOURoriginal, playing extra "Movie1".
 */
class PlaybackVideoFragment1 : PlaybackVideoFragment() {
    override val movieExtra = "Movie1"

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
