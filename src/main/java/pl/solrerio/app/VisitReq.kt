package pl.solrerio.app

/** Pytanie o cel wizyty: dzień (yyyy-MM-dd), nazwa miejsca i jego id. */
data class VisitReq(val day: String, val place: String, val placeId: Int?)
