package pl.solrerio.app

// Pamięć procesu: kiedy ostatnio pobrano miejsca.
object PlacesMem { @Volatile var fetchedAt = 0L }
