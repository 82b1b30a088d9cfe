package simon.kaelae.tvrecommendation

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * TVapplist's rows: one CommentViewHolder per launchable app.
 */
class CommentAdapter(private val context: Context) : RecyclerView.Adapter<CommentViewHolder>() {
    private val apps = AppDataManage(context).launchAppList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        return CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_app, parent, false))
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        holder.bind(apps[position])
    }

    override fun getItemCount(): Int = apps.size
}
