/*
 * Records each Firebase string it is given under the "liverthk31" preference, overwriting the
 * earlier value for that key.
 */
package simon.kaelae.tvrecommendation

import android.content.SharedPreferences
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MainActivityOnResumeLiveRthk31Listener(private val sharedPreference: SharedPreferences):ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val editor = sharedPreference.edit()
        // !! throws unless the snapshot holds a non-null string.
        editor.putString("liverthk31", dataSnapshot.getValue(String::class.java)!!)
        editor.apply()
    }

    /**
     * Cancellation is ignored, and the saved value is kept.
     */
    override fun onCancelled(error: DatabaseError) {}
}
