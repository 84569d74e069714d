package ch.mibefen.app.ui.today

/** The interval timer's phases, in the order a round runs through them. */
enum class Phase { GET_READY, WORK, REST, DONE }
