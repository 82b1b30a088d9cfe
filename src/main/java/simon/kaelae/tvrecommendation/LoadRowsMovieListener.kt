package simon.kaelae.tvrecommendation

import androidx.leanback.widget.ArrayObjectAdapter

import com.android.volley.Response

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class LoadRowsMovieListener<T>(private val listRowAdapter: ArrayObjectAdapter, private val currentTitle: String, private val imgurl: Ref.ObjectRef<*>) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        try {
            // Any failure here, such as missing urls or 720p or a non-String image, silently skips
            // the item.
            listRowAdapter.add(Movie(10, currentTitle, "直播中", imgurl.element as String?, response.getJSONObject("urls").getString("720p"), ""))
        } catch (e: Throwable) {
        }

    }
}
