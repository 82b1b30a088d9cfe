package simon.kaelae.tvrecommendation

/**
 * The built-in channels. Each id is the channel's index, which channelSwitch steps through. The
 * remote keys 1..9, 0 default to entries 0..9, and the rows of MainFragment take entries 0..10.
 */
object MovieList {
    val list = listOf(
        Movie(0, "now新聞台", "now TV 332", "", "", "nowtv332"),
        Movie(1, "now直播台", "now TV 331", "", "", "nowtv331"),
        Movie(2, "now 630台", "now TV 630", "", "http://teslagram.com/live/channel_630.m3u8", "nowtv630"),
        Movie(3, "ViuTV", "ViuTV 99", "", "", "viutv99"),
        Movie(4, "有線新聞台", "i-Cable 109", "", "", "cabletv109"),
        Movie(5, "有線直播台", "i-Cable 110", "", "", "cabletv110"),
        Movie(6, "有線娛樂台", "i-Cable 301", "", "http://live-hwcdn.utvlive.top/live/d4e03afe056a4f2da070d5f789f3ac9e/a5ed7598a90246199df373924de367d4.m3u8", ""),
        Movie(7, "香港開電視", "HK Open TV 77", "", "http://media.fantv.hk/m3u8/archive/channel2.m3u8", ""),
        Movie(8, "港台電視31", "RTHK 31", "", "https://rthklive1-lh.akamaihd.net/i/rthk31_1@167495/index_2052_av-b.m3u8", ""),
        Movie(9, "港台電視32", "RTHK 32", "", "https://rthklive2-lh.akamaihd.net/i/rthk32_1@168450/index_2052_av-b.m3u8", ""),
        Movie(10, "有線財經台", "i-Cable 108", "", "http://live-hwcdn.utvlive.top/live/add598ff3f90428da3fbebb644ba135b/2bbaa83758ba412bbdd8d08626c56eb4.m3u8", "cabletv108"),
        Movie(11, "香港國際財經台", "HKIBC", "", "", "cabletv999"),
        Movie(12, "ViuTV6", "ViuTV 96", "", "", "viutv96")
    )
}
