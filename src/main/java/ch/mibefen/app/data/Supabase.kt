package ch.mibefen.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient

/**
 * The app's one Supabase client (auth only). URL and key are settings: the system properties
 * `mibefen.supabase.url` and `mibefen.supabase.key`.
 */
object Supabase {
    /**
     * Built on first access and only once; Kotlin's default lazy is synchronized across threads.
     */
    val client: SupabaseClient by lazy {
        createSupabaseClient(
            supabaseUrl = System.getProperty("mibefen.supabase.url") ?: "https://your-project-ref.supabase.example",
            supabaseKey = System.getProperty("mibefen.supabase.key") ?: "public-anon-key.example",
        ) {
            // Only Auth is installed, so only client.auth is available.
            install(Auth)
        }
    }
}
