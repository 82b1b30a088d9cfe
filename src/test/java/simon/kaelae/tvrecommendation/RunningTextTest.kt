/*
 * Robolectric tests for PlaybackActivity_runningtext, which plays the local channels stored under
 * the Firebase "mych" node and shows one marquee text for each playlist entry. setUp writes two
 * channels there and then calls launch. Channel 1 has two comma-separated streams, titles and
 * texts, with its text switched on. Channel 2 has a single HLS stream, with its text switched off.
 * Tests that rewrite part of the node call launch again before opening a channel. The open helper
 * reads the channel's stream from the localch_stream<id> preference.
 */
package simon.kaelae.tvrecommendation

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RunningTextTest {
    @Before
    fun setUp() {
        Web.reset()
        seedDatabase()
        // Each channel's values sit under keys ending in its number, such as runningtext1 or
        // stream2. Each value is a comma-separated list, one entry per playlist window.
        FirebaseDatabase.getInstance().getReference("mych").setValue(mapOf("number_of_ch" to 2, "toggle" to "on", "row_name" to "我城",
            "name_array" to "A,B", "logo_array" to "l1,l2",
            "runningtext" to mapOf("runningtext1" to "first,second", "runningtext2" to "b"),
            "runningtext_toggle" to mapOf("runningtext_toggle1" to "on", "runningtext_toggle2" to "off"),
            "stream" to mapOf("stream1" to "http://drive.google.com/open?id=1,http://drive.google.com/open?id=2", "stream2" to "http://127.0.0.1/b.m3u8"),
            "stream_title" to mapOf("stream_title1" to "Clip 1,Clip 2", "stream_title2" to "B")))
        launch()
    }

    /** The intent the local channel card sends. */
    private fun open(id: Int): ActivityController<PlaybackActivity_runningtext> {
        val browse = launch().get().browse()
        nextStarted()
        browse.click(Movie(id, "AB"[id - 1].toString(), "我城", "", prefs().getString("localch_stream$id", "")!!, ""))
        val controller = Robolectric.buildActivity(PlaybackActivity_runningtext::class.java, nextStarted()!!).setup()
        idle()
        return controller
    }

    /**
     * Reads the URI of a given timeline window, so entries other than the current one can be
     * checked.
     */
    private fun uri(player: Player, window: Int) = player.currentTimeline.getWindow(window, Timeline.Window()).mediaItem.playbackProperties!!.uri.toString()

    /**
     * The !! makes the test fail if the PlayerView has no player attached.
     */
    private fun PlaybackActivity_runningtext.player() = findViewById<PlayerView>(R.id.player_view).player!!

    @Test
    fun hlsLocalChannelPlaysAndHidesItsSwitchedOffText() {
        // The delayed answer keeps the player buffering after the lifecycle is cycled. Channel 2's
        // text toggle is "off", so the marquee is hidden.
        Web.answer("http://127.0.0.1/b.m3u8", "", delay = 1000)
        val controller = open(2)
        val activity = controller.get()
        assertEquals("http://127.0.0.1/b.m3u8", activity.player().currentMediaItem!!.playbackProperties!!.uri.toString())
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.MarqueeText).visibility)
        controller.pause().stop().restart().start().resume()
        assertEquals(Player.STATE_BUFFERING, activity.player().playbackState)
    }

    @Test
    fun funcChannelsPlayTheirResolvedStream() {
        // The intent is built directly with a built-in Movie and localch_id 2. With location "HK",
        // list[12] must send a request carrying its channel number.
        val activity = Robolectric.buildActivity(PlaybackActivity_runningtext::class.java, Intent().putExtra("Movie", MovieList.list[0]).putExtra("localch_id", 2)).setup().get()
        idle()
        assertEquals("http://127.0.0.1/332.m3u8", activity.player().currentMediaItem!!.playbackProperties!!.uri.toString())
        prefs().edit().putString("location", "HK").commit()
        Robolectric.buildActivity(PlaybackActivity_runningtext::class.java, Intent().putExtra("Movie", MovieList.list[12]).putExtra("localch_id", 2)).setup()
        waitFor { Web.requests.any { it.contains("\"channelno\":\"096\"") } }
        assertTrue(Web.requests.any { it.contains("\"channelno\":\"096\"") })
    }

    @Test
    fun windowsPastTheTitlesAndTextsPlayWithEmptyOnes() {
        // Titles and texts are cut to one entry while two streams remain. The second window still
        // plays, and its marquee text is empty.
        FirebaseDatabase.getInstance().getReference("mych/stream_title/stream_title1").setValue("Clip 1")
        FirebaseDatabase.getInstance().getReference("mych/runningtext/runningtext1").setValue("first")
        launch()
        val activity = open(1).get()
        val player = activity.player()
        waitFor { player.currentTimeline.windowCount == 2 }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_DOWN))
        waitFor { player.currentWindowIndex == 1 }
        assertEquals("", activity.findViewById<TextView>(R.id.MarqueeText).text.toString())
    }

    @Test
    fun progressivePlaylistLoopsAndEachWindowShowsItsText() {
        // Channel 1 shows "first" and plays its first link as a download URL. CHANNEL_DOWN moves
        // to window 1, which shows "second" and toasts "Clip 2". nextWindowIndex returning 0 there
        // shows that the playlist loops.
        val activity = open(1).get()
        val player = activity.player()
        val marquee = activity.findViewById<TextView>(R.id.MarqueeText)
        assertEquals(View.VISIBLE, marquee.visibility)
        assertEquals("first", marquee.text.toString())
        waitFor { player.currentTimeline.windowCount == 2 }
        assertEquals("http://drive.google.com/uc?export=download&id=1", player.currentMediaItem!!.playbackProperties!!.uri.toString())
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_DOWN))
        waitFor { marquee.text.toString() == "second" }
        assertEquals("second", marquee.text.toString())
        assertEquals("Clip 2", ShadowToast.getTextOfLatestToast())
        assertEquals("http://drive.google.com/uc?export=download&id=2", player.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertEquals(0, player.nextWindowIndex)
    }

    @Test
    fun anotherPlayerAppGetsTheStreamThroughAChooser() {
        prefs().edit().putString("player", "otherplayer").commit()
        open(2)
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("http://127.0.0.1/b.m3u8", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.data.toString())
    }

    @Test
    fun youtubeEntriesAreResolvedOrReplacedByTheFallback() {
        // The page answer, delayed by 300 ms, lists two format URLs, and the player takes the last
        // one. When an entry gets no answer, its window gets a Firebase Storage URL while the
        // resolved entry keeps its stream. When the only entry fails, a toast starts with that
        // entry's URL and a plus sign, and videoUrl_list[0] holds the fallback.
        Web.answer("https://www.youtube.com/watch?v=abc", """<script>var ytInitialPlayerResponse = {"streamingData":{"formats":[{"url":"http://127.0.0.1/low.mp4"},{"url":"http://127.0.0.1/high.mp4"}]}};</script>""", 300)
        FirebaseDatabase.getInstance().getReference("mych/stream/stream2").setValue("https://www.youtube.com/watch?v=abc")
        launch()
        val player = open(2).get().player()
        waitFor { player.currentMediaItem?.playbackProperties?.uri?.toString() == "http://127.0.0.1/high.mp4" }
        assertEquals("http://127.0.0.1/high.mp4", player.currentMediaItem!!.playbackProperties!!.uri.toString())

        FirebaseDatabase.getInstance().getReference("mych/stream/stream2").setValue("https://www.youtube.com/watch?v=abc,https://www.youtube.com/watch?v=gone")
        launch()
        val both = open(2).get().player()
        waitFor { both.currentTimeline.windowCount == 2 }
        assertEquals("http://127.0.0.1/high.mp4", uri(both, 0))
        assertTrue(uri(both, 1).startsWith("https://firebasestorage.googleapis.com/"))

        FirebaseDatabase.getInstance().getReference("mych/stream/stream2").setValue("https://www.youtube.com/watch?v=gone")
        launch()
        val activity = open(2).get()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("https://www.youtube.com/watch?v=gone+") == true }
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as PlaybackVideoExoFragment_runningtext
        assertTrue(fragment.videoUrl_list[0].startsWith("https://firebasestorage.googleapis.com/"))
    }
}
