/*
 * Shows a screen built from the activity_details layout, and onCreate does nothing more; the
 * companion object only holds string constants.
 */
package simon.kaelae.tvrecommendation

import android.app.Activity
import android.os.Bundle

class DetailsActivity : Activity() {
    companion object {
        const val SHARED_ELEMENT_NAME = "hero"
        const val MOVIE = "Movie"
        const val MOVIE1 = "Movie1"
        const val MOVIE2 = "Movie2"
        const val MOVIE3 = "Movie3"
        const val MOVIE4 = "Movie4"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
    }
    
}
