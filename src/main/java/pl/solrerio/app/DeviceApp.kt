package pl.solrerio.app

/** Wersja aplikacji na urządzeniu; [outdated] — czy dostępna jest nowsza. */
data class DeviceApp(val version: String, val code: Int, val outdated: Boolean)
