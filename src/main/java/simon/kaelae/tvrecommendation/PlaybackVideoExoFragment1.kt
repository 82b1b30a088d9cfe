/*
 * Shows one live channel in a small ExoPlayer view, taking the channel from the hosting activity's
 * intent and getting its stream address either directly or through a network lookup. onCreateView
 * reads the channel and works out the playback type. It then calls setUpPlayer, setUpNetwork and
 * prepareVideo in that order, because prepareVideo relies on the media source factories and toast
 * made in setUpPlayer and on the request queue made in setUpNetwork. For channels with no stored
 * address, getVideoUrl queries a remote service with Volley and hands the parsed address to
 * playVideo, and some channels also schedule a timed re-fetch. Player, preferences, request queue,
 * timer and current id live in the companion object, so every instance shares them and the sibling
 * fragments read the player; touches make this view the audible one, and a double tap saves a
 * newly picked channel to preferences.
 */
package simon.kaelae.tvrecommendation

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.NoCache
import com.android.volley.toolbox.StringRequest
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.LoopingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.Timer
import java.util.TimerTask

import kotlin.random.Random

import org.json.JSONArray
import org.json.JSONObject

class PlaybackVideoExoFragment1 : Fragment() {
    /**
     * Read once at construction; handleUrl compares it against 21 to choose the URL scheme.
     */
    private val SDK_VER = Build.VERSION.SDK_INT
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Companion members are static, so a second instance of this fragment overwrites the player,
     * queue, toast and timer, and the touch handler of each fragment reaches another fragment's
     * player through its companion.
     */
    companion object {
        /**
         * Holds the id last passed to prepareVideo or playVideo; the long-press handler sends this
         * value on rather than the id from the intent.
         */
        var currentVideoID = -1
        private var lastDirection = "NEXT"
        private lateinit var hlsMediaSourceFactory: HlsMediaSource.Factory
        private lateinit var progressiveMediaSourceFactory: ProgressiveMediaSource.Factory
        private lateinit var requestQueue: RequestQueue
        /**
         * Replaced by a fresh Timer in each scheduleUrlUpdate, because a cancelled Timer cannot
         * take new tasks.
         */
        var urlUpdateScheduler = Timer()
        private lateinit var toast: Toast
        lateinit var sharedPreference: SharedPreferences
        lateinit var player: SimpleExoPlayer
    }

    private lateinit var dataSourceFactory: DefaultDataSourceFactory
    private lateinit var playerView: PlayerView

    /**
     * Taken from the intent extra of the same name, 0 when absent, and only passed on to
     * PlaybackActivity on long press.
     */
    var localch_id:Int = 0
    private lateinit var mychListener: ValueEventListener

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        context!!.theme.applyStyle(R.style.mytheme, true)
        // This preferences file holds the channel lists, the saved tv1 choice and the player
        // choice read throughout the class; being in the companion, the touch and menu handlers
        // see the same instance.
        sharedPreference = activity!!.getSharedPreferences("layout", Context.MODE_PRIVATE)
        val rootView: View = inflater.inflate(R.layout.activity_exo, container, false)
        // The intent must carry a Movie under "Movie1"; without it the cast throws and no view is
        // created. videoUrl is a var so the share-link rewrite below can change it.
        var (id, title, description, thumbnailUrl, videoUrl, func) = activity?.intent?.getSerializableExtra("Movie1") as Movie
        // A Google Drive share link becomes a direct download link by swapping "open?" for the
        // download query, so a link ending in "open?id=X" keeps its id parameter after the new
        // ones.
        if (videoUrl.contains("drive.google.com")) {
            videoUrl = videoUrl.replace("open?", "uc?export=download&")
        }

        // Log the watched channel after ten seconds of playback
        Handler().postDelayed({
            val bundle = Bundle()
            bundle.putString("Watching", title)
            firebaseAnalytics.logEvent("Watching", bundle)
        }, 10000)

        // The intent's type is only the default; playVideo treats just the two localch values
        // specially and plays anything else as HLS.
        type = activity?.intent?.getStringExtra("type") ?: ""
        localch_id = activity?.intent?.getIntExtra("localch_id", 0) ?: 0
        // When a local-channel row name is stored and the title contains it, the title alone
        // decides the type: a title with "~" plays as a looping progressive file, any other as
        // HLS. The empty check matters because every title contains the empty string.
        if (sharedPreference.getString("localch_row_name", "") != "" && title.contains(sharedPreference.getString("localch_row_name", "").toString())) {
            if (title.contains("~")) {
                type = "localch_progressive"
            } else {
                type = "localch_hls"
            }
        }

