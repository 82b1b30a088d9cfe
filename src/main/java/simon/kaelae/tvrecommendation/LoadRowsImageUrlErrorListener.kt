/*
 * When the Volley request fails, stores a fixed placeholder image URL in shared preferences under
 * the current title key.
 */
package simon.kaelae.tvrecommendation

import android.content.SharedPreferences

import com.android.volley.Response
import com.android.volley.VolleyError

internal class LoadRowsImageUrlErrorListener(private val sharedPreference: SharedPreferences, private val currentTitle: String) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // Uses apply, so the write reaches disk asynchronously.
        sharedPreference.edit().putString(currentTitle, "https://i.imgur.com/XQnIwzp.png").apply()
    }
}
