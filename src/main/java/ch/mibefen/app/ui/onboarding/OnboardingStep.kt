package ch.mibefen.app.ui.onboarding

/**
 * The onboarding steps in order: pick a goal, then a coach and the experience level, then the
 * plan preview, from which the plan is confirmed.
 */
enum class OnboardingStep { Goal, Coach, Preview }
