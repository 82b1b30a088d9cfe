/*
 * Receives Volley request errors and ignores them, so a failure changes nothing.
 */
package simon.kaelae.tvrecommendation

import com.android.volley.Response
import com.android.volley.VolleyError

internal object GetLiveFromLegcoErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
    }
}
