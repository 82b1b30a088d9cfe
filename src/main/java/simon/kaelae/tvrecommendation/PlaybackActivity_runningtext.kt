package simon.kaelae.tvrecommendation

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager

import androidx.fragment.app.FragmentActivity

/**
 * Hosts the running-text player full screen; the channel keys step through its playlist.
 */
class PlaybackActivity_runningtext : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, PlaybackVideoExoFragment_runningtext())
            .commitAllowingStateLoss()
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_CHANNEL_UP || event.keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (event.action == KeyEvent.ACTION_UP) {
                PlaybackVideoExoFragment_runningtext().channelSwitch(if (event.keyCode == KeyEvent.KEYCODE_CHANNEL_UP) "PREVIOUS" else "NEXT")
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