        // Both callbacks do nothing; the listener is kept in a field only so onDestroy can detach
        // it from the same reference.
        mychListener = database.getReference("mych").addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
            }
        })

        // Order matters: setUpPlayer creates the player, factories and toast, and setUpNetwork the
        // queue, all of which prepareVideo may use at once.
        setUpPlayer(rootView,title,videoUrl,func)
        setUpNetwork()
        prepareVideo(id,title,videoUrl,func)

        return rootView
    }
    


    /**
     * The player is built only in onCreateView, so after this release a new view is needed before
     * playback can start again; the timer is cancelled so no refresh fires while stopped.
     */
    override fun onStop() {
        super.onStop()
        player.release()
        unScheduleUrlUpdate()
    }

    /**
     * Releases the player again after onStop, stops the shared request queue and detaches the
     * database listener added in onCreateView.
     */
    override fun onDestroy() {
        super.onDestroy()
        player.release()
        requestQueue.stop()
        database.getReference("mych").removeEventListener(mychListener)
    }


    /**
     * Builds the player with adaptive track selection, binds it to the view, wires the touch
     * gestures and creates the two media source factories and the shared toast used by playVideo
     * and the error paths.
     */
    private fun setUpPlayer(view: View,title:String,videoUrl:String,func:String) {
        val bandwidthMeter = DefaultBandwidthMeter()
        val trackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()
        val trackSelector: TrackSelector = DefaultTrackSelector(trackSelectionFactory)
        // Stored in the companion, so building a new view replaces the player seen by every
        // instance and by the sibling fragments.
        player = SimpleExoPlayer.Builder(context!!).setTrackSelector(trackSelector).build()
        // Playback starts as soon as playVideo prepares a source, with no separate play call.
        player.setPlayWhenReady(true)
        // Bind the player to the view.
        playerView = view.findViewById<PlayerView>(R.id.player_view)
        playerView.setUseController(true)
        playerView.requestFocus()
        playerView.player = player
        playerView.hideController()
        player.setVolume(1F)

        val listener = object :
            GestureDetector.SimpleOnGestureListener() {
            // Opens PlaybackActivity for this channel; the Movie carries the companion's
            // currentVideoID, the current type and localch_id, with blank description and image.
            override fun onLongPress(e: MotionEvent) {
                var intent = Intent(getContext(), PlaybackActivity::class.java)
                var movieObj = Movie(currentVideoID, title, "", "",videoUrl,func)
                intent.putExtra("Movie", movieObj)
                intent.putExtra("type", type)
                intent.putExtra("localch_id", localch_id)
                startActivity(intent)
            }

            // Builds a popup menu and newOrderList side by side, so the title of each menu item
            // can be mapped back to its Movie by position in titles.
            override fun onDoubleTap(e: MotionEvent?): Boolean {
                val menu = PopupMenu(getContext(), view)

                var newOrderList = mutableListOf<Movie>()
                // With neither "name" nor "fb_title" stored, the menu lists the first eleven
                // built-in channels, MovieList.list indices 0 to 10.
                if (sharedPreference.getString("name", "") == "" && sharedPreference.getString("fb_title", "") == ""){
                newOrderList.add(MovieList.list[0])
                newOrderList.add(MovieList.list[1])
                newOrderList.add(MovieList.list[2])
                newOrderList.add(MovieList.list[3])
                newOrderList.add(MovieList.list[4])
                newOrderList.add(MovieList.list[5])
                newOrderList.add(MovieList.list[6])
                newOrderList.add(MovieList.list[7])
                newOrderList.add(MovieList.list[8])
                newOrderList.add(MovieList.list[9])
                newOrderList.add(MovieList.list[10])
                    menu.menu.add(MovieList.list[0].title)
                    menu.menu.add(MovieList.list[1].title)
                    menu.menu.add(MovieList.list[2].title)
                    menu.menu.add(MovieList.list[3].title)
                    menu.menu.add(MovieList.list[4].title)
                    menu.menu.add(MovieList.list[5].title)
                    menu.menu.add(MovieList.list[6].title)
                    menu.menu.add(MovieList.list[7].title)
                    menu.menu.add(MovieList.list[8].title)
                    menu.menu.add(MovieList.list[9].title)
                    menu.menu.add(MovieList.list[10].title)
                }else{
                    // Each comma-separated entry of "name" pairs with the entry at the same index
                    // in "url" and gets id i + 9.
                    for (i in (0 until sharedPreference.getString("name", "")!!.split(",").size)) {
                        newOrderList.add(
                            Movie(
                                i + 9,
                                sharedPreference.getString("name", "")!!.split(",")[i], "",
                                "https://i.imgur.com/XQnIwzp.png",
                                sharedPreference.getString("url", "")!!.split(",")[i],
                                ""
                            )
                        )
                        menu.menu.add(sharedPreference.getString("name", "")!!.split(",")[i])
                    }
                    // Entries of "fb_title" pair with "fb_url", and their menu text carries a
                    // prefix that the click handler strips before lookup. If building the Movie
                    // throws, the menu add is skipped too, so both lists stay in step.
                    if (sharedPreference.getString("fb_title", "") != "") for (i in (0 until sharedPreference.getString("fb_title", "")!!.split(",").size)) {
                        try {
                            newOrderList.add(
                                Movie(
                                    i + 9,
                                    sharedPreference.getString("fb_title", "")!!.split(",")[i], "",
                                    "https://i.imgur.com/XQnIwzp.png",
                                    sharedPreference.getString("fb_url", "")!!.split(",")[i],
                                    ""
                                )
                            )
                            menu.menu.add("FB 直播中:" + sharedPreference.getString("fb_title", "")!!.split(",")[i])
                        }catch (ex:Throwable){
                        }
                    }
                    // Drops the first custom entry from both lists; menu.add(title) gives items id
                    // 0, so removeItem(0) removes the first of them. With name "A,B" the list
                    // keeps only B before the defaults; with an empty name and fb_title "X", the
                    // split yields one blank entry, which is the one removed, leaving X first.
                    newOrderList.removeAt(0)
                    newOrderList.add(MovieList.list[0])
                    newOrderList.add(MovieList.list[1])
                    newOrderList.add(MovieList.list[2])
                    newOrderList.add(MovieList.list[3])
                    newOrderList.add(MovieList.list[4])
                    newOrderList.add(MovieList.list[5])
                    newOrderList.add(MovieList.list[6])
                    newOrderList.add(MovieList.list[7])
                    newOrderList.add(MovieList.list[8])
                    newOrderList.add(MovieList.list[9])
                    newOrderList.add(MovieList.list[10])
                    menu.menu.removeItem(0)
                    menu.menu.add(MovieList.list[0].title)
                    menu.menu.add(MovieList.list[1].title)
                    menu.menu.add(MovieList.list[2].title)
                    menu.menu.add(MovieList.list[3].title)
                    menu.menu.add(MovieList.list[4].title)
                    menu.menu.add(MovieList.list[5].title)
                    menu.menu.add(MovieList.list[6].title)
                    menu.menu.add(MovieList.list[7].title)
                    menu.menu.add(MovieList.list[8].title)
                    menu.menu.add(MovieList.list[9].title)
                    menu.menu.add(MovieList.list[10].title)
                }
                // A fixed extra entry goes last in both lists; its address comes from the
                // "legcolive_m3u8" preference and is blank when unset.
                newOrderList.add(Movie(11,"立法會直播","","https://i.imgur.com/z0TcPmi.png",sharedPreference.getString("legcolive_m3u8","")!!,""))
                menu.menu.add("立法會直播")
                // titles mirrors newOrderList, so indexOf on a title finds its Movie; duplicate
                // titles resolve to the first occurrence.
                val titles = newOrderList.map{m -> m.title}

                    menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            // Saves the chosen channel's title, url and func under the tv1 keys
                            // and closes the activity; the toast says the choice applies after
                            // reopening, and nothing is played here.
                            val edt: SharedPreferences.Editor = sharedPreference.edit()
                            edt.putString("tv1_title", item.toString().replace("FB 直播中:",""))
                            edt.putString("tv1_url", newOrderList[titles.indexOf(item.toString().replace("FB 直播中:",""))].videoUrl)
                            edt.putString("tv1_func", newOrderList[titles.indexOf(item.toString().replace("FB 直播中:",""))].func)
                            edt.apply()
                            Toast.makeText(getContext(), "重開後生效", Toast.LENGTH_SHORT).show()
                            activity?.finish()
                            return true
                        }
                    })
                    menu.show()

                // The base class returns false, so the double tap is not reported as consumed.
                return super.onDoubleTap(e)
            }

        }


        val gestureDetector = GestureDetector(listener)
    // Every touch goes to the gesture detector; a press also shows a hint toast and makes this
    // player the only audible one.
    playerView.setOnTouchListener(object : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event != null) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    Toast.makeText(
                        getContext(),
                        "聲音頻道:$title\n再長按可進入此頻道全螢幕播放\n雙點擊可更換播放頻道",
                        Toast.LENGTH_SHORT
                    ).show()

                    // Mutes the other three fragments' players through their companions. If one of
                    // them has not been created yet, the access throws, and the catch leaves the
                    // remaining volumes as they were.
                    try{
                        player.setVolume(1F)
                        PlaybackVideoExoFragment2.player.setVolume(0F)
                        PlaybackVideoExoFragment3.player.setVolume(0F)
                        PlaybackVideoExoFragment4.player.setVolume(0F)
                    }catch (ex:Exception){

                    }
                }
            }
            // The detector's result decides whether the view consumes the event; it has to see
            // ACTION_DOWN to detect long presses and double taps.
            return gestureDetector.onTouchEvent(event)
        }

    })

        // The bandwidth meter made at the top is passed here and not to the track selector.
        dataSourceFactory = DefaultDataSourceFactory(
            activity, "exoplayer",
            bandwidthMeter
        )

        // Kept in the companion, these factories turn a URI into a media source in playVideo.
        hlsMediaSourceFactory = HlsMediaSource.Factory(dataSourceFactory)
        progressiveMediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
        // One toast is reused for every message, so each new text updates the same toast.
        toast = Toast.makeText(context!!.applicationContext, "", Toast.LENGTH_LONG)
    }


    /**
     * Builds a queue without response caching, so every stream lookup goes to the network;
     * onDestroy stops it.
     */
    private fun setUpNetwork() {
        val cache = NoCache()
        val network = BasicNetwork(HurlStack())
        // Instantiate the RequestQueue with the cache and network.
        requestQueue = RequestQueue(cache, network)
        requestQueue.start()
    }



    /**
     * An empty videoUrl means the channel must be looked up by its func code in getVideoUrl; any
     * other value is played directly.
     */
    fun prepareVideo(currentVideoID: Int,title:String,videoUrl:String,func:String) {
        Companion.currentVideoID = currentVideoID
        if(videoUrl.equals("")){
            getVideoUrl(currentVideoID,title,func)
        }else{
            playVideo(currentVideoID,title,videoUrl)
        }
    }

    /**
     * Initialised when the fragment is constructed, so it exists before onCreateView adds the
     * listener, even though it is declared further down.
     */
    val database = FirebaseDatabase.getInstance()
    /**
     * Nothing is prepared unless the "player" preference is "exoplayer", which is also the default
     * when unset. localch_progressive loops the file endlessly; localch_hls and every other type
     * play as HLS.
     */
    fun playVideo(currentVideoID: Int,title:String,videoUrl:String){
        Companion.currentVideoID = currentVideoID
        if(sharedPreference.getString("player", "exoplayer") == "exoplayer"){
            val videoURI = Uri.parse(videoUrl)
            if(type == "localch_progressive"){
                val concatenateSource = LoopingMediaSource(progressiveMediaSourceFactory.createMediaSource(videoURI))
                player.prepare(concatenateSource)
            }else if(type == "localch_hls"){
                val videoSource = hlsMediaSourceFactory.createMediaSource(videoURI)
                player.prepare(videoSource)
            }else{
                val videoSource = hlsMediaSourceFactory.createMediaSource(videoURI)
                player.prepare(videoSource)
            }
        }
    }

    /**
     * Set in onCreateView from the intent or the title, and read by playVideo and the long-press
     * handler.
     */
    var type = ""


    /**
     * Resolves a stream address for channel code ch and passes it to playVideo, asynchronously for
     * network lookups. For the first two groups, only the location preference "HK" triggers a
     * lookup; otherwise stored fallback addresses are used where a branch exists. Codes outside
     * the handled groups start nothing.
     */
    private fun getVideoUrl(id: Int, title: String, ch: String) {

        var videoPlayURL: String? = null

        if (ch == "viutv99" || ch == "viutv96" || ch == "nowtv332" || ch == "nowtv331") {

            if (sharedPreference.getString("location", "") == "HK") {
                videoPlayURL = "https://api.viu.now.com/p8/2/getLiveURL"

                // The two viutv codes send a channel number, a random 18-character device id and a
                // device type; the two nowtv codes switch endpoint and send a channel number and
                // an empty audio code.
                val jsonBody = JSONObject()
                if (ch == "viutv99") {
                    jsonBody.put("channelno", "099")
                    jsonBody.put("deviceId", getRandomString(18))
                    jsonBody.put("deviceType", "3")
                } else if (ch == "viutv96") {
                    jsonBody.put("channelno", "096")
                    jsonBody.put("deviceId", getRandomString(18))
                    jsonBody.put("deviceType", "3")
                } else {
                    videoPlayURL = "https://hkt-mobile-api.nowtv.now.com/09/1/getLiveURL"
                    if (ch == "nowtv332") {
                        jsonBody.put("channelno", "332")
                    } else if (ch == "nowtv331") {
                        jsonBody.put("channelno", "331")
                    }
                    jsonBody.put("audioCode", "")
                }
                jsonBody.put("callerReferenceNo", "")
                jsonBody.put("format", "HLS")
                jsonBody.put("mode", "prod")
                // The address is the first element of the JSON array at asset.hls.adaptive.
                // viutv99 reads it as a value; the others read it as a string and then parse that
                // as an array.
                val request = JsonObjectRequest(
                    Request.Method.POST, videoPlayURL,
                    jsonBody,
                    Response.Listener { response ->
                        try {
                            val Json1 = JSONObject(response.get("asset").toString())
                            val Json2 = JSONObject(Json1.get("hls").toString())
                            if (ch == "viutv99") {
                                val Json3 = JSONArray(Json2.get("adaptive").toString())
                                videoPlayURL = Json3.get(0).toString()
                            } else {
                                videoPlayURL = Json2.getString("adaptive")
                                val Json3 = JSONArray(videoPlayURL)
                                videoPlayURL = Json3.getString(0)


                            }
                            // Each successful start schedules a refresh, so this lookup repeats
                            // every 14,300,000 ms.
                            playVideo(id, title, videoPlayURL!!)
                            scheduleUrlUpdate(id, title, ch)
                        } catch (e: Exception) {
                            showPlaybackErrorMessage(title)
                        }
                    }, Response.ErrorListener {
                        showPlaybackErrorMessage(title)
                    })
                // Timeout is (5000 * 2.5).toInt() = 12,500 ms, with one retry and a backoff
                // multiplier of 1, so the retry also waits 12,500 ms.
                request.setRetryPolicy(DefaultRetryPolicy((5000 * 2.5).toInt(), 1, 1F))
                requestQueue.add(request)
            } else {
                // Outside HK only the two nowtv codes have stored fallbacks, with built-in
                // defaults when those preferences are unset; the viutv codes start no playback.
                if(ch == "nowtv332"){
                    val videoPlayURL = sharedPreference.getString("livenow332","http://sinren.tv/live/channel_332.m3u8")!!
                    playVideo(id, title, videoPlayURL!!)
                }else if(ch == "nowtv331"){
                    val videoPlayURL = sharedPreference.getString("livenow331","http://sinren.tv/live/channel_331.m3u8")!!
                    playVideo(id, title, videoPlayURL!!)
                }
            }
        } else if (ch == "cabletv109" || ch == "cabletv110" || ch == "cabletv999") {

            if (sharedPreference.getString("location", "") == "HK") {
                // A form POST: Volley encodes getParams as the request body and sends getHeaders
                // in place of the default headers.
                val request = object :
                    StringRequest(Request.Method.POST, "https://mobileapp.i-cable.com/iCableMobile/API/api.php",
                        Response.Listener<String> { response ->
                            try {
                                val Json1 = JSONObject(response)
                                val Json2 = JSONObject(Json1.get("result").toString())
                                // The stream address is result.stream in the JSON reply; no
                                // refresh is scheduled for these channels.
                                playVideo(id, title, Json2.get("stream").toString())
                            } catch (e: Exception) {
                                showPlaybackErrorMessage(title)
                            }
                        },
                        Response.ErrorListener {
                            showPlaybackErrorMessage(title)
                        }
                    ) {
                        // A 12,500 ms timeout with zero retries, so one slow reply ends in the
                        // error toast.
                        override fun getRetryPolicy(): RetryPolicy {
                            // in this method you can change your "time out" and "max retries" as per your requirement
                            return DefaultRetryPolicy(
                                (5000 * 2.5).toInt(),
                                0,
                                1F
                            )
                        }

                        override fun getHeaders(): MutableMap<String, String> {
                            var params = LinkedHashMap<String, String>()
                            params["User-Agent"] =
                                "Dalvik/2.1.0 (Linux; U; Android 6.0.1; AndroidTV Build/35.0.A.1.282)"
                            return params
                        }

                        override fun getParams(): MutableMap<String, String>? {
                            var params = LinkedHashMap<String, String>()
                            // Only cabletv109 and cabletv110 add a channel number and vlink;
                            // cabletv999 sends the remaining fields without them.
                            if (ch == "cabletv109") {
                                params["channel_no"] = "_9"
                                params["vlink"] = "_9"
                            } else if (ch == "cabletv110") {
                                params["channel_no"] = "_10"
                                params["vlink"] = "_10"
                            }
                            params["device"] = "aos_mobile"
                            params["method"] = "streamingGenerator2"
                            params["quality"] = "h"
                            params["uuid"] = ""
                            params["is_premium"] = "0"
                            params["network"] = "wifi"
                            params["platform"] = "1"
                            params["deviceToken"] = ""
                            params["appVersion"] = "6.3.4"
                            params["market"] = "G"
                            params["lang"] = "zh_TW"
                            params["version"] = "6.3.4"
                            params["osVersion"] = "23"
                            params["channel_id"] = "106"
                            params["deviceModel"] = "AndroidTV"
                            params["type"] = "live"
                            return params
                        }
                    }
                // add the request object to the queue to be executed
                requestQueue.add(request)
            } else {

                // Outside HK, cabletv999 still queries the service with a different field set,
                // going through handleUrl so devices below API 21 use plain http. Its failures
                // show short fixed toasts rather than the channel message.
                if(ch == "cabletv999"){
                    videoPlayURL = handleUrl("https://mobileapp.i-cable.com/iCableMobile/API/api.php")
                    val request = object : StringRequest(Method.POST, videoPlayURL,
                        Response.Listener<String> { response ->
                            try {
                                val Json1 = JSONObject(response.toString())
                                val Json2 = JSONObject(Json1.get("result").toString())
                                val videoPlayURL = Json2.get("stream").toString()
                                playVideo(id,title,videoPlayURL!!)
                            }catch(e:Exception){
                                toast!!.setText("Catch Error")
                                toast!!.show()
                            }
                        },
                        Response.ErrorListener {
                            toast!!.setText("Response Error")
                            toast!!.show()
                        }
                    ) {
                        override fun getHeaders(): MutableMap<String, String> {
                            var params = HashMap<String, String>()
                            params["User-Agent"] =
                                "Dalvik/2.1.0 (Linux; U; Android 6.0.1; AndroidTV Build/35.0.A.1.282)"
                            return params
                        }

                        override fun getParams(): MutableMap<String, String>? {
                            var params= LinkedHashMap<String, String>()
                            params["method"]="streamingGenerator"
                            params["quality"]="h"
                            params["network"]="wifi"
                            params["type"]="live"
                            params["channel_no"]="_002"
                            params["uuid"]=""
                            params["platform"]="1"
                            params["osVersion"]="10"
                            params["appVersion"]="6.5.7"
                            params["deviceModel"]=Build.MANUFACTURER+"_"+Build.MODEL
                            params["deviceName"]=Build.MANUFACTURER+"_"+Build.MODEL
                            // A new random 18-character token is made each time Volley asks for
                            // the params.
                            params["deviceToken"]=getRandomString(18)
                            params["hkid"]="null"
                            params["lang"]="tc"
                            params["bundleIdentifier"]="com.icable.android.joemud"

                            return params
                        }

                        override fun getRetryPolicy(): RetryPolicy {
                            // in this method you can change your "time out" and "max retries" as per your requirement
                            return DefaultRetryPolicy(
                                (5000 * 2.5).toInt(),
                                0,
                                1F
                            )
                        }
                    }
                    // add the request object to the queue to be executed
                    requestQueue.add(request)
                }

                // cabletv109 and cabletv110 read stored fallback addresses; the built-in defaults
                // apply when those preferences are unset.
                if(ch == "cabletv109"){
                    videoPlayURL = sharedPreference.getString("livecabletv109","http://live-hwcdn.utvlive.top/live/97609933ef744f008e19a6e0d5ef9f2b/edd34677cc9548539d36b10c1c594b94.m3u8")
                    playVideo(id,title,videoPlayURL!!)
                }else if(ch == "cabletv110"){
                    videoPlayURL = sharedPreference.getString("livecabletv110","http://teslagram.com/live/channel_110.m3u8")
                    playVideo(id,title,videoPlayURL!!)
                }else if(ch == "cabletv108"){
                    videoPlayURL = sharedPreference.getString("livecabletv108","http://live-hwcdn.utvlive.top/live/add598ff3f90428da3fbebb644ba135b/2bbaa83758ba412bbdd8d08626c56eb4.m3u8")
                    playVideo(id,title,videoPlayURL!!)
                }
            }
        } else if (ch == "nowtv630") {
            // This channel is looked up whatever the location, with a GET and up to three retries,
            // and it schedules its refresh as soon as any reply arrives, before parsing.
            videoPlayURL = "https://sports.now.com/VideoCheckOut/?pid=webch630_4&service=NOW360&type=channel"
            // Example of the parsing below: if the text between the last two markers is
            // "=[A],b=[2],", cutting before the last "]" twice leaves "=[A", and the part after
            // the last "[" is "A". With only one marker, the second step keeps everything before
            // it.
            val request = object : StringRequest(Request.Method.GET, videoPlayURL,
                Response.Listener<String> { response ->
                    scheduleUrlUpdate(id, title, ch)
                    // The stream URL sits in brackets before the last "html5streamurl" marker
                    playVideo(
                        id, title,
                        response.substringBeforeLast("html5streamurl")
                            .substringAfterLast("html5streamurl")
                            .substringBeforeLast("]")
                            .substringBeforeLast("]")
                            .substringAfterLast("[")
                    )
                },
                Response.ErrorListener {
                    showPlaybackErrorMessage(title)
                }
            ) {
                override fun getRetryPolicy(): RetryPolicy {
                    return DefaultRetryPolicy(
                        (5000 * 2.5).toInt(),
                        3,
                        1F
                    )
                }
            }
            // add the request object to the queue to be executed
            requestQueue.add(request)
        }
    }

    /**
     * Shows the channel title with a fixed retry message through the shared toast.
     */
    private fun showPlaybackErrorMessage(title: String) {
        toast.setText("$title 暫時未能播放，請稍候再試。")
        toast.show()
    }

    /**
     * Cancels any pending refresh, then schedules one run of getVideoUrl after 14,300,000 ms,
     * about 3 h 58 min. Successful lookups call this again, so refreshes keep chaining while they
     * succeed. The task runs on the Timer's own thread.
     */
    private fun scheduleUrlUpdate(id: Int, title: String, ch: String) {
        unScheduleUrlUpdate()
        urlUpdateScheduler = Timer()
        urlUpdateScheduler.schedule(object : TimerTask() {
            override fun run() {
                toast.setText("UPDATING " + title)
                toast.show()
                getVideoUrl(id, title, ch)
            }
        }, 14300000L)
    }

    /**
     * Cancelling discards the scheduled tasks and ends the timer for good, which is why
     * scheduleUrlUpdate builds a new one. Because the timer lives in the companion, this stops the
     * refresh for every instance.
     */
    fun unScheduleUrlUpdate() {
        urlUpdateScheduler.cancel()
        urlUpdateScheduler.purge()
    }




    /**
     * Draws len characters uniformly from the 62 letters and digits; len 18 gives 18 characters,
     * and len 0 gives an empty string because 1..0 is empty.
     */
    fun getRandomString(len: Int) : String {
        val charPool : List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        return (1..len)
            .map { i -> Random.nextInt(0, charPool.size) }
            .map(charPool::get)
            .joinToString("");
    }

    /**
     * Below API level 21 the https scheme is swapped for http; from 21 on, the URL is returned
     * unchanged.
     */
    private fun handleUrl(url:String):String{
        if(SDK_VER < 21){
            return url.replace("https://","http://")
        }else{
            return url
        }
    }

}
