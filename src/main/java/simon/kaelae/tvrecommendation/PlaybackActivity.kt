/*
 * Hosts full-screen video playback: onCreate picks one of two playback fragments from the "player"
 * preference, forces landscape on TV-style devices and keeps the screen on. gofullscreen re-hides
 * the system bars after focus, configuration and picture-in-picture changes. Leaving the app on a
 * non-TV device enters picture-in-picture, while on a TV pausing finishes the activity.
 * dispatchKeyEvent turns remote keys into calls on PlaybackVideoExoFragment: preset channels, a
 * long-press channel list dialog and previous/next switching. Every preference here is read from
 * the "layout" file.
 */
package simon.kaelae.tvrecommendation

import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

public class PlaybackActivity : FragmentActivity() {
    var id: Int = -1
    /**
     * Assigned at the start of onCreate; the other methods fetch their own copy of the same
     * preference file instead of using this field.
     */
    lateinit var sharedPreference: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreference = getSharedPreferences("layout", Context.MODE_PRIVATE)



        // Forces sensor landscape when the device declares leanback or the "layout" preference is
        // exactly "TV". A missing preference reads as "" and counts as not TV. Any Exception or
        // Error from setting the orientation is swallowed, so creation continues.
        if (isTV() || sharedPreference.getString("layout", "") == "TV") {
            try {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } catch (e: Exception) {

            } catch (e: Error) {

            }
        }

