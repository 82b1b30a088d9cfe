package simon.kaelae.tvrecommendation

import androidx.leanback.widget.ArrayObjectAdapter

import com.android.volley.Response

import org.json.JSONObject

internal class LoadRowsMovieListener(private val listRowAdapter: ArrayObjectAdapter, private val currentTitle: String, private val imgurl: String?) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        try {
            // Any failure here, such as missing urls or 720p, silently skips the item.
            listRowAdapter.add(Movie(10, currentTitle, "直播中", imgurl, response.getJSONObject("urls").getString("720p"), ""))
        } catch (e: Throwable) {
        }

    }
}
