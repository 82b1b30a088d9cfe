/*
 * Shows three video players in one layout and lets the remote choose which is heard. On every
 * resume it inflates threeinone in portrait or threeinone_horizontal otherwise, puts new
 * PlaybackVideoExoFragment1 to 3 into fragment1 to fragment3, and re-enters immersive full screen.
 * Key handling writes volume on those fragments' class-level player objects, so it relies on the
 * players existing before a key arrives.
 */
package simon.kaelae.tvrecommendation

import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

class PlaybackActivityTHREE : FragmentActivity() {
    var id = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onResume() {
        super.onResume()

        // Chosen on each resume, so the layout follows the orientation at that moment.
        if(this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
            setContentView(R.layout.threeinone)
        }else {
            setContentView(R.layout.threeinone_horizontal)
        }

        Toast.makeText(this, "最上晝面發聲中\n點選晝面選擇聲道\n搖控器可按上右下", Toast.LENGTH_SHORT).show()

        // Each commit swaps in a new fragment instance and is carried out after onResume returns.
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
        paused = false
        gofullscreen()
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }
    /**
     * Rebuilds the activity, so onResume runs again and re-picks the layout for the current
     * orientation.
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
     * Re-applies the immersive flags whenever focus changes in either direction.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        gofullscreen()

    }
    /**
     * The arrow keys act on ACTION_UP only, as in the four-pane player, so one press sets the
     * volumes once and shows one toast. Their ACTION_DOWN goes to default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {

        //up 等於19 down = 20 right = 22 left = 21 press =23

        if (event.keyCode == 19 && event.action == KeyEvent.ACTION_UP) {
            //  UP
            Toast.makeText(this,"最上頻道播聲中",Toast.LENGTH_LONG).show()
            PlaybackVideoExoFragment1.player.volume = 1f
            PlaybackVideoExoFragment2.player.volume = 0f
            PlaybackVideoExoFragment3.player.volume = 0f
        } else if ((event.keyCode == 22 || event.keyCode == 21) && event.action == KeyEvent.ACTION_UP){
            //  RIGHT or LEFT
            Toast.makeText(this,"中間頻道播聲中",Toast.LENGTH_LONG).show()
            // Left and right both select the middle player, so volumes become 0, 1, 0 for players
            // 1 to 3.
            PlaybackVideoExoFragment1.player.volume = 0f
            PlaybackVideoExoFragment2.player.volume = 1f
            PlaybackVideoExoFragment3.player.volume = 0f
        } else if (event.keyCode == 20 && event.action == KeyEvent.ACTION_UP){
            //  DOWN
            Toast.makeText(this,"最下頻道播聲中",Toast.LENGTH_LONG).show()
            PlaybackVideoExoFragment1.player.volume = 0f
            PlaybackVideoExoFragment2.player.volume = 0f
            PlaybackVideoExoFragment3.player.volume = 1f
        } else {
            return super.dispatchKeyEvent(event)
        }


        // Reached only from the three arrow branches, which have no return of their own.
        return true
    }
    /**
     * Sets the whole system UI visibility to hide both bars in sticky immersive mode with content
     * laid out beneath them.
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
     * Shared by all instances; onResume resets it to false.
     */
    companion object {
        private var paused = false
    }

}
