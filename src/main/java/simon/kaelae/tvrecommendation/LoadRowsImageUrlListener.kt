package simon.kaelae.tvrecommendation

import android.content.SharedPreferences

import com.android.volley.Response

/**
 * The title itself is the preference key for its image URL.
 */
internal class LoadRowsImageUrlListener(private val sharedPreference: SharedPreferences, private val currentTitle: String) : Response.Listener<String> {

    override fun onResponse(response: String) {
        // Store the first image found in the page, or a placeholder if none
        try {
            // Index 0 throws when no image is found, which leads to the placeholder below.
            sharedPreference.edit().putString(currentTitle, Utils.extractImages(response)[0]).apply()
        } catch (ex: Exception) {
            sharedPreference.edit().putString(currentTitle, "https://i.imgur.com/XQnIwzp.png").apply()
        }

    }
}
