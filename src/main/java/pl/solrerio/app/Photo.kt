package pl.solrerio.app

import java.io.File

// Zdjęcia miejsca/pinezki.
// Offline-first: zrobione zdjęcie ląduje w lokalnej kolejce (jpg + meta w SharedPreferences)
// i synchronizuje się w tle przy dostępnej sieci (PhotoSyncWorker). `client_id` (UUID)
// identyfikuje zdjęcie w kolejce i jest wysyłany razem z uploadem.
data class Photo(
  val id: Int, // 0 dla pozycji czekającej w kolejce offline (jeszcze nie ma id z BE)
  val clientId: String,
  val takenAt: Long,
  val localFile: File? = null, // ustawione tylko dla pozycji z kolejki (jeszcze nie wysłana)
  val author: String = "",
  val mine: Boolean = true,
  val doc: Boolean = false,
  val place: String = "",
)