        // Only the exact value "originalplayer" selects PlaybackVideoFragment. The default
        // "exoplayer" and any other stored value select PlaybackVideoExoFragment. Replacing
        // android.R.id.content fills the window with no layout file, and commitAllowingStateLoss
        // lets the commit go through even after state has been saved.
        if (sharedPreference.getString("player", "exoplayer") == "originalplayer")
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, PlaybackVideoFragment())
                .commitAllowingStateLoss()
        else {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, PlaybackVideoExoFragment())
                .commitAllowingStateLoss()
        }

        // paused lives in the companion, so every instance shares it, and each creation resets it.
        paused = false
        gofullscreen()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * True when the device declares the leanback feature. The result decides picture-in-picture
     * and whether pausing finishes the activity.
     */
    private fun isTV(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    override fun onUserLeaveHint() {
        val sharedPreference = getSharedPreferences("layout", Context.MODE_PRIVATE)
        // The player test passes for "originalplayer" and for "exoplayer", which is also the
        // default, so only some other stored value blocks it. SDK above N_MR1 means API 26 or
        // higher, where PictureInPictureParams exists. Example: a phone on API 28 with no "player"
        // value enters PiP, while a leanback device never does.
        if ((sharedPreference.getString(
                "player",
                "exoplayer"
            ) == "originalplayer" || sharedPreference.getString(
                "player",
                "exoplayer"
            ) == "exoplayer") && !isTV() && (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
        ) {
            try {
                // Any exception is shown as a long toast instead of propagating out of the
                // callback.
                enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            } catch (e: Exception) {
                Toast.makeText(this, "Picture-in-picture mode error", Toast.LENGTH_LONG).show()
            }
        }
    }


    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        // Returning from the PiP window to full size reapplies the immersive flags. Entering PiP
        // changes nothing here.
        if (!isInPictureInPictureMode) {
            gofullscreen()
        }
    }

    override fun onPause() {
        super.onPause()
        // On a TV, pausing ends the activity. Elsewhere the activity stays alive, which PiP needs
        // because entering PiP pauses the activity.
        if(isTV()) {
            finish()
        }
        else {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                if (isInPictureInPictureMode) {
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        adjustFullScreen(newConfig)

    }

    private fun adjustFullScreen(config: Configuration) {
        // Both orientations take the same path, so any configuration change reapplies the
        // full-screen flags.
        when (config.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                gofullscreen()
            }
            else -> {
                gofullscreen()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs on every focus change, gained or lost, for example when the channel dialog opens or
        // closes.
        gofullscreen()
    }

    fun gofullscreen() {
        val decorView = window.decorView
        var uiOptions: Int =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        // Adds layout flags so content is laid out behind the hidden bars. Repeating flags already
        // set in the first assignment changes nothing, because OR is idempotent.
        uiOptions = uiOptions or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        // With sticky immersive mode, a swipe shows the bars only briefly and they hide again
        // without these flags being cleared.
        uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = uiOptions
    }

    /**
     * Each digit key 0-9 and each coloured PROG key plays a preset read from
     * "KEYCODE_<key>_title", "_videoUrl" and "_func", with built-in defaults. Only the ACTION_UP
     * event calls prepareVideo, so one press plays the preset once. These checks do not return,
     * so both events then fall through to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Read on each key event, so edited presets apply without recreating the activity. This
        // local hides the field.
        val sharedPreference = getSharedPreferences("layout", Context.MODE_PRIVATE)


        if (event.keyCode == KeyEvent.KEYCODE_1 && event.action == KeyEvent.ACTION_UP) {

            // Arguments are 0, title, URL and func. This key's default URL is empty, so with
            // nothing stored only the func default carries a value.
            PlaybackVideoExoFragment().prepareVideo(
                0,
                sharedPreference!!.getString("KEYCODE_1_title", "now新聞台")!!,
                sharedPreference.getString("KEYCODE_1_videoUrl", "")!!,
                sharedPreference.getString("KEYCODE_1_func", "nowtv332")!!
            )
        }
        if (event.keyCode == KeyEvent.KEYCODE_2 && event.action == KeyEvent.ACTION_UP) {

            PlaybackVideoExoFragment().prepareVideo(
                0,
                sharedPreference!!.getString("KEYCODE_2_title", "now直播台")!!,
                sharedPreference.getString("KEYCODE_2_videoUrl", "")!!,
                sharedPreference.getString("KEYCODE_2_func", "nowtv331")!!
            )

        }
        if (event.keyCode == KeyEvent.KEYCODE_3 && event.action == KeyEvent.ACTION_UP) {

            PlaybackVideoExoFragment().prepareVideo(
                0,
                sharedPreference!!.getString("KEYCODE_3_title", "now 630台")!!,
                sharedPreference!!.getString("KEYCODE_3_videoUrl", "http://teslagram.com/live/channel_630.m3u8")!!,
                sharedPreference!!.getString("KEYCODE_3_func", "nowtv630")!!
            )
        }
        if (event.keyCode == KeyEvent.KEYCODE_4 && event.action == KeyEvent.ACTION_UP) {

            PlaybackVideoExoFragment().prepareVideo(
                0,
                sharedPreference!!.getString("KEYCODE_4_title", "ViuTV")!!,
                sharedPreference!!.getString("KEYCODE_4_videoUrl", "")!!,
                sharedPreference!!.getString("KEYCODE_4_func", "viutv99")!!
            )

        }
        if (event.keyCode == KeyEvent.KEYCODE_5 && event.action == KeyEvent.ACTION_UP) {

            PlaybackVideoExoFragment().prepareVideo(
                0,
                sharedPreference!!.getString("KEYCODE_5_title", "有線新聞台")!!,
                sharedPreference!!.getString("KEYCODE_5_videoUrl", "")!!,
                sharedPreference!!.getString("KEYCODE_5_func", "cabletv109")!!
            )

        }
        if (event.keyCode == KeyEvent.KEYCODE_6 && event.action == KeyEvent.ACTION_UP) {

            PlaybackVideoExoFragment().prepareVideo(
                0,
                sharedPreference!!.getString("KEYCODE_6_title", "有線直播台")!!,
                sharedPreference!!.getString("KEYCODE_6_videoUrl", "")!!,
                sharedPreference!!.getString("KEYCODE_6_func", "cabletv110")!!
            )

        }
        if (event.keyCode == KeyEvent.KEYCODE_7 && event.action == KeyEvent.ACTION_UP) {

            PlaybackVideoExoFragment().prepareVideo(
                0,
                sharedPreference!!.getString("KEYCODE_7_title", "有線娛樂台")!!,
                sharedPreference!!.getString("KEYCODE_7_videoUrl", "")!!,
                sharedPreference!!.getString("KEYCODE_7_func", "")!!
            )

        }
        if (event.keyCode == KeyEvent.KEYCODE_8 && event.action == KeyEvent.ACTION_UP) {

            PlaybackVideoExoFragment().prepareVideo(
                0,
                sharedPreference!!.getString("KEYCODE_8_title", "香港開電視")!!,
                sharedPreference!!.getString("KEYCODE_8_videoUrl", "http://media.fantv.hk/m3u8/archive/channel2.m3u8")!!,
                sharedPreference!!.getString("KEYCODE_8_func", "")!!
            )

        }
        if (event.keyCode == KeyEvent.KEYCODE_9 && event.action == KeyEvent.ACTION_UP) {

            PlaybackVideoExoFragment().prepareVideo(
                0,
                sharedPreference!!.getString("KEYCODE_9_title", "港台電視31")!!,
                sharedPreference!!.getString("KEYCODE_9_videoUrl", "https://rthklive1-lh.akamaihd.net/i/rthk31_1@167495/index_2052_av-b.m3u8")!!,
                sharedPreference!!.getString("KEYCODE_9_func", "")!!
            )

        }
        if (event.keyCode == KeyEvent.KEYCODE_0 && event.action == KeyEvent.ACTION_UP) {

            PlaybackVideoExoFragment().prepareVideo(
                0,
                sharedPreference!!.getString("KEYCODE_0_title", "港台電視32")!!,
                sharedPreference!!.getString("KEYCODE_0_videoUrl", "https://rthklive2-lh.akamaihd.net/i/rthk32_1@168450/index_2052_av-b.m3u8")!!,
                sharedPreference!!.getString("KEYCODE_0_func", "")!!
            )

        }

        //PROG keys
        if (event.keyCode == KeyEvent.KEYCODE_PROG_RED && event.action == KeyEvent.ACTION_UP) {

            PlaybackVideoExoFragment().prepareVideo(
                0,
                sharedPreference!!.getString("KEYCODE_PROG_RED_title", "now新聞台")!!,
                sharedPreference.getString("KEYCODE_PROG_RED_videoUrl", "")!!,
                sharedPreference.getString("KEYCODE_PROG_RED_func", "nowtv332")!!
            )


        }
        if (event.keyCode == KeyEvent.KEYCODE_PROG_GREEN && event.action == KeyEvent.ACTION_UP) {

            PlaybackVideoExoFragment().prepareVideo(
                0,
                sharedPreference!!.getString("KEYCODE_PROG_GREEN_title", "now直播台")!!,
                sharedPreference.getString("KEYCODE_PROG_GREEN_videoUrl", "")!!,
                sharedPreference.getString("KEYCODE_PROG_GREEN_func", "nowtv331")!!
            )
        }
        if (event.keyCode == KeyEvent.KEYCODE_PROG_YELLOW && event.action == KeyEvent.ACTION_UP) {

            PlaybackVideoExoFragment().prepareVideo(
                0,
                sharedPreference!!.getString("KEYCODE_PROG_YELLOW_title", "有線新聞台")!!,
                sharedPreference!!.getString("KEYCODE_PROG_YELLOW_videoUrl", "")!!,
                sharedPreference!!.getString("KEYCODE_PROG_YELLOW_func", "cabletv110")!!
            )
        }

        if (event.keyCode == KeyEvent.KEYCODE_PROG_BLUE && event.action == KeyEvent.ACTION_UP) {
            PlaybackVideoExoFragment().prepareVideo(
                0,
                sharedPreference!!.getString("KEYCODE_PROG_BLUE_title", "港台電視32")!!,
                sharedPreference!!.getString("KEYCODE_PROG_BLUE_videoUrl", "https://rthklive2-lh.akamaihd.net/i/rthk32_1@168450/index_2052_av-b.m3u8")!!,
                sharedPreference!!.getString("KEYCODE_PROG_BLUE_func", "")!!
            )

        }

        // isLongPress is set only on a repeated ACTION_DOWN, so holding the centre key opens the
        // dialog. The event still falls through to the default dispatch below.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.isLongPress && event.action == KeyEvent.ACTION_DOWN) {
            val tv_list: AlertDialog.Builder = AlertDialog.Builder(this, R.style.ThemeOverlay_AppCompat_Dialog_Alert)

            var newOrderList = mutableListOf<Movie>()

            // With neither "name" nor "fb_title" stored, the list is just MovieList.list entries 0
            // through 10, so that list must hold at least 11 items.
            if (sharedPreference!!.getString("name", "") == "" && sharedPreference.getString(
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
            } else {

                // "name" and "url" are comma-separated lists matched by index. Example: name "A,B"
                // gives spilt_index 1, so A and B get ids 9 and 10 with the first and second "url"
                // items. An empty "name" still splits into one empty item, so one blank entry is
                // added.
                var spilt_index = sharedPreference!!.getString("name", "")!!.split(",")!!.size - 1


                for (i in 0..spilt_index) {
                    newOrderList.add(
                        Movie(
                            9 + i,
                            sharedPreference!!.getString("name", "")!!.split(",")!!.get(i),
                            "",
                            "https://i.imgur.com/XQnIwzp.png",
                            sharedPreference!!.getString("url", "")!!.split(",")!!.get(i),
                            "",
                        )
                    )
                }

                // "fb_title" and "fb_url" are parallel lists too. An entry whose fb_url item is
                // missing is skipped by the catch. An empty "fb_title" adds none.
                var fb_indexx = sharedPreference!!.getString("fb_title", "")!!.split(",")!!.size - 1
                if (sharedPreference.getString("fb_title", "") != "") for (i in 0..fb_indexx) {
                    try {
                        newOrderList.add(
                            Movie(
                                9 + i,
                                "FB 直播中:" + sharedPreference!!.getString("fb_title", "")!!.split(",")!!.get(i),
                                "",
                                "https://i.imgur.com/XQnIwzp.png",
                                sharedPreference!!.getString("fb_url", "")!!.split(",")!!.get(i),
                                "",
                            )
                        )
                    } catch (e: Exception) {

                    } catch (e: Error) {
                    }
                }

                // Drops whichever entry was added first. Example: with "name" empty and "fb_title"
                // "X", the blank name entry is removed, leaving the FB entry for X ahead of the
                // eleven defaults.
                newOrderList.removeAt(0)

                // In this branch, the eleven default entries come after the stored ones.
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
            }
            // Always appended last. Its URL comes from "legcolive_m3u8", or is empty if that is
            // unset.
            newOrderList.add(
                Movie(
                    10,
                    "立法會直播",
                    "",
                    "https://i.imgur.com/z0TcPmi.png",
                    sharedPreference!!.getString("legcolive_m3u8", "")!!,
                    "",
                )
            )

            // Titles are built in list order, so a dialog row index picks the matching Movie in
            // newOrderList.
            var ss = newOrderList.map { it.title }.toTypedArray()

            tv_list.setItems(ss, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, rank: Int) {
                    PlaybackVideoExoFragment().prepareVideo(
                        0,
                        ss[rank],
                        newOrderList[rank].videoUrl,
                        newOrderList[rank].func
                    )
                }
            })
            val alert = tv_list.create()
            alert.show()
        }

        // Covers the previous-style keys: channel up, D-pad up and left, media previous, rewind,
        // skip back and step back, and navigation previous and left.
        if (event.keyCode == KeyEvent.KEYCODE_CHANNEL_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || event.keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
            || event.keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || event.keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD
            || event.keyCode == KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD || event.keyCode == KeyEvent.KEYCODE_NAVIGATE_PREVIOUS || event.keyCode == KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT
        ) {
            // Only ACTION_UP switches, so one press moves one channel. With "restaurant_mode" set
            // to "yes" the key is still consumed but nothing switches. The default is "no".
            if (event.action == KeyEvent.ACTION_UP && sharedPreference!!.getString(
                    "restaurant_mode",
                    "no"
                ) != "yes"
            ) {
                PlaybackVideoExoFragment().channelSwitch(
                    "PREVIOUS"
                )

            }

            // Returning true for both down and up events keeps these keys away from the default
            // dispatch, so D-pad focus movement never reaches views in this activity.
            return true
        }
        // Same rules as the previous-style keys above, for channel down, D-pad down and right, and
        // the forward media and navigation keys.
        if (event.keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || event.keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
            event.keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || event.keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD
            || event.keyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD || event.keyCode == KeyEvent.KEYCODE_NAVIGATE_NEXT || event.keyCode == KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT
        ) {
            if (event.action == KeyEvent.ACTION_UP && sharedPreference!!.getString(
                    "restaurant_mode",
                    "no"
                ) != "yes"
            ) {
                PlaybackVideoExoFragment().channelSwitch("NEXT")
            }
            return true
        }
        // Every other key goes to the default dispatch, including the preset keys and the
        // long-pressed centre key handled above.
        return super.dispatchKeyEvent(event)
    }

    companion object {
        /**
         * Set here only by onCreate.
         */
        private var paused = false
    }



}
