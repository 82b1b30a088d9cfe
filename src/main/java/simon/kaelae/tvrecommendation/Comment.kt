package simon.kaelae.tvrecommendation

/**
 * What TVSharelist reads back from a moved child; no field of it is used.
 */
class Comment
