/*
 * Lists saved stream channels, kept as two comma-separated preference strings (name and url), and
 * lets the user share, delete or reorder them. onCreate splits both strings, drops the leading
 * empty entry and shows each channel in a ListView. A tap opens a dialog: share posts the entry to
 * the Firebase node sharenew after a cool-down and banned-word checks, and delete calls
 * removeSharePreference. A long press swaps an entry with the one below it and writes both lists
 * back. Each list change ends in recreate(), so the screen is rebuilt from the stored preferences,
 * not from the in-memory lists.
 */
package simon.kaelae.tvrecommendation

import android.app.Activity
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue

class TVshowlist : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tvlistview)
        val pref = getSharedPreferences("layout", 0)
        // Names and urls are paired by position: the n-th name belongs to the n-th url.
        val name = pref.getString("name", "")!!.split(",")
        val name1 = name.toMutableList()
        val url = pref.getString("url", "")!!.split(",")
        val url1 = url.toMutableList()
        val banWord = pref.getString("bannedword","")
        // banWord1 is read at indexes 0 to 4 below, so the share path needs at least five
        // comma-separated banned words.
        val banWord1 = banWord!!.split(",")
        // Stored lists begin with an empty entry, so list item i is stored entry i + 1
        name1.removeAt(0)
        url1.removeAt(0)
        val new = ArrayList<String>()
        // The bound splits the stored name string again, and its size minus one equals name1.size;
        // for example ",A,B" gives indexes 0 and 1.
        for (i in 0 until  pref.getString("name", "")!!.split(",").size-1){
            // Entries whose name holds "*radio" show only the name, and the others show "name :
            // url"; for example A with u1 becomes "A : u1".
            if (name1[i].contains("*radio")){
                new.add(name1[i])
            }else{
                new.add("${name1[i]} : ${url1[i]}")
            }
        }

        // This editor is also used by the long-press handler below.
        val edit = pref.edit()
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, new)

        val listView = findViewById<ListView>(R.id.list)
        listView.adapter = adapter

            // i is the displayed position, so the dialog handlers read stored entry i + 1 straight
            // from preferences rather than from name1 and url1.
            listView.onItemClickListener = AdapterView.OnItemClickListener { as1, v, i, l ->
            val builder = AlertDialog.Builder(
                this@TVshowlist, R.style.Theme_AppCompat
            )
            builder.setView(layoutInflater.inflate(R.layout.dialog_channel, null))
            builder.setTitle("選擇開心SHARE這直播源資料或刪除")
            builder.setPositiveButton("開心SHARE") { dialog, which ->
                // Sharing needs at least 30000 ms (30 s) since the last share, read at each press.
                if (System.currentTimeMillis() - pref.getLong("lastclick", 0) >= 30000) {
                    // The stored url and the stored name at i + 1 must each contain none of the
                    // first five banned words before the chat name is checked; any match ends the
                    // press with no post and no toast.
                    if (!pref.getString("url", "")!!.split(",")[i + 1].contains(banWord1[0])){
                        if ( !pref.getString("url", "")!!.split(",")[i + 1].contains(banWord1[1])){
                            if ( !pref.getString("url", "")!!.split(",")[i + 1].contains(banWord1[2])){
                                if ( !pref.getString("url", "")!!.split(",")[i + 1].contains(banWord1[3])){
                                    if ( !pref.getString("url", "")!!.split(",")[i + 1].contains(banWord1[4])){

                                        if ( !pref.getString("name", "")!!.split(",")[i + 1].contains(banWord1[0])){
                                            if ( !pref.getString("name", "")!!.split(",")[i + 1].contains(banWord1[1])){
                                                if ( !pref.getString("name", "")!!.split(",")[i + 1].contains(banWord1[2])){
                                                    if ( !pref.getString("name", "")!!.split(",")[i + 1].contains(banWord1[3])){
                                                        if ( !pref.getString("name", "")!!.split(",")[i + 1].contains(banWord1[4])){

                                                            // The empty branches mean a chat name containing any
                                                            // of the five banned words also stops the share
                                                            // silently.
                                                            if ( "${pref.getString("chat_name", "")}".contains(banWord1[0]) ){

                                                            }else  if ( "${pref.getString("chat_name", "")}".contains(banWord1[1])){

                                                            }else if ( "${pref.getString("chat_name", "")}".contains(banWord1[2])){

                                                            }else if ( "${pref.getString("chat_name", "")}".contains(banWord1[3])){

                                                            }else if ( "${pref.getString("chat_name", "")}".contains(banWord1[4])){

                                                            }else {
                                                                // The time is saved before the write is sent, so a
                                                                // press that passes the checks starts a new 30 s
                                                                // wait even if the Firebase write later fails.
                                                                pref.edit().putLong("lastclick", System.currentTimeMillis())
                                                                    .apply()
                                                                val database =
                                                                    FirebaseDatabase.getInstance()
                                                                val databaseReference =
                                                                    database.reference.child("sharenew")
                                                                // push().key creates a new unique child key on the
                                                                // client; it is stored in the post as postkey and
                                                                // also used as the child name when writing.
                                                                val postKey =
                                                                    databaseReference.push().key
                                                                val post = HashMap<String, Any?>()
                                                                post["postkey"] = postKey
                                                                post["uploader"] =
                                                                    pref.getString("chat_name", "")
                                                                post["upvote"] = 0
                                                                post["downvote"] = 0
                                                                // The image URL is read from another preference
                                                                // whose key is the channel's stored name, and it is
                                                                // an empty string when that key does not exist.
                                                                post["imgurl"] =
                                                                    pref.getString(
                                                                        pref.getString(
                                                                            "name",
                                                                            "https://i.imgur.com/XQnIwzp.png"
                                                                        )!!
                                                                            .split(",")[i + 1],
                                                                        ""
                                                                    )
                                                                post["netcount"] = 0
                                                                // TIMESTAMP is a placeholder that the Firebase
                                                                // server replaces with its own time when it stores
                                                                // the post.
                                                                post["time"] = ServerValue.TIMESTAMP
                                                                // Line breaks are removed and both ends trimmed, so
                                                                // the shared ch and m3u8 values carry no stray
                                                                // whitespace.
                                                                post["ch"] =
                                                                    pref.getString("name", "")!!
                                                                        .split(",")[i + 1].replace(
                                                                        "\n",
                                                                        ""
                                                                    ).replace("\r", "")
                                                                    .trimStart()
                                                                    .trimEnd()
                                                                post["m3u8"] =
                                                                    pref.getString("url", "")!!
                                                                        .split(",")[i + 1].replace(
                                                                        "\n",
                                                                        ""
                                                                    ).replace("\r", "")
                                                                    .trimStart()
                                                                    .trimEnd()
                                                                // Only a successful write rebuilds the screen and
                                                                // shows the thank-you toast; no failure listener is
                                                                // attached.
                                                                databaseReference.child(
                                                                    postKey!!
                                                                ).setValue(post)
                                                                    .addOnSuccessListener {
                                                                        // Recreating reloads the list.
                                                                        this@TVshowlist.recreate()
                                                                        Toast.makeText(
                                                                            this@TVshowlist,
                                                                            "感謝提交直播源",
                                                                            Toast.LENGTH_SHORT
                                                                        ).show()
                                                                    }
                                                            }

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }


                }

            } //確定刪除
            builder.setNegativeButton("刪除") { dialog, which ->

                Toast.makeText(this@TVshowlist, "這自定直播源已刪除", Toast.LENGTH_SHORT).show()
                // Adding 1 turns the displayed position into the stored index, so the leading
                // empty entry stays where it is.
                this.removeSharePreference(i + 1)  //按下確定 那就刪除吧

            }
            builder.setNeutralButton("Cancel") { dialog, which ->

            }
            // The dialog is built fresh on every tap, so each handler uses the i of the item that
            // was tapped.
            val dialog = builder.create()
            dialog.show()
        }
        // position is the displayed index, which matches name1 and url1 because their leading
        // entry was dropped.
        listView.onItemLongClickListener = AdapterView.OnItemLongClickListener { parent, view, position, id ->
            if (position != name1.size-1) {
                val temp = name1[position]
                name1[position] = name1[position+1]
                name1[position+1] = temp
                for (ca in 0 until name1.size) {
                    // Surrounding spaces are trimmed before saving again.
                    name1[ca] = name1[ca].trimStart().trimEnd()
                }
                // The url list gets the same swap so each url stays beside its name.
                val temp2 = url1[position]
                url1[position] = url1[position + 1]
                url1[position + 1] = temp2
                for (ca in 0 until name1.size) {
                    url1[ca] = url1[ca].trimStart().trimEnd()
                }
                // Prefixing "," restores the leading empty entry, for example ",A,B".
                edit.putString("name","," + name1.joinToString(","))
                edit.putString("url","," + url1.joinToString(",")).apply()
            }else{
                Toast.makeText(
                    this,
                    "這項目已是排最後，不能推後",
                    Toast.LENGTH_SHORT
                ).show()
            }
            // This runs in both branches; apply() updates the in-memory preferences at once, so
            // the recreated activity sees the swapped order.
            this@TVshowlist.recreate()
// Returning true consumes the long press, so the tap dialog does not also open.
true
        }
    }

    /**
     * number is an index into the stored lists, leading empty entry included; the same index is
     * removed from both name and url to keep them paired, so number 1 turns ",A,B" into ",B".
     */
    fun removeSharePreference(number:Int){
        val pref = getSharedPreferences("layout", 0)
        val edit = pref.edit()
        val name = pref.getString("name","")
        val name1 = name!!.split(",").toMutableList()
        name1.removeAt(number)
        val name2 = name1.joinToString(",")
        val url = pref.getString("url","")
        val url2 = url!!.split(",").toMutableList()
        url2.removeAt(number)
        val url3 = url2.joinToString(",")
        edit.putString("name",name2)
        edit.putString("url",url3).apply()
        // Recreating rebuilds the list from the shortened preferences.
        this.recreate()
    }
    }
