package simon.kaelae.tvrecommendation

import android.graphics.drawable.Drawable

/**
 * An installed app shown as a card in the Apps row and as a row in TVapplist.
 */
class AppModel {
    var name: String? = null
    var packageName: String? = null
    var icon: Drawable? = null
}
