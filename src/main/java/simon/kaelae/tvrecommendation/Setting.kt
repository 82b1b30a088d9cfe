/*
 * Builds the settings screen: five buttons open other screens, five spinners edit string
 * preferences in the "layout" file, and a form appends YouTube/Twitch channels. The spinners are
 * filled from the saved values when the screen opens, but nothing is written until Save is
 * pressed, which stores every spinner's value in one edit. The channel form writes straight away,
 * whether or not Save is pressed.
 */
package simon.kaelae.tvrecommendation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

/**
 * The settings screen: opens the other settings and list screens, sets the preferences that the
 * players and the grid branch on, and adds YouTube/Twitch channels.
 */
class Setting : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting)
        val sharedPreference = getSharedPreferences("layout", Context.MODE_PRIVATE)

        findViewById<Button>(R.id.open_onstart).setOnClickListener { startActivity(Intent(this, onStartSetting::class.java)) }
        findViewById<Button>(R.id.open_remote).setOnClickListener { startActivity(Intent(this, RemoteSwitchChannel::class.java)) }
        findViewById<Button>(R.id.open_tvlist).setOnClickListener { startActivity(Intent(this, TVshowlist::class.java)) }
        findViewById<Button>(R.id.open_youtubelist).setOnClickListener { startActivity(Intent(this, TVshowlist_youtube_twitch::class.java)) }
        findViewById<Button>(R.id.open_sharelist).setOnClickListener { startActivity(Intent(this, TVSharelist::class.java)) }

        // Each choice: preference key, its label, its values (the first is the readers' default).
        val choices = listOf(
            Triple(R.id.player, "player", listOf("exoplayer", "originalplayer", "otherplayer")),
            Triple(R.id.location, "location", listOf("", "HK")),
            Triple(R.id.layout, "layout", listOf("", "TV")),
            Triple(R.id.restaurant_mode, "restaurant_mode", listOf("no", "yes")),
            Triple(R.id.show_all_app, "show_all_app", listOf("no", "yes"))
        )
        // Each spinner shows "key: value" labels, so position i matches values[i]. For example,
        // location shows "location: " and "location: HK".
        for ((id, key, values) in choices) {
            val spinner = findViewById<Spinner>(id)
            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, values.map { "$key: $it" })
            spinner.adapter = adapter
            // A saved value missing from the list gives indexOf -1, which is clamped to 0, so the
            // spinner falls back to the first value. A saved "HK" for location selects position 1.
            spinner.setSelection(maxOf(0, values.indexOf(sharedPreference.getString(key, values[0]))))
        }
        findViewById<Button>(R.id.save).setOnClickListener {
            val editor = sharedPreference.edit()
            for ((id, key, values) in choices) {
                // This writes the raw value at the selected position, not the label, so the
                // spinner order must stay the same as the values order.
                editor.putString(key, values[findViewById<Spinner>(id).selectedItemPosition])
            }
            editor.apply()
            Toast.makeText(applicationContext, "已儲存", Toast.LENGTH_SHORT).show()
        }

        // The lists start with an empty entry, which their readers drop.
        findViewById<Button>(R.id.youtube_add).setOnClickListener {
            val name = findViewById<EditText>(R.id.youtube_name).text.toString().trim()
            val url = findViewById<EditText>(R.id.youtube_url).text.toString().trim()
            // The inputs are trimmed first, so fields holding only spaces count as empty and save
            // nothing.
            if (name == "" || url == "") {
                Toast.makeText(applicationContext, "請輸入名稱及網址", Toast.LENGTH_SHORT).show()
            } else {
                // Name and URL are appended in one edit, which keeps both lists the same length so
                // entry i of one pairs with entry i of the other. The first add turns "" into
                // ",name".
                sharedPreference.edit()
                    .putString("youtube_twitch_name", sharedPreference.getString("youtube_twitch_name", "") + "," + name)
                    .putString("youtube_twitch_url", sharedPreference.getString("youtube_twitch_url", "") + "," + url)
                    .apply()
                Toast.makeText(applicationContext, "已儲存", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
