package pl.solrerio.app

/** Dostępna nowa wersja aplikacji: versionCode, nazwa, opis zmian i tryb powiadamiania ([Updater.level]). */
data class AppUpdate(val code: Long, val name: String, val notes: String, val notify: String)
