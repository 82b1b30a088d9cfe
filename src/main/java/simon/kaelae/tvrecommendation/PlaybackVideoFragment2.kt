/*
 * Plays the Movie under extra "Movie2" and exposes its adapter through a companion field shared by
 * every instance, so the latest one created wins.
 */
package simon.kaelae.tvrecommendation

import android.os.Bundle

import androidx.leanback.media.MediaPlayerAdapter

/**
 * Pane 2 of PlaybackActivityFOURoriginal, playing extra "Movie2".
 */
class PlaybackVideoFragment2 : PlaybackVideoFragment() {
    override val movieExtra = "Movie2"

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
