/*
 * Lets the user pick which entry opens at startup and stores that choice in the "layout"
 * preferences. onCreate builds newOrderList from saved custom entries, the first eleven MovieList
 * entries, two fixed multi-view entries and any local channels, then shows their titles in a
 * spinner. The spinner starts on the title saved under "onstart_title". Save stores the chosen
 * entry's title, videoUrl and func; cancel blanks all three keys. Both buttons close the activity.
 */
package simon.kaelae.tvrecommendation

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

class onStartSetting: Activity() {
    /**
     * Backs the spinner: position i in the spinner is newOrderList[i], which lets the save handler
     * index it by the selected id.
     */
    var newOrderList: MutableList<Movie> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.onstartsetting)
        val sharedPreference = getSharedPreferences("layout", MODE_PRIVATE)
        // With no saved custom names, the list starts directly with MovieList entries 0 to 10.
        if (sharedPreference.getString("name", "") == "") {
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
        } else{
            // "name" and "url" are parallel comma lists read by the same index, so "a,b" with
            // "u1,u2" gives entries a→u1 and b→u2.
            var number = sharedPreference.getString("name", "")!!.split(",").size
            for (i in 0 until number) {
                newOrderList.add(Movie(0, sharedPreference.getString("name", "")!!.split(",")[i], "", "https://i.imgur.com/XQnIwzp.png", sharedPreference.getString("url", "")!!.split(",")[i], ""))
            }
            // Drops the first custom entry, so "a,b,c" keeps only b and c, and a single name keeps
            // none.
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

        val onstart = findViewById<View>(R.id.onstart) as Spinner
        val save = findViewById<View>(R.id.save) as Button
        val cancel = findViewById<View>(R.id.cancel) as Button
        // These two rows carry only a title, so saving either stores an empty url and func.
        newOrderList.add(Movie(0,"多台同播(自定)", "", "", "", ""))
        newOrderList.add(Movie(0,"多台同播(預設)", "", "", "", ""))
        val numberOfCh = sharedPreference.getInt("localch_number_of_ch", 0)
        for (i in 0 until numberOfCh){
            // Each local channel's title is the row name plus its own name, so row "R" with names
            // "x,y" and a count of 2 gives "R: x" and "R: y".
            newOrderList.add(Movie(0, sharedPreference.getString("localch_row_name","")!! + ": " +  sharedPreference.getString("localch_name_array","")!!.split(",")[i], "", "", "", ""))
        }
        val titles = newOrderList.map { it.title }
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            titles
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        onstart.adapter = adapter
        adapter.also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        onstart.setSelection(titles.indexOf(sharedPreference.getString("onstart_title","")!!))
        save.setOnClickListener {
            val editor = sharedPreference.edit()
            editor.putString("onstart_title", onstart.selectedItem.toString())
            // ArrayAdapter reports an item's position as its id, so this reads the same entry
            // whose title was shown.
            editor.putString("onstart_url", newOrderList[onstart.selectedItemId.toInt()].videoUrl)
            editor.putString("onstart_func", newOrderList[onstart.selectedItemId.toInt()].func)
            editor.apply()
            Toast.makeText(applicationContext, "已儲存", Toast.LENGTH_SHORT).show()
            finish()
        }
        cancel.setOnClickListener {
            val editor = sharedPreference.edit()
            // Blank values leave no startup entry selected.
            editor.putString("onstart_title", "")
            editor.putString("onstart_url", "")
            editor.putString("onstart_func", "")
            editor.apply()
            Toast.makeText(applicationContext, "已取消", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
