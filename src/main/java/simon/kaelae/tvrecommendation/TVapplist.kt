/*
 * Shows a vertical list through a CommentAdapter in a RecyclerView, and starts MainActivity again
 * when this screen is really closed rather than recreated.
 */
package simon.kaelae.tvrecommendation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class TVapplist : Activity() {
    companion object {
        /**
         * Kept in the companion object so other code can reach the current list without this
         * activity; each onCreate replaces it.
         */
        lateinit var recyclerPostComments: RecyclerView
    }
    private lateinit var adapter: CommentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tvlistview_apps)
        recyclerPostComments = findViewById(R.id.recyclerApps)
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerPostComments.layoutManager = linearLayoutManager
        adapter = CommentAdapter(this)
        recyclerPostComments.adapter = adapter
    }
    override fun onDestroy() {
        super.onDestroy()
        // A rotation recreates this list, so only leaving it restarts the main screen.
        if (isChangingConfigurations) return
        val i =Intent(applicationContext, MainActivity::class.java)
        // CLEAR_TOP removes screens above an existing MainActivity in its task, and NO_HISTORY
        // keeps the restarted one off the back stack once left.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(i)
        finish()
    }
}
