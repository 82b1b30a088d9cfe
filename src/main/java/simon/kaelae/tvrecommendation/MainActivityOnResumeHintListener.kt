/*
 * Puts the Firebase string value into the hint of the pw field found inside the given dialog view.
 * This runs again on every change.
 */
package simon.kaelae.tvrecommendation

import android.view.View
import android.widget.EditText
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MainActivityOnResumeHintListener(private val dialogView:View):ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        dialogView.findViewById<EditText>(R.id.pw).hint = dataSnapshot.getValue(String::class.java)
    }

    /**
     * Cancellation is ignored, and the hint keeps its last value.
     */
    override fun onCancelled(error: DatabaseError) {}
}
