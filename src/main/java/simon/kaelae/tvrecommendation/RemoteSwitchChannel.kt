/*
 * Lets the user bind each of fourteen remote keys, the four colour keys and the digits 0 to 9, to
 * a channel, and stores the choices in the "layout" preferences. onCreate first builds
 * newOrderList: the custom channels from the comma-separated "name" and "url" preferences,
 * followed by the first eleven entries of MovieList.list. It then fills every spinner from that
 * list's titles and preselects the saved or default title for each key. The save button writes the
 * title, video url and func for each key under names such as KEYCODE_1_title, then closes the
 * screen. Positions in newOrderList and in the shared adapter must stay aligned, because saving
 * indexes the list by spinner position.
 */
package simon.kaelae.tvrecommendation

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

class RemoteSwitchChannel : Activity() {
    /**
     * Channel choices in display order; index i here is spinner position i, which the save handler
     * relies on.
     */
    var newOrderList = mutableListOf<Movie>()
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.remoteswitchchannel)
        // The same preferences file is read for the custom channel lists, read for the saved key
        // bindings, and written on save.
        var sharedPreferences: SharedPreferences = getSharedPreferences("layout", MODE_PRIVATE)
        // An empty or missing "name" means there are no custom channels, so the choices are only
        // MovieList.list[0] to [10]. Both branches need MovieList.list to hold at least eleven
        // entries.
        if (sharedPreferences.getString("name", "")=="") {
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
            // Custom channels are stored as comma-separated names and urls
            val iptv= sharedPreferences.getString("name","")
            // Builds one entry per comma piece of "name", pairing the i-th name with the i-th
            // piece of "url", so "url" needs at least as many pieces or indexing throws. Example:
            // name "A,B,C" and url "u1,u2,u3" give entries with ids 8, 9 and 10, titled A, B and
            // C.
            for (i in 0..iptv!!.split(",").size-1) {
                newOrderList.add(Movie(i+8,sharedPreferences.getString("name","")!!.split(",")[i],"","https://i.imgur.com/XQnIwzp.png",sharedPreferences.getString("url","")!!.split(",")[i],""))
            }
            // Drops the entry built from the first piece. In the example only B and C stay, the
            // eleven built-ins follow, and B sits at position 0 of the thirteen choices.
            newOrderList.removeAt(0)
            // Built-ins always come after the custom channels, so a built-in's spinner position is
            // its MovieList index plus the number of custom entries kept; with B and C kept,
            // MovieList.list[0] is at position 2.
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
        var spinRed = findViewById<Spinner>(R.id.key_red)
        var spinGreen = findViewById<Spinner>(R.id.key_green)
        var spinYellow = findViewById<Spinner>(R.id.key_yellow)
        var spinBlue = findViewById<Spinner>(R.id.key_blue)
        var spin1 = findViewById<Spinner>(R.id.key_1)
        var spin2 = findViewById<Spinner>(R.id.key_2)
        var spin3 = findViewById<Spinner>(R.id.key_3)
        var spin4 = findViewById<Spinner>(R.id.key_4)
        var spin5 = findViewById<Spinner>(R.id.key_5)
        var spin6 = findViewById<Spinner>(R.id.key_6)
        var spin7 = findViewById<Spinner>(R.id.key_7)
        var spin8 = findViewById<Spinner>(R.id.key_8)
        var spin9 = findViewById<Spinner>(R.id.key_9)
        var spin0 = findViewById<Spinner>(R.id.key_0)
        // Titles keep newOrderList order, and one adapter is shared by all fourteen spinners, so a
        // given position means the same channel in each.
        val titles = newOrderList.map { it.title }
        var adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, titles)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinRed.adapter = adapter
        spinGreen.adapter = adapter
        spinYellow.adapter = adapter
        spinBlue.adapter = adapter
        spin1.adapter = adapter
        spin2.adapter = adapter
        spin3.adapter = adapter
        spin4.adapter = adapter
        spin5.adapter = adapter
        spin6.adapter = adapter
        spin7.adapter = adapter
        spin8.adapter = adapter
        spin9.adapter = adapter
        spin0.adapter = adapter
        // Each spinner preselects the title saved for its key, or a fixed MovieList default when
        // none is saved. indexOf returns the first match, so with repeated titles the earliest
        // channel of that name is chosen.
        spinRed.setSelection(titles.indexOf(sharedPreferences.getString("KEYCODE_PROG_RED_title",MovieList.list[0].title)!!))
        spinGreen.setSelection(titles.indexOf(sharedPreferences.getString("KEYCODE_PROG_GREEN_title",MovieList.list[3].title)!!))
        spinYellow.setSelection(titles.indexOf(sharedPreferences.getString("KEYCODE_PROG_YELLOW_title",MovieList.list[9].title)!!))
        spinBlue.setSelection(titles.indexOf(sharedPreferences.getString("KEYCODE_PROG_BLUE_title",MovieList.list[10].title)!!))
        // Digit defaults run 1 to 9 onto MovieList entries 0 to 8, and 0 onto entry 9; the colour
        // keys default to entries 0, 3, 9 and 10.
        spin1.setSelection(titles.indexOf(sharedPreferences.getString("KEYCODE_1_title",MovieList.list[0].title)!!))
        spin2.setSelection(titles.indexOf(sharedPreferences.getString("KEYCODE_2_title",MovieList.list[1].title)!!))
        spin3.setSelection(titles.indexOf(sharedPreferences.getString("KEYCODE_3_title",MovieList.list[2].title)!!))
        spin4.setSelection(titles.indexOf(sharedPreferences.getString("KEYCODE_4_title",MovieList.list[3].title)!!))
        spin5.setSelection(titles.indexOf(sharedPreferences.getString("KEYCODE_5_title",MovieList.list[4].title)!!))
        spin6.setSelection(titles.indexOf(sharedPreferences.getString("KEYCODE_6_title",MovieList.list[5].title)!!))
        spin7.setSelection(titles.indexOf(sharedPreferences.getString("KEYCODE_7_title",MovieList.list[6].title)!!))
        spin8.setSelection(titles.indexOf(sharedPreferences.getString("KEYCODE_8_title",MovieList.list[7].title)!!))
        spin9.setSelection(titles.indexOf(sharedPreferences.getString("KEYCODE_9_title",MovieList.list[8].title)!!))
        spin0.setSelection(titles.indexOf(sharedPreferences.getString("KEYCODE_0_title",MovieList.list[9].title)!!))
        // Save stores three values per key: the selected title, and the videoUrl and func of the
        // matching channel, read from newOrderList.
        findViewById<Button>(R.id.save).setOnClickListener {
            var editor: SharedPreferences.Editor = sharedPreferences.edit()
            editor.putString("KEYCODE_PROG_RED_title", spinRed.selectedItem.toString())
            editor.putString("KEYCODE_PROG_GREEN_title", spinGreen.selectedItem.toString())
            editor.putString("KEYCODE_PROG_YELLOW_title", spinYellow.selectedItem.toString())
            editor.putString("KEYCODE_PROG_BLUE_title", spinBlue.selectedItem.toString())
            editor.putString("KEYCODE_1_title", spin1.selectedItem.toString())
            editor.putString("KEYCODE_2_title", spin2.selectedItem.toString())
            editor.putString("KEYCODE_3_title", spin3.selectedItem.toString())
            editor.putString("KEYCODE_4_title", spin4.selectedItem.toString())
            editor.putString("KEYCODE_5_title", spin5.selectedItem.toString())
            editor.putString("KEYCODE_6_title", spin6.selectedItem.toString())
            editor.putString("KEYCODE_7_title", spin7.selectedItem.toString())
            editor.putString("KEYCODE_8_title", spin8.selectedItem.toString())
            editor.putString("KEYCODE_9_title", spin9.selectedItem.toString())
            editor.putString("KEYCODE_0_title", spin0.selectedItem.toString())
            // ArrayAdapter reports an item's position as its id, so selectedItemId is the index in
            // newOrderList of the chosen channel.
            editor.putString("KEYCODE_PROG_RED_videoUrl", newOrderList[spinRed.selectedItemId.toInt()].videoUrl)
            editor.putString("KEYCODE_PROG_GREEN_videoUrl", newOrderList[spinGreen.selectedItemId.toInt()].videoUrl)
            editor.putString("KEYCODE_PROG_YELLOW_videoUrl", newOrderList[spinYellow.selectedItemId.toInt()].videoUrl)
            editor.putString("KEYCODE_PROG_BLUE_videoUrl", newOrderList[spinBlue.selectedItemId.toInt()].videoUrl)
            editor.putString("KEYCODE_1_videoUrl", newOrderList[spin1.selectedItemId.toInt()].videoUrl)
            editor.putString("KEYCODE_2_videoUrl", newOrderList[spin2.selectedItemId.toInt()].videoUrl)
            editor.putString("KEYCODE_3_videoUrl", newOrderList[spin3.selectedItemId.toInt()].videoUrl)
            editor.putString("KEYCODE_4_videoUrl", newOrderList[spin4.selectedItemId.toInt()].videoUrl)
            editor.putString("KEYCODE_5_videoUrl", newOrderList[spin5.selectedItemId.toInt()].videoUrl)
            editor.putString("KEYCODE_6_videoUrl", newOrderList[spin6.selectedItemId.toInt()].videoUrl)
            editor.putString("KEYCODE_7_videoUrl", newOrderList[spin7.selectedItemId.toInt()].videoUrl)
            editor.putString("KEYCODE_8_videoUrl", newOrderList[spin8.selectedItemId.toInt()].videoUrl)
            editor.putString("KEYCODE_9_videoUrl", newOrderList[spin9.selectedItemId.toInt()].videoUrl)
            editor.putString("KEYCODE_0_videoUrl", newOrderList[spin0.selectedItemId.toInt()].videoUrl)
            editor.putString("KEYCODE_PROG_RED_func", newOrderList[spinRed.selectedItemId.toInt()].func)
            editor.putString("KEYCODE_PROG_GREEN_func", newOrderList[spinGreen.selectedItemId.toInt()].func)
            editor.putString("KEYCODE_PROG_YELLOW_func", newOrderList[spinYellow.selectedItemId.toInt()].func)
            editor.putString("KEYCODE_PROG_BLUE_func", newOrderList[spinBlue.selectedItemId.toInt()].func)
            editor.putString("KEYCODE_1_func", newOrderList[spin1.selectedItemId.toInt()].func)
            editor.putString("KEYCODE_2_func", newOrderList[spin2.selectedItemId.toInt()].func)
            editor.putString("KEYCODE_3_func", newOrderList[spin3.selectedItemId.toInt()].func)
            editor.putString("KEYCODE_4_func", newOrderList[spin4.selectedItemId.toInt()].func)
            editor.putString("KEYCODE_5_func", newOrderList[spin5.selectedItemId.toInt()].func)
            editor.putString("KEYCODE_6_func", newOrderList[spin6.selectedItemId.toInt()].func)
            editor.putString("KEYCODE_7_func", newOrderList[spin7.selectedItemId.toInt()].func)
            editor.putString("KEYCODE_8_func", newOrderList[spin8.selectedItemId.toInt()].func)
            editor.putString("KEYCODE_9_func", newOrderList[spin9.selectedItemId.toInt()].func)
            editor.putString("KEYCODE_0_func", newOrderList[spin0.selectedItemId.toInt()].func)
            // apply writes the preferences asynchronously; a short toast is then shown and finish
            // closes this screen.
            editor.apply()
            Toast.makeText(
                this.applicationContext, "已儲存", Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }
}
