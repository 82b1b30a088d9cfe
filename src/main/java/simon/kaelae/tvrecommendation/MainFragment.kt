/*
 * Builds a leanback browse home screen and routes clicks on its cards to playback, settings and
 * app-launch screens. onActivityCreated sets up an interstitial ad, then calls loadRows to fill
 * one ArrayObjectAdapter of ListRows, then installs the click listener. After that, if a start-up
 * channel is stored, it launches that channel straight away. Almost every choice depends on the
 * "layout" SharedPreferences file, which this code reads and which network callbacks also write,
 * so values cached by one run shape the cards of the next. Some rows are completed by Volley
 * callbacks after the adapter is attached, and a Firebase listener registered in loadRows is
 * removed in onDestroy.
 */
package simon.kaelae.tvrecommendation

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast

import androidx.leanback.app.BrowseFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Loads a grid of cards with movies to browse.
 */
class MainFragment : BrowseFragment() {
    var title_list_str = ""
    var url_list_str = ""
    /**
     * Snapshot of the hidden-package list, read in onActivityCreated after loadRows has already
     * used the same key to filter the apps row.
     */
    var initialhidelist = ""
    /**
     * Firebase handle whose "mych" reference gets the listener below; adding and removing must use
     * that same path.
     */
    val database = FirebaseDatabase.getInstance()
    /**
     * Assigned in loadRows and read in onDestroy, so loadRows must have run before the fragment is
     * destroyed.
     */
    private lateinit var mychListener: ValueEventListener

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The whole ad setup is caught as Throwable, so a failure in the ads library never stops
        // the rows from loading. TVSharelist.mInterstitialAd is shared with the click handler,
        // which checks isLoaded before showing it.
        try {
            MobileAds.initialize(activity!!.applicationContext)
            TVSharelist.mInterstitialAd = InterstitialAd(activity!!.applicationContext)
            TVSharelist.mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            TVSharelist.mInterstitialAd.loadAd(AdRequest.Builder().build())
            TVSharelist.mInterstitialAd.adListener = AdClosedListener()
        } catch (e: Throwable) {

        }
        // Rows and the click listener are set up before any auto-start launch, so returning from
        // the launched player lands on a fully built browse screen.
        loadRows()
        setupUIElements()

