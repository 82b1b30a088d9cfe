/*
 * Plays one live channel in an ExoPlayer view that starts muted, next to the sibling fragments
 * PlaybackVideoExoFragment1 to 3, whose companion players are muted when this view is touched.
 * onCreateView reads the Movie passed as the Movie4 extra and picks a stream type. It then calls
 * setUpPlayer, setUpNetwork and prepareVideo in that order, because the last one needs the player,
 * media source factories, toast and request queue that the first two create. When the Movie has no
 * URL, getVideoUrl gets one from a remote lookup chosen by func, or from a stored or built-in
 * address, and hands it to playVideo. A double tap lets the user pick another channel, which is
 * saved to preferences for the next start.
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
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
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

/**
 * Its static state lives in the companion, so it is shared by every instance of this fragment and
 * can be read from other classes.
 */
class PlaybackVideoExoFragment4 : Fragment() {

    private lateinit var playerView: PlayerView
    private lateinit var dataSourceFactory: DefaultDataSourceFactory
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var mychListener: ValueEventListener


    /**
     * Shared by all instances: a new fragment replaces player and the factories. player is public,
     * and the touch handler reads the same field on the sibling fragments.
     */
    companion object {
        lateinit var player: SimpleExoPlayer
        private lateinit var requestQueue: RequestQueue
        lateinit var sharedPreference: SharedPreferences
        /**
         * Stays -1 until prepareVideo or playVideo stores the id of the channel being played; the
         * long-press handler reads it from here.
         */
        var currentVideoID = -1
        /**
         * Read once when the companion is initialised; handleUrl compares it with 21.
         */
        private val SDK_VER = Build.VERSION.SDK_INT
        private lateinit var progressiveMediaSourceFactory: ProgressiveMediaSource.Factory
        private lateinit var hlsMediaSourceFactory: HlsMediaSource.Factory
        private var lastDirection = "NEXT"
        /**
         * A single Toast created at the end of setUpPlayer; every message in this class is shown
         * by calling setText on it and showing it again.
         */
        private lateinit var toast: Toast
        /**
         * A cancelled Timer cannot take new tasks, so scheduleUrlUpdate creates a fresh one after
         * cancelling this one.
         */
        var urlUpdateScheduler = Timer()
    }

    val database = FirebaseDatabase.getInstance()
    /**
     * Stream kind, which playVideo checks: read from the type extra, possibly overridden in
     * onCreateView, and empty when the extra is missing.
     */
    var type = ""
    /**
     * Passed on together with type when a long press opens the full-screen activity; 0 when the
     * extra is missing.
     */
    var localch_id = 0

    /**
     * The context!! and activity!! calls throw if the fragment is not attached. The cast below
     * throws if the Movie4 extra is missing or is not a Movie.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        context!!.theme.applyStyle(R.style.mytheme, true)
        sharedPreference = activity!!.getSharedPreferences("layout", Context.MODE_PRIVATE)
        val view = inflater.inflate(R.layout.activity_exo, container, false)
        // Takes positions 1, 2, 5 and 6 of the Movie. This local currentVideoID hides the
        // companion field until prepareVideo copies it there.
        val (currentVideoID, title, _, _, videoUrl0, func) = activity?.intent?.getSerializableExtra("Movie4") as Movie
        // Google Drive share links are turned into direct download links
        val videoUrl = if (videoUrl0.contains("drive.google.com")) videoUrl0.replace("open?", "uc?export=download&") else videoUrl0
        // Logs a Watching event with the title 10 s after the view is built, on the looper of the
        // thread that runs onCreateView.
        Handler().postDelayed({
            val bundle = Bundle()
            bundle.putString("Watching", title)
            firebaseAnalytics.logEvent("Watching", bundle)
        }, 10000)
        type = activity?.intent?.getStringExtra("type") ?: ""
        localch_id = activity?.intent?.getIntExtra("localch_id", 0) ?: 0
        // A non-empty localch_row_name preference that appears in the title marks a local channel:
        // a title containing a tilde is played as a looping progressive file, and any other as
        // HLS. Example: row name "Local" with title "Local~2" gives localch_progressive, and
        // "Local 2" gives localch_hls.
        if (sharedPreference.getString("localch_row_name", "") != "" && title.contains(sharedPreference.getString("localch_row_name", "").toString())){
            if (title.contains("~")){
                type = "localch_progressive"
            }else{
                type = "localch_hls"
            }
        }
        mychListener = database.getReference("mych").addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {

            }
        })

        // Order matters: prepareVideo uses lateinit properties set by the two calls before it, and
        // running it first would throw when it reads them.
        setUpPlayer(view, title, videoUrl, func)
        setUpNetwork()
        prepareVideo(currentVideoID, title, videoUrl, func)
        return view
    }

    /**
     * Releases the player and cancels any pending URL refresh whenever the fragment stops.
     */
    override fun onStop() {
        super.onStop()
        player.release()
        unScheduleUrlUpdate()
    }

