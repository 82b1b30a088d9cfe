/*
 * Shows a shared list of live channels read from the Firebase "sharenew" node in a RecyclerView,
 * sorted by a child field that the user picks with a radio group and that is stored in the
 * "layout" preferences. Each CommentAdapter opens one Firebase child-event query when it is built
 * and keeps its rows in sync until cleanupListener is called. For that reason the activity removes
 * the old adapter's listener before attaching a new one, and removes both on destroy.
 * CommentViewHolder binds a row and opens a menu to play the stream, save it to the
 * preference-backed channel lists, or write votes back to the database, with the shared
 * interstitial ad gating the weighted votes.
 */
package simon.kaelae.tvrecommendation

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.Picasso

class TVSharelist: Activity() {
    companion object {
        private lateinit var commentsReference: DatabaseReference
        private lateinit var radioReference: DatabaseReference

        lateinit var recyclerPostComments: RecyclerView
        /**
         * Kept in the companion so CommentViewHolder, a nested class with no reference to the
         * activity, can check and show the ad from its menu handler.
         */
        lateinit var mInterstitialAd: InterstitialAd
    }

    private var adapter: CommentAdapter? = null
    private var adapter2: CommentAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.channeldb)

        commentsReference = FirebaseDatabase.getInstance().getReference().child("sharenew")
        radioReference = FirebaseDatabase.getInstance().getReference().child("radio")
        recyclerPostComments = findViewById(R.id.recyclerChannels)

        //initialize google admob
        try {
            // Any failure while setting up ads is swallowed, so the list still loads without them.
            MobileAds.initialize(this)
            mInterstitialAd = InterstitialAd(this)
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            mInterstitialAd.loadAd(AdRequest.Builder().build())
            mInterstitialAd.setAdListener(object : AdListener() {
                // Reloads after each close so the next weighted vote can find a loaded ad.
                override fun onAdClosed() { mInterstitialAd.loadAd(AdRequest.Builder().build()) }
            })
        } catch (t: Throwable) {}

        val layoutManager = LinearLayoutManager(this)
        // Firebase delivers query results in ascending order, and they are appended at increasing
        // indexes; reversing the layout puts the last index at the top. For example, netcounts 5,
        // 20 and 50 arrive as items 0, 1 and 2, and 50 is shown first.
        layoutManager.reverseLayout = true
        layoutManager.stackFromEnd = true
        recyclerPostComments.layoutManager = layoutManager

        // Both adapters start their database listeners in their constructors, which is why
        // onDestroy cleans up both.
        adapter = CommentAdapter(this, commentsReference)
        adapter2 = CommentAdapter(this, radioReference)

        val radioGroup = findViewById<RadioGroup>(R.id.radiogroup)
        val orderbyhot = findViewById<RadioButton>(R.id.orderbyhot)
        val orderbytime = findViewById<RadioButton>(R.id.orderbytime)
        val orderbyadmin = findViewById<RadioButton>(R.id.orderbyadmin)
        val sharedPreference =  getSharedPreferences("layout", Context.MODE_PRIVATE)

        // The stored "orderby" value only chooses which button starts checked; the adapter reads
        // the same key itself to pick its sort field.
        if (sharedPreference.getString("orderby","admin")=="time") {
            orderbytime.isChecked = true
            recyclerPostComments.adapter = adapter
        } else if (sharedPreference.getString("orderby", "admin") == "netcount") {
            orderbyhot.isChecked = true
            recyclerPostComments.adapter = adapter
        } else if (sharedPreference.getString("orderby", "admin")=="admin") {
            orderbyadmin.isChecked = true
            recyclerPostComments.adapter = adapter
        }
        radioGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                val radio = group!!.findViewById<View>(checkedId) as RadioButton
                // The switch uses the button's child position in the group, so the layout must
                // keep the buttons in the order time, hot, admin for these indexes to match.
                val index = group.indexOfChild(radio)
                // The replaced list stops listening, so only the one on screen follows the database.
                adapter?.cleanupListener()
                when (index) {
                    0 -> {
                        // apply() updates the in-memory preferences at once, so the CommentAdapter
                        // built on the next line already reads the new sort key in its init.
                        sharedPreference.edit().putString("orderby","time").apply()
                        adapter = CommentAdapter(this@TVSharelist, commentsReference)
                        recyclerPostComments.adapter = adapter
                    }
                    1 -> {
                        sharedPreference.edit().putString("orderby","netcount").apply()
                        adapter = CommentAdapter(this@TVSharelist, commentsReference)
                        recyclerPostComments.adapter = adapter
                    }
                    2 -> {
                        sharedPreference.edit().putString("orderby","admin").apply()
                        adapter = CommentAdapter(this@TVSharelist, commentsReference)
                        recyclerPostComments.adapter = adapter
                    }
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter?.cleanupListener()
        adapter2?.cleanupListener()
    }

    /**
     * Binds one Channel to a row and attaches the click menu and focus highlight; all per-row
     * state is replaced on each bind, so recycled views never keep a previous item's handlers.
     */
    class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Reassigned on every bind to the row's current post; the click handler attached in the
         * same bind reads it when a vote is cast.
         */
        private lateinit var voteReference: DatabaseReference

        fun bind(channel: Channel) {
            var smallup=1;var bigup=10;var smalldown=-1;var bigdown=-10
            val sharedPreference = this.itemView.context.getSharedPreferences("layout", Context.MODE_PRIVATE)

            // Vote weights can be overridden in preferences; the defaults are +1 and +10 for the
            // up-votes and -1 and -10 for the down-votes.
            smallup = sharedPreference.getInt("smallup",1)
            bigup = sharedPreference.getInt("bigup",10)
            smalldown = sharedPreference.getInt("smalldown",-1)
            bigdown = sharedPreference.getInt("bigdown",-10)

            itemView.findViewById<TextView>(R.id.ch).setText(channel.ch)
            // Rows whose radio field contains "radio" hide the stream URL and submit time; any
            // other row shows both.
            if(channel.radio!!.contains("radio")){
                itemView.findViewById<TextView>(R.id.m3u8).setText("")
                itemView.findViewById<TextView>(R.id.time).setText("")
            }else {
                itemView.findViewById<TextView>(R.id.m3u8).setText(channel.m3u8)
                // The time field is taken as epoch milliseconds and shown relative to now, such as
                // "5 minutes ago".
                itemView.findViewById<TextView>(R.id.time).setText("提交時間: " + DateUtils.getRelativeTimeSpanString(channel.time!!))
            }
            itemView.findViewById<TextView>(R.id.upcount).setText(channel.upvote.toString())
            itemView.findViewById<TextView>(R.id.downcount).setText(channel.downvote.toString())
            itemView.findViewById<TextView>(R.id.netcount).setText(channel.netcount.toString())
            itemView.findViewById<TextView>(R.id.postkey).setText(channel.postkey.toString())
            // Votes are always written under sharenew/<postkey>, whichever node the row came from.
            voteReference = FirebaseDatabase.getInstance().reference.child("sharenew").child(channel.postkey.toString())
            try {
                // A failed image load is ignored, and the row still shows its text.
                Picasso.get().load(channel.imgurl).into(itemView.findViewById<ImageView>(R.id.logo))
            }catch (e: Exception){}

            itemView.isClickable=true
            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {

                    val dialog = Dialog(itemView.context)
                    dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(R.layout.choosing_listview)
                    val list = arrayListOf<String>()
                    list.add(0,"試播")
                    list.add(1,"加入我的直播源")
                    list.add(2, "推薦")
                    list.add(3, "大力推薦(需看廣告)")
                    list.add(4,"不推薦或無法觀看(需看廣告)")
                    val listView = dialog.findViewById<ListView>(R.id.choose_list)
                    val listtitle = dialog.findViewById<TextView>(R.id.lvtitle)
                    listtitle.setText(channel.ch)
                    val adapter = ArrayAdapter(itemView.context, android.R.layout.simple_list_item_1, list)
                    // Measured when the menu opens, not when an item is picked. A stored value of
                    // 0 means there is no previous vote, so the first vote always passes the
                    // 30-second check.
                    val timeDiff = System.currentTimeMillis() - sharedPreference.getLong("lastclick",0)
                    listView.adapter=adapter
                    listView.onItemClickListener = object : AdapterView.OnItemClickListener{
                        override fun onItemClick(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                            if(p2==0){//試播
                                val intent = Intent(itemView.context, PlaybackActivity::class.java)
                                // Only the channel name and its m3u8 value are passed on; the
                                // other Movie fields are fixed values.
                                intent.putExtra("Movie", Movie(1,channel.ch!!, "","", channel!!.m3u8!!,""))
                                ContextCompat.startActivity(itemView.context, intent, null)
                            }
                            if(p2==1){//加入我的直播源(Favorite)
                                // Favourites are two comma-joined preference strings, "name" and
                                // "url", kept aligned by position. Appending to an empty store
                                // gives a leading comma, for example "" becomes ",ABC". Radio
                                // entries get a "*radio" suffix on the name.
                                if(channel.radio!!.contains("radio")){
                                    val editor = sharedPreference.edit()
                                    val name = sharedPreference.getString("name","")
                                    val url = sharedPreference.getString("url","")
                                    val imgurl = channel.imgurl!!
                                    editor.putString("name",name+","+ channel.ch!! +"*radio")
                                    editor.putString("url",url+","+ channel.m3u8!!)
                                    // The logo URL is stored under the channel's display name as
                                    // the key, so two channels with the same name share one entry.
                                    editor.putString(channel.ch!!, imgurl)
                                    editor.apply()
                                    Toast.makeText(itemView.context,"已加入，返回主頁後需重新整理/重開APP才可看到", Toast.LENGTH_SHORT).show()
                                    dialog.dismiss()
                                }else{
                                    val sharedPreference =  itemView.context.getSharedPreferences("layout", Context.MODE_PRIVATE)
                                    val editor = sharedPreference.edit()
                                    val name = sharedPreference.getString("name","")
                                    val url = sharedPreference.getString("url","")
                                    val imgurl = channel.imgurl!!
                                    editor.putString("name",name+","+ channel.ch!!)
                                    editor.putString("url",url+","+ channel.m3u8!!)
                                    editor.putString(channel.ch!!, imgurl)
                                    editor.apply()
                                    Toast.makeText(itemView.context,"已加入，返回主頁後需重新整理/重開APP才可看到", Toast.LENGTH_SHORT).show()
                                    dialog.dismiss()
                                }
                            }
                            if(p2==2){//推薦 30秒內只可點1次
                                // 30*1000L is 30000 ms. Only a vote that is accepted records a new
                                // "lastclick", so a rejected attempt does not restart the wait.
                                if(timeDiff<30*1000L){
                                    Toast.makeText(itemView.context,"次數太頻密", Toast.LENGTH_SHORT).show()
                                }else{
                                    sharedPreference.edit().putLong("lastclick",System.currentTimeMillis()).apply()
                                    // New totals are computed from the values bound on this row,
                                    // not read fresh: upvote 12 with smallup 1 writes 13. The two
                                    // fields are written by separate calls.
                                    voteReference.child("upvote").setValue(channel.upvote?.plus(smallup))
                                    voteReference.child("netcount").setValue(channel.netcount?.plus(smallup))
                                    Toast.makeText(itemView.context,"感謝評分，讓更多人看到這直播源", Toast.LENGTH_SHORT).show()
                                    dialog.dismiss()
                                }
                            }
                            if(p2==3){//大力推薦(1看片1次)
                                mInterstitialAd.isLoaded
                                // With no loaded ad, the weighted vote is refused and the dialog
                                // stays open so the user can retry.
                                if (mInterstitialAd.isLoaded) {
                                    mInterstitialAd.show()
                                    voteReference.child("upvote").setValue(channel.upvote?.plus(bigup))
                                    voteReference.child("netcount").setValue(channel.netcount?.plus(bigup))
                                    Toast.makeText(itemView.context,"感謝大力評分，讓更多人看到這直播源", Toast.LENGTH_SHORT).show()
                                    dialog.dismiss()
                                } else {
                                    Toast.makeText(itemView.context,"未有廣告，請重試", Toast.LENGTH_SHORT).show()
                                }
                            }
                            if(p2==4){ //大力唔推薦或無法觀看(1看片1次)
                                if (mInterstitialAd.isLoaded) {
                                    mInterstitialAd.show()
                                    // bigdown is negative, so subtracting it raises the downvote
                                    // count while netcount falls. For example, downvote 4 and
                                    // netcount 30 with bigdown -10 write 14 and 20.
                                    voteReference.child("downvote").setValue(channel.downvote?.minus(bigdown))
                                    voteReference.child("netcount").setValue(channel.netcount?.plus(bigdown))
                                    Toast.makeText(itemView.context,"感謝報告，直播源排低將會被降低", Toast.LENGTH_SHORT).show()
                                    dialog.dismiss()
                                } else {
                                    Toast.makeText(itemView.context,"未有廣告，請重試", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                    dialog.show()
                }
            })
            // Gives rows focused by D-pad or remote navigation a lighter background than the
            // default set in onBindViewHolder.
            itemView.setOnFocusChangeListener(object : View.OnFocusChangeListener{
                override fun onFocusChange(p0: View?, p1: Boolean) {
                    if (p0!!.hasFocus()){
                        itemView.setBackgroundColor(Color.parseColor("#455a64"))
                    }else{
                        itemView.setBackgroundColor(Color.parseColor("#263238"))
                    }
                }
            })
        }

    }
    /**
     * Mirrors one Firebase query as an in-memory list. The listener is attached in init, so rows
     * start arriving as soon as the adapter exists, and they keep arriving until cleanupListener
     * is called.
     */
    private class CommentAdapter(private val context: Context, private val databaseReference: DatabaseReference) : RecyclerView.Adapter<CommentViewHolder>() {
        /**
         * Parallel to channels: index i in each list describes the same database child, so every
         * add and remove must touch both lists.
         */
        private val channelIds = ArrayList<String>()
        private val channels = ArrayList<Channel>()
        private val childEventListener: ChildEventListener
        var orderby: String = "netcount"
        var hidebelow: Int = 0

        init {
            // Children whose sort value is below this threshold are excluded by startAt; the
            // default is -200.
            hidebelow = context.getSharedPreferences("layout", Context.MODE_PRIVATE).getInt("hidebelow",-200)
            val childEventListener = object : ChildEventListener {
                // Children arrive in query order and are appended at the end. A child whose data
                // cannot be mapped to a Channel throws at the !! check.
                override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val channel: Channel? = dataSnapshot.getValue(Channel::class.java)
                    channelIds.add(dataSnapshot.key!!)
                    channels.add(channel!!)
                    notifyItemInserted(channels.size - 1)
                    notifyDataSetChanged()
                }

                // Updates the row in place, keeping its position; changes to unknown keys, or to
                // data that maps to null, are dropped.
                override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val newChannel: Channel? = dataSnapshot.getValue(Channel::class.java)
                    val channelKey = dataSnapshot.key
                    val channelIndex = channelIds.indexOf(channelKey)
                    if (channelIndex > -1 && newChannel != null) {
                        channels.set(channelIndex, newChannel)
                        notifyItemChanged(channelIndex)
                    }
                }

                // Looks the key up in channelIds so that both parallel lists lose the same index.
                override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                    val channelKey = dataSnapshot.key
                    val channelIndex = channelIds.indexOf(channelKey)
                    if (channelIndex > -1) {
                        channelIds.removeAt(channelIndex)
                        channels.removeAt(channelIndex)
                        notifyItemRemoved(channelIndex)
                    }
                }

                override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                    val movedChannel: Comment? = dataSnapshot.getValue(Comment::class.java)
                    val commentKey = dataSnapshot.key
                }

                // Shown when the query is refused or fails; rows that already arrived stay on
                // screen.
                override fun onCancelled(databaseError: DatabaseError) {
                    Toast.makeText(context, "Failed to load comments.", Toast.LENGTH_SHORT).show()
                }
            }
            // The sort field comes from the same preference that the radio group writes, with
            // "admin" as the default.
            val orderChild = context.getSharedPreferences("layout", Context.MODE_PRIVATE).getString("orderby","admin")!!
            // limitToLast(300) keeps at most the 300 children with the highest sort values, at or
            // above hidebelow, and leaves out the rest.
            databaseReference.orderByChild(orderChild).startAt(hidebelow.toDouble()).limitToLast(300).addChildEventListener(childEventListener)
            // Kept so that cleanupListener can pass the same listener object back to Firebase.
            this.childEventListener = childEventListener
        }

        fun cleanupListener() {
            databaseReference.removeEventListener(childEventListener)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_channeldb, parent, false)
            return CommentViewHolder(view)
        }

        override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
            val channel = channels[position]
            holder.bind(channel)
            // Applied after bind so that a recycled row does not keep the focus colour from an
            // earlier item.
            holder.itemView.setBackgroundColor(Color.parseColor("#263238"))
        }

        override fun getItemCount(): Int {
            return channels.size
        }

    }

}
