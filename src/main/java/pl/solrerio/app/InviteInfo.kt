package pl.solrerio.app

// Treść zaproszenia.
data class InviteInfo(val name: String, val code: String, val url: String, val expiresAt: Long?)
