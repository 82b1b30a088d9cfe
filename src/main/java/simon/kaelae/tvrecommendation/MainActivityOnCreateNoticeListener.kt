/*
 * Drives a notice TextView from a Firebase string value: an empty string hides the view, and any
 * other value becomes its text and makes it visible. This runs on every change of the watched
 * node.
 */
package simon.kaelae.tvrecommendation

import android.view.View
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MainActivityOnCreateNoticeListener(private val notice: TextView): ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        if (dataSnapshot.getValue(String::class.java) == "") {
            notice.visibility = View.GONE
        }else{
            notice.text = dataSnapshot.getValue(String::class.java)
            notice.visibility = View.VISIBLE
        }
    }

    /**
     * A cancelled read is ignored, so the view keeps whatever state it last had.
     */
    override fun onCancelled(error: DatabaseError) {}
}
