/*
 * Robolectric tests for the single-channel PlaybackActivity. Each case builds the activity from an
 * intent carrying a Movie, either one the browse grid started or one made directly, then reads the
 * URI in PlaybackVideoExoFragment's static player. Web.answer registers canned responses and
 * Web.requests lists what was sent. Cases whose stream is resolved in the background therefore
 * poll with waitFor before asserting. Other cases cover remote keys, the long-press channel list,
 * picture-in-picture on a phone versus finishing on a TV, and handing the stream to a chooser or
 * to the MediaPlayer fragment.
 */
package simon.kaelae.tvrecommendation

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.KeyEvent
import com.google.android.exoplayer2.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @Before
    fun setUp() {
        Web.reset()
        seedDatabase()
    }

    /** The intent the grid sends for [card]. */
    private fun clicked(card: Movie): Intent {
        val browse = launch().get().browse()
        nextStarted()
        browse.click(card)
        return nextStarted()!!
    }

    /**
     * Returns the controller rather than the activity, so a test can drive lifecycle steps later.
     */
    private fun play(intent: Intent): ActivityController<PlaybackActivity> {
        val controller = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup()
        idle()
        return controller
    }

    /**
     * Every step is null-safe, so this returns null instead of throwing before a media item is
     * set. The waitFor conditions rely on that.
     */
    private fun playing() = PlaybackVideoExoFragment.player.currentMediaItem?.playbackProperties?.uri?.toString()

    /**
     * Sends both down and up because some keys act on down and others only on up. idle() then runs
     * what the key posted.
     */
    private fun key(activity: PlaybackActivity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    @Test
    fun cardPlaysItsUrlAndFuncChannelsTheirPreference() {
        // The stream's answer is delayed by 1000 ms, so the player is still loading after the
        // lifecycle is cycled.
        Web.answer("http://127.0.0.1/radio3.m3u8", "", delay = 1000)
        val controller = play(clicked(Movie(3, "RTHK 3", "", "", "http://127.0.0.1/radio3.m3u8", "")))
        assertEquals("http://127.0.0.1/radio3.m3u8", playing())
        // Pausing, stopping, restarting and resuming must leave the player buffering again, not
        // idle.
        controller.pause().stop().restart().start().resume()
        assertEquals(Player.STATE_BUFFERING, PlaybackVideoExoFragment.player.playbackState)
        // The first built-in channel plays the URL seeded for it.
        play(clicked(MovieList.list[0]))
        assertEquals("http://127.0.0.1/332.m3u8", playing())
    }

    @Test
    fun hongKongChannelsAskTheirApiForTheStream() {
        // With location "HK", this channel fetches its stream by POSTing its channel number to the
        // API. It plays the first entry of the JSON's adaptive HLS list.
        prefs().edit().putString("location", "HK").commit()
        Web.answer("https://api.viu.now.com/p8/2/getLiveURL", """{"asset":{"hls":{"adaptive":["http://127.0.0.1/viu.m3u8"]}}}""")
        play(clicked(MovieList.list[3]))
        waitFor { playing() == "http://127.0.0.1/viu.m3u8" }
        assertEquals("http://127.0.0.1/viu.m3u8", playing())
        assertTrue(Web.requests.any { it.startsWith("POST https://api.viu.now.com/p8/2/getLiveURL") && it.contains("\"channelno\":\"099\"") })

        Web.answer("https://mobileapp.i-cable.com/iCableMobile/API/api.php", """{"result":{"stream":"http://127.0.0.1/cable.m3u8"}}""")
        // This Movie is built directly with a func value and never goes through the grid.
        play(Intent().putExtra("Movie", Movie(4, "有線新聞台", "", "", "", "cabletv109")))
        waitFor { playing() == "http://127.0.0.1/cable.m3u8" }
        assertTrue(Web.requests.any { it.contains("api.php") && it.contains("channel_no=_9") })

        // Through the grid, list[2] plays a fixed URL without asking the API. A directly built
        // Movie with func "nowtv630" takes the URL found between the html5streamurl markers. The
        // wait accepts that URL with or without surrounding quotes.
        Web.answer("https://sports.now.com/VideoCheckOut/", """x html5streamurl ["http://127.0.0.1/630.m3u8"] html5streamurl y""")
        play(clicked(MovieList.list[2]))
        assertEquals("http://teslagram.com/live/channel_630.m3u8", playing())
        play(Intent().putExtra("Movie", Movie(2, "now 630台", "", "", "", "nowtv630")))
        waitFor { playing() == "\"http://127.0.0.1/630.m3u8\"" || playing() == "http://127.0.0.1/630.m3u8" }
        assertTrue(playing()!!.contains("http://127.0.0.1/630.m3u8"))
    }

    @Test
    fun failingStreamApiShowsTheErrorToast() {
        prefs().edit().putString("location", "HK").commit()
        // No answer is registered for the stream API here, and the test expects the channel's
        // error toast.
        play(Intent().putExtra("Movie", Movie(0, "now新聞台", "", "", "", "nowtv332")))
        waitFor { ShadowToast.getTextOfLatestToast() == "now新聞台 暫時未能播放，請稍候再試。" }
        assertEquals("now新聞台 暫時未能播放，請稍候再試。", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun financeChannelAsksTheCableApiInAnyLocation() {
        // No location is stored, yet list[11] still queries the API with its channel number.
        Web.answer("https://mobileapp.i-cable.com/iCableMobile/API/api.php", """{"result":{"stream":"http://127.0.0.1/999.m3u8"}}""")
        play(clicked(MovieList.list[11]))
        waitFor { playing() == "http://127.0.0.1/999.m3u8" }
        assertEquals("http://127.0.0.1/999.m3u8", playing())
        assertTrue(Web.requests.any { it.contains("api.php") && it.contains("channel_no=_002") })
    }

    @Test
    fun digitAndColourKeysPlayTheirPresets() {
        // Key 1 plays the first preset. KEYCODE_PROG_BLUE reads a title and URL stored under
        // preference keys named after the keycode. Key 9 plays a fixed stream.
        val activity = play(clicked(Movie(3, "RTHK 3", "", "", "http://127.0.0.1/radio3.m3u8", ""))).get()
        key(activity, KeyEvent.KEYCODE_1)
        assertEquals("http://127.0.0.1/332.m3u8", playing())
        prefs().edit().putString("KEYCODE_PROG_BLUE_title", "A").putString("KEYCODE_PROG_BLUE_videoUrl", "http://127.0.0.1/blue.m3u8").commit()
        key(activity, KeyEvent.KEYCODE_PROG_BLUE)
        assertEquals("http://127.0.0.1/blue.m3u8", playing())
        key(activity, KeyEvent.KEYCODE_9)
        assertEquals("https://rthklive1-lh.akamaihd.net/i/rthk31_1@167495/index_2052_av-b.m3u8", playing())
        // Once location is "HK", key 2 must send exactly one getLiveURL request. The sleep gives
        // that background call time, since no waitFor is used.
        prefs().edit().putString("location", "HK").commit()
        key(activity, KeyEvent.KEYCODE_2)
        Thread.sleep(500)
        assertEquals(1, Web.requests.count { it.contains("getLiveURL") })
    }

    @Test
    fun arrowKeysSwitchChannelOnKeyUpExceptInRestaurantMode() {
        val activity = play(Intent().putExtra("Movie", MovieList.list[8])).get()
        // On ACTION_DOWN, DPAD_DOWN is consumed (returns true) but keeps list[8] playing. The
        // switch to list[9] happens on key-up.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)))
        assertEquals(MovieList.list[8].videoUrl, playing())
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(MovieList.list[9].videoUrl, playing())
        // CHANNEL_UP followed by LEFT together move from list[9] to list[7].
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP)
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(MovieList.list[7].videoUrl, playing())
        // With restaurant_mode set to "yes", an arrow key no longer changes the channel.
        prefs().edit().putString("restaurant_mode", "yes").commit()
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(MovieList.list[7].videoUrl, playing())
    }

    @Test
    fun longPressOnCentreListsTheChannels() {
        // The stored lists start with an empty entry, yet the dialog's first item is "Mine", so
        // the empty entry is not listed.
        prefs().edit().putString("name", ",Mine").putString("url", ",http://127.0.0.1/mine.m3u8").commit()
        val activity = play(Intent().putExtra("Movie", MovieList.list[8])).get()
        // changeFlags adds FLAG_LONG_PRESS, so a single down event is treated as a long press on
        // centre.
        val press = KeyEvent.changeFlags(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), KeyEvent.FLAG_LONG_PRESS)
        activity.dispatchKeyEvent(press)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val items = shadowOf(dialog).items.map { it.toString() }
        assertEquals("Mine", items[0])
        assertEquals("立法會直播", items.last())
        shadowOf(dialog).clickOnItem(0)
        idle()
        assertEquals("http://127.0.0.1/mine.m3u8", playing())
    }

    @Test
    fun leavingEntersPictureInPictureOnAPhoneAndEndsOnATv() {
        // On a device without the leanback feature, userLeaving enters picture-in-picture. After
        // FEATURE_LEANBACK is set, a new activity finishes when paused.
        val phone = play(Intent().putExtra("Movie", MovieList.list[8]))
        phone.userLeaving()
        assertTrue(phone.get().isInPictureInPictureMode)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val tv = play(Intent().putExtra("Movie", MovieList.list[8]))
        tv.pause()
        assertTrue(tv.get().isFinishing)
    }

    @Test
    fun otherPlayerHandsTheCardsStreamToAChooser() {
        // With player "otherplayer", the activity starts a chooser whose wrapped intent carries
        // the card's URL as data.
        prefs().edit().putString("player", "otherplayer").commit()
        play(clicked(Movie(3, "RTHK 3", "", "", "http://127.0.0.1/radio3.m3u8", "")))
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Uri.parse("http://127.0.0.1/radio3.m3u8"), chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)
    }

    @Test
    fun originalPlayerPlaysInTheLeanbackFragment() {
        // With player "originalplayer", a PlaybackVideoFragment fills android.R.id.content.
        // Registering media info lets its shadowed MediaPlayer accept list[8]'s URL as the data
        // source.
        prefs().edit().putString("player", "originalplayer").commit()
        val source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(MovieList.list[8].videoUrl))
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(1000, 0))
        val activity = play(Intent().putExtra("Movie", MovieList.list[8])).get()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as PlaybackVideoFragment
        assertEquals(source, shadowOf(fragment.mediaPlayerAdapter.mediaPlayer).dataSource)
    }
}
