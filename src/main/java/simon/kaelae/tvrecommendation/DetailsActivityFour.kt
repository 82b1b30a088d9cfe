package simon.kaelae.tvrecommendation

import android.app.Activity
import android.os.Bundle

/**
 * Shows the fourinone layout on creation and nothing more. Its constants repeat DetailsActivity's
 * names except MOVIE.
 */
class DetailsActivityFour : Activity() {
    companion object {
        const val SHARED_ELEMENT_NAME = "hero"
        const val MOVIE1 = "Movie1"
        const val MOVIE2 = "Movie2"
        const val MOVIE3 = "Movie3"
        const val MOVIE4 = "Movie4"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fourinone)
    }
}
