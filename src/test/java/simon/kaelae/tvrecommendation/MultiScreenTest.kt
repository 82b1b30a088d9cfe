/*
 * Robolectric tests for the multi-screen players. Most cases reach a player activity through the
 * intent the browse grid's card starts, then read the ExoPlayer held in the static player field of
 * each of PlaybackVideoExoFragment1 to 4. The assertions expect only one pane to be heard at a
 * time, so they compare the list of pane volumes, where exactly one entry is 1f. D-pad key-up
 * events, touches and double taps drive the changes. The last case instead passes four Movies
 * straight to the MediaPlayer-based four-pane activity.
 */
package simon.kaelae.tvrecommendation

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.fragment.app.FragmentActivity
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MultiScreenTest {
    @Before
    fun setUp() {
        Web.reset()
        seedDatabase()
    }

    /** The intent the grid's multi-screen card sends. */
    private fun multiScreen(title: String): Intent {
        val browse = launch().get().browse()
        // The intent started by launch itself is taken and dropped first, so the one returned
        // below comes from the click.
        nextStarted()
        browse.click(Movie(11, title, "x", "", "", ""))
        return nextStarted()!!
    }

    /**
     * setup() runs create, start and resume. idle() then runs the work those steps posted before
     * any assertion reads the players.
     */
    private fun <T : FragmentActivity> start(type: Class<T>, intent: Intent): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    /**
     * The !! operators make the test fail with a NullPointerException if the player has no media
     * item or playback properties.
     */
    private fun uri(player: SimpleExoPlayer) = player.currentMediaItem!!.playbackProperties!!.uri.toString()

    /**
     * Volumes are listed in pane order 1 to 4. Two- and three-pane cases use only the first two or
     * three entries.
     */
    private fun volumes() = listOf(PlaybackVideoExoFragment1.player, PlaybackVideoExoFragment2.player, PlaybackVideoExoFragment3.player, PlaybackVideoExoFragment4.player).map { it.volume }

    /**
     * Only ACTION_UP is dispatched, because these cases check pane switching on key-up alone.
     */
    private fun keyUp(activity: FragmentActivity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test
    fun fourPanesPlayTheirChannelsWithTheFirstHeard() {
        val activity = start(PlaybackActivityFOUR::class.java, multiScreen("多台同播(預設)"))
        // With the default portrait configuration, the panes' parent LinearLayout is vertical.
        assertEquals(LinearLayout.VERTICAL, (activity.findViewById<View>(R.id.fragment1).parent as LinearLayout).orientation)
        assertEquals("http://127.0.0.1/332.m3u8", uri(PlaybackVideoExoFragment1.player))
        assertEquals(MovieList.list[8].videoUrl, uri(PlaybackVideoExoFragment3.player))
        assertEquals(MovieList.list[9].videoUrl, uri(PlaybackVideoExoFragment4.player))
        // Pane 1 is heard first. In this sequence each arrow key passes the sound to the next
        // pane, whatever its direction: Right goes from 1 to 2, Left from 2 to 3, Down from 3 to
        // 4.
        assertEquals(listOf(1f, 0f, 0f, 0f), volumes())
        keyUp(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(listOf(0f, 1f, 0f, 0f), volumes())
        keyUp(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(listOf(0f, 0f, 1f, 0f), volumes())
        keyUp(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf(0f, 0f, 0f, 1f), volumes())
    }

    @Test
    fun twoAndThreePanesFollowTheOrientationAndMoveTheSound() {
        // commit() writes synchronously, so the pane count and pane 2's custom title and URL are
        // stored before the activity is built.
        prefs().edit().putString("numberofscreen", "2格").putString("tv2_title", "Mine").putString("tv2_url", "http://127.0.0.1/mine.m3u8").commit()
        // The "+land" qualifier switches the configuration to landscape, so the pane layout is
        // expected to be horizontal.
        RuntimeEnvironment.setQualifiers("+land")
        val two = start(PlaybackActivityTWO::class.java, multiScreen("多台同播(自定)"))
        assertEquals(LinearLayout.HORIZONTAL, (two.findViewById<View>(R.id.fragment1).parent as LinearLayout).orientation)
        assertEquals("http://127.0.0.1/mine.m3u8", uri(PlaybackVideoExoFragment2.player))
        assertEquals(listOf(1f, 0f), volumes().take(2))
        keyUp(two, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf(0f, 1f), volumes().take(2))

        // The landscape qualifier stays in force. Only the pane count changes for the second
        // activity.
        prefs().edit().putString("numberofscreen", "3格").commit()
        val three = start(PlaybackActivityTHREE::class.java, multiScreen("多台同播(自定)"))
        assertEquals(LinearLayout.HORIZONTAL, (three.findViewById<View>(R.id.fragment3).parent as LinearLayout).orientation)
        // The new three-pane activity starts with pane 1 heard. Left moves the sound to pane 2 and
        // Down to pane 3. Up then wraps it back to pane 1.
        keyUp(three, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(listOf(0f, 1f, 0f), volumes().take(3))
        keyUp(three, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf(0f, 0f, 1f), volumes().take(3))
        keyUp(three, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(listOf(1f, 0f, 0f), volumes().take(3))
    }

    /**
     * The down time is taken as now and the event time is time ms later, so an ACTION_DOWN with
     * time 0 starts a press and an ACTION_UP with time 1000 ends a one-second press.
     */
    private fun touch(view: View, action: Int, time: Long) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + time, action, 10f, 10f, 0))
    }

    @Test
    fun touchingAPaneGivesItTheSoundAndItsGesturesOpenOrChangeTheChannel() {
        val activity = start(PlaybackActivityFOUR::class.java, multiScreen("多台同播(預設)"))
        val pane3 = activity.findViewById<View>(R.id.fragment3).findViewById<PlayerView>(R.id.player_view)
        // A touch-down on pane 3 gives it the sound at once, before any gesture completes.
        touch(pane3, MotionEvent.ACTION_DOWN, 0)
        assertEquals(listOf(0f, 0f, 1f, 0f), volumes())
        // Advancing the main looper by one second while the press is held starts the full-screen
        // PlaybackActivity for pane 3's channel, list[8].
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val full = nextStarted()!!
        assertEquals(PlaybackActivity::class.java.name, full.component!!.className)
        assertEquals(MovieList.list[8].title, full.movie().title)
        touch(pane3, MotionEvent.ACTION_UP, 1000)

        // The double-tap menu lists channels and ends with "立法會直播". Clicking item 7 stores list[7]
        // as pane 3's tv3_title and tv3_url, and the activity finishes.
        val menu = doubleTap(pane3)
        assertEquals("立法會直播", menu.menu.getItem(menu.menu.size() - 1).title.toString())
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(7))
        assertEquals(MovieList.list[7].title, prefs().getString("tv3_title", ""))
        assertEquals(MovieList.list[7].videoUrl, prefs().getString("tv3_url", ""))
        assertTrue(activity.isFinishing)
    }

    /**
     * This sends down, up 50 ms later, then a second down 100 ms later, which completes the double
     * tap. idle() lets the popup show before the latest PopupMenu is read.
     */
    private fun doubleTap(pane: View): android.widget.PopupMenu {
        touch(pane, MotionEvent.ACTION_DOWN, 0)
        touch(pane, MotionEvent.ACTION_UP, 50)
        touch(pane, MotionEvent.ACTION_DOWN, 100)
        idle()
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    @Test
    fun paneMenusOfferOnlyLiveChannelsThatHaveAUrl() {
        // Two FB titles are stored but only one FB URL, so only Live1 has a URL. Each pane's menu
        // is expected to show exactly one "FB" entry.
        prefs().edit().putString("name", ",Mine").putString("url", ",http://127.0.0.1/mine.m3u8")
            .putString("fb_title", "Live1,Live2").putString("fb_url", "http://127.0.0.1/live1.m3u8").commit()
        val activity = start(PlaybackActivityFOUR::class.java, multiScreen("多台同播(預設)"))
        for (pane in listOf(R.id.fragment1, R.id.fragment4)) {
            val menu = doubleTap(activity.findViewById<View>(pane).findViewById<PlayerView>(R.id.player_view)).menu
            assertEquals(listOf("FB 直播中:Live1"), (0 until menu.size()).map { menu.getItem(it).title.toString() }.filter { it.startsWith("FB") })
        }
    }

    @Test
    fun fourScreenSettingSavesEachPaneFromOneEntry() {
        // Pane 2's stored title preselects list[5] in the top-right spinner.
        prefs().edit().putString("tv2_title", MovieList.list[5].title).commit()
        val browse = launch().get().browse()
        nextStarted()
        browse.click(Movie(13, "多台同播設定", "x", "", "", ""))
        // The settings activity is built from the intent the card with id 13 started.
        val screen = Robolectric.buildActivity(fourScreenSetting::class.java, nextStarted()!!).setup().get()
        assertEquals(MovieList.list[5].title, screen.findViewById<Spinner>(R.id.topright).selectedItem)
        assertEquals("4格", screen.findViewById<Spinner>(R.id.numberofscreen).selectedItem)
        // Index 1 of the screen-count spinner is saved as "3格", and index 11 of the lower-left
        // spinner as tv3_title "立法會直播". Spinners left untouched still save their selections, so
        // tv2_func comes from list[5] and tv1_title from list[0].
        screen.findViewById<Spinner>(R.id.numberofscreen).setSelection(1)
        screen.findViewById<Spinner>(R.id.lowerleft).setSelection(11)
        screen.findViewById<Button>(R.id.save).performClick()
        assertEquals("3格", prefs().getString("numberofscreen", ""))
        assertEquals("立法會直播", prefs().getString("tv3_title", ""))
        assertEquals(MovieList.list[5].func, prefs().getString("tv2_func", ""))
        assertEquals(MovieList.list[0].title, prefs().getString("tv1_title", ""))
    }

    @Test
    fun originalFourPlayerShowsItsPanesAndMovesTheSound() {
        val intent = Intent()
        // Movies list[7] to list[10] go into the extras Movie1 to Movie4. Each URL gets registered
        // ShadowMediaPlayer media info (duration 1000, preparation delay 0) so its MediaPlayer can
        // accept that data source.
        for (n in 1..4) {
            val movie = MovieList.list[6 + n]
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(movie.videoUrl)), ShadowMediaPlayer.MediaInfo(1000, 0))
            intent.putExtra("Movie$n", movie)
        }
        val activity = start(PlaybackActivityFOURoriginal::class.java, intent)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment4) is PlaybackVideoFragment4)
        // Right moves the sound from pane 1 to pane 2. This is checked through the left volume of
        // each fragment's shadowed MediaPlayer.
        keyUp(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(1f, shadowOf(PlaybackVideoFragment2.playerAdapter.mediaPlayer).leftVolume)
        assertEquals(0f, shadowOf(PlaybackVideoFragment1.playerAdapter.mediaPlayer).leftVolume)
    }
}
