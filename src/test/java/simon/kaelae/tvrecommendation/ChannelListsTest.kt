/*
 * Drives the channel-list screens under Robolectric: the custom list, the YouTube/Twitch list, the
 * shared-channel list, the app list and a few start-up checks. Each test writes preferences or
 * posts under "sharenew" in the database, builds the screen, and clicks rows or dialog buttons. It
 * then runs idle() before reading preferences, toasts, started intents or the database back. setUp
 * clears the shared posts and launches the main screen once, so every test begins after a launch
 * against the seeded database.
 */
package simon.kaelae.tvrecommendation

import android.content.DialogInterface
import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChannelListsTest {
    private val database get() = FirebaseDatabase.getInstance()

    @Before
    fun setUp() {
        // The database is seeded before the posts are cleared and before launch. The result of
        // nextStarted() is then dropped, so the tests read only the intents started by their own
        // clicks.
        Web.reset()
        seedDatabase()
        database.getReference("sharenew").setValue(null)
        launch()
        nextStarted()
    }

    /**
     * Reads every adapter item through toString(), which is the form the tests compare list text
     * in.
     */
    private fun items(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    /**
     * Clicks a button of the newest AlertDialog, then idles so that its handler's database and
     * preference writes finish before the assertions.
     */
    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    @Test
    fun tvShowListSharesAChannelOnceIn30Seconds() {
        // Names and URLs are parallel lists with a leading comma. "R*radio" is a radio entry and
        // is listed without its URL, and A's logo is kept under the key "A".
        prefs().edit().putString("name", ",A,R*radio").putString("url", ",http://a,http://r").putString("A", "http://logo/a").putString("chat_name", "me").commit()
        val screen = Robolectric.buildActivity(TVshowlist::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.list)
        assertEquals(listOf("A : http://a", "R*radio"), items(list))
        shadowOf(list).performItemClick(0)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        val shared = database.reference.child("sharenew")
        var posts = listOf<Channel>()
        // posts is filled inside the callback, so it is read only after the idle() below.
        shared.addListenerForSingleValueEvent(object : com.google.firebase.database.ValueEventListener {
            override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) {
                // A missing node reads as an empty map, so no posts gives an empty list rather
                // than an exception.
                posts = (snapshot.getValue() as Map<*, *>?).orEmpty().keys.map { snapshot.child(it as String).getValue(Channel::class.java)!! }
            }
            override fun onCancelled(error: com.google.firebase.database.DatabaseError) {}
        })
        idle()
        assertEquals(1, posts.size)
        assertEquals("A", posts[0].ch)
        assertEquals("http://a", posts[0].m3u8)
        assertEquals("http://logo/a", posts[0].imgurl)
        assertEquals("me", posts[0].uploader)
        assertTrue(posts[0].time!! > 0)
        assertEquals("感謝提交直播源", ShadowToast.getTextOfLatestToast())

        // A second share of the same entry straight after the first must leave the count at one.
        val again = Robolectric.buildActivity(TVshowlist::class.java).setup().get()
        shadowOf(again.findViewById<ListView>(R.id.list)).performItemClick(0)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        idle()
        assertEquals(1, countShared())
    }

    private fun countShared(): Long {
        var count = 0L
        database.getReference("sharenew").addListenerForSingleValueEvent(object : com.google.firebase.database.ValueEventListener {
            override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) { count = snapshot.childrenCount }
            override fun onCancelled(error: com.google.firebase.database.DatabaseError) {}
        })
        idle()
        return count
    }

    @Test
    fun tvShowListWillNotShareBannedWords() {
        // Entry 0's URL holds "ban1" and entry 1's name holds "ban3". Both words are in the banned
        // list that launch copies from the seeded database, so neither share goes out and
        // "lastclick" stays unset.
        prefs().edit().putString("name", ",A,ban3 TV").putString("url", ",http://ban1/a,http://b").commit()
        for (position in 0..1) {
            val screen = Robolectric.buildActivity(TVshowlist::class.java).setup().get()
            shadowOf(screen.findViewById<ListView>(R.id.list)).performItemClick(position)
            dialogButton(DialogInterface.BUTTON_POSITIVE)
        }
        assertEquals(0, countShared())
        assertEquals(0, prefs().getLong("lastclick", 0))
    }

    @Test
    fun tvShowListDeletesAndMovesEntries() {
        prefs().edit().putString("name", ",A,B,C").putString("url", ",http://a,http://b,http://c").commit()
        val screen = Robolectric.buildActivity(TVshowlist::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.list)
        // A long-click moves an entry one place down. A at position 0 swaps with B, giving
        // ",B,A,C", and the URLs move with it.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        assertEquals(",B,A,C", prefs().getString("name", ""))
        assertEquals(",http://b,http://a,http://c", prefs().getString("url", ""))
        // Position 2 is the last entry, so it cannot move and only a toast appears.
        list.onItemLongClickListener.onItemLongClick(list, null, 2, 0)
        assertEquals("這項目已是排最後，不能推後", ShadowToast.getTextOfLatestToast())
        val fresh = Robolectric.buildActivity(TVshowlist::class.java).setup().get()
        // After the move, position 1 holds A. The negative button deletes it, leaving ",B,C".
        shadowOf(fresh.findViewById<ListView>(R.id.list)).performItemClick(1)
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(",B,C", prefs().getString("name", ""))
        assertEquals(",http://b,http://c", prefs().getString("url", ""))
    }

    @Test
    fun youtubeListShowsAndDeletesChannels() {
        prefs().edit().putString("youtube_twitch_name", ",Live,Two").putString("youtube_twitch_url", ",http://yt/live,http://yt/two").commit()
        val screen = Robolectric.buildActivity(TVshowlist_youtube_twitch::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.list)
        assertEquals(listOf("Live : http://yt/live", "Two : http://yt/two"), items(list))
        // The negative button deletes here too, removing the name and the URL at the same index.
        shadowOf(list).performItemClick(0)
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(",Two", prefs().getString("youtube_twitch_name", ""))
        assertEquals(",http://yt/two", prefs().getString("youtube_twitch_url", ""))
    }

    /**
     * Posts a shared channel at sharenew/key, with a local m3u8 URL and a logo both named after
     * the key. admin is given the same value as netcount.
     */
    private fun share(key: String, ch: String, time: Long, netcount: Int, radio: String = "") =
        database.getReference("sharenew/$key").setValue(mapOf("ch" to ch, "m3u8" to "http://127.0.0.1/$key.m3u8", "radio" to radio,
            "imgurl" to "http://logo/$key", "postkey" to key, "time" to time, "upvote" to 0, "downvote" to 0, "netcount" to netcount, "admin" to netcount))

    private fun shown(screen: TVSharelist): List<String> {
        val recycler = screen.findViewById<RecyclerView>(R.id.recyclerChannels)
        idle()
        // RecyclerView creates view holders only after measure and layout. The 5000px height keeps
        // every row bound, so findViewHolderForAdapterPosition does not return null.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 5000)
        return (0 until recycler.adapter!!.itemCount).map {
            recycler.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.ch).text.toString()
        }
    }

    @Test
    fun shareListOrdersByTheKeptChoiceAndHidesLowOnes() {
        share("k1", "Old", 1000, 5)
        share("k2", "New", 3000, -300)
        share("k3", "Mid", 2000, 50)
        idle()
        prefs().edit().putString("orderby", "time").commit()
        // Ordered by time, the rows run from the smallest time up: 1000, 2000, 3000.
        assertEquals(listOf("Old", "Mid", "New"), shown(Robolectric.buildActivity(TVSharelist::class.java).setup().get()))
        val screen = Robolectric.buildActivity(TVSharelist::class.java).setup().get()
        val replaced = screen.findViewById<RecyclerView>(R.id.recyclerChannels).adapter!!
        // Switching to hot stores "netcount" and drops New, whose netcount is -300. That leaves
        // Old (5) and then Mid (50).
        screen.findViewById<android.widget.RadioButton>(R.id.orderbyhot).performClick()
        assertEquals("netcount", prefs().getString("orderby", ""))
        assertEquals(listOf("Old", "Mid"), shown(screen))
        share("k4", "Newer", 4000, 0)
        idle()
        // The adapter in use before the switch must stay at its three rows after k4 arrives.
        assertEquals(3, replaced.itemCount)
    }

    @Test
    fun shareListEntryDialogPlaysAddsAndVotes() {
        share("k1", "Ch", 1000, 5)
        share("k2", "FM", 2000, 6, radio = "radio")
        idle()
        // Empty name and url preferences make the added entries the first ones after the leading
        // comma.
        prefs().edit().putString("orderby", "time").putString("name", "").putString("url", "").commit()
        val screen = Robolectric.buildActivity(TVSharelist::class.java).setup().get()
        shown(screen)
        val recycler = screen.findViewById<RecyclerView>(R.id.recyclerChannels)
        // Opens a row's dialog and picks an item: 0 plays, 1 adds to the custom list, 2 votes and
        // 3 shows an ad.
        fun choose(position: Int, action: Int) {
            recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.choose_list)
            shadowOf(list).performItemClick(action)
            idle()
        }
        choose(0, 0)
        assertEquals("http://127.0.0.1/k1.m3u8", nextStarted()!!.movie().videoUrl)
        choose(0, 1)
        choose(1, 1)
        // The radio post is stored as "FM*radio", while its logo is stored under the plain name
        // "FM".
        assertEquals(",Ch,FM*radio", prefs().getString("name", ""))
        assertEquals(",http://127.0.0.1/k1.m3u8,http://127.0.0.1/k2.m3u8", prefs().getString("url", ""))
        assertEquals("http://logo/k2", prefs().getString("FM", ""))
        choose(0, 2)
        assertEquals("感謝評分，讓更多人看到這直播源", ShadowToast.getTextOfLatestToast())
        // A second vote straight after the first is refused with a toast.
        choose(0, 2)
        assertEquals("次數太頻密", ShadowToast.getTextOfLatestToast())
        shown(screen)
        // The single vote shows as upcount 1 and raises netcount from 5 to 6.
        assertEquals("1", recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.upcount).text.toString())
        assertEquals("6", recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.netcount).text.toString())
        choose(0, 3)
        assertEquals("未有廣告，請重試", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun appListTogglesHiddenAppsAndRestartsTheGridOnLeaving() {
        val controller = Robolectric.buildActivity(TVapplist::class.java).setup()
        val recycler = controller.get().findViewById<RecyclerView>(R.id.recyclerApps)
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 2000)
        val row = recycler.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("simon.kaelae.tvrecommendation", row.findViewById<TextView>(R.id.packageName).text.toString())
        // Each click toggles the package in "hidelist": it is added on the first click and removed
        // on the second, leaving an empty string.
        row.performClick()
        assertEquals("simon.kaelae.tvrecommendation", prefs().getString("hidelist", ""))
        row.performClick()
        assertEquals("", prefs().getString("hidelist", ""))
        row.performLongClick()
        assertEquals("simon.kaelae.tvrecommendation", nextStarted()!!.component!!.packageName)
        // Recreating the screen must not start anything. Only destroying it starts MainActivity
        // again.
        controller.recreate()
        assertNull(nextStarted())
        controller.pause().stop().destroy()
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun detailsScreensAndMessagingServiceStart() {
        assertFalse(Robolectric.buildActivity(DetailsActivity::class.java).setup().get().isFinishing)
        assertTrue(Robolectric.buildActivity(DetailsActivityFour::class.java).setup().get().findViewById<android.view.View>(R.id.fragment4) != null)
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // An empty message must be handled without throwing, and the manifest must register the
        // service for the messaging action.
        service.onMessageReceived(com.google.firebase.messaging.RemoteMessage(android.os.Bundle()))
        val info = org.robolectric.RuntimeEnvironment.getApplication().packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage("simon.kaelae.tvrecommendation"), 0)
        assertTrue(info.any { it.serviceInfo.name == MyFirebaseMessagingService::class.java.name })
    }
}
