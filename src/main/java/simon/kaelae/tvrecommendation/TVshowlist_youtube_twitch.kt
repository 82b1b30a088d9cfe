/*
 * Lists saved channel entries and lets the user delete one. onCreate splits the comma-separated
 * "youtube_twitch_name" and "youtube_twitch_url" preferences into two lists that match by index.
 * It drops element 0 of each and shows one row per remaining name. Tapping a row opens a dialog
 * whose delete button calls removeSharePreference with the row index plus one. That method removes
 * the matching element from both stored strings, saves them and recreates the activity, which
 * rebuilds the list from the new values.
 */
package simon.kaelae.tvrecommendation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

class TVshowlist_youtube_twitch : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.tvlistview_youtube_twitch)


        val mSharedPreference = getSharedPreferences("layout", Context.MODE_PRIVATE)
        // Names and URLs match by index: element i of one belongs with element i of the other,
        // both here and in removeSharePreference.
        val channelname = mSharedPreference.getString("youtube_twitch_name","")!!.split(",").toMutableList()
        val channelurl = mSharedPreference.getString("youtube_twitch_url","")!!.split(",").toMutableList()
        val banword = mSharedPreference.getString("bannedword","")!!.split(",")
        // Element 0 is never shown. An empty preference splits into one empty element, so after
        // this removal the list is empty and no rows appear.
        channelname.removeAt(0)
        channelurl.removeAt(0)

        val arr = ArrayList<String>()
        // The bound is the stored element count minus one, which equals channelname's size after
        // the removal. For ",A,B" it is 3 - 1 = 2, giving rows A and B.
        for (i in 0 until mSharedPreference.getString("youtube_twitch_name","")!!.split(",").size-1) {
            //含*radio的項目只顯示名稱,不顯示連結
            if (channelname[i].contains("*radio")) {
                arr.add(channelname[i])
            } else {
                arr.add("${channelname[i]} : ${channelurl[i]}")
            }
        }

        val mEditor = mSharedPreference.edit()

        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, arr)
        val list:ListView = findViewById(R.id.list)
        list.adapter = adapter
        list.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                myposition: Int,
                id: Long
            ) {

                val builder = AlertDialog.Builder(this@TVshowlist_youtube_twitch, R.style.Theme_AppCompat)
                //擴充xml頁面
                builder.setView(layoutInflater.inflate(R.layout.dialog_channel, null))
                //對話框 標題
                builder.setTitle("選擇開心SHARE這直播源資料或刪除")

                // Only this button changes data; the neutral button just dismisses the dialog.
                builder.setNegativeButton("刪除") { _, _ ->
                    Toast.makeText(this@TVshowlist_youtube_twitch, "這直播源已刪除", Toast.LENGTH_SHORT).show()
                    removeSharePreference(myposition + 1) //原本list是從第2格開始,故要+1
                }

                builder.setNeutralButton("Cancel") { _, _ ->

                }


                val dialog = builder.create()
                dialog.show()
            }
        }

    }

    //從channelname及channelurl 各移除1個
    fun removeSharePreference(aimposition: Int) {
        val mSharedPreference = getSharedPreferences("layout", Context.MODE_PRIVATE)
        val mEditor = mSharedPreference.edit()
        // The position applies to the full split list, so with ",A,B" position 2 removes B and the
        // stored name becomes ",A".
        val channelname = mSharedPreference.getString("youtube_twitch_name","")!!.split(",").toMutableList()
        //移除list
        channelname.removeAt(aimposition)
        //將list 轉回string
        val add_channel_name = channelname.joinToString(separator = ",")


        val channelurl = mSharedPreference.getString("youtube_twitch_url","")!!.split(",").toMutableList()
        channelurl.removeAt(aimposition)
        val add_channel_url = channelurl.joinToString(separator = ",")

        mEditor.putString("youtube_twitch_name", add_channel_name)
        mEditor.putString("youtube_twitch_url", add_channel_url)
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new strings, so the recreated activity reads them.
        mEditor.apply()
        //recreate()可更新listview
        recreate()

    }
}
