/*
 * Robolectric tests for the settings screens, each starting from a seeded database and empty web
 * routes. openSetting launches MainActivity, clicks the 設定 card and builds the Setting activity
 * from the intent that click started. The tests then press that screen's buttons and spinners and
 * read the saved choices back from the "layout" shared preferences through prefs(). The
 * onStartSetting and RemoteSwitchChannel screens are built directly and checked against entries of
 * MovieList.list.
 */
package simon.kaelae.tvrecommendation

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingTest {
    /**
     * Resetting the web helper and then seeding means every test sees no routes, an empty request
     * log and the same database values at launch.
     */
    @Before
    fun setUp() {
        Web.reset()
        seedDatabase()
    }

    /** Setting as the 設定 card opens it. */
    private fun openSetting(): Setting {
        val browse = launch().get().browse()
        // Pops one intent queued during launch, if any, so the intent read after the click is the
        // one the card started.
        nextStarted()
        browse.click(Movie(13, "設定", " ", "", "", ""))
        // The !! fails the test here if the click started no activity.
        val intent = nextStarted()!!
        return Robolectric.buildActivity(Setting::class.java, intent).setup().get()
    }

    @Test
    fun settingOpensEachListAndSettingsScreen() {
        val setting = openSetting()
        val screens = mapOf(R.id.open_onstart to onStartSetting::class.java, R.id.open_remote to RemoteSwitchChannel::class.java,
            R.id.open_tvlist to TVshowlist::class.java, R.id.open_youtubelist to TVshowlist_youtube_twitch::class.java,
            R.id.open_sharelist to TVSharelist::class.java)
        for ((id, screen) in screens) {
            setting.findViewById<Button>(id).performClick()
            // Each button must start the mapped activity by an explicit component; an intent
            // without one fails on the !!.
            assertEquals(screen.name, nextStarted()!!.component!!.className)
        }
    }

    @Test
    fun settingShowsAndSavesTheChoicesTheCodeBranchesOn() {
        // Committed before the screen opens, so the player spinner starts on this stored value.
        prefs().edit().putString("player", "originalplayer").commit()
        val setting = openSetting()
        val player = setting.findViewById<Spinner>(R.id.player)
        assertEquals("player: originalplayer", player.selectedItem)
        // Positions 2, 1 and 1 save otherplayer, HK and yes; show_all_app is left untouched and
        // still saves no.
        player.setSelection(2)
        setting.findViewById<Spinner>(R.id.location).setSelection(1)
        setting.findViewById<Spinner>(R.id.restaurant_mode).setSelection(1)
        setting.findViewById<Button>(R.id.save).performClick()
        assertEquals("已儲存", ShadowToast.getTextOfLatestToast())
        assertEquals("otherplayer", prefs().getString("player", ""))
        assertEquals("HK", prefs().getString("location", ""))
        assertEquals("yes", prefs().getString("restaurant_mode", ""))
        assertEquals("no", prefs().getString("show_all_app", ""))
    }

    @Test
    fun settingAddsYoutubeChannelsAfterALeadingEmptyEntry() {
        val setting = openSetting()
        val name = setting.findViewById<EditText>(R.id.youtube_name)
        val url = setting.findViewById<EditText>(R.id.youtube_url)
        name.setText("Live")
        setting.findViewById<Button>(R.id.youtube_add).performClick()
        // An add with a name but an empty URL stores nothing.
        assertEquals("", prefs().getString("youtube_twitch_name", ""))
        url.setText("https://yt/live")
        setting.findViewById<Button>(R.id.youtube_add).performClick()
        name.setText("Two")
        url.setText("https://yt/two")
        setting.findViewById<Button>(R.id.youtube_add).performClick()
        // The stored lists begin with a comma: two adds give ",Live,Two", an empty first entry
        // followed by the names in the order added.
        assertEquals(",Live,Two", prefs().getString("youtube_twitch_name", ""))
        assertEquals(",https://yt/live,https://yt/two", prefs().getString("youtube_twitch_url", ""))
    }

    @Test
    fun onStartSettingSavesTheChosenChannelAndCancelClearsIt() {
        prefs().edit().putString("name", ",A").putString("url", ",http://a").putString("onstart_title", "A").commit()
        val screen = Robolectric.buildActivity(onStartSetting::class.java).setup().get()
        val spinner = screen.findViewById<Spinner>(R.id.onstart)
        assertEquals("A", spinner.selectedItem)
        // Position 2 saves MovieList.list[1], so on this screen the list index is one behind the
        // spinner position.
        spinner.setSelection(2)
        screen.findViewById<Button>(R.id.save).performClick()
        assertEquals(MovieList.list[1].title, prefs().getString("onstart_title", ""))
        assertEquals(MovieList.list[1].func, prefs().getString("onstart_func", ""))
        val again = Robolectric.buildActivity(onStartSetting::class.java).setup().get()
        again.findViewById<Button>(R.id.cancel).performClick()
        // The "x" defaults show that cancel writes empty strings rather than removing the keys.
        assertEquals("", prefs().getString("onstart_title", "x"))
        assertEquals("", prefs().getString("onstart_url", "x"))
    }

    @Test
    fun remoteKeysSaveTitleUrlAndFuncOfTheChosenChannel() {
        val screen = Robolectric.buildActivity(RemoteSwitchChannel::class.java).setup().get()
        // Before any save, the green key shows MovieList.list[3].
        assertEquals(MovieList.list[3].title, screen.findViewById<Spinner>(R.id.key_green).selectedItem)
        screen.findViewById<Spinner>(R.id.key_red).setSelection(7)
        screen.findViewById<Spinner>(R.id.key_1).setSelection(2)
        screen.findViewById<Button>(R.id.save).performClick()
        val prefs = prefs()
        // Each key stores three entries named KEYCODE_<key>_title, _videoUrl and _func. Here
        // positions map straight to list indices: 7 to list[7] and 2 to list[2].
        assertEquals(MovieList.list[7].title, prefs.getString("KEYCODE_PROG_RED_title", ""))
        assertEquals(MovieList.list[7].videoUrl, prefs.getString("KEYCODE_PROG_RED_videoUrl", ""))
        assertEquals(MovieList.list[7].func, prefs.getString("KEYCODE_PROG_RED_func", "x"))
        // The green key is saved with its default choice even though the test never touched it.
        assertEquals(MovieList.list[3].func, prefs.getString("KEYCODE_PROG_GREEN_func", ""))
        assertEquals(MovieList.list[2].videoUrl, prefs.getString("KEYCODE_1_videoUrl", ""))
        assertEquals(MovieList.list[2].func, prefs.getString("KEYCODE_1_func", ""))
        val reopened = Robolectric.buildActivity(RemoteSwitchChannel::class.java).setup().get()
        // A fresh screen reads the saved red choice back into its spinner.
        assertEquals(MovieList.list[7].title, reopened.findViewById<Spinner>(R.id.key_red).selectedItem)
    }
}
