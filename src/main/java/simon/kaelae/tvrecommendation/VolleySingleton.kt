package simon.kaelae.tvrecommendation

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache

/**
 * The app's one Volley request queue.
 */
class VolleySingleton private constructor() {
    private val requestQueue = RequestQueue(NoCache(), BasicNetwork(HurlStack())).apply { start() }

    fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }

    companion object {
        private val instance by lazy { VolleySingleton() }

        /** The queue needs no context: it has no disk cache, as the players' queues have none. */
        fun getInstance(context: Context): VolleySingleton = instance
    }
}

typealias VolleySingleton2 = VolleySingleton
