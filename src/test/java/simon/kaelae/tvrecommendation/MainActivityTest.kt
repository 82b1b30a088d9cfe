package simon.kaelae.tvrecommendation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        Web.reset()
        seedDatabase()
    }

    @Test
    fun launcherShowsTheChannelRowsFromMovieList() {
        val rows = launch().get().browse().rows().toMap()
        assertEquals(listOf("now新聞台", "now直播台", "now 630台"), rows["PCCW"])
        assertEquals(MovieList.list.subList(3, 9).map { it.title }, rows["i-Cable"])
        assertEquals(listOf("港台電視32", "有線財經台"), rows["RTHK"])
        assertTrue(rows["其他"]!!.contains("設定"))
    }
}
