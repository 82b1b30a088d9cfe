/*
 * Shows one installed app's name, package and icon in a list row and lets the user toggle whether
 * that app is hidden. The hidden set is stored as a comma-joined string of package names under
 * "hidelist" in the "layout" preferences, and a checked box means the app is absent from that
 * string. bind fills the views and sets the box from the stored list. It then wires a click that
 * flips the box and rewrites the string, a focus listener that shades the row, and a long press
 * that opens the app.
 */
package simon.kaelae.tvrecommendation

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var appName: TextView? = itemView.findViewById(R.id.appName)
    private var packageName: TextView? = itemView.findViewById(R.id.packageName)
    private var appicon: ImageView? = itemView.findViewById(R.id.logo)
    private var checkBox: CheckBox? = itemView.findViewById(R.id.checkbox)
    /**
     * Assigned in init from the row's context before any bind, and every read and write of
     * "hidelist" goes through it.
     */
    val sharedPreference: SharedPreferences
    var new_hidelist_str: String = ""
    fun bind(appModel: AppModel) {
        appName?.text = appModel.name
        packageName?.text = appModel.packageName
        appicon?.setImageDrawable(appModel.icon)
        // Read again on each bind so that a recycled row reflects changes saved by other rows.
        var original_hidelist_str: String = sharedPreference.getString("hidelist", "")!!
        // 将字符串拆分为列表
        var original_hidelist = original_hidelist_str.split(",").toMutableList()
        // Matches whole list elements, so a name that is only a prefix of a hidden one doesn't
        // count; a listed package gets an unchecked box.
        if(original_hidelist.contains(appModel.packageName))
        {
            checkBox?.isChecked = false
        }
        else
        {
            checkBox?.isChecked = true
        }
        itemView.run {
            isFocusable = true
            isClickable = true
            setOnClickListener {
                //如果被勾选则取消勾选并加入隐藏列表
            if(checkBox!!.isChecked)
                {
                    //先将勾选框置于不勾选状态
                    checkBox?.isChecked = false
                    // Re-read at click time because other rows may have changed the list since
                    // bind.
                    original_hidelist_str = sharedPreference.getString("hidelist", "")!!
                    // 将字符串拆分为列表
                    original_hidelist = original_hidelist_str.split(",").toMutableList()
                    //若当前隐藏列表没有内容则直接以包名作为新隐藏列表
                    if(original_hidelist_str == "")
                    {
                        // Avoids a leading separator: an empty list becomes "com.a" rather than
                        // ",com.a".
                        new_hidelist_str = appModel.packageName!!
                    }
                    //若原隐藏列表有内容则附加到原隐藏列表
                    else {
                        // For example, "com.a" with package com.b becomes "com.a,com.b".
                        new_hidelist_str = "$original_hidelist_str,${appModel.packageName}"
                    }
                    // apply updates the in-memory value at once and writes to disk later, so the
                    // next getString already sees the change.
                    sharedPreference.edit().putString("hidelist", new_hidelist_str).apply()
                }
                //未被勾选则重新勾选并从隐藏列表移除
                else if(!checkBox!!.isChecked)
                {
                    checkBox?.isChecked = true
                    original_hidelist_str = sharedPreference.getString("hidelist", "")!!
                    // 将字符串拆分为列表
                    original_hidelist = original_hidelist_str.split(",").toMutableList()
                    // 移除要移除的值
                    val removeValue = appModel.packageName.toString()
                    // indexOf finds the first occurrence, so only one matching entry is dropped.
                    val index = original_hidelist.indexOf(removeValue)
                    original_hidelist.removeAt(index)
                    // 将列表转换为字符串
                    new_hidelist_str = original_hidelist.toString().replace("\n", "").replace("\r", "").replace("[", "").replace("]", "").replace("\n", "").replace(" ", "")
                    sharedPreference.edit().putString("hidelist", new_hidelist_str).apply()
                }
            }
            // On a remote-driven screen, focus marks the selected row, which gets the lighter
            // shade.
            onFocusChangeListener = View.OnFocusChangeListener { view: View, _: Boolean ->
                if (view.hasFocus()) {
                    itemView.setBackgroundColor(Color.parseColor("#455a64"))
                } else {
                    itemView.setBackgroundColor(Color.parseColor("#263238"))
                }
            }

            setOnLongClickListener {
                val packageManager = itemView.context.packageManager
                // Returns null for packages without a launchable activity, and the long press then
                // does nothing.
                val launchIntent = packageManager.getLaunchIntentForPackage(appModel.packageName!!)
                if (launchIntent != null) {
                    itemView.context.startActivity(launchIntent)
                }
                // Returning true consumes the long press, so the click toggle does not also run.
                true
            }
        }
    }

    init {
        sharedPreference = itemView.context.getSharedPreferences("layout", MODE_PRIVATE)
    }
}
