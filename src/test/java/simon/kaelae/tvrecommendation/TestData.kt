/*
 * Helpers shared by the Robolectric tests: they seed the in-memory database, run the main looper,
 * open the "layout" preferences, start MainActivity as a launcher would, and read or drive its
 * MainFragment. Database writes and clicks post their work to the main looper, so seedDatabase,
 * launch and click each call idle before returning, and waitFor keeps calling it while it polls.
 * nextStarted and movie read back the intents that activities started.
 */
package simon.kaelae.tvrecommendation

import android.content.Intent
import android.os.Looper
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helper: the database paths the start-up reads, filled through the database's own setValue. */
fun seedDatabase() {
    val root = FirebaseDatabase.getInstance().reference
    // Writing at the root replaces the whole tree, so values left by an earlier test are gone.
    root.setValue(
        mapOf(
            "notice" to "歡迎",
            "notice2" to "",
            "mych" to mapOf("number_of_ch" to 0, "toggle" to "off", "row_name" to "我城", "ver" to "1", "cate" to "news"),
            "URI" to "https://example.org/",
            "livecabletv301" to "http://127.0.0.1/301.m3u8",
            "livecabletv108" to "http://127.0.0.1/108.m3u8",
            "livecabletv109" to "http://127.0.0.1/109.m3u8",
            "livecabletv110" to "http://127.0.0.1/110.m3u8",
            "livenow331" to "http://127.0.0.1/331.m3u8",
            "livenow332" to "http://127.0.0.1/332.m3u8",
            "tuto" to "https://example.org/tuto",
            "liverthk31" to "http://127.0.0.1/31.m3u8",
            "liverthk32" to "http://127.0.0.1/32.m3u8",
            "bannedword" to "ban1,ban2,ban3,ban4,ban5"
        )
    )
    // Delivers the listener callbacks that the write posted to the main looper.
    idle()
}

/**
 * Runs the main-looper tasks that are already due; delayed ones stay queued.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("layout", 0)

/** Starts the activity that the launcher intent resolves to, as a launcher would. */
fun launch(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // The system starts the manifest's content providers; Robolectric leaves that to the host.
    Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    // Resolves the manifest's launcher activity by class name; the !! fails if none matches.
    val component = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildActivity(Class.forName(component) as Class<MainActivity>, intent).setup()
    idle()
    return controller
}

fun MainActivity.browse() = fragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment

/** The rows on screen, as header name to the cards' titles. */
fun MainFragment.rows(): List<Pair<String, List<String>>> {
    // Throws ClassCastException unless the adapter and every row's adapter are ArrayObjectAdapter
    // and every row is a ListRow.
    val rows = adapter as ArrayObjectAdapter
    return (0 until rows.size()).map { i ->
        val row = rows.get(i) as ListRow
        val cards = row.adapter as ArrayObjectAdapter
        row.headerItem.name to (0 until cards.size()).map { j ->
            when (val card = cards.get(j)) {
                is Movie -> card.title
                is AppModel -> card.name ?: ""
                else -> card.toString()
            }
        }
    }
}

/** Runs the main looper until [done] holds, for work that comes back from other threads. */
fun waitFor(done: () -> Boolean) {
    // After 10 s the loop returns without failing, so callers must assert afterwards.
    val end = System.currentTimeMillis() + 10000
    while (true) {
        idle()
        if (done() || System.currentTimeMillis() > end) return
        Thread.sleep(20)
    }
}

fun MainFragment.click(item: Any) {
    // The listener gets a bare View in both view holders and an empty Row; only item carries real
    // data.
    val view = android.view.View(activity)
    onItemViewClickedListener.onItemClicked(
        androidx.leanback.widget.Presenter.ViewHolder(view), item,
        androidx.leanback.widget.RowPresenter.ViewHolder(view), androidx.leanback.widget.Row()
    )
    idle()
}

/**
 * Pops the next started intent, or null when none is queued.
 */
fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/**
 * Throws if the extra is missing or is not a Movie.
 */
fun Intent.movie(key: String = "Movie") = getSerializableExtra(key) as Movie
