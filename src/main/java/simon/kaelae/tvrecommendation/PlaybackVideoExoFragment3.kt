/*
 * Plays one live channel in a muted ExoPlayer view inside a fragment. The stream address comes
 * straight from the Movie in the host activity's intent, or, when that address is empty, from an
 * HTTP request chosen by the movie's func value. onCreateView reads preferences and intent extras,
 * then calls setUpPlayer, setUpNetwork and prepareVideo in that order, because prepareVideo needs
 * the player, media-source factories, toast and request queue that the first two create. Resolved
 * addresses go to playVideo, and for some channels scheduleUrlUpdate arms a one-shot Timer that
 * resolves the address again hours later. Touching the view unmutes this player and mutes those of
 * PlaybackVideoExoFragment1, 2 and 4; long-press opens PlaybackActivity and double-tap offers a
 * channel menu whose choice is saved to preferences.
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
import com.android.volley.VolleyError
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

import org.json.JSONArray
import org.json.JSONObject

/**
 * Player, preferences, queue, factories, toast and timer live in the companion object, so each new
 * instance overwrites them when its view is created, and only the latest instance's objects are
 * reachable through the class.
 */
class PlaybackVideoExoFragment3 : Fragment() {
    private lateinit var playerView: PlayerView
    private lateinit var dataSourceFactory: DefaultDataSourceFactory
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Kept as a field so onDestroy can detach the same listener instance that was registered on
     * the "mych" reference; it is assigned in onCreateView, so it is uninitialized if onDestroy
     * runs before that.
     */
    private lateinit var mychListener: ValueEventListener

    /**
     * Releases the shared player and cancels any pending URL refresh each time the fragment stops.
     */
    override fun onStop() {
        super.onStop()
        player.release()
        unScheduleUrlUpdate()
    }

