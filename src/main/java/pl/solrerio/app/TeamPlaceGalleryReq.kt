package pl.solrerio.app

/** Request to open a team place's photo gallery. */
internal data class TeamPlaceGalleryReq(
    val placeName: String,
    val teamPlaceId: Int?,
    val initialPhotos: List<Photo>,
    val initialSelected: Set<Int> = emptySet(),
    val startSelecting: Boolean = false,
)
