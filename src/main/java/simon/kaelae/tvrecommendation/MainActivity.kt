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
        database.getReference("notice").addValueEventListener(MainActivityOnCreateNoticeListener(findViewById<TextView>(R.id.notice)))
        database.getReference("notice2").addValueEventListener(MainActivityOnCreateNoticeListener(findViewById<TextView>(R.id.notice2)))
        database.getReference("mych").addValueEventListener(LoadRowsValueEventListener(sharedPreference))
    }

    override fun onResume() {
        super.onResume()
        val sharedPreference = getSharedPreferences("layout", Context.MODE_PRIVATE)
        // Read again on every return to the grid, so the players get the newest stream URLs.
        database.getReference("URI").addListenerForSingleValueEvent(MainActivityOnResumeUriListener())
        database.getReference("livecabletv301").addListenerForSingleValueEvent(MainActivityOnResumeLiveCableTv301Listener(sharedPreference))
        database.getReference("livecabletv108").addListenerForSingleValueEvent(MainActivityOnResumeLiveCableTv108Listener(sharedPreference))
        database.getReference("livecabletv109").addListenerForSingleValueEvent(MainActivityOnResumeLiveCableTv109Listener(sharedPreference))
        database.getReference("livecabletv110").addListenerForSingleValueEvent(MainActivityOnResumeLiveCableTv110Listener(sharedPreference))
        database.getReference("livenow331").addListenerForSingleValueEvent(MainActivityOnResumeLiveNow331Listener(sharedPreference))
        database.getReference("livenow332").addListenerForSingleValueEvent(MainActivityOnResumeLiveNow332Listener(sharedPreference))
        database.getReference("tuto").addListenerForSingleValueEvent(MainActivityOnResumeTutoListener(sharedPreference))
        database.getReference("liverthk31").addListenerForSingleValueEvent(MainActivityOnResumeLiveRthk31Listener(sharedPreference))
        database.getReference("liverthk32").addListenerForSingleValueEvent(MainActivityOnResumeLiveRthk32Listener(sharedPreference))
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
