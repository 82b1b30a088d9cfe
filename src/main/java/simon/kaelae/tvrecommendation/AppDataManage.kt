package simon.kaelae.tvrecommendation

import android.content.Context
import android.content.Intent

/**
 * Lists the installed apps that have a launcher activity, phone or TV, once each.
 */
class AppDataManage(private val context: Context) {
    val launchAppList: ArrayList<AppModel>
        get() {
            val packageManager = context.packageManager
            val apps = ArrayList<AppModel>()
            for (category in listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)) {
                val intent = Intent(Intent.ACTION_MAIN).addCategory(category)
                for (info in packageManager.queryIntentActivities(intent, 0)) {
                    if (apps.none { it.packageName == info.activityInfo.packageName }) {
                        val model = AppModel()
                        model.name = info.loadLabel(packageManager).toString()
                        model.packageName = info.activityInfo.packageName
                        model.icon = info.loadIcon(packageManager)
                        apps.add(model)
                    }
                }
            }
            return apps
        }
}
