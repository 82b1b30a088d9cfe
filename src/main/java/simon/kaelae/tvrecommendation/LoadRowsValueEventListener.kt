/*
 * Copies a Firebase snapshot of local-channel settings into shared preferences under localch_
 * keys. It writes the single fields first, then the numbered running text, toggle and stream
 * entries, all through one editor applied at the end. Cancelled reads are ignored.
 */
package simon.kaelae.tvrecommendation

import android.content.SharedPreferences

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class LoadRowsValueEventListener(private val sharedPreference: SharedPreferences) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val sharedPreferenceEditor = sharedPreference.edit()
        // The !! throws a NullPointerException if number_of_ch is missing, so nothing gets
        // applied.
        sharedPreferenceEditor.putInt("localch_number_of_ch", dataSnapshot.child("number_of_ch").getValue(Int::class.java)!!)
        sharedPreferenceEditor.putString("localch_toggle", dataSnapshot.child("toggle").getValue(String::class.java))
        sharedPreferenceEditor.putString("localch_row_name", dataSnapshot.child("row_name").getValue(String::class.java))
        sharedPreferenceEditor.putString("localch_logo", dataSnapshot.child("logo").getValue(String::class.java))
        sharedPreferenceEditor.putString("localch_logo_array", dataSnapshot.child("logo_array").getValue(String::class.java))
        sharedPreferenceEditor.putString("localch_name_array", dataSnapshot.child("name_array").getValue(String::class.java))
        // Indices run from 1 to the runningtext child count, and the toggles use the same count;
        // three children write keys 1 to 3, and zero children writes none.
        for (i in 1..dataSnapshot.child("runningtext").childrenCount.toInt()) {
            sharedPreferenceEditor.putString("localch_runningtext_toggle$i", dataSnapshot.child("runningtext_toggle/runningtext_toggle$i").getValue(String::class.java))
            sharedPreferenceEditor.putString("localch_runningtext$i", dataSnapshot.child("runningtext/runningtext$i").getValue(String::class.java))
        }

        // Stream keys are numbered the same way, from the stream child count.
        for (i in 1..dataSnapshot.child("stream").childrenCount.toInt()) {
            sharedPreferenceEditor.putString("localch_stream$i", dataSnapshot.child("stream/stream$i").getValue(String::class.java))
        }
        sharedPreferenceEditor.apply()
    }

    override fun onCancelled(databaseError: DatabaseError) {
    }
}
