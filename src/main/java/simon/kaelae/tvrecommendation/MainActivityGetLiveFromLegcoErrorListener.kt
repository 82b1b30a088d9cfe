/*
 * Receives Volley request errors and discards each one, with no logging or retry.
 */
package simon.kaelae.tvrecommendation

import com.android.volley.Response
import com.android.volley.VolleyError

object MainActivityGetLiveFromLegcoErrorListener: Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
    }
}