    /**
     * Releases the player a second time after onStop, stops the request queue's dispatching, and
     * removes the database listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        player.release()
        requestQueue.stop()
        database.getReference("mych").removeEventListener(mychListener)
    }


    /**
     * Chooses the media source in playVideo: "localch_progressive" gives a looped progressive
     * source and any other value an HLS source; it is also forwarded to PlaybackActivity on
     * long-press.
     */
    var type : String = ""
    /**
     * Falls back to 0 when the intent has no "localch_id" extra or there is no activity.
     */
    var localch_id : Int = 0


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)
        context!!.theme.applyStyle(R.style.mytheme, true)
        // Sets the companion-level preference handle that every other method reads, including the
        // gesture callbacks, so it must be assigned before setUpPlayer and prepareVideo run.
        sharedPreference = activity!!.getSharedPreferences("layout", Context.MODE_PRIVATE)
        val root = inflater.inflate(R.layout.activity_exo, container, false)
        // The cast throws if the "Movie3" extra is missing, because null cannot be cast to the
        // non-null Movie type.
        val movie = activity?.intent?.getSerializableExtra("Movie3") as Movie
        val id = movie.id
        val title = movie.title
        var videoUrl = movie.videoUrl
        val func = movie.func
        // A sharing link on this file host is turned into a download query by replacing its
        // "open?" part, so the player is handed the download address.
        if (videoUrl.contains("drive.google.com")) {
            videoUrl = videoUrl.replace("open?", "uc?export=download&")
        }

        // Logs one "Watching" analytics event with the channel title 10 000 ms after the view is
        // created; the Handler posts to the looper of the thread running onCreateView.
        val watchingEventHandler =  Handler()
        watchingEventHandler.postDelayed(object : Runnable {

            override fun run() {

                val bundle = Bundle()
                bundle.putString("Watching", title)
                firebaseAnalytics.logEvent("Watching", bundle)

            }
        }, 10000)
        //function choose*********************************
        type = activity?.intent?.getStringExtra("type")?:""
        // The intent sets type first; the preference check below can still override it.
        localch_id = activity?.intent?.getIntExtra("localch_id", 0)?:0
        // When the stored local-channel row name is non-empty and appears in the title, the title
        // decides the type. For example, with row name "Local", the title "Local ~1" gives
        // "localch_progressive" and "Local 1" gives "localch_hls".
        if (sharedPreference.getString("localch_row_name", "") != "" && title.contains(sharedPreference.getString("localch_row_name","").toString()))
        {

            if (title.contains("~"))
            {
                type = "localch_progressive"
            }
            else {
                type = "localch_hls"
            }
        }





        val ref = database.getReference("mych")
        // Both callbacks are empty; onDestroy removes this same instance from the "mych"
        // reference.
        mychListener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
            }
        }
        ref.addValueEventListener(mychListener)



        // prepareVideo may start a request or prepare the player at once, so both setup calls must
        // come first.
        setUpPlayer(root, title, videoUrl, func)
        setUpNetwork()
        prepareVideo(id,title, videoUrl, func)
        return root
    }

    /**
     * Builds the shared player and wires the view's touch and gesture handling; title, videoUrl
     * and func are captured by the callbacks and reused whenever they fire.
     */
    private fun setUpPlayer(root: View, title: String,
                            videoUrl: String, func:String) {

        val bandwidthMeter = DefaultBandwidthMeter()
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(trackSelectionFactory)
        // Replaces the companion's player, so PlaybackVideoExoFragment3.player afterwards refers
        // to this instance's player.
        player = SimpleExoPlayer.Builder(context!!).setTrackSelector(trackSelector).build()
        player.playWhenReady = true
        playerView = root.findViewById(R.id.player_view)
        playerView.useController = true
        playerView.requestFocus()
        playerView.setPlayer(player)
        playerView.hideController()
        // Starts muted; only a touch on this view raises the volume to 1.
        player.setVolume(0f)
        // Gets events only through the touch listener set below, which forwards every MotionEvent
        // to it.
        val mGestureDetector = GestureDetector(object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(ev: MotionEvent) {
                // Opens PlaybackActivity for the same channel with type and localch_id attached;
                // the Movie carries the captured videoUrl, so a channel started with an empty URL
                // is passed on with that empty URL and its func.
                val intent = Intent(context, PlaybackActivity::class.java)
                val movie = Movie(
                        currentVideoID,
                        title,
                        "",
                        "",
                        videoUrl,
                        func
                )
                intent.putExtra("type", type);
                intent.putExtra("localch_id", localch_id);
                intent.putExtra("Movie", movie)
                startActivity(intent)
            }
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // The menu and newOrderList are built together; a click is matched to its entry by
                // title rather than by position, so every menu title, once any prefix is stripped,
                // must also appear as a title in the list.
                val popupMenu = PopupMenu(context,root)
                val newOrderList : MutableList<Movie> = mutableListOf()
                // With neither user channels nor live entries saved, the menu offers
                // MovieList.list entries 0 to 10, so that list must hold at least 11 items.
                if(sharedPreference.getString("name", "")==""&&sharedPreference.getString("fb_title", "")=="")
                {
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
                    popupMenu.menu.add(MovieList.list[0].title)
                    popupMenu.menu.add(MovieList.list[1].title)
                    popupMenu.menu.add(MovieList.list[2].title)
                    popupMenu.menu.add(MovieList.list[3].title)
                    popupMenu.menu.add(MovieList.list[4].title)
                    popupMenu.menu.add(MovieList.list[5].title)
                    popupMenu.menu.add(MovieList.list[6].title)
                    popupMenu.menu.add(MovieList.list[7].title)
                    popupMenu.menu.add(MovieList.list[8].title)
                    popupMenu.menu.add(MovieList.list[9].title)
                    popupMenu.menu.add(MovieList.list[10].title)
                }
                else {
                    // user-created channels
                    for (count in 0..sharedPreference.getString("name", "")!!.split(",").size-1) {
                        // Ids are 8 plus the index, so user channels can share ids with each
                        // other's ranges in the live-entry loop below.
                        newOrderList.add(Movie(
                                8+ count,
                                sharedPreference.getString("name", "")!!.split(",")[count],
                                "",
                                "https://i.imgur.com/XQnIwzp.png",
                                sharedPreference.getString("url", "")!!.split(",")[count],
                                ""
                        ))
                        popupMenu.menu.add(sharedPreference.getString("name", "")!!.split(",")[count])
                    }

                    // FB live channels
                    if (sharedPreference.getString("fb_title", "") != "") for (count in 0..sharedPreference.getString("fb_title", "")!!.split(",").size-1) {
                        try
                        {
                            newOrderList.add(Movie(
                                    8 + count,
                                    sharedPreference.getString("fb_title", "")!!.split(",")[count],
                                    "",
                                    "https://i.imgur.com/XQnIwzp.png",
                                    sharedPreference.getString("fb_url", "")!!.split(",")[count],
                                    ""
                            ))
                            // The click handler strips this same prefix before the title lookup,
                            // so the two strings must stay identical.
                            popupMenu.menu.add("FB 直播中:"+sharedPreference.getString("fb_title", "")!!.split(",")[count])
                        }catch (e: Throwable) {

                        }
                    }
                    // Drops the first list entry; when "name" was empty, that is the blank entry
                    // its split produced.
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
                    popupMenu.menu.removeItem(0)
                    popupMenu.menu.add(MovieList.list[0].title)
                    popupMenu.menu.add(MovieList.list[1].title)
                    popupMenu.menu.add(MovieList.list[2].title)
                    popupMenu.menu.add(MovieList.list[3].title)
                    popupMenu.menu.add(MovieList.list[4].title)
                    popupMenu.menu.add(MovieList.list[5].title)
                    popupMenu.menu.add(MovieList.list[6].title)
                    popupMenu.menu.add(MovieList.list[7].title)
                    popupMenu.menu.add(MovieList.list[8].title)
                    popupMenu.menu.add(MovieList.list[9].title)
                    popupMenu.menu.add(MovieList.list[10].title)
                }

                // The last entry takes its stream address from the "legcolive_m3u8" preference and
                // gets an empty address if the key is unset.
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
                popupMenu.menu.add("立法會直播")
                // indexOf returns the first match, so with duplicate titles a click always picks
                // the earliest entry, and a title not in the list gives -1, which throws on the
                // list access.
                val TITLE = newOrderList.map { it.title }
                popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        // Stores the chosen channel under the tv3_ keys and finishes the host
                        // activity; the running player is not switched.
                        val editor: SharedPreferences.Editor = sharedPreference.edit()
                        editor.putString("tv3_title",item.toString().replace("FB 直播中:",""))
                        editor.putString("tv3_url",newOrderList[TITLE.indexOf(item.toString().replace("FB 直播中:",""))].videoUrl)
                        editor.putString("tv3_func",newOrderList[TITLE.indexOf(item.toString().replace("FB 直播中:",""))].func)
                        editor.apply()
                        Toast.makeText(context,"重開後生效",Toast.LENGTH_SHORT).show()
                        activity?.finish()
                        return true
                    }
                })
                popupMenu.show()
                // SimpleOnGestureListener's default returns false, so the double tap is reported
                // as not consumed.
                return super.onDoubleTap(e)
            }
        })
        // The factories are stored in the companion and read by playVideo, so prepareVideo must
        // run after this method.
        dataSourceFactory = DefaultDataSourceFactory(activity, "exoplayer", bandwidthMeter)
        hlsMediaSourceFactory = HlsMediaSource.Factory(dataSourceFactory)
        progressiveMediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
        // On ACTION_DOWN it shows the hint toast and moves audio to this player; every event is
        // then handed to the gesture detector, whose result decides whether the view consumes it.
        playerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent?): Boolean {
                if (event != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Toast.makeText(context,"聲音頻道:$title\n再長按可進入此頻道全螢幕播放\n雙點擊可更換播放頻道",Toast.LENGTH_SHORT).show()
                        // Unmutes this player and mutes the other three fragments' players. An
                        // exception, for example from a player that was never initialized, skips
                        // the remaining assignments and is ignored.
                        try {
                            PlaybackVideoExoFragment1.player.volume = 0f
                            PlaybackVideoExoFragment2.player.volume = 0f
                            player.volume = 1f
                            PlaybackVideoExoFragment4.player.volume = 0f
                        } catch (e: Exception) {}

                    }
                }
                return mGestureDetector.onTouchEvent(event)
            }
        })
        // One long toast built with the application context is reused through setText for every
        // message, so a new message replaces the one shown.
        toast = Toast.makeText(context!!.applicationContext, "", Toast.LENGTH_LONG)
    }

    private fun setUpNetwork() {
        // No response cache, so every request goes to the network; the queue replaces the
        // companion one and is started at once.
        requestQueue = RequestQueue(NoCache(), BasicNetwork(HurlStack()))
        requestQueue.start()
    }

    /**
     * An empty videoUrl means the address must be fetched by func; otherwise it is played as
     * given. currentVideoID is set either way.
     */
    fun prepareVideo(id: Int,title: String,
                     videoUrl: String, func: String) {
        currentVideoID = id
        if (videoUrl == "")
            getVideoUrl(id,title, func)
        else
            playVideo(id,title, videoUrl)
    }

    fun playVideo(id: Int,title: String,
                  videoUrl: String) {
        currentVideoID = id
        // Does nothing unless the "player" preference is "exoplayer", which is also the default.
        // Calling prepare replaces the player's current source, so a refreshed URL takes over this
        // way.
        if (sharedPreference.getString("player", "exoplayer") == "exoplayer") {
            val mediaUri = Uri.parse(videoUrl)
            // Only a progressive source is looped; both other branches build an HLS source.
            if(type=="localch_progressive"){
                val videoSource = progressiveMediaSourceFactory.createMediaSource(mediaUri)
                val mediaSource = LoopingMediaSource(videoSource)
                player.prepare(mediaSource)
            }else if(type=="localch_hls"){
                val mediaSource = hlsMediaSourceFactory.createMediaSource(mediaUri)
                player.prepare(mediaSource)
            } else{
                val mediaSource = hlsMediaSourceFactory.createMediaSource(mediaUri)
                player.prepare(mediaSource)
            }
        }

    }

    /**
     * Resolves an address from func and hands it to playVideo. Network branches finish later in a
     * callback, while the preference fallbacks play at once; a func outside the listed values does
     * nothing and leaves the player idle.
     */
    private fun getVideoUrl(id: Int, title: String,
                            func: String) {
        // Each path that reads url assigns it first; the response callbacks overwrite it with the
        // resolved address.
        lateinit var url: String
        when(func) {

            "viutv99","viutv96","nowtv332","nowtv331"->{
                // Only when the "location" preference is "HK" is the remote service asked;
                // otherwise stored fallback addresses are used.
                if(sharedPreference.getString("location","")=="HK") {

                    val jsonBody = JSONObject()

                    when(func) {
                        "viutv99" -> {
                            url = "https://api.viu.now.com/p8/2/getLiveURL"
                            jsonBody.put("channelno", "099")
                            // A fresh 18-character random deviceId is generated on every call,
                            // including timed refreshes.
                            jsonBody.put("deviceId", getRandomString(18))
                            jsonBody.put("deviceType", "3")
                        }
                        "viutv96" -> {
                            url = "https://api.viu.now.com/p8/2/getLiveURL"
                            jsonBody.put("channelno", "096")
                            jsonBody.put("deviceId", getRandomString(18))
                            jsonBody.put("deviceType", "3")
                        }
                        else -> {
                            url = "https://hkt-mobile-api.nowtv.now.com/09/1/getLiveURL"
                            when(func) {
                                "nowtv332" -> {
                                    jsonBody.put("channelno", "332")
                                }
                                "nowtv331" -> {
                                    jsonBody.put("channelno", "331")
                                }
                            }
                            jsonBody.put("audioCode", "")
                        }
                    }
                    jsonBody.put("callerReferenceNo", "")
                    jsonBody.put("format", "HLS")
                    jsonBody.put("mode", "prod")

                    val jsonObjectRequest =
                            JsonObjectRequest(
                                    Request.Method.POST,
                                    url,
                                    jsonBody,
                                    object : Response.Listener<JSONObject> {
                                        override fun onResponse(response: JSONObject) {
                                            try {
                                                when (func) {
                                                    "viutv99" ->{
                                                        // The reply nests JSON as text: "asset" holds an
                                                        // object string, whose "hls" holds another, whose
                                                        // "adaptive" holds an array string; element 0 is the
                                                        // address. Both branches follow this same path, and
                                                        // a missing key throws into the catch below.
                                                        url =
                                                                JSONArray(
                                                                        JSONObject(
                                                                                JSONObject(
                                                                                        response.get("asset").toString()
                                                                                )
                                                                                        .get("hls").toString()
                                                                        )
                                                                                .get("adaptive").toString()
                                                                ).get(0).toString()
                                                    }
                                                    else ->{
                                                        val bodyJSON = JSONObject(response.getString("asset"))
                                                        url = JSONArray(JSONObject(bodyJSON.getString("hls")).getString("adaptive")).getString(0)
                                                    }
                                                }
                                                // Play comes before scheduling, and a parse failure
                                                // skips both, so no refresh is armed after a bad
                                                // reply.
                                                playVideo(id, title, url)
                                                scheduleUrlUpdate(id,title, func)

                                            } catch (e: Exception) {
                                                showPlaybackErrorMessage(title)
                                            }
                                        }
                                    },
                                    object : Response.ErrorListener {
                                        override fun onErrorResponse(error: VolleyError) { //handle error
                                            showPlaybackErrorMessage(title)
                                        }
                                    }
                            )
                    // A 12 500 ms timeout with one retry; Volley adds timeout × multiplier per
                    // retry, so with 1.0 the retry waits 25 000 ms.
                    jsonObjectRequest.setRetryPolicy(DefaultRetryPolicy(12500, 1, 1.0f))
                    requestQueue.add(jsonObjectRequest)
                }else {
                    // Outside HK only two of the four func values have a stored address, with a
                    // built-in default when the key is unset; the other two play nothing.
                    when(func) {

                        "nowtv332" -> {
                            playVideo(id, title, sharedPreference.getString("livenow332","http://sinren.tv/live/channel_332.m3u8")!!)
                        }
                        "nowtv331" -> {
                            playVideo(id, title, sharedPreference.getString("livenow331","http://sinren.tv/live/channel_331.m3u8")!!)
                        }
                    }

                }
            }
            "cabletv999","cabletv109","cabletv110"->{
                if(sharedPreference.getString("location","")=="HK") {
                    // Form POST: Volley sends getParams() as the encoded body and getHeaders() as
                    // headers. The reply's "result" field holds JSON text whose "stream" field is
                    // the address. This path schedules no refresh.
                    val stringRequest: StringRequest =
                            object : StringRequest(
                                    Request.Method.POST, "https://mobileapp.i-cable.com/iCableMobile/API/api.php",
                                    Response.Listener { response ->
                                        try {

                                            val bodyJSON = JSONObject(JSONObject(response).get("result").toString())
                                            playVideo(id, title, bodyJSON.get("stream").toString())
                                        } catch (e: Exception) {
                                            showPlaybackErrorMessage(title)
                                        }
                                    },
                                    Response.ErrorListener {
                                        showPlaybackErrorMessage(title)
                                    }
                            ) {
                                override fun getParams(): MutableMap<String, String> {
                                    val params: MutableMap<String, String> = LinkedHashMap()
                                    // cabletv999 sends no channel_no or vlink; the other two each
                                    // add their own values.
                                    if(func=="cabletv109")
                                    {
                                        params["channel_no"] = "_9"
                                        params["vlink"] = "_9"
                                    }
                                    else if(func=="cabletv110")
                                    {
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

                                override fun getHeaders(): MutableMap<String, String> {
                                    val headers = LinkedHashMap<String, String>()
                                    headers["User-Agent"] = "Dalvik/2.1.0 (Linux; U; Android 6.0.1; AndroidTV Build/35.0.A.1.282)"
                                    return headers
                                }

                                override fun getRetryPolicy(): RetryPolicy {
                                    // Zero retries: a single 12 500 ms attempt.
                                    return DefaultRetryPolicy(
                                            12500,
                                            0,
                                            1.0f
                                    )
                                }
                            }
                    requestQueue.add(stringRequest)
                }else {

                    if(func=="cabletv999") {
                        // handleUrl lowers the scheme to http below API 21.
                        url = handleUrl("https://mobileapp.i-cable.com/iCableMobile/API/api.php")
                        val stringRequest: StringRequest =
                                object : StringRequest(
                                        Request.Method.POST, url,
                                        Response.Listener { response ->
                                            try {
                                                val bodyJSON = JSONObject(JSONObject(response).get("result").toString())
                                                playVideo(id, title, bodyJSON.get("stream").toString())
                                            } catch (e: Exception) {
                                                // Errors on this path show fixed texts instead of
                                                // the titled message.
                                                toast.setText("Catch Error")
                                                toast.show()
                                            }
                                        },
                                        Response.ErrorListener {
                                            toast.setText("Response Error")
                                            toast.show()
                                        }
                                ) {
                                    override fun getRetryPolicy(): RetryPolicy {
                                        return DefaultRetryPolicy(
                                                12500,
                                                0,
                                                1.0f
                                        )
                                    }

                                    override fun getHeaders(): MutableMap<String, String> {
                                        val headers = LinkedHashMap<String, String>()
                                        headers["User-Agent"] = "Dalvik/2.1.0 (Linux; U; Android 6.0.1; AndroidTV Build/35.0.A.1.282)"
                                        return headers
                                    }

                                    override fun getParams(): MutableMap<String, String> {
                                        val params: MutableMap<String, String> = LinkedHashMap()
                                        params["method"] = "streamingGenerator"
                                        params["quality"] = "h"
                                        params["network"] = "wifi"
                                        params["type"] = "live"
                                        params["channel_no"] = "_002"
                                        params["uuid"] = ""
                                        params["platform"] = "1"
                                        params["osVersion"] = "10"
                                        params["appVersion"] = "6.5.7"
                                        params["deviceModel"] = Build.MANUFACTURER + "_" + Build.MODEL
                                        params["deviceName"] = Build.MANUFACTURER + "_" + Build.MODEL
                                        params["deviceToken"] = getRandomString(18)
                                        params["hkid"] = "null"
                                        params["lang"] = "tc"
                                        params["bundleIdentifier"] = "com.icable.android.joemud"
                                        return params
                                    }
                                }
                        requestQueue.add(stringRequest)
                    }

                    // cabletv109 and cabletv110 play the stored address, or the built-in default
                    // when the key is unset; cabletv999 is handled only by the request above.
                    when(func) {

                        "cabletv109" -> {
                            playVideo(id, title, sharedPreference.getString("livecabletv109","http://live-hwcdn.utvlive.top/live/97609933ef744f008e19a6e0d5ef9f2b/edd34677cc9548539d36b10c1c594b94.m3u8")!!)
                        }
                        "cabletv110" -> {
                            playVideo(id, title, sharedPreference.getString("livecabletv110","http://teslagram.com/live/channel_110.m3u8")!!)
                        }
                        "cabletv108" -> {
                            playVideo(id, title, sharedPreference.getString("livecabletv108","http://live-hwcdn.utvlive.top/live/add598ff3f90428da3fbebb644ba135b/2bbaa83758ba412bbdd8d08626c56eb4.m3u8")!!)
                        }
                    }

                }
            }
            "nowtv630" ->{
                // This channel is fetched the same way whatever the location preference says.
                url = "https://sports.now.com/VideoCheckOut/?pid=webch630_4&service=NOW360&type=channel"
                val stringRequest: StringRequest =
                        object : StringRequest(
                                Request.Method.GET, url,
                                Response.Listener { response ->
                                    scheduleUrlUpdate(id,title, func)
                                    // On this path the refresh is armed before parsing, so it is
                                    // re-armed even when the extracted text is not a playable
                                    // address.
                                    val html = response
                                    // Takes the text between the last two markers, cuts after the
                                    // last "]" twice, then keeps what follows the last "[".
                                    // Example: between markers " :[[ABC]] " → " :[[ABC]" → "
                                    // :[[ABC" → "ABC".
                                    val bodyJSON = html.substringBeforeLast("html5streamurl").substringAfterLast("html5streamurl").substringBeforeLast("]").substringBeforeLast("]").substringAfterLast("[")
                                    playVideo(id, title, bodyJSON)
                                },
                                Response.ErrorListener {
                                    showPlaybackErrorMessage(title)
                                }
                        ) {
                            override fun getRetryPolicy(): RetryPolicy {
                                // Up to three retries; with multiplier 1.0 the timeouts run 12
                                // 500, 25 000, 50 000 and 100 000 ms.
                                return DefaultRetryPolicy(
                                        12500,
                                        3,
                                        1.0f
                                )
                            }
                        }
                requestQueue.add(stringRequest)
            }
        }
    }

    private fun showPlaybackErrorMessage(title: String) {
        // Uses the shared toast, replacing whatever message it was showing.
        toast.setText("$title 暫時未能播放，請稍候再試。")
        toast.show()
    }

    /**
     * Keeps at most one pending refresh: any earlier timer is cancelled before the new one is
     * armed.
     */
    private fun scheduleUrlUpdate(id: Int,title: String, func: String) {
        unScheduleUrlUpdate()
        // A cancelled Timer accepts no new tasks, so a new one is created each time.
        urlUpdateScheduler = Timer()
        val timerTask = object : TimerTask() {
            // Runs on the Timer's background thread rather than the main thread.
            override fun run() {
                toast.setText("UPDATING $title")
                toast.show()
                getVideoUrl(id,title, func)
            }
        }
        // 14 300 000 ms is about 3 h 58 min. The task runs once and is armed again only when the
        // fetch it starts reaches scheduleUrlUpdate.
        urlUpdateScheduler.schedule(timerTask, 14300000) // in 14300sec
    }

    fun unScheduleUrlUpdate() {
        // cancel drops tasks not yet run and ends the timer thread; purge then clears the
        // cancelled tasks from its queue. Calling this on an already cancelled timer has no
        // further effect.
        urlUpdateScheduler.cancel()
        urlUpdateScheduler.purge()
    }

    /**
     * Draws each character uniformly from 62 letters and digits, since nextInt's upper bound is
     * exclusive; length 18 gives 18 characters and length 0 an empty string.
     */
    fun getRandomString(length:Int) : String {
        val charset = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        return (1..length)
                .map { kotlin.random.Random.nextInt(0, charset.size) }
                .map(charset::get)
                .joinToString("")
    }

    private fun handleUrl(url: String): String {
        // Only the leading scheme text is rewritten; the rest of the URL is unchanged.
        return if (SDK_VER < 21) url.replace("https://", "http://") else url
    }

    /**
     * The database instance is taken when the fragment object is constructed and is used in both
     * onCreateView and onDestroy.
     */
    val database = FirebaseDatabase.getInstance()
    /**
     * Shared across all instances and readable from other classes, which is how the other
     * fragments change this player's volume.
     */
    companion object {
        // Backed by the "layout" preference file; assigned in onCreateView.
        lateinit var sharedPreference: SharedPreferences
        // -1 until prepareVideo or playVideo stores the current channel's id; long-press passes it
        // to PlaybackActivity.
        var currentVideoID: Int = -1
        private var lastDirection: String = "NEXT"
        lateinit var player: SimpleExoPlayer
        private lateinit var requestQueue: RequestQueue
        private lateinit var hlsMediaSourceFactory: HlsMediaSource.Factory
        private lateinit var progressiveMediaSourceFactory: ProgressiveMediaSource.Factory
        // Starts as a real Timer so that onStop can cancel it even when no refresh was ever
        // scheduled.
        var urlUpdateScheduler = Timer()
        internal lateinit var toast: Toast
        // Read once, when the companion is initialized.
        private val SDK_VER = Build.VERSION.SDK_INT
    }
}
