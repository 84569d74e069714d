package ch.mibefen.app.ui.today

/** A new best estimated 1RM for one exercise, with the set that gave it. */
data class ExercisePr(
    val exerciseName: String,
    val e1rmKg: Double,
    val topWeightKg: Double,
    val reps: Int,
)
