package simon.kaelae.tvrecommendation

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * The start of the app: the browse grid of MainFragment with two notices over it. The database
 * values that the players and lists read are copied into the "layout" preferences here.
 */
class MainActivity : Activity() {
    val database = FirebaseDatabase.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val sharedPreference = getSharedPreferences("layout", Context.MODE_PRIVATE)
        database.getReference("notice").addValueEventListener(MainActivityOnCreate5(findViewById<TextView>(R.id.notice)))
        database.getReference("notice2").addValueEventListener(MainActivityOnCreate6(findViewById<TextView>(R.id.notice2)))
        database.getReference("mych").addValueEventListener(LoadRowsValueEventListener(sharedPreference))
    }

    override fun onResume() {
        super.onResume()
        val sharedPreference = getSharedPreferences("layout", Context.MODE_PRIVATE)
        // Read again on every return to the grid, so the players get the newest stream URLs.
        database.getReference("URI").addListenerForSingleValueEvent(MainActivityOnResume2())
        database.getReference("livecabletv301").addListenerForSingleValueEvent(MainActivityOnResume3(sharedPreference))
        database.getReference("livecabletv108").addListenerForSingleValueEvent(MainActivityOnResume4(sharedPreference))
        database.getReference("livecabletv109").addListenerForSingleValueEvent(MainActivityOnResume5(sharedPreference))
        database.getReference("livecabletv110").addListenerForSingleValueEvent(MainActivityOnResume6(sharedPreference))
        database.getReference("livenow331").addListenerForSingleValueEvent(MainActivityOnResume7(sharedPreference))
        database.getReference("livenow332").addListenerForSingleValueEvent(MainActivityOnResume8(sharedPreference))
        database.getReference("tuto").addListenerForSingleValueEvent(MainActivityOnResume9(sharedPreference))
        database.getReference("liverthk31").addListenerForSingleValueEvent(MainActivityOnResume10(sharedPreference))
        database.getReference("liverthk32").addListenerForSingleValueEvent(MainActivityOnResume11(sharedPreference))
        database.getReference("bannedword").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                sharedPreference.edit().putString("bannedword", dataSnapshot.getValue(String::class.java)).apply()
            }

            override fun onCancelled(error: DatabaseError) {}
        })

        // The password gate: the stored "userpw" must match the stored "pw".
        if (sharedPreference.getString("userpw", "") != sharedPreference.getString("pw", "")) {
            val dialogView = layoutInflater.inflate(R.layout.dialog_password, null)
            database.getReference("pwhint").addListenerForSingleValueEvent(MainActivityOnResumeHintListener(dialogView))
            AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton("確定", MainActivityOnResumeLambda1(dialogView, this, sharedPreference))
                .setNegativeButton("取消", MainActivityOnResumeThrowListener)
                .show()
        }
    }
}
