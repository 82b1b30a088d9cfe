/*
 * Shows four video players at once in a two-by-two grid and lets a TV remote choose which one is
 * heard. On every resume it picks a layout for the current orientation, places new
 * PlaybackVideoExoFragment1 to 4 instances into the fragment1 to fragment4 containers, and
 * re-enters immersive full screen. dispatchKeyEvent then reaches those fragments' class-level
 * player objects and sets one volume to 1 and the other three to 0. Key handling therefore relies
 * on the fragments having created their players before a key arrives. gofullscreen is called again
 * from focus and configuration callbacks so the system bars are hidden again after those changes.
 */
package simon.kaelae.tvrecommendation

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

class PlaybackActivityFOUR : FragmentActivity() {
    var id = -1
    /**
     * Bound in onCreate to the private "layout" preferences file; as a lateinit property it must
     * not be read before onCreate has run.
     */
    lateinit var sharedPreferences : SharedPreferences
    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = getSharedPreferences("layout", Context.MODE_PRIVATE)
    }


    override fun onResume() {
        super.onResume()

        // The layout is chosen here, not in onCreate, so each resume follows the current
        // orientation: portrait inflates fourinone_vertical and any other orientation inflates
        // fourinone, replacing the previous view tree.
        if(this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
            setContentView(R.layout.fourinone_vertical)
        }else {
            setContentView(R.layout.fourinone)
        }

        Toast.makeText(this, "左上晝面發聲中\n點選晝面選擇聲道\n搖控器可按上下左右", Toast.LENGTH_SHORT).show()

        // Each transaction replaces whatever fragment the container held with a new instance;
        // commit only schedules the work, so the fragments and their players are not ready yet
        // when onResume returns.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment1, PlaybackVideoExoFragment1())
                .commit()
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment2, PlaybackVideoExoFragment2())
                .commit()
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment3, PlaybackVideoExoFragment3())
                .commit()
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment4, PlaybackVideoExoFragment4())
                .commit()
        paused = false
        gofullscreen()
        // Keeps the display awake while this window is visible, since playback gets no touch input
        // to reset the screen timeout.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }
    /**
     * recreate destroys and rebuilds the activity, so onCreate and onResume run again and the
     * layout is picked anew.
     */
    fun recreateActivity(){
        recreate()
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
     * Runs when focus is gained and when it is lost, and re-applies the immersive flags both
     * times.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

            gofullscreen()
            getSharedPreferences("layout", Context.MODE_PRIVATE)

    }
    /**
     * Maps D-pad keys (19 up, 20 down, 21 left, 22 right, 23 center) to the audible pane, acting
     * on ACTION_UP so one press changes the volumes once. Up selects player 1, right player 2,
     * left player 3 and down player 4; for example, right leaves player 2 at 1 and players 1, 3
     * and 4 at 0. A long press of center is consumed without changing any volume, and all other
     * events go to default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        //up 等於19 down = 20 right = 22 left = 21 press =23

        if (event.keyCode == 19 && event.action == KeyEvent.ACTION_UP) {
            //  UP
            Toast.makeText(this,"左上頻道播聲中",Toast.LENGTH_LONG).show()
            PlaybackVideoExoFragment1.player.volume = 1f
            PlaybackVideoExoFragment2.player.volume = 0f
            PlaybackVideoExoFragment3.player.volume = 0f
            PlaybackVideoExoFragment4.player.volume = 0f
            return true
        } else if (event.keyCode == 22 && event.action == KeyEvent.ACTION_UP){
            //  RIGHT
            Toast.makeText(this,"右上頻道播聲中",Toast.LENGTH_LONG).show()
            PlaybackVideoExoFragment1.player.volume = 0f
            PlaybackVideoExoFragment2.player.volume = 1f
            PlaybackVideoExoFragment3.player.volume = 0f
            PlaybackVideoExoFragment4.player.volume = 0f
            return true
        } else if (event.keyCode == 20 && event.action == KeyEvent.ACTION_UP){
            //  DOWN
            Toast.makeText(this,"右下頻道播聲中",Toast.LENGTH_LONG).show()
            PlaybackVideoExoFragment1.player.volume = 0f
            PlaybackVideoExoFragment2.player.volume = 0f
            PlaybackVideoExoFragment3.player.volume = 0f
            PlaybackVideoExoFragment4.player.volume = 1f
            return true
        } else if (event.keyCode == 21  && event.action == KeyEvent.ACTION_UP){
            //  LEFT
            Toast.makeText(this,"左下頻道播聲中",Toast.LENGTH_LONG).show()
            PlaybackVideoExoFragment1.player.volume = 0f
            PlaybackVideoExoFragment2.player.volume = 0f
            PlaybackVideoExoFragment3.player.volume = 1f
            PlaybackVideoExoFragment4.player.volume = 0f
            return true
        } else if (event.keyCode == 23 && event.isLongPress && event.action == KeyEvent.ACTION_DOWN){
            //  ENTER
            val builder = AlertDialog.Builder(this, R.style.ThemeOverlay_AppCompat_Dialog_Alert)

            return true
        } else {
            return super.dispatchKeyEvent(event)
        }
    }
    /**
     * Replaces the decor view's whole system UI visibility with these flags: content is laid out
     * beneath both bars, both bars are hidden, and in sticky immersive mode a swipe shows them
     * only briefly.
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

        decorView.systemUiVisibility  = uiOptions

    }
    /**
     * Shared by every instance of this class; onResume resets it to false.
     */
    companion object {
        private var paused = false
    }

}