    /**
     * Stopping the queue means no further queued URL lookups are dispatched after the player is
     * released.
     */
    override fun onDestroy() {
        super.onDestroy()
        player.release()
        requestQueue.stop()
        database.getReference("mych").removeEventListener(mychListener)
    }

    /**
     * Builds the player, wires the view, the gestures and the media source factories, and creates
     * the shared toast. The player starts at volume 0, so only a view that has been touched is
     * heard.
     */
    private fun setUpPlayer(view: View, title: String, videoUrl: String, func: String) {
        val bandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        player = SimpleExoPlayer.Builder(context!!).setTrackSelector(trackSelector).build()
        // Playback starts as soon as playVideo prepares a source, without a separate play call.
        player.playWhenReady = true
        playerView = view.findViewById(R.id.player_view)
        playerView.useController = true
        playerView.requestFocus()
        playerView.player = player
        playerView.hideController()

        player.volume = 0f//audio
        // Fed from the touch listener below: a long press opens the full-screen activity, and a
        // double tap opens the channel picker.
        val detector =
                GestureDetector(object : GestureDetector.SimpleOnGestureListener() {
                    override fun onLongPress(e: MotionEvent) {
                        // Sends the companion currentVideoID, which the last prepareVideo or
                        // playVideo call set, together with this view's title, URL, func, type and
                        // localch_id under the Movie extra.
                        val intent = Intent(context, PlaybackActivity::class.java)
                        val movie = Movie(currentVideoID, title, "", "", videoUrl, func)
                        intent.putExtra("type",type)
                        intent.putExtra("localch_id",localch_id)
                        intent.putExtra("Movie", movie)
                        startActivity(intent)
                    }

                    // Builds a popup and a list of Movies side by side. A chosen item is looked up
                    // by its title in that list, so menu text and list titles must match once the
                    // "FB 直播中:" prefix is removed.
                    override fun onDoubleTap(e: MotionEvent?): Boolean {
                        val popup = PopupMenu(context, view)
                        val newOrderList = mutableListOf<Movie>()
                        // With neither name nor fb_title stored, the menu shows the first 11
                        // built-in channels, indexes 0 to 10 of MovieList.list.
                        if (sharedPreference.getString("name", "") == "" && sharedPreference.getString(
                                        "fb_title",
                                        ""
                                ) == ""
                        ) {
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
                            popup.menu.add(MovieList.list[0].title)
                            popup.menu.add(MovieList.list[1].title)
                            popup.menu.add(MovieList.list[2].title)
                            popup.menu.add(MovieList.list[3].title)
                            popup.menu.add(MovieList.list[4].title)
                            popup.menu.add(MovieList.list[5].title)
                            popup.menu.add(MovieList.list[6].title)
                            popup.menu.add(MovieList.list[7].title)
                            popup.menu.add(MovieList.list[8].title)
                            popup.menu.add(MovieList.list[9].title)
                            popup.menu.add(MovieList.list[10].title)
                        } else {
                            // Custom channels: name and url hold comma-separated lists paired by
                            // index, with ids counting up from 8. Example: name "A,B" and url
                            // "u1,u2" add A with u1 as id 8 and B with u2 as id 9.
                            for (i in 0 until sharedPreference.getString(
                                    "name",
                                    ""
                            )!!.split(",").size) {
                                newOrderList.add(
                                        Movie(
                                                8 + i,
                                                sharedPreference.getString("name", "")!!.split(",").get(i), "",
                                                "https://i.imgur.com/XQnIwzp.png",
                                                sharedPreference.getString("url", "")!!.split(",").get(i),
                                                ""
                                        )
                                )
                                popup.menu.add(sharedPreference.getString("name", "")!!.split(",").get(i))
                            }
                            // fb_title and fb_url are paired the same way, and their ids also
                            // restart at 8. Their menu text carries the "FB 直播中:" prefix, which
                            // the click handler strips.
                            if (sharedPreference.getString("fb_title", "") != "") for (i in 0 until sharedPreference.getString(
                                    "fb_title",
                                    ""
                            )!!.split(",").size) {
                                // The menu item is added only with its list entry, so every title
                                // in the menu is found in newOrderList.
                                try {
                                    newOrderList.add(
                                            Movie(
                                                    8 + i,
                                                    sharedPreference.getString("fb_title", "")!!.split(",").get(i), "",
                                                    "https://i.imgur.com/XQnIwzp.png",
                                                    sharedPreference.getString("fb_url", "")!!.split(",").get(i),
                                                    ""
                                            )
                                    )
                                    popup.menu.add("FB 直播中:"+sharedPreference.getString("fb_title", "")!!.split(",").get(i))
                                }catch (t:Throwable){
                                    // a missing fb_url entry skips both the list entry and its item
                                }
                            }
                            // Drops the first built entry before the built-in channels are
                            // appended after the custom ones.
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
                            // Items added by title alone carry id 0, so this removes the first
                            // menu item, the counterpart of removeAt(0) above.
                            popup.menu.removeItem(0)
                            popup.menu.add(MovieList.list[0].title)
                            popup.menu.add(MovieList.list[1].title)
                            popup.menu.add(MovieList.list[2].title)
                            popup.menu.add(MovieList.list[3].title)
                            popup.menu.add(MovieList.list[4].title)
                            popup.menu.add(MovieList.list[5].title)
                            popup.menu.add(MovieList.list[6].title)
                            popup.menu.add(MovieList.list[7].title)
                            popup.menu.add(MovieList.list[8].title)
                            popup.menu.add(MovieList.list[9].title)
                            popup.menu.add(MovieList.list[10].title)

                        }
                        // Appended last in both cases; its URL is the legcolive_m3u8 preference,
                        // or empty when that is unset.
                        newOrderList.add(
                                Movie(
                                        10,
                                        "立法會直播",
                                        "",
                                        "https://i.imgur.com/z0TcPmi.png",
                                        sharedPreference.getString("legcolive_m3u8", "")!!,
                                        ""
                                )
                        )
                        popup.menu.add("立法會直播")
                        // Titles in list order. indexOf returns the first match, so duplicate
                        // titles all resolve to the earliest entry.
                        val myList = newOrderList.map { it.title }
                        // Saves the chosen channel as tv4_title, tv4_url and tv4_func, tells the
                        // user it takes effect after reopening, and finishes the activity; this
                        // handler does not switch the stream itself.
                        popup.setOnMenuItemClickListener {
                            val editor = sharedPreference.edit()
                            editor.putString("tv4_title", it.toString().replace("FB 直播中:",""))
                            editor.putString(
                                "tv4_url",
                                newOrderList[myList.indexOf(it.toString().replace("FB 直播中:",""))].videoUrl
                            )
                            editor.putString(
                                "tv4_func",
                                newOrderList[myList.indexOf(it.toString().replace("FB 直播中:",""))].func
                            )
                            editor.apply()
                            Toast.makeText(context, "重開後生效", Toast.LENGTH_SHORT).show()
                            activity?.finish()
                            true
                        }
                        popup.show()
                        return super.onDoubleTap(e)
                    }
                })
        // One data source factory backs both the HLS and the progressive factories that playVideo
        // chooses between.
        dataSourceFactory = DefaultDataSourceFactory(activity, "exoplayer", bandwidthMeter)
        hlsMediaSourceFactory = HlsMediaSource.Factory(dataSourceFactory)
        progressiveMediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
        // Every touch goes on to the gesture detector; a press also moves the sound to this view.
        playerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if(event?.action == MotionEvent.ACTION_DOWN){
                    Toast.makeText(context,"聲音頻道:$title\n再長按可進入此頻道全螢幕播放\n雙點擊可更換播放頻道",Toast.LENGTH_SHORT).show()
                    // This player is unmuted first, so it keeps its sound even if a later sibling
                    // assignment throws. Any exception stops the remaining assignments and is
                    // dropped.
                    try{
                        PlaybackVideoExoFragment4.player.volume = 1f
                        PlaybackVideoExoFragment1.player.volume = 0f
                        PlaybackVideoExoFragment2.player.volume = 0f
                        PlaybackVideoExoFragment3.player.volume = 0f
                    }catch (e:Exception){

                    }
                }
                return detector.onTouchEvent(event)
            }
        })
        // Created last with the application context. showPlaybackErrorMessage and the request
        // callbacks use it, so it must exist before prepareVideo runs.
        toast = Toast.makeText(context!!.applicationContext, "", Toast.LENGTH_LONG)
    }

    /**
     * A queue with no cache, so each URL lookup goes to the network; it is started here and
     * stopped in onDestroy.
     */
    private fun setUpNetwork() {
        val cache = NoCache()
        val network = BasicNetwork(HurlStack())
        requestQueue = RequestQueue(cache, network)
        requestQueue.start()
    }

    /**
     * An empty videoUrl means the stream address must first be resolved from func by getVideoUrl;
     * any other URL is played directly.
     */
    fun prepareVideo(currentVideoID: Int, title: String, videoUrl: String, func: String) {
        Companion.currentVideoID = currentVideoID
        if (videoUrl == "") getVideoUrl(currentVideoID, title, func) else playVideo(
                currentVideoID,
                title,
                videoUrl
        )
    }

    /**
     * Plays only when the player preference is exoplayer, which is also the default when unset;
     * for any other value nothing is prepared. localch_progressive wraps the file so it repeats,
     * while localch_hls and every other type play as HLS.
     */
    fun playVideo(currentVideoID: Int, title: String, videoUrl: String) {
        Companion.currentVideoID = currentVideoID
        if (sharedPreference.getString("player", "exoplayer") == "exoplayer") {
            val uri = Uri.parse(videoUrl)
            if (type == "localch_progressive"){
                val mediaSource = progressiveMediaSourceFactory.createMediaSource(uri)
                val loopingSource = LoopingMediaSource(mediaSource)
                player.prepare(loopingSource)
            }else if(type == "localch_hls"){
                val mediaSource = hlsMediaSourceFactory.createMediaSource(uri)
                player.prepare(mediaSource)
            }else{
                val mediaSource = hlsMediaSourceFactory.createMediaSource(uri)
                player.prepare(mediaSource)
            }

        }
    }

    /**
     * Resolves a playable URL for func and passes it to playVideo. Three groups of func values are
     * handled, and any other func does nothing. Within a group, the location preference chooses
     * between a remote lookup and a stored or built-in URL.
     */
    private fun getVideoUrl(currentVideoID: Int, title: String, func: String) {
        var url: String
        // These four share a JSON POST when location is HK. Elsewhere only nowtv332 and nowtv331
        // have stored fallbacks, read from livenow332 and livenow331, so the other two play
        // nothing.
        if (func == "viutv99" || func == "viutv96" || func == "nowtv332" || func == "nowtv331") {
            if (sharedPreference.getString("location", "") == "HK") {
                val jsonBody = JSONObject()
                if (func == "viutv99") {
                    url = "https://api.viu.now.com/p8/2/getLiveURL"
                    jsonBody.put("channelno", "099")
                    jsonBody.put("deviceId", getRandomString(18))
                    jsonBody.put("deviceType", "3")
                } else if (func == "viutv96") {
                    url = "https://api.viu.now.com/p8/2/getLiveURL"
                    jsonBody.put("channelno", "096")
                    jsonBody.put("deviceId", getRandomString(18))
                    jsonBody.put("deviceType", "3")
                } else {
                    url = "https://hkt-mobile-api.nowtv.now.com/09/1/getLiveURL"
                    if (func == "nowtv332") {
                        jsonBody.put("channelno", "332")
                    } else if (func == "nowtv331") {
                        jsonBody.put("channelno", "331")
                    }
                    jsonBody.put("audioCode", "")
                }
                // Fields sent for all four funcs, after the per-func ones.
                jsonBody.put("callerReferenceNo", "")
                jsonBody.put("format", "HLS")
                jsonBody.put("mode", "prod")

                val request = JsonObjectRequest(
                        Request.Method.POST,
                        url,
                        jsonBody,
                        Response.Listener {
                            // The stream address is the first element of asset.hls.adaptive in the
                            // reply; a missing key or an empty array throws, which shows the error
                            // toast. This is the only path that schedules a refresh.
                            try {
                                val videoUrl: String
                                if (func == "viutv99") {
                                    videoUrl =
                                            JSONArray(JSONObject(JSONObject(it.get("asset").toString()).get("hls").toString()).get("adaptive").toString()).get(
                                                    0
                                            ).toString()
                                } else {
                                    videoUrl =
                                            JSONArray(JSONObject(JSONObject(it.getString("asset")).getString("hls")).getString("adaptive")).getString(
                                                    0
                                            )
                                }
                                playVideo(currentVideoID, title, videoUrl)
                                scheduleUrlUpdate(currentVideoID, title, func)
                            } catch (e: Exception) {
                                showPlaybackErrorMessage(title)
                            }
                        },
                        Response.ErrorListener {
                            showPlaybackErrorMessage(title)
                        })
                // A 12.5 s timeout with one retry; a backoff multiplier of 1 doubles the timeout,
                // so the retry waits up to 25 s.
                request.retryPolicy = DefaultRetryPolicy(12500, 1, 1f)
                requestQueue.add(request)
            } else {
                if (func == "nowtv332") {
                    val videoUrl = sharedPreference.getString("livenow332","http://sinren.tv/live/channel_332.m3u8")!!
                    playVideo(currentVideoID, title, videoUrl)
                } else if (func == "nowtv331") {
                    val videoUrl = sharedPreference.getString("livenow331","http://sinren.tv/live/channel_331.m3u8")!!
                    playVideo(currentVideoID, title, videoUrl)
                }
            }
        } else if (func == "cabletv109" || func == "cabletv110" || func == "cabletv999") {
            if (sharedPreference.getString("location", "") == "HK") {
                val stringRequest = object : StringRequest(
                        Method.POST,
                        "https://mobileapp.i-cable.com/iCableMobile/API/api.php",
                        Response.Listener {
                            // A parse failure or a failed request shows the playback error.
                            try {
                                // Reads result.stream from the reply, parsing result again from
                                // its string form.
                                val videoUrl =
                                        JSONObject(JSONObject(it).get("result").toString()).get("stream").toString()
                                playVideo(currentVideoID, title, videoUrl)
                            } catch (e: Exception) {
                                showPlaybackErrorMessage(title)
                            }
                        },
                        Response.ErrorListener {
                            showPlaybackErrorMessage(title)

                } ) {
                    // No retries: a single attempt of up to 12.5 s.
                    override fun getRetryPolicy(): RetryPolicy {
                        return DefaultRetryPolicy(12500, 0, 1f)
                    }

                    override fun getHeaders(): MutableMap<String, String> {
                        return mutableMapOf(
                                "User-Agent" to "Dalvik/2.1.0 (Linux; U; Android 6.0.1; AndroidTV Build/35.0.A.1.282)"
                        )
                    }

                    // Volley form-encodes this map as the POST body: the channel pair goes first,
                    // then the shared fields.
                    override fun getParams(): MutableMap<String, String> {
                        val params = mutableMapOf<String, String>()
                        if (func == "cabletv109") {
                            params["channel_no"] = "_9"
                            params["vlink"] = "_9"
                        } else if (func == "cabletv110") {
                            params["channel_no"] = "_10"
                            params["vlink"] = "_10"
                        }
                        params.putAll(mapOf(
                                "device" to "aos_mobile",
                                "method" to "streamingGenerator2",
                                "quality" to "h",
                                "uuid" to "",
                                "is_premium" to "0",
                                "network" to "wifi",
                                "platform" to "1",
                                "deviceToken" to "",
                                "appVersion" to "6.3.4",
                                "market" to "G",
                                "lang" to "zh_TW",
                                "version" to "6.3.4",
                                "osVersion" to "23",
                                "channel_id" to "106",
                                "deviceModel" to "AndroidTV",
                                "type" to "live"
                        ))
                        return params
                    }
                }
                requestQueue.add(stringRequest)
            } else {
                if (func == "cabletv999") {
                    val stringRequest = object : StringRequest(
                            Method.POST,
                            handleUrl("https://mobileapp.i-cable.com/iCableMobile/API/api.php"),
                            Response.Listener {
                                // Failures here show fixed texts on the shared toast instead of
                                // the titled message from showPlaybackErrorMessage.
                                try {
                                    val videoUrl = JSONObject(JSONObject(it).get("result").toString()).get("stream").toString()
                                    playVideo(currentVideoID, title, videoUrl)
                                } catch (e: Exception) {
                                    toast.setText("Catch Error")
                                    toast.show()
                                }
                            },
                            Response.ErrorListener {
                                toast.setText("Response Error")
                                toast.show()
                            }) {
                        override fun getRetryPolicy(): RetryPolicy {
                            return DefaultRetryPolicy(12500, 0, 1f)
                        }

                        override fun getHeaders(): MutableMap<String, String> {
                            return mutableMapOf(
                                    "User-Agent" to "Dalvik/2.1.0 (Linux; U; Android 6.0.1; AndroidTV Build/35.0.A.1.282)"
                            )
                        }

                        override fun getParams(): MutableMap<String, String> {
                            // Built on each call, so deviceToken is a new random 18-character
                            // string every time; deviceModel and deviceName join the maker and the
                            // model with an underscore.
                            val params = mutableMapOf(
                                    "method" to "streamingGenerator",
                                    "quality" to "h",
                                    "network" to "wifi",
                                    "type" to "live",
                                    "channel_no" to "_002",
                                    "uuid" to "",
                                    "platform" to "1",
                                    "osVersion" to "10",
                                    "appVersion" to "6.5.7",
                                    "deviceModel" to "${android.os.Build.MANUFACTURER}_${android.os.Build.MODEL}",
                                    "deviceName" to "${android.os.Build.MANUFACTURER}_${android.os.Build.MODEL}",
                                    "deviceToken" to getRandomString(18),
                                    "hkid" to "null",
                                    "lang" to "tc",
                                    "bundleIdentifier" to "com.icable.android.joemud"
                            )
                            return params
                        }
                    }
                    requestQueue.add(stringRequest)
                }
                if (func == "cabletv109") {
                    val videoUrl = sharedPreference.getString(
                            "livecabletv109",
                            "http://live-hwcdn.utvlive.top/live/97609933ef744f008e19a6e0d5ef9f2b/edd34677cc9548539d36b10c1c594b94.m3u8"
                    )
                    playVideo(currentVideoID, title, videoUrl!!)
                } else if (func == "cabletv110") {
                    val videoUrl = sharedPreference.getString(
                            "livecabletv110",
                            "http://teslagram.com/live/channel_110.m3u8"
                    )
                    playVideo(currentVideoID, title, videoUrl!!)
                } else if (func == "cabletv108") {
                    val videoUrl = sharedPreference.getString(
                            "livecabletv108",
                            "http://live-hwcdn.utvlive.top/live/add598ff3f90428da3fbebb644ba135b/2bbaa83758ba412bbdd8d08626c56eb4.m3u8"
                    )
                    playVideo(currentVideoID, title, videoUrl!!)
                }
            }
        } else if (func == "nowtv630") {
            // A single GET for nowtv630, whatever the location; the reply is cut up as text, not
            // parsed as JSON.
            url = "https://sports.now.com/VideoCheckOut/?pid=webch630_4&service=NOW360&type=channel"
            val request = object : StringRequest(Request.Method.GET, url, Response.Listener {
                // Keeps the text between the last two html5streamurl markers, cuts it at its last
                // ] twice, then keeps what follows the last [. Example: a segment =[[u]] becomes
                // =[[u], then =[[u, then u. None of these calls throws; a missing marker just
                // leaves more text.
                val videoUrl = it.substringBeforeLast("html5streamurl").substringAfterLast("html5streamurl").substringBeforeLast("]").substringBeforeLast("]").substringAfterLast("[")
                playVideo(currentVideoID, title, videoUrl)
            },
                    Response.ErrorListener {
                        showPlaybackErrorMessage(title)
                    }) {
                override fun getRetryPolicy(): RetryPolicy {
                    return DefaultRetryPolicy(12500, 1, 1f)
                }
            }
            requestQueue.add(request)
        }

    }

    /**
     * Needs the toast that setUpPlayer creates; it is called from the request callbacks.
     */
    private fun showPlaybackErrorMessage(title: String) {
        toast.setText("$title 暫時未能播放，請稍候再試。")
        toast.show()
    }

    /**
     * Cancels any earlier refresh, then runs getVideoUrl once after 14,300,000 ms, which is 3 h 58
     * min 20 s. A successful lookup in the first group schedules the next refresh, so refreshes
     * keep repeating as long as lookups succeed.
     */
    private fun scheduleUrlUpdate(currentVideoID: Int, title: String, func: String) {
        unScheduleUrlUpdate()
        urlUpdateScheduler = Timer()
        urlUpdateScheduler.schedule(object : TimerTask() {
            override fun run() {
                toast.setText("UPDATING $title")
                toast.show()
                getVideoUrl(currentVideoID, title, func)
            }
        }, 14300000L)
    }

    /**
     * cancel drops any scheduled task and ends the timer, and purge clears the cancelled tasks
     * from its queue. Called from onStop and before each new schedule.
     */
    fun unScheduleUrlUpdate() {
        urlUpdateScheduler.cancel()
        urlUpdateScheduler.purge()
    }

    /**
     * Picks len characters at random from 62: a to z, A to Z and 0 to 9. Example: len 18 gives 18
     * characters, and len 0 gives an empty string.
     */
    fun getRandomString(len: Int): String {
        val charts = ('a'..'z').plus(('A'..'Z').plus(('0'..'9')))
        return (1..len)
                .map { Random.nextInt(0, charts.size) }
                .map { charts[it] }
                .joinToString("")
    }

    private fun handleUrl(url: String): String {
        return if (SDK_VER < 21) {
            url.replace("https://", "http://")
        } else {
            url
        }
    }
}
