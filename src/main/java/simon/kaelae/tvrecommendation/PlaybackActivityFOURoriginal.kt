/*
 * Shows four videos in the fixed fourinone grid using PlaybackVideoFragment1 to 4, whose
 * playerAdapter.mediaPlayer objects the D-pad handler reaches through the classes themselves. The
 * content view and the four fragments are created once in onCreate, and onResume only re-applies
 * immersive mode. onStop finishes the activity, so the activity does not wait in the background,
 * and a later visit runs onCreate again.
 */
package simon.kaelae.tvrecommendation

import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

class PlaybackActivityFOURoriginal : FragmentActivity() {
    var id = -1

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is always fourinone, whatever the orientation.
        setContentView(R.layout.fourinone)
        Toast.makeText(this, "左上晝面發聲中\n點選晝面選擇聲道\n搖控器可按上下左右", Toast.LENGTH_SHORT).show()

        // These four replace transactions run only in onCreate, so the same fragment instances
        // last for the activity's life; commit runs each one later on the main thread.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment1, PlaybackVideoFragment1())
                .commit()
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment2, PlaybackVideoFragment2())
                .commit()
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment3, PlaybackVideoFragment3())
                .commit()
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment4, PlaybackVideoFragment4())
                .commit()
        paused = false
        gofullscreen()
        // Keeps the display awake while this window is visible.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    override fun onResume() {
        super.onResume()
        // Re-applies the immersive flags each time the activity returns to the foreground.
        gofullscreen()

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Because of this finish, pressing home or opening another screen destroys this activity
        // instead of leaving it stopped.
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adjustFullScreen(newConfig)
    }

    private fun adjustFullScreen(config: Configuration) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gofullscreen()
        } else {
            gofullscreen()
        }
    }

    /**
     * Called on both focus gain and focus loss; the flags are set again either way.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        gofullscreen()

    }

    /**
     * D-pad arrows on ACTION_UP choose the audible pane through setVolume(left, right), which sets
     * both stereo channels at once. Up selects fragment 1, right fragment 2, down fragment 3 and
     * left fragment 4; for example, down sets fragment 3 to (1, 1) and the others to (0, 0).
     * Anything else, including the ACTION_DOWN of the arrows, passes to default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {

        //up 等於19 down = 20 right = 22 left = 21
        if (event.keyCode == 19 && event.action == KeyEvent.ACTION_UP) {
            //  UP
            Toast.makeText(this, "左上頻道播聲中", Toast.LENGTH_LONG).show()
            PlaybackVideoFragment1.playerAdapter.mediaPlayer.setVolume(1f, 1f)
            PlaybackVideoFragment2.playerAdapter.mediaPlayer.setVolume(0f, 0f)
            PlaybackVideoFragment3.playerAdapter.mediaPlayer.setVolume(0f, 0f)
            PlaybackVideoFragment4.playerAdapter.mediaPlayer.setVolume(0f, 0f)
            return true
        } else if (event.keyCode == 22 && event.action == KeyEvent.ACTION_UP) {
            //  RIGHT
            Toast.makeText(this, "右上頻道播聲中", Toast.LENGTH_LONG).show()
            PlaybackVideoFragment1.playerAdapter.mediaPlayer.setVolume(0f, 0f)
            PlaybackVideoFragment2.playerAdapter.mediaPlayer.setVolume(1f, 1f)
            PlaybackVideoFragment3.playerAdapter.mediaPlayer.setVolume(0f, 0f)
            PlaybackVideoFragment4.playerAdapter.mediaPlayer.setVolume(0f, 0f)
            return true
        } else if (event.keyCode == 20 && event.action == KeyEvent.ACTION_UP) {
            //  DOWN
            Toast.makeText(this, "左下頻道播聲中", Toast.LENGTH_LONG).show()
            PlaybackVideoFragment1.playerAdapter.mediaPlayer.setVolume(0f, 0f)
            PlaybackVideoFragment2.playerAdapter.mediaPlayer.setVolume(0f, 0f)
            PlaybackVideoFragment3.playerAdapter.mediaPlayer.setVolume(1f, 1f)
            PlaybackVideoFragment4.playerAdapter.mediaPlayer.setVolume(0f, 0f)
            return true
        } else if (event.keyCode == 21 && event.action == KeyEvent.ACTION_UP) {
            //  LEFT
            Toast.makeText(this, "右下頻道播聲中", Toast.LENGTH_LONG).show()
            PlaybackVideoFragment1.playerAdapter.mediaPlayer.setVolume(0f, 0f)
            PlaybackVideoFragment2.playerAdapter.mediaPlayer.setVolume(0f, 0f)
            PlaybackVideoFragment3.playerAdapter.mediaPlayer.setVolume(0f, 0f)
            PlaybackVideoFragment4.playerAdapter.mediaPlayer.setVolume(1f, 1f)
            return true
        } else {
            return super.dispatchKeyEvent(event)
        }
    }

    /**
     * Overwrites the decor view's system UI visibility: both bars are hidden, layout extends
     * beneath them, and sticky immersive mode re-hides them after a swipe.
     */
    fun gofullscreen() {
        val decorView: View = window.decorView
        //Hide both the navigation bar and the status bar, in sticky immersive mode.
        val uiOptions = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)

        decorView.systemUiVisibility = uiOptions

    }

    /**
     * Shared by all instances; onCreate resets it to false.
     */
    companion object {
        private var paused = false
    }

}
