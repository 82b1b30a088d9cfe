/*
 * Launches the main screen against the seeded database and checks its channel rows, the notices,
 * the database values copied into the preferences, and the password dialog shown when a "pw"
 * preference is set.
 */
package simon.kaelae.tvrecommendation

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        Web.reset()
        seedDatabase()
    }

    @Test
    fun launcherShowsTheChannelRowsFromMovieList() {
        val rows = launch().get().browse().rows().toMap()
        assertEquals(listOf("now新聞台", "now直播台", "now 630台"), rows["PCCW"])
        // subList(3, 9) takes MovieList entries 3 to 8, the six i-Cable cards in list order.
        assertEquals(MovieList.list.subList(3, 9).map { it.title }, rows["i-Cable"])
        assertEquals(listOf("港台電視32", "有線財經台"), rows["RTHK"])
        assertTrue(rows["其他"]!!.contains("設定"))
    }

    @Test
    fun noticesFollowTheDatabase() {
        val activity = launch().get()
        val notice = activity.findViewById<TextView>(R.id.notice)
        assertEquals(View.VISIBLE, notice.visibility)
        assertEquals("歡迎", notice.text.toString())
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.notice2).visibility)
        // Writing an empty notice hides the banner once idle() delivers the change.
        FirebaseDatabase.getInstance().getReference("notice").setValue("")
        idle()
        assertEquals(View.GONE, notice.visibility)
    }

    @Test
    fun databaseValuesAreCopiedToThePreferences() {
        // Nested maps are flattened into preferences prefixed "localch_". For example,
        // runningtext/runningtext1 becomes localch_runningtext1 and stream/stream2 becomes
        // localch_stream2.
        FirebaseDatabase.getInstance().getReference("mych").setValue(mapOf("number_of_ch" to 2, "toggle" to "on", "row_name" to "我城",
            "name_array" to "A,B", "runningtext" to mapOf("runningtext1" to "hello"), "runningtext_toggle" to mapOf("runningtext_toggle1" to "on"),
            "stream" to mapOf("stream1" to "http://127.0.0.1/a.m3u8", "stream2" to "http://127.0.0.1/b.m3u8")))
        launch()
        val prefs = prefs()
        // Stream URLs from the seeded database land in preferences named after their channel, and
        // the banned words are kept as one comma-separated string.
        assertEquals("http://127.0.0.1/109.m3u8", prefs.getString("livecabletv109", ""))
        assertEquals("http://127.0.0.1/32.m3u8", prefs.getString("liverthk32", ""))
        assertEquals("ban1,ban2,ban3,ban4,ban5", prefs.getString("bannedword", ""))
        assertEquals(2, prefs.getInt("localch_number_of_ch", 0))
        assertEquals("我城", prefs.getString("localch_row_name", ""))
        assertEquals("hello", prefs.getString("localch_runningtext1", ""))
        assertEquals("http://127.0.0.1/b.m3u8", prefs.getString("localch_stream2", ""))
    }

    @Test
    fun passwordGateKeepsTheAppClosedUntilThePasswordMatches() {
        launch()
        // With no "pw" preference, no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        FirebaseDatabase.getInstance().getReference("pwhint").setValue("生日")
        prefs().edit().putString("pw", "1234").commit()
        launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val field = dialog.findViewById<EditText>(R.id.pw)
        assertEquals("生日", field.hint.toString())
        field.setText("0000")
        // A wrong password must throw. The expected message may sit on a wrapped cause, so the
        // whole cause chain is searched.
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            fail("a wrong password must not pass")
        } catch (e: Exception) {
            assertTrue(generateSequence<Throwable>(e) { it.cause }.any { it.message == "偷野死全家" })
        }
        // Cancelling must throw as well.
        try {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            idle()
            fail("cancel must not pass")
        } catch (e: Exception) {
        }
        // The right password is saved as "userpw" and the dialog closes.
        field.setText("1234")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("1234", prefs().getString("userpw", ""))
        assertFalse(dialog.isShowing)
    }
}
