package pl.solrerio.app

// Pozycja listy zgłoszeń.
data class FeedbackItem(
    val id: Int, val userName: String, val kind: String, val area: String,
    val title: String, val body: String,
    val status: String,
    val reply: String, val repliedAt: String,
    val source: String, val appVersion: String, val device: String,
    val createdAt: String, val hasImage: Boolean, val unread: Boolean,
    val imageCount: Int = 0,
    val comments: List<FbComment> = emptyList(),
)
