/*
 * Checks the browse rows built by the main screen and what clicking each kind of card starts.
 * Tests change preferences or the database, launch the main screen, click a card through the
 * browse fragment, then read the next started intent and its Movie extra. Network answers for the
 * logo search, stream and legislature lookups are registered before launch. waitFor or idle() lets
 * their replies land before the rows are compared.
 */
package simon.kaelae.tvrecommendation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainFragmentTest {
    @Before
    fun setUp() {
        Web.reset()
        seedDatabase()
    }

    /**
     * Finds a card by title in MovieList. An unknown title throws NoSuchElementException.
     */
    private fun card(title: String) = MovieList.list.first { it.title == title }

    @Test
    fun appsRowOnlyWhenAskedAndWithoutHiddenPackages() {
        // The Apps row is absent by default. With "show_all_app" set to "yes" it lists this app
        // and the manage card, and a package in "hidelist" drops out of it.
        assertFalse(launch().get().browse().rows().toMap().containsKey("Apps"))
        prefs().edit().putString("show_all_app", "yes").commit()
        assertEquals(listOf("TV Recommendation", "管理Apps"), launch().get().browse().rows().toMap()["Apps"])
        prefs().edit().putString("hidelist", "simon.kaelae.tvrecommendation").commit()
        val browse = launch().get().browse()
        assertEquals(listOf("管理Apps"), browse.rows().toMap()["Apps"])
        browse.click(AppModel().apply { name = "管理Apps" })
        assertEquals(TVapplist::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun asTheHomeScreenTheAppsRowShowsAndAnAppCardLaunchesItsApp() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val home = android.content.IntentFilter(android.content.Intent.ACTION_MAIN).apply { addCategory(android.content.Intent.CATEGORY_HOME) }
        val main = android.content.ComponentName(app, MainActivity::class.java)
        // Registering MainActivity as the preferred home activity makes the Apps row show without
        // "show_all_app".
        @Suppress("DEPRECATION")
        app.packageManager.addPreferredActivity(home, android.content.IntentFilter.MATCH_CATEGORY_EMPTY, arrayOf(main), main)
        val browse = launch().get().browse()
        assertEquals(listOf("TV Recommendation", "管理Apps"), browse.rows().toMap()["Apps"])
        // An app card starts its package's launch activity, which here is MainActivity because the
        // card is this app.
        browse.click(AppModel().apply { name = "TV Recommendation"; packageName = app.packageName })
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun channelCardsPlayThePreferenceUrlOrTheirOwn() {
        val browse = launch().get().browse()
        // The start-up intent from launch is read and ignored, so the click's intent comes next.
        nextStarted()
        // This card plays the URL that the seeded database put in "livecabletv109", not its own.
        browse.click(card("有線新聞台"))
        val news = nextStarted()!!
        assertEquals(PlaybackActivity::class.java.name, news.component!!.className)
        assertEquals("http://127.0.0.1/109.m3u8", news.movie().videoUrl)

        browse.click(card("香港國際財經台"))
        // This card is passed through with func "cabletv999".
        assertEquals("cabletv999", nextStarted()!!.movie().func)

        // With location "HK", the card plays its own videoUrl.
        prefs().edit().putString("location", "HK").commit()
        val own = card("有線直播台").videoUrl
        browse.click(card("有線直播台"))
        assertEquals(own, nextStarted()!!.movie().videoUrl)

        val radio = Movie(3, "RTHK 3", "", "", "http://127.0.0.1/radio3.m3u8", "")
        // A card outside MovieList goes to the player with its id as the "id" extra and itself as
        // the Movie.
        browse.click(radio)
        val played = nextStarted()!!
        assertEquals(3, played.getIntExtra("id", -1))
        assertEquals(radio, played.movie())
    }

    @Test
    fun settingCardsOpenTheirScreens() {
        val browse = launch().get().browse()
        nextStarted()
        // Setting cards are matched by title under id 13, and the two titles open different
        // screens.
        browse.click(Movie(13, "設定", " ", "", "", ""))
        assertEquals(Setting::class.java.name, nextStarted()!!.component!!.className)
        browse.click(Movie(13, "多台同播設定", "若機能有限未必流暢", "", "", ""))
        assertEquals(fourScreenSetting::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun multiScreenCardsOpenTheChosenPaneCountWithSavedChannels() {
        val browse = launch().get().browse()
        nextStarted()
        // The preset card opens the four-pane player, with pane 4 given MovieList[9].
        browse.click(Movie(11, "多台同播(預設)", "x", "", "", ""))
        val preset = nextStarted()!!
        assertEquals(PlaybackActivityFOUR::class.java.name, preset.component!!.className)
        assertEquals(MovieList.list[9].title, preset.movie("Movie4").title)

        // "3格" selects the three-pane player. Pane 1 takes the tv1_ title and URL, and pane 2,
        // with nothing saved, falls back to MovieList[3].
        prefs().edit().putString("numberofscreen", "3格").putString("tv1_title", "A").putString("tv1_url", "http://127.0.0.1/a.m3u8").commit()
        browse.click(Movie(12, "多台同播(自定)", "x", "", "", ""))
        val custom = nextStarted()!!
        assertEquals(PlaybackActivityTHREE::class.java.name, custom.component!!.className)
        assertEquals("http://127.0.0.1/a.m3u8", custom.movie("Movie1").videoUrl)
        assertEquals(MovieList.list[3].title, custom.movie("Movie2").title)

        // With no pane count saved and layout "TV", the custom card opens the two-pane player.
        prefs().edit().putString("layout", "TV").remove("numberofscreen").commit()
        browse.click(Movie(12, "多台同播(自定)", "x", "", "", ""))
        assertEquals(PlaybackActivityTWO::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun startUpPlaysTheSavedChannel() {
        // A saved start-up channel that is not a local one replays onstart_url in the plain
        // player.
        prefs().edit().putString("localch_row_name", "我城").putString("onstart_title", "自選A").putString("onstart_url", "http://127.0.0.1/a.m3u8").putString("onstart_func", "").commit()
        launch()
        val replay = nextStarted()!!
        assertEquals(PlaybackActivity::class.java.name, replay.component!!.className)
        assertEquals("http://127.0.0.1/a.m3u8", replay.movie().videoUrl)

        // A title of the form "row name: channel" points at a local channel. B is second in
        // name_array, so it opens the running-text player with localch_id 2 and stream2's URL.
        prefs().edit().putString("onstart_title", "我城: B").putString("localch_row_name", "我城")
            .putString("localch_name_array", "A,B").putString("localch_stream2", "http://127.0.0.1/b.m3u8").commit()
        seedLocalChannels(2)
        launch()
        val local = nextStarted()!!
        assertEquals(PlaybackActivity_runningtext::class.java.name, local.component!!.className)
        assertEquals(2, local.getIntExtra("localch_id", 0))
        assertEquals("http://127.0.0.1/b.m3u8", local.movie().videoUrl)
    }

    @Test
    fun withoutALocalRowNameStartUpAndCardsPlayAsUsual() {
        // Removing row_name must not stop the start-up channel or plain cards from playing in the
        // plain player.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("mych/row_name").setValue(null)
        idle()
        prefs().edit().putString("onstart_title", "自選A").putString("onstart_url", "http://127.0.0.1/a.m3u8").putString("onstart_func", "").commit()
        val browse = launch().get().browse()
        assertEquals("http://127.0.0.1/a.m3u8", nextStarted()!!.movie().videoUrl)
        browse.click(Movie(1, "RTHK 1", "", "", "http://127.0.0.1/r1.m3u8", ""))
        assertEquals(PlaybackActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    /** Local channels as the database gives them; the next launch shows them. */
    private fun seedLocalChannels(count: Int) {
        // Writes the local-channel node, then launches once and drops the started intent, so the
        // caller's own launch is not mixed up with it.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("mych").setValue(
            mapOf("number_of_ch" to count, "toggle" to "on", "row_name" to "我城", "name_array" to "A,B", "logo_array" to "l1,l2",
                "stream" to mapOf("stream1" to "http://127.0.0.1/a.m3u8", "stream2" to "http://127.0.0.1/b.m3u8"))
        )
        idle()
        launch()
        nextStarted()
    }

    @Test
    fun localChannelRowOpensTheRunningTextPlayer() {
        seedLocalChannels(2)
        val browse = launch().get().browse()
        val row = browse.rows().toMap()["我城"]
        assertEquals(listOf("A", "B"), row)
        // A local channel card carries the row name as its description. It opens the running-text
        // player with type "localch_hls" and its 1-based position as localch_id.
        browse.click(Movie(2, "B", "我城", "l2", "http://127.0.0.1/b.m3u8", ""))
        val intent = nextStarted()!!
        assertEquals(PlaybackActivity_runningtext::class.java.name, intent.component!!.className)
        assertEquals("localch_hls", intent.getStringExtra("type"))
        assertEquals(2, intent.getIntExtra("localch_id", 0))
    }

    @Test
    fun restaurantModeShowsOnlyLocalChannelsAndTelevision() {
        seedLocalChannels(2)
        prefs().edit().putString("restaurant_mode", "yes").commit()
        val rows = launch().get().browse().rows()
        // Restaurant mode keeps only the local row, a television row holding MovieList entries 7
        // to 9, and the last row without the custom multi-screen card.
        assertEquals(listOf("我城", "電視", "其他"), rows.map { it.first })
        assertEquals(MovieList.list.subList(7, 10).map { it.title }, rows[1].second)
        assertFalse(rows[2].second.contains("多台同播(自定)"))
    }

    @Test
    fun customChannelsShowCachedLogosAndLookUpMissingOnes() {
        // A has a logo cached under its name and shows at once. B has none, so it is left out
        // until the search answer is saved under "B", and the next launch lists both.
        prefs().edit().putString("name", ",A,B").putString("url", ",http://a,http://b").putString("A", "http://logo/a.png").commit()
        Web.answer("https://www.googleapis.com/customsearch/v1", """{"items":[{"link":"http://logo/b.png"}]}""")
        assertEquals(listOf("A"), launch().get().browse().rows().toMap()["自選台"])
        waitFor { prefs().getString("B", "") != "" }
        assertEquals("http://logo/b.png", prefs().getString("B", ""))
        // The search query is the channel name followed by " logo", URL-encoded.
        assertTrue(Web.requests.any { it.contains("q=B%20logo&") })
        assertEquals(listOf("A", "B"), launch().get().browse().rows().toMap()["自選台"])

        Web.reset()
        // With the answers cleared, C's lookup gets no result and ends up with a fixed fallback
        // image URL.
        prefs().edit().putString("name", ",A,B,C").putString("url", ",http://a,http://b,http://c").commit()
        launch()
        waitFor { prefs().getString("C", "") != "" }
        assertEquals("https://i.imgur.com/XQnIwzp.png", prefs().getString("C", ""))
    }

    @Test
    fun youtubeRowAddsOnlyStreamsWith720p() {
        // Only Live's answer has a 720p URL, and Off's empty urls map keeps Off out of the row.
        prefs().edit().putString("youtube_twitch_name", ",Live,Off").putString("youtube_twitch_url", ",http://yt/live,http://yt/off").commit()
        Web.answer("https://pwn.sh/tools/streamapi.py?url=http://yt/live", """{"urls":{"720p":"http://127.0.0.1/live.m3u8"}}""")
        Web.answer("https://pwn.sh/tools/streamapi.py?url=http://yt/off", """{"urls":{}}""")
        val browse = launch().get().browse()
        // The sleep and idle() let any late reply land before the row is checked, so a wrongly
        // added Off would show up.
        waitFor { Web.requests.size >= 3 && browse.rows().toMap()["YouTube直播"]!!.isNotEmpty() }
        Thread.sleep(200)
        idle()
        assertEquals(listOf("Live"), browse.rows().toMap()["YouTube直播"])
    }

    @Test
    fun legcoRowShowsTheLiveMeetingAndCachesItsStream() {
        // A live meeting yields the row card, a title made of a fixed prefix plus the meeting's
        // Chinese name, and the first Floor video URL cached in "legcolive_m3u8". The stream
        // request names the meeting and the chamber venue.
        Web.answer("https://app.legco.gov.hk/wcod/odata/VLiveMeeting",
            """{"value":[{"ChiMeetName":"大會","MeetingID":"M1","ChiMeetRoomName":"會議廳"}]}""")
        Web.answer("https://webcast.legco.gov.hk/wcws/Service1.asmx/GetAllStreamURL",
            """{"Floor":{"Video":[{"url":"http://127.0.0.1/legco.m3u8"}]}}""")
        val browse = launch().get().browse()
        waitFor { prefs().getString("legcolive_m3u8", "") != "" }
        assertEquals(listOf("立法會直播"), browse.rows().toMap()["立法會直播"])
        assertEquals("立法會:大會", prefs().getString("legcolive_title", ""))
        assertEquals("http://127.0.0.1/legco.m3u8", prefs().getString("legcolive_m3u8", ""))
        assertTrue(Web.requests.any { it.contains("MeetingID=M1&") && it.contains("venuecode=chamber&") })
    }

    @Test
    fun legcoPlaceholderWhenNoMeetingIsLive() {
        // When no meeting is live, the row gets a placeholder card that only shows a toast.
        Web.answer("https://app.legco.gov.hk/wcod/odata/VLiveMeeting", """{"value":[]}""")
        val browse = launch().get().browse()
        waitFor { browse.rows().toMap().containsKey("立法會直播") }
        assertEquals(listOf("立法會未有直播"), browse.rows().toMap()["立法會直播"])
        browse.click(Movie(10, "立法會未有直播", "", "", "", ""))
        assertEquals("未偵測到有立法會直播", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted())

        // A slow, unreadable answer arrives after the screen is destroyed. The sleep and idle()
        // let it run, and the test passes only if nothing throws.
        Web.answer("https://app.legco.gov.hk/wcod/odata/VLiveMeeting", "down", delay = 1000)
        launch().pause().stop().destroy()
        Thread.sleep(2000)
        idle()
    }

    @Test
    fun adCardSaysWhenNoAdIsLoadedOrTooSoon() {
        val browse = launch().get().browse()
        // With no ad loaded, the card shows a toast and leaves AdClosedListener set on the shared
        // interstitial.
        browse.click(Movie(15, "睇廣告支持", " ", "", "", ""))
        assertEquals("未有廣告，請重試", ShadowToast.getTextOfLatestToast())
        assertTrue(TVSharelist.mInterstitialAd.adListener is AdClosedListener)
        // A "lastads" time of now counts as too recent, so the card refuses with the five-minute
        // toast.
        prefs().edit().putLong("lastads", System.currentTimeMillis()).commit()
        browse.click(Movie(15, "睇廣告支持", " ", "", "", ""))
        assertEquals("次數太頻密，每5分鐘只可看一次", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mychVersionIsStoredOnlyWhenItChanges() {
        // Launch stores the version and the category. A category change alone leaves the stored
        // category as it is, and only a new "ver" copies the current category.
        launch()
        assertEquals("1", prefs().getString("mych_standard_version", ""))
        assertEquals("news", prefs().getString("mych_standard_cate", ""))
        prefs().edit().putString("mych_standard_cate", "kept").commit()
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("mych/cate").setValue("sport")
        idle()
        assertEquals("kept", prefs().getString("mych_standard_cate", ""))
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference("mych/ver").setValue("2")
        idle()
        assertEquals("sport", prefs().getString("mych_standard_cate", ""))
    }
}
