package simon.kaelae.tvrecommendation

import java.io.Serializable

/**
 * A channel card. Players resolve an empty videoUrl from func.
 */
data class Movie(
    val id: Int,
    val title: String,
    val description: String,
    val thumbnailUrl: String?,
    var videoUrl: String,
    var func: String
) : Serializable
