/*
 * Dialog click listener that throws an exception whenever its button is pressed, whichever button
 * it is.
 */
package simon.kaelae.tvrecommendation

import android.content.DialogInterface

object MainActivityOnResumeThrowListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        throw Exception("偷野死全家")
    }
}
