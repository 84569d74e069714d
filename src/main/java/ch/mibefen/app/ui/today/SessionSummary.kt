package ch.mibefen.app.ui.today

/** The completion recap: done exercises, working sets, volume (kg × reps) and new PRs. */
data class SessionSummary(
    val exerciseCount: Int,
    val workingSetCount: Int,
    val volumeKg: Int,
    val prs: List<ExercisePr>,
)
