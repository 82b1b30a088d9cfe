/*
 * Click handler for the password dialog. It compares the typed pw text with the stored "pw"
 * preference. A mismatch throws an exception. A match saves the typed text under "userpw".
 */
package simon.kaelae.tvrecommendation

import android.content.DialogInterface
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText

class MainActivityOnResumeLambda1(private val dialogView:View, private val activity: MainActivity, private val sharedPreference: SharedPreferences):DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (dialogView.findViewById<EditText>(R.id.pw).text.toString() != sharedPreference.getString("pw", "") ){
            // Thrown straight from the click callback; nothing in this method catches it.
            throw Exception("偷野死全家")
        }else{
            val editor = sharedPreference.edit()
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.putString("userpw", dialogView.findViewById<EditText>(R.id.pw).text.toString()).apply()
        }
    }
}
