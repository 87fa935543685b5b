package pl.solrerio.app

/** Otwarte zaproszenie: kod, link i czas ważności. */
data class OpenInvite(
    val id: Int,
    val code: String?,
    val url: String?,
    val expiresAt: Long?,
)
