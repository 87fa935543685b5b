package pl.solrerio.app

/** Szczegóły jazdy z serwera: sesja, użyte drogi i ślad. */
data class SessionDetail(val session: RemoteSession, val uses: List<RoadUse>, val pts: List<TrackPt>)
