package app.overlay

/** One line of the settings screen's readiness panel. */
data class ReadinessCheck(
    val id: String,
    val label: String,
    val passed: Boolean,
    val detail: String,
    val required: Boolean
)
