package pl.solrerio.app

/** Rodzaj przystanku. */
enum class StopKind { HOME, OBJECT, PASSBY }
