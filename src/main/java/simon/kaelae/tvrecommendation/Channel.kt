package simon.kaelae.tvrecommendation

/**
 * A shared channel as stored under "sharenew" in the database.
 */
class Channel {
    var ch: String? = null
    var m3u8: String? = null
    var radio: String? = ""
    var imgurl: String? = null
    var postkey: String? = null
    var uploader: String? = null
    var time: Long? = null
    var upvote: Int? = null
    var downvote: Int? = null
    var netcount: Int? = null
}
