/*
 * Builds a list of selectable channels and lets the user assign one to each of four screen slots,
 * plus a screen count. onCreate fills newOrderList from the "name"/"url" and "fb_title"/"fb_url"
 * preference strings and the fixed MovieList entries. It always ends the list with a 立法會直播 entry
 * whose URL comes from "legcolive_m3u8". The four slot spinners share one adapter of those titles,
 * and each is preselected from its stored title. Save looks up each slot's title, videoUrl and
 * func in newOrderList by the spinner's position, so the list must stay in the adapter's order; it
 * then closes the activity.
 */
package simon.kaelae.tvrecommendation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner

class fourScreenSetting : Activity() {
    /**
     * Holds the choices in spinner order: index n here is row n of every slot spinner.
     */
    var newOrderList: MutableList<Movie> = mutableListOf()
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.fourscreensetting)
        //沒有開心SHARE及FB資料時,只用預設頻道
        val mSharedPreference = getSharedPreferences("layout", Context.MODE_PRIVATE)
        // Both keys must be empty for this branch; if either has content, the else branch runs.
        if (mSharedPreference.getString("name","" ) == "" && mSharedPreference.getString("fb_title","" ) == "") {
            // Uses MovieList.list entries 0 through 10, so that list needs at least eleven
            // entries.
            newOrderList.add(MovieList.list[0])
            newOrderList.add(MovieList.list[1])
            newOrderList.add(MovieList.list[2])
            newOrderList.add(MovieList.list[3])
            newOrderList.add(MovieList.list[4])
            newOrderList.add(MovieList.list[5])
            newOrderList.add(MovieList.list[6])
            newOrderList.add(MovieList.list[7])
            newOrderList.add(MovieList.list[8])
            newOrderList.add(MovieList.list[9])
            newOrderList.add(MovieList.list[10])
        } else {
            //加上開心SHARE資料庫,FB資料庫
            for (i in 0 until mSharedPreference.getString("name","" )!!.split(",").size) {
                newOrderList.add(
                    Movie(
                        9 + i,
                        "${mSharedPreference.getString("name","" )!!.split(",")[i]}",
                        "", "https://i.imgur.com/XQnIwzp.png",
                        "${mSharedPreference.getString("url","" )!!.split(",")[i]}","")
                )
            }

            // If "fb_url" has fewer elements than "fb_title", the read throws and that FB entry is
            // skipped. An empty "fb_title" adds none.
            if (mSharedPreference.getString("fb_title", "") != "") for (i in 0 until mSharedPreference.getString("fb_title","" )!!.split(",").size) {
                try {
                    newOrderList.add(
                        Movie(
                            9 + i,
                            "FB 直播中:${mSharedPreference.getString("fb_title","" )!!.split(",")[i]}",
                            "", "https://i.imgur.com/XQnIwzp.png",
                            "${mSharedPreference.getString("fb_url","" )!!.split(",")[i]}",
                            ""
                        )
                    )
                } catch (e: Throwable) {

                }
            }

            //移除第1個,再加上預設頻道
            newOrderList.removeAt(0)
            newOrderList.add(MovieList.list[0])
            newOrderList.add(MovieList.list[1])
            newOrderList.add(MovieList.list[2])
            newOrderList.add(MovieList.list[3])
            newOrderList.add(MovieList.list[4])
            newOrderList.add(MovieList.list[5])
            newOrderList.add(MovieList.list[6])
            newOrderList.add(MovieList.list[7])
            newOrderList.add(MovieList.list[8])
            newOrderList.add(MovieList.list[9])
            newOrderList.add(MovieList.list[10])

        }

        // Added in both branches, so it is always the last choice.
        newOrderList.add(
            Movie(
                10, "立法會直播",
                "", "https://i.imgur.com/z0TcPmi.png",
                mSharedPreference.getString("legcolive_m3u8","" )!!,
                ""
            )
        )


        val numberofscreen = findViewById(R.id.numberofscreen) as Spinner
        val topleft = findViewById(R.id.topleft) as Spinner
        val topright = findViewById(R.id.topright) as Spinner
        val lowerleft = findViewById(R.id.lowerleft) as Spinner
        val lowerright = findViewById(R.id.lowerright) as Spinner
        val save = findViewById(R.id.save) as Button

        // Lists titles in newOrderList order; the indexOf lookups below and the save handler both
        // rely on this list.
        val arr: List<String> = newOrderList.map { it.title }
        // These strings are saved as-is under "numberofscreen" and found again by indexOf, with
        // "4格" as the default.
        val array = listOf("2格","3格","4格")

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            arr)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        topleft.adapter = adapter

        topright.adapter = adapter

        lowerleft.adapter = adapter

        lowerright.adapter = adapter

        numberofscreen.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            array)

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Each stored string is matched by exact text. The slot defaults are the titles of
        // MovieList entries 0, 3, 9 and 10, which both branches add.
        numberofscreen.setSelection(array.indexOf(mSharedPreference.getString("numberofscreen","4格" )!!))
        topleft.setSelection(arr.indexOf(mSharedPreference.getString("tv1_title", MovieList.list[0].title)!!))
        topright.setSelection(arr.indexOf(mSharedPreference.getString("tv2_title", MovieList.list[3].title)!!))
        lowerleft.setSelection(arr.indexOf(mSharedPreference.getString("tv3_title",MovieList.list[9].title )!!))
        lowerright.setSelection(arr.indexOf(mSharedPreference.getString("tv4_title",MovieList.list[10].title )!!))


        save.setOnClickListener {
            val mEditor = mSharedPreference.edit()
            // getSelectedItem is the displayed title. Titles are stored apart from url and func so
            // the next visit can restore the selection by text.
            mEditor.putString("numberofscreen",numberofscreen.getSelectedItem().toString())
            mEditor.putString("tv1_title",topleft.getSelectedItem().toString())
            mEditor.putString("tv2_title",topright.getSelectedItem().toString())
            mEditor.putString("tv3_title",lowerleft.getSelectedItem().toString())
            mEditor.putString("tv4_title",lowerright.getSelectedItem().toString())
            // ArrayAdapter's item id is the row position, so selectedItemId indexes newOrderList
            // directly.
            mEditor.putString("tv1_url",newOrderList[topleft.selectedItemId.toInt()].videoUrl)
            mEditor.putString("tv2_url",newOrderList[topright.selectedItemId.toInt()].videoUrl)
            mEditor.putString("tv3_url",newOrderList[lowerleft.selectedItemId.toInt()].videoUrl)
            mEditor.putString("tv4_url",newOrderList[lowerright.selectedItemId.toInt()].videoUrl)
            mEditor.putString("tv1_func",newOrderList[topleft.selectedItemId.toInt()].func)
            mEditor.putString("tv2_func",newOrderList[topright.selectedItemId.toInt()].func)
            mEditor.putString("tv3_func",newOrderList[lowerleft.selectedItemId.toInt()].func)
            mEditor.putString("tv4_func",newOrderList[lowerright.selectedItemId.toInt()].func)
            mEditor.apply()
            // Returns to the previous screen; the values from apply() are already in the in-memory
            // preferences.
            finish()

        }


    }
}
