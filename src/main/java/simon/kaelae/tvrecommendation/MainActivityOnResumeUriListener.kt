/*
 * On each change it reads the Firebase value as a string into a local variable.
 */
package simon.kaelae.tvrecommendation

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MainActivityOnResumeUriListener:ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // The !! asserts that the value is non-null and throws otherwise.
        var URI = dataSnapshot.getValue(String::class.java)!!
    }

    override fun onCancelled(error: DatabaseError) {}
}