        setupEventListeners()
        val sharedPreferences = activity!!.getSharedPreferences("layout", Context.MODE_PRIVATE)
        initialhidelist = sharedPreferences.getString("hidelist", "")!!
        // An empty onstart_title means there is no start-up channel; otherwise one of four
        // branches picks the target. Because recreate() (the "重新整理" card) rebuilds this fragment,
        // the start-up launch also runs again after a refresh.
        if (sharedPreferences.getString("onstart_title", "") != "") {
            // The local-channel branch applies when a local row name is set and the stored title
            // contains it. Such titles are expected in the form "<row name>: <channel>".
            if (sharedPreferences.getString("localch_row_name", "") != "" && sharedPreferences.getString("onstart_title", "")!!.contains(sharedPreferences.getString("localch_row_name", "")!!)) {
                val intent = Intent(activity, PlaybackActivity_runningtext::class.java)
                val localch_name_array_list = sharedPreferences.getString("localch_name_array", "")!!.split(",")
                // Worked example: with row name "我城", onstart_title "我城: B" and localch_name_array
                // "A,B,C", substringAfter yields "B" and indexOf gives 1. localch_id is then 2 and
                // the stream comes from key "localch_stream2"; ids are 1-based to match the cards
                // built in loadRows.
                var localch_num = localch_name_array_list.indexOf(sharedPreferences.getString("onstart_title", "")!!.substringAfter(sharedPreferences.getString("localch_row_name", "")!! + ": "))
                intent.putExtra("type", "localch_hls")
                intent.putExtra("localch_id", localch_num + 1)
                intent.putExtra("Movie", Movie(0, sharedPreferences.getString("localch_row_name","")!!,"", "", sharedPreferences.getString("localch_stream" + (localch_num + 1), "")!!, "" ))
                startActivity(intent)
            } else if (sharedPreferences.getString("onstart_title", "") == "多台同播(自定)") {
                var intent = Intent()
                if (sharedPreferences.getString("layout", "") == "TV" || isTV()) {
                    if (sharedPreferences.getString("numberofscreen", "2格") == "4格") {
                        intent = Intent(activity!!.applicationContext, PlaybackActivityFOUR::class.java)
                    }
                    if (sharedPreferences.getString("numberofscreen", "2格") == "3格") {
                        intent = Intent(activity!!.applicationContext, PlaybackActivityTHREE::class.java)
                    }
                    if (sharedPreferences.getString("numberofscreen", "2格") == "2格") {
                        intent = Intent(activity!!.applicationContext, PlaybackActivityTWO::class.java)
                    }
                }else {
                    if (sharedPreferences.getString("numberofscreen", "4格") == "4格") {
                        intent = Intent(activity!!.applicationContext, PlaybackActivityFOUR::class.java)
                    }
                    if (sharedPreferences.getString("numberofscreen", "4格") == "3格") {
                        intent = Intent(activity!!.applicationContext, PlaybackActivityTHREE::class.java)
                    }
                    if (sharedPreferences.getString("numberofscreen", "4格") == "2格") {
                        intent = Intent(activity!!.applicationContext, PlaybackActivityTWO::class.java)
                    }
                }
                // Each slot falls back to a fixed MovieList entry (0, 3, 8, 9) when its tv1..tv4
                // keys were never saved. All four extras are sent whatever the screen count.
                intent.putExtra("Movie1", Movie(0, sharedPreferences.getString("tv1_title", MovieList.list[0].title)!!, "", "", sharedPreferences.getString("tv1_url", MovieList.list[0].videoUrl)!!, sharedPreferences.getString("tv1_func", MovieList.list[0].func)!!))
                intent.putExtra("Movie2", Movie(0, sharedPreferences.getString("tv2_title", MovieList.list[3].title)!!, "", "",  sharedPreferences.getString("tv2_url", MovieList.list[3].videoUrl)!!, sharedPreferences.getString("tv2_func", MovieList.list[3].func)!!))
                intent.putExtra("Movie3", Movie(0, sharedPreferences.getString("tv3_title", MovieList.list[8].title)!!, "", "",  sharedPreferences.getString("tv3_url", MovieList.list[8].videoUrl)!!, sharedPreferences.getString("tv3_func", MovieList.list[8].func)!!))
                intent.putExtra("Movie4", Movie(0, sharedPreferences.getString("tv4_title", MovieList.list[9].title)!!, "", "",  sharedPreferences.getString("tv4_url", MovieList.list[9].videoUrl)!!, sharedPreferences.getString("tv4_func", MovieList.list[9].func)!!))
                startActivity(intent)
            }else if (sharedPreferences.getString("onstart_title", "") == "多台同播(預設)") {
                var intent = Intent()
                if (sharedPreferences.getString("layout", "") == "TV" || isTV()) {
                    if (sharedPreferences.getString("numberofscreen", "2格") == "4格") {
                        intent = Intent(activity!!.applicationContext, PlaybackActivityFOUR::class.java)
                    }
                    if (sharedPreferences.getString("numberofscreen", "2格") == "3格") {
                        intent = Intent(activity!!.applicationContext, PlaybackActivityTHREE::class.java)
                    }
                    if (sharedPreferences.getString("numberofscreen", "2格") == "2格") {
                        intent = Intent(activity!!.applicationContext, PlaybackActivityTWO::class.java)
                    }
                }else {
                    if (sharedPreferences.getString("numberofscreen", "4格") == "4格") {
                        intent = Intent(activity!!.applicationContext, PlaybackActivityFOUR::class.java)
                    }
                    if (sharedPreferences.getString("numberofscreen", "4格") == "3格") {
                        intent = Intent(activity!!.applicationContext, PlaybackActivityTHREE::class.java)
                    }
                    if (sharedPreferences.getString("numberofscreen", "4格") == "2格") {
                        intent = Intent(activity!!.applicationContext, PlaybackActivityTWO::class.java)
                    }
                }
                intent.putExtra("Movie1", Movie(0, MovieList.list[0].title, "", "", MovieList.list[0].videoUrl, MovieList.list[0].func))
                intent.putExtra("Movie2", Movie(0, MovieList.list[3].title, "", "", MovieList.list[3].videoUrl, MovieList.list[3].func))
                intent.putExtra("Movie3", Movie(0, MovieList.list[8].title, "", "", MovieList.list[8].videoUrl, MovieList.list[8].func))
                intent.putExtra("Movie4", Movie(0, MovieList.list[9].title, "", "", MovieList.list[9].videoUrl, MovieList.list[9].func))
                startActivity(intent)
            } else {
                // Any other title is treated as a plain channel whose title, URL and func were
                // stored as onstart_title, onstart_url and onstart_func.
                val intent = Intent(activity, PlaybackActivity::class.java)
                intent.putExtra(
                    "Movie",
                    Movie(0, sharedPreferences.getString("onstart_title","")!!,"", "", sharedPreferences.getString("onstart_url", "")!!, sharedPreferences.getString("onstart_func", "")!!)
                )
                startActivity(intent)
            }
        }

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the listener added in loadRows so Firebase stops calling back into a
        // destroyed fragment.
        database.getReference("mych").removeEventListener(mychListener)
    }

    /**
     * Shows the app name as the browse title.
     */
    private fun setupUIElements() {
        title = getString(R.string.app_name)

        showTitle(true)

    }

    /**
     * Builds every row in a fixed order and attaches the adapter at the end. The legislature row,
     * the YouTube cards and missing channel logos are completed later through Volley callbacks.
     */
    private fun loadRows() {
        val sharedPreferences = activity!!.getSharedPreferences("layout", Context.MODE_PRIVATE)
        // rowsAdapter receives every ListRow. Each row has its own ArrayObjectAdapter using the
        // card presenter, except the apps row, which uses AppCardPresenter for its AppModel items.
        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        val cardPresenter = CardPresenter()
        val appcardPresenter = AppCardPresenter()

        val appRow = ArrayObjectAdapter(appcardPresenter)
        val apprtRow1 = ArrayObjectAdapter(cardPresenter)
        val rtRow1 = ArrayObjectAdapter(cardPresenter)
        val rtRow0 = ArrayObjectAdapter(cardPresenter)
        // MovieList.list must hold at least 11 entries: indices 0–10 are split across the three
        // fixed rows here, and other code also reads indices 0, 3, 7, 8 and 9.
        apprtRow1.add(MovieList.list[0])
        apprtRow1.add(MovieList.list[1])
        apprtRow1.add(MovieList.list[2])
        rtRow1.add(MovieList.list[3])
        rtRow1.add(MovieList.list[4])
        rtRow1.add(MovieList.list[5])
        rtRow1.add(MovieList.list[6])
        rtRow1.add(MovieList.list[7])
        rtRow1.add(MovieList.list[8])
        rtRow0.add(MovieList.list[9])
        rtRow0.add(MovieList.list[10])

        ///////////////////////////////////////
        //APPS行
        ///////////////////////////////////////
        val header1 = HeaderItem(0, "Apps")
        val header2 = HeaderItem(1, "PCCW")
        val header3 = HeaderItem(2, "i-Cable")
        val header4 = HeaderItem(3, "RTHK")

        // The apps row appears only when isMyLauncherDefault is true or show_all_app is "yes".
        // Packages named in the comma-separated hidelist are skipped.
        if (isMyLauncherDefault(activity!!.applicationContext) || sharedPreferences.getString("show_all_app", "no") == "yes") {
            val hidelist = sharedPreferences.getString("hidelist", "")!!.split(",")
            val applist = AppDataManage(activity!!.applicationContext).launchAppList
            for (i in 0 until applist.size){
                if (!hidelist.contains(applist[i].packageName)) {
                    appRow.add(applist[i])
                }
            }
            // The trailing "管理Apps" card has no package name; the click handler recognises it by
            // name and opens TVapplist instead of launching an app.
            val model = AppModel()
            model.name = "管理Apps"
            model.icon = resources.getDrawable(R.drawable.seeall)
            appRow.add(model)
            rowsAdapter.add(ListRow(header1, appRow))
        }


        val legcoRow = ArrayObjectAdapter(cardPresenter)
        // The legislature row is added inside the response callback, so it ends up after every row
        // added synchronously below, whatever its header id.
        val legcoRequest = JsonObjectRequest(com.android.volley.Request.Method.GET, "https://app.legco.gov.hk/wcod/odata/VLiveMeeting", null, Response.Listener { response ->
            try {
                // Only the first element of "value" is used. An empty array makes getJSONObject(0)
                // throw a JSONException; that lands in the Exception handler below and produces
                // the "未有直播" card.
                val legcotitle = response.getJSONArray("value").getJSONObject(0).getString("ChiMeetName")
                sharedPreferences.edit().putString("legcolive_title", "立法會:" + legcotitle).apply()
                val legcoid = response.getJSONArray("value").getJSONObject(0).getString("MeetingID")
                // Maps the room name to the venue code passed to getlivefromlegco; an unknown room
                // gives "".
                val venuecode =
                    when (response.getJSONArray("value").getJSONObject(0).getString("ChiMeetRoomName")) {
                        "會議室 2a" -> "rm2a"
                        "會議室 2b" -> "rm2b"
                        "會議室 1" -> "rm1"
                        "會議室 2" -> "rm2"
                        "會議室 3" -> "rm3"
                        "會議室 4" -> "rm4"
                        "會議室 5" -> "rm5"
                        "新聞發布室1A" -> "pcr1a"
                        "新聞發布室1B" -> "pcr1b"
                        "會議廳" -> "chamber"
                        else -> ""
                    }
                try {
                    // The card plays whatever legcolive_m3u8 holds right now, which is the URL
                    // saved by an earlier getlivefromlegco response. The lookup started just after
                    // this only updates the preference for later loads; it does not change this
                    // card.
                    legcoRow.add(Movie(10, "立法會直播", response.getJSONArray("value").getJSONObject(0).getString("ChiMeetName"), "https://i.imgur.com/z0TcPmi.png", sharedPreferences.getString("legcolive_m3u8", "")!!, ""))
                } catch (e: Exception) {
                    Toast.makeText(activity!!.applicationContext, e.toString(), Toast.LENGTH_LONG).show(); //Expection
                } catch (e: Error) {
                    Toast.makeText(activity!!.applicationContext, "ERROR", Toast.LENGTH_LONG).show(); //Error
                }
                rowsAdapter.add(ListRow(HeaderItem(8, "立法會直播"), legcoRow))
                getlivefromlegco(legcoid, venuecode)
            } catch (e: Error) {
            } catch (e: Exception) {
                // This card has an empty description, so the click handler shows a toast for it
                // instead of starting playback.
                legcoRow.add(Movie(10, "立法會未有直播", "", "https://i.imgur.com/z0TcPmi.png", sharedPreferences.getString("legcolive_m3u8", "")!!, ""))
                rowsAdapter.add(ListRow(HeaderItem(8, "立法會直播"), legcoRow))
            }
        }, Response.ErrorListener { error ->
            activity?.let { Toast.makeText(it.applicationContext, error.toString(), Toast.LENGTH_LONG).show() }
        })
        // Enqueue failures, including a null activity, are swallowed. In that case the page has no
        // legislature row.
        try {
            VolleySingleton2.getInstance(activity!!.applicationContext).addToRequestQueue(legcoRequest)
        } catch (e: Throwable) {
            //
        }//end queue legcoliverequest


        // Restaurant mode replaces the three fixed rows and the radio row with the optional local
        // channel row plus a single TV row. Further down, it also hides the custom row and the
        // multi-screen cards.
        if(sharedPreferences.getString("restaurant_mode", "no") == "yes"){
            if(sharedPreferences.getString("localch_toggle", "off") == "on"){
                val localchRow = ArrayObjectAdapter(cardPresenter)
                rowsAdapter.add(ListRow(HeaderItem(10, sharedPreferences.getString("localch_row_name", "我城")), localchRow))
                // Builds localch_number_of_ch cards, or none when that key is unset. Card i takes
                // the i-th name and logo from the comma lists and reads stream key
                // localch_stream(i+1). Its description is the row name, which is how the click
                // handler recognises local channels. A list shorter than the count throws
                // IndexOutOfBoundsException, which is caught, so that card is simply skipped.
                for (i in 0 until sharedPreferences.getInt("localch_number_of_ch", 0)) {
                    try {
                        localchRow.add(Movie(i+1, sharedPreferences.getString("localch_name_array", "")!!.split(",")[i], sharedPreferences.getString("localch_row_name","")!!, sharedPreferences.getString("localch_logo_array", "")!!.split(",")[i], sharedPreferences.getString("localch_stream"+(i+1), "")!!, ""))
                    } catch (e: Throwable) {
                        //
                    }//end try catch for local ch
                }//end for train up local ch row
            }
            val televisionRow = ArrayObjectAdapter(cardPresenter)
            // The restaurant TV row reuses MovieList entries 7, 8 and 9, which also appear in the
            // fixed rows of the normal layout.
            televisionRow.add(MovieList.list[7])
            televisionRow.add(MovieList.list[8])
            televisionRow.add(MovieList.list[9])
            rowsAdapter.add(ListRow(HeaderItem(10, "電視"), televisionRow))
        } else{
            rowsAdapter.add(ListRow(header2, apprtRow1))
            rowsAdapter.add(ListRow(header3, rtRow1))
            rowsAdapter.add(ListRow(header4, rtRow0))
            // Radio cards get ids 1 to 9, which the click handler's default branch forwards as the
            // "id" extra.
            val rtRow2 = ArrayObjectAdapter(cardPresenter)
            rtRow2.add(Movie(1, "RTHK 1", "", "https://i.imgur.com/CiadeEq.png", "http://rthkaudio1-lh.akamaihd.net/i/radio1_1@355864/master.m3u8", ""))
            rtRow2.add(Movie(2, "RTHK 2", "", "https://i.imgur.com/LjZWV4P.png", "http://rthkaudio2-lh.akamaihd.net/i/radio2_1@355865/master.m3u8", ""))
            rtRow2.add(Movie(3, "RTHK 3", "", "https://i.imgur.com/VoRtGZx.png", "http://rthkaudio3-lh.akamaihd.net/i/radio3_1@355866/master.m3u8", ""))
            rtRow2.add(Movie(4, "RTHK 4", "", "https://i.imgur.com/pKuxz98.png", "http://rthkaudio4-lh.akamaihd.net/i/radio4_1@355867/master.m3u8", ""))
            rtRow2.add(Movie(5, "RTHK 5", "", "https://i.imgur.com/n9exjXn.png", "http://rthkaudio5-lh.akamaihd.net/i/radio5_1@355868/master.m3u8", ""))
            rtRow2.add(Movie(6, "RTHK 普通話台", "", "https://i.imgur.com/iBHaw1r.png", "http://rthkaudio6-lh.akamaihd.net/i/radiopth_1@355869/master.m3u8", ""))
            rtRow2.add(Movie(7, "新城財經台", "", "https://i.imgur.com/4HKsyoc.png", "http://metroradio-lh.akamaihd.net/i/104_h@349798/master.m3u8", ""))
            rtRow2.add(Movie(8, "新城知訊台", "", "https://i.imgur.com/usF5wYq.png", "http://metroradio-lh.akamaihd.net/i/997_h@349799/master.m3u8", ""))
            rtRow2.add(Movie(9, "新城 Metro Plus", "", "https://i.imgur.com/qCoUTnX.png", "http://metroradio-lh.akamaihd.net/i/1044_h@349800/master.m3u8", ""))
            rowsAdapter.add(ListRow(HeaderItem(6, "電台"), rtRow2))
            // The same local channel row as in restaurant mode, placed after the radio row here.
            if(sharedPreferences.getString("localch_toggle", "off") == "on"){
                val localchRow = ArrayObjectAdapter(cardPresenter)
                rowsAdapter.add(ListRow(HeaderItem(10, sharedPreferences.getString("localch_row_name", "我城")), localchRow))
                for (i in 0 until sharedPreferences.getInt("localch_number_of_ch", 0)) {
                    try {
                        localchRow.add(Movie(i+1, sharedPreferences.getString("localch_name_array", "")!!.split(",")[i], sharedPreferences.getString("localch_row_name","")!!, sharedPreferences.getString("localch_logo_array", "")!!.split(",")[i], sharedPreferences.getString("localch_stream"+(i+1), "")!!, ""))
                    } catch (e: Throwable) {
                        //
                    }//end try catch for local ch
                }//end for train up local ch row
            }
        }

        // "name" and "url" are parallel comma-separated strings whose element 0 is skipped, so a
        // size above 1 means at least one real channel. For example, "x,A,B" loops over indices
        // 0..2 and builds cards for A and B only.
        if (sharedPreferences.getString("name", "")!!.split(",").size > 1){
            val tvRow = ArrayObjectAdapter(cardPresenter)
            val maxListIndex = sharedPreferences.getString("name", "")!!.split(",").size - 1
            for (i in 0..maxListIndex) {
                val name = sharedPreferences.getString("name", "")!!.split(",")[i].trimStart().trimEnd()
                if (i > 0) {
                    // No cached logo for this channel yet: look it up first
                    if (sharedPreferences.getString(name, "")!! == ""){
                        val requestUrl = Utils.getUri(name).toString()
                        val request = StringRequest(com.android.volley.Request.Method.GET, requestUrl,
                            LoadRowsImageUrlListener(
                                sharedPreferences,
                                name
                            ),
                            LoadRowsImageUrlErrorListener(
                                sharedPreferences,
                                name
                            )
                        )
                        VolleySingleton.getInstance(activity!!.applicationContext).addToRequestQueue(request)
                    }else{
                        val pic = sharedPreferences.getString(name, "https://i.imgur.com/XQnIwzp.png").toString()
                        // The URL comes from the same index of the "url" list, so both lists must
                        // stay aligned; a shorter url list throws here.
                        val url = sharedPreferences.getString("url","")!!.split(",")[i]
                        tvRow.add(Movie(10, name, "", pic, url, ""))

                    }
                }
            }
            // The row is built, and its logo requests are sent, even in restaurant mode, but it is
            // shown only outside that mode.
            if (tvRow.size() > 0){
                if(sharedPreferences.getString("restaurant_mode", "no") != "yes") {
                    rowsAdapter.add(ListRow(HeaderItem(5, "自選台"), tvRow))
                }
            }
        }

        // The click handler dispatches these cards by title, so their numeric ids do not affect
        // routing.
        val tv4Row = ArrayObjectAdapter(cardPresenter)
        if(sharedPreferences.getString("restaurant_mode", "no") != "yes") {
            tv4Row.add(Movie(12, "多台同播(自定)", "可自行設定最多4台同播", "https://i.imgur.com/EVe1wyf.png", "", ""))
            tv4Row.add(Movie(11, "多台同播(預設)", "預設為Now新聞/有線新聞/港台31/港台32", "https://i.imgur.com/EVe1wyf.png", "", ""))
            tv4Row.add(Movie(13, "多台同播設定", "若機能有限未必流暢", "https://i.imgur.com/V4c9RhQ.png", "", ""))
        }
        // The refresh, ad and settings cards are present in every mode.
        tv4Row.add(Movie(14, "重新整理", "可以更新頁面", "https://i.imgur.com/GRWhXer.png", "", ""))
        tv4Row.add(Movie(15, "睇廣告支持", " ", "https://i.imgur.com/akTNwZa.png", "", ""))
        tv4Row.add(Movie(13, "設定", " ", "https://i.imgur.com/fDAfzej.png", "", ""))

        mychListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Only rewrite the cached channel settings when the remote version changed
                if (snapshot.child("ver").value.toString() != sharedPreferences.getString("mych_standard_version", "")!!){
                    val myCate = snapshot.child("cate").value.toString()
                    sharedPreferences.edit().putString("mych_standard_version", snapshot.child("ver").value.toString())
                        .putString("mych_standard_cate", myCate).apply()
                }
            }
            // Cancellation is ignored, and the cached values stay as they were.
            override fun onCancelled(error: DatabaseError) {
            }
        }
        // Registered each time loadRows runs; onDestroy removes it using the same path.
        val myRef = database.getReference("mych")
        myRef.addValueEventListener(mychListener)

        val header5 = HeaderItem(7, "其他")
        rowsAdapter.add(ListRow(header5, tv4Row))

        val yttwitchName = sharedPreferences.getString("youtube_twitch_name","")!!
        // Follows the same leading-element convention as "name": drop(1) discards element 0 of
        // both lists, which are then matched by index.
        if (yttwitchName.split(",").size > 1) {
            val youtubetwitchName = yttwitchName.split(",").drop(1)
            val youtubetwitchUrl = sharedPreferences.getString("youtube_twitch_url","")!!.split(",").drop(1)

            val ytRow = ArrayObjectAdapter(cardPresenter)
            for (i in 0 until youtubetwitchName.size) {
                val youtubeName = youtubetwitchName[i]
                // Each card's URL is passed as a query parameter to a lookup endpoint. The
                // response goes to LoadRowsMovieListener together with ytRow, the channel name and
                // a default logo.
                val youtubeUrl = "https://pwn.sh/tools/streamapi.py?url=" + youtubetwitchUrl[i]
                var youtubeLogo = "https://i.imgur.com/MNr3hez.jpg"
                val youtubeRequest = JsonObjectRequest(
                    com.android.volley.Request.Method.GET, youtubeUrl, null,
                    LoadRowsMovieListener(
                        ytRow,
                        youtubeName,
                        youtubeLogo
                    ),
                    LoadRowsJsonErrorListener
                )
                try {
                    VolleySingleton2.getInstance(activity!!.applicationContext).addToRequestQueue(youtubeRequest)
                } catch (e: Throwable) {
                    //
                }
            }
            // The row is attached immediately. This method adds no cards to ytRow itself, so the
            // row starts empty and is filled only through the request callbacks.
            rowsAdapter.add(ListRow(HeaderItem(9, "YouTube直播"), ytRow))
        }

        // Rows that callbacks add to rowsAdapter later still show up, because this same adapter
        // object is what gets attached.
        adapter = rowsAdapter
    }

    private fun setupEventListeners() {
        onItemViewClickedListener = ItemViewClickedListener()
    }

    /**
     * Routes a clicked card by its runtime type and, for Movie cards, by exact title. Branches are
     * checked in order, so the first match wins. Most playback branches send the Movie as "Movie"
     * plus an "id" extra to PlaybackActivity.
     */
    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder, item: Any,
            rowViewHolder: RowPresenter.ViewHolder, row: Row
        ) {

            if (item is Movie) {
                val sharedPreferences = activity!!.getSharedPreferences("layout", Context.MODE_PRIVATE)

                if(item.title == "設定"){
                    val intent = Intent(activity!!.applicationContext, Setting::class.java)
                    startActivity(intent)
                }else if(item.description != "" && item.description == sharedPreferences.getString("localch_row_name","")){
                    val intent = Intent(activity, PlaybackActivity_runningtext::class.java)
                    intent.putExtra("type", "localch_hls")
                    intent.putExtra("localch_id", item.id)
                    intent.putExtra("Movie", Movie(0,item.title,"", "", item.videoUrl, ""))
                    startActivity(intent)
                }else if (item.title == "重新整理"){
                    // Rebuilds the activity, which reloads every row and re-reads every
                    // preference.
                    activity!!.recreate()
                }else if (item.title == "睇廣告支持"){
                    // An ad is shown only when at least 30000 ms have passed since lastads and the
                    // interstitial has finished loading. lastads defaults to 0, so the first try
                    // always passes the time check, and the time is recorded only after a
                    // successful show.
                    if((System.currentTimeMillis() - sharedPreferences.getLong("lastads", 0)) >= 30000) {
                        if (TVSharelist.mInterstitialAd.isLoaded) {
                            TVSharelist.mInterstitialAd.show()
                            sharedPreferences.edit().putLong("lastads", System.currentTimeMillis()).apply()
                        }else{
                            Toast.makeText(activity!!.applicationContext, "未有廣告，請重試",Toast.LENGTH_SHORT).show()
                        }
                    }else{
                        Toast.makeText(activity!!.applicationContext, "次數太頻密，每5分鐘只可看一次",Toast.LENGTH_SHORT).show()
                    }
                }else if(item.title == "多台同播(自定)"){
                    // Uses the same screen selection and slot fallbacks as the start-up launch in
                    // onActivityCreated; changes must be kept in step in both places.
                    var intent = Intent()
                    if (sharedPreferences.getString("layout", "") == "TV" || isTV()) {
                        if (sharedPreferences.getString("numberofscreen", "2格") == "4格") {
                            intent = Intent(activity!!.applicationContext, PlaybackActivityFOUR::class.java)
                        }
                        if (sharedPreferences.getString("numberofscreen", "2格") == "3格") {
                            intent = Intent(activity!!.applicationContext, PlaybackActivityTHREE::class.java)
                        }
                        if (sharedPreferences.getString("numberofscreen", "2格") == "2格") {
                            intent = Intent(activity!!.applicationContext, PlaybackActivityTWO::class.java)
                        }
                    }else {
                        if (sharedPreferences.getString("numberofscreen", "4格") == "4格") {
                            intent = Intent(activity!!.applicationContext, PlaybackActivityFOUR::class.java)
                        }
                        if (sharedPreferences.getString("numberofscreen", "4格") == "3格") {
                            intent = Intent(activity!!.applicationContext, PlaybackActivityTHREE::class.java)
                        }
                        if (sharedPreferences.getString("numberofscreen", "4格") == "2格") {
                            intent = Intent(activity!!.applicationContext, PlaybackActivityTWO::class.java)
                        }
                    }
                    intent.putExtra("Movie1", Movie(0, sharedPreferences.getString("tv1_title", MovieList.list[0].title)!!, "", "",  sharedPreferences.getString("tv1_url", MovieList.list[0].videoUrl)!!, sharedPreferences.getString("tv1_func", MovieList.list[0].func)!!))
                    intent.putExtra("Movie2", Movie(0, sharedPreferences.getString("tv2_title", MovieList.list[3].title)!!, "", "",  sharedPreferences.getString("tv2_url", MovieList.list[3].videoUrl)!!, sharedPreferences.getString("tv2_func", MovieList.list[3].func)!!))
                    intent.putExtra("Movie3", Movie(0, sharedPreferences.getString("tv3_title", MovieList.list[8].title)!!, "", "",  sharedPreferences.getString("tv3_url", MovieList.list[8].videoUrl)!!, sharedPreferences.getString("tv3_func", MovieList.list[8].func)!!))
                    intent.putExtra("Movie4", Movie(0, sharedPreferences.getString("tv4_title", MovieList.list[9].title)!!, "", "",  sharedPreferences.getString("tv4_url", MovieList.list[9].videoUrl)!!, sharedPreferences.getString("tv4_func", MovieList.list[9].func)!!))
                    startActivity(intent)

                }else if(item.title == "多台同播(預設)"){
                    var intent = Intent()
                    if (sharedPreferences.getString("layout", "") == "TV" || isTV()) {
                        if (sharedPreferences.getString("numberofscreen", "2格") == "4格") {
                            intent = Intent(activity!!.applicationContext, PlaybackActivityFOUR::class.java)
                        }
                        if (sharedPreferences.getString("numberofscreen", "2格") == "3格") {
                            intent = Intent(activity!!.applicationContext, PlaybackActivityTHREE::class.java)
                        }
                        if (sharedPreferences.getString("numberofscreen", "2格") == "2格") {
                            intent = Intent(activity!!.applicationContext, PlaybackActivityTWO::class.java)
                        }
                    }else {
                        if (sharedPreferences.getString("numberofscreen", "4格") == "4格") {
                            intent = Intent(activity!!.applicationContext, PlaybackActivityFOUR::class.java)
                        }
                        if (sharedPreferences.getString("numberofscreen", "4格") == "3格") {
                            intent = Intent(activity!!.applicationContext, PlaybackActivityTHREE::class.java)
                        }
                        if (sharedPreferences.getString("numberofscreen", "4格") == "2格") {
                            intent = Intent(activity!!.applicationContext, PlaybackActivityTWO::class.java)
                        }
                    }
                    intent.putExtra("Movie1", Movie(0, MovieList.list[0].title, "", "", MovieList.list[0].videoUrl, MovieList.list[0].func))
                    intent.putExtra("Movie2", Movie(0, MovieList.list[3].title, "", "", MovieList.list[3].videoUrl, MovieList.list[3].func))
                    intent.putExtra("Movie3", Movie(0, MovieList.list[8].title, "", "", MovieList.list[8].videoUrl, MovieList.list[8].func))
                    intent.putExtra("Movie4", Movie(0, MovieList.list[9].title, "", "", MovieList.list[9].videoUrl, MovieList.list[9].func))
                    startActivity(intent)

                }else if(item.title == "多台同播設定"){
                    val intent = Intent(activity!!.applicationContext, fourScreenSetting::class.java)
                    startActivity(intent)
                }else if(item.title == "FB 直播中:" && item.description==""){
                    Toast.makeText(activity!!.applicationContext, "未偵測到有Facebook直播", Toast.LENGTH_SHORT).show()
                }else if(item.title == "立法會未有直播" && item.description==""){
                    Toast.makeText(activity!!.applicationContext, "未偵測到有立法會直播", Toast.LENGTH_SHORT).show()
                } else if(item.title == "香港開電視"){
                val intent = Intent(activity, PlaybackActivity::class.java)
                item.videoUrl = sharedPreferences.getString("live77","http://media.fantv.hk/m3u8/archive/channel2.m3u8").toString()
                intent.putExtra("Movie", item)
                intent.putExtra("id", 0)
                startActivity(intent)
            }else if(item.title == "港台電視31"){
                val intent = Intent(activity, PlaybackActivity::class.java)
                item.videoUrl = sharedPreferences.getString("liverthk31","https://rthklive1-lh.akamaihd.net/i/rthk31_1@167495/index_2052_av-b.m3u8").toString()
                intent.putExtra("Movie", item)
                intent.putExtra("id", 0)
                startActivity(intent)
            }else if(item.title == "港台電視32"){
                val intent = Intent(activity, PlaybackActivity::class.java)
                item.videoUrl = sharedPreferences.getString("liverthk32","http://rthklive2-lh.akamaihd.net/i/rthk32_1@168450/master.m3u8").toString()
                intent.putExtra("Movie", item)
                intent.putExtra("id", 0)
                startActivity(intent)
            }else if(item.title == "香港國際財經台"){
                val intent = Intent(activity, PlaybackActivity::class.java)
                // The URL is cleared and func is set instead, so the player must resolve this
                // stream from func.
                item.videoUrl = ""
                item.func = "cabletv999"
                intent.putExtra("Movie", item)
                intent.putExtra("id", 0)
                startActivity(intent)
            }else if(item.title == "有線新聞台"){
                val intent = Intent(activity, PlaybackActivity::class.java)
                item.videoUrl = sharedPreferences.getString("livecabletv109","http://live-hwcdn.utvlive.top/live/97609933ef744f008e19a6e0d5ef9f2b/edd34677cc9548539d36b10c1c594b94.m3u8").toString()
                intent.putExtra("Movie", item)
                intent.putExtra("id", 0)
                startActivity(intent)
            }else if(item.title == "有線直播台"){
                // When location is "HK", the card's own videoUrl is kept. Elsewhere, the
                // livecabletv110 preference (or its default) replaces it.
                if(sharedPreferences.getString("location", "") == "HK") {
                    val intent = Intent(activity, PlaybackActivity::class.java)
                    intent.putExtra("Movie", item)
                    intent.putExtra("id", 0)
                    startActivity(intent)
                }else{
                    val intent = Intent(activity, PlaybackActivity::class.java)
                    item.videoUrl = sharedPreferences.getString("livecabletv110","http://wowgua.com/live/channel_110.m3u8").toString()
                    intent.putExtra("Movie", item)
                    intent.putExtra("id", 0)
                    startActivity(intent)
                }
            }else if(item.title == "有線娛樂台"){
                val intent = Intent(activity, PlaybackActivity::class.java)
                item.videoUrl = sharedPreferences.getString("livecabletv301","http://live-hwcdn.utvlive.top/live/d4e03afe056a4f2da070d5f789f3ac9e/a5ed7598a90246199df373924de367d4.m3u8").toString()
                intent.putExtra("Movie", item)
                intent.putExtra("id", 0)
                startActivity(intent)
            } else if(item.title == "有線財經台"){
                val intent = Intent(activity, PlaybackActivity::class.java)
                item.videoUrl = sharedPreferences.getString("livecabletv108","http://live-hwcdn.utvlive.top/live/add598ff3f90428da3fbebb644ba135b/2bbaa83758ba412bbdd8d08626c56eb4.m3u8").toString()
                intent.putExtra("Movie", item)
                intent.putExtra("id", 0)
                startActivity(intent)
            }else{
                // Every other Movie card plays as built, with its own id as the "id" extra.
                val intent = Intent(activity, PlaybackActivity::class.java)
                intent.putExtra("Movie", item)
                intent.putExtra("id", item.id)
                startActivity(intent)
            }
            } else if (item is String) {
                // String items just show their text as a toast.
                Toast.makeText(activity, item, Toast.LENGTH_SHORT)
                    .show()
            } else if (item is AppModel) {
                if(item.name=="管理Apps"){
                    val intent = Intent(activity!!.applicationContext, TVapplist::class.java)
                    startActivity(intent)
                }else {
                    // getLaunchIntentForPackage returns null for packages with no launch activity;
                    // in that case the click does nothing.
                    val launchIntent =
                        activity!!.applicationContext.packageManager.getLaunchIntentForPackage(
                            item.packageName!!
                        )
                    if (launchIntent != null) {
                        activity!!.applicationContext.startActivity(launchIntent)
                    }
                }
            }
        }
    }

    /**
     * The result depends only on whether getPreferredActivities leaves componentNames non-empty
     * for this app's own package name; the ACTION_MAIN / CATEGORY_HOME filter list is passed in as
     * its first argument.
     */
    fun isMyLauncherDefault(context: Context): Boolean {
        val filters = ArrayList<IntentFilter>()
        filters.add(IntentFilter(Intent.ACTION_MAIN))
        filters.get(0).addCategory(Intent.CATEGORY_HOME)

        val myLauncherPackageName = context.packageName
        val componentNames: MutableList<ComponentName> = ArrayList()
        val packageManager = context.packageManager
        packageManager.getPreferredActivities(filters, componentNames, myLauncherPackageName)

        return componentNames.isNotEmpty()
    }
    /**
     * Treats any device with the leanback feature as a TV; callers combine this with the "layout"
     * preference.
     */
    fun isTV(): Boolean {
        return activity!!.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }


    /**
     * Asks the webcast service for the HLS stream of the given meeting and venue, at the quality
     * set in the query, and stores the first video URL under legcolive_m3u8. loadRows reads that
     * key when building the legislature card on a later load. Any parse failure is ignored, which
     * leaves the previous value in place.
     */
    fun getlivefromlegco(MeetingID: String, venuecode: String) {
        val requestURL = "https://webcast.legco.gov.hk/wcws/Service1.asmx/GetAllStreamURL?MeetingID="+MeetingID+"&Type=V&SelectLang=F&venuecode="+venuecode+"&live=T&lang=&quality=720&format=hls&platform=desktop&internal=F&IR=F"
        val m3u8Request = JsonObjectRequest(com.android.volley.Request.Method.GET, requestURL, null,
            Response.Listener { response ->
                try {
                    activity!!.getSharedPreferences("layout", Context.MODE_PRIVATE).edit().putString("legcolive_m3u8", response.getJSONObject("Floor").getJSONArray("Video").getJSONObject(0).getString("url")).apply()
                } catch (e: Throwable){
                }
            },
            GetLiveFromLegcoErrorListener
        )

        // A failure to enqueue, such as a null activity, is swallowed, and the cached stream URL
        // is left unchanged.
        try {
            VolleySingleton.getInstance(activity!!.applicationContext).addToRequestQueue(m3u8Request)
        } catch (e: Throwable){
        }

    }

}
