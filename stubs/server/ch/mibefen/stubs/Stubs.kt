// Starts the stand-ins for what lies outside the app (the backend and Supabase's auth server, both on
// one loopback port) once per JVM and points the app at them through its settings.
package ch.mibefen.stubs

import java.util.UUID

object Stubs {
    class Started(
        /** `mibefen.bff.url`: BffClient.baseUrl. */
        val backendUrl: String,
        /** `mibefen.supabase.url`: the Supabase client's URL (auth under `/auth/v1`). */
        val supabaseUrl: String,
        /** `mibefen.supabase.key`: the Supabase client's key. */
        val supabaseKey: String,
        val auth: AuthStub,
        val backend: BackendStub,
    )

    private var started: Started? = null

    /** Starts the servers on the first call and sets the app's system properties; later calls return the same. */
    @Synchronized
    fun start(): Started {
        started?.let { return it }
        val key = "stub-anon-key-" + UUID.randomUUID()
        val auth = AuthStub(key)
        val backend = BackendStub(auth)
        auth.install(backend)
        installRoutes(backend)
        val url = "http://127.0.0.1:" + backend.start()
        System.setProperty("mibefen.bff.url", url)
        System.setProperty("mibefen.supabase.url", url)
        System.setProperty("mibefen.supabase.key", key)
        return Started(url, url, key, auth, backend).also { started = it }
    }
}
