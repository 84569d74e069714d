/*
 * Routes event capture, user identification and reset through one object that forwards each call
 * to PostHog.
 */
package ch.mibefen.app.data

import com.posthog.PostHog

object Analytics {
    /**
     * An empty property map is sent to PostHog as null instead of an empty map.
     */
    fun capture(event: String, properties: Map<String, Any> = emptyMap()) =
        PostHog.capture(event, properties = properties.ifEmpty { null })

    /**
     * User properties hold only the email, and are null when no email is given.
     */
    fun identify(distinctId: String, email: String?) =
        PostHog.identify(
            distinctId,
            userProperties = email?.let { mapOf("email" to it) },
        )

    fun reset() = PostHog.reset()
}
