/*
 * Downloads the current week's overview PDF for a plan and opens it in an external viewer.
 * download reads the session cookie and stored locale, fetches the PDF, saves it to the app cache
 * through writePdf and maps the outcome onto Result. open takes a Ready file and launches a view
 * intent through a content URI.
 */
package ch.mibefen.app.data

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.io.File
import kotlinx.coroutines.flow.first

object WeeklyPdfDownloader {

    sealed interface Result {
        data class Ready(val file: File) : Result

        /** The server answered 403: the requested week is not the current one. */
        data object NotCurrentWeek : Result

        /** No session cookie, any other error status, or a transport failure. */
        data object Failed : Result
    }

    suspend fun download(context: Context, planId: String): Result {
        // Without a session cookie, no request is made at all.
        val cookie = BffClient.cookieHeader() ?: return Result.Failed
        val locale = AppPreferences(context).locale.first()
        // Transport exceptions become Failed instead of reaching the caller.
        val response = runCatching {
            BffClient.http.prepareGet("${BffClient.baseUrl}/api/plans/$planId/weeks/current/pdf") {
                // The locale is sent twice: as a NEXT_LOCALE cookie appended to the session cookie
                // and as Accept-Language.
                header(HttpHeaders.Cookie, "$cookie; NEXT_LOCALE=$locale")
                header(HttpHeaders.AcceptLanguage, locale)
                parameter("mode", "week_overview")
            }.execute()
        }.getOrElse { return Result.Failed }
        if (response.status.isSuccess()) {
            return Result.Ready(writePdf(context, response.body<ByteArray>()))
        }
        // Only 403 gets its own result; every other non-success status, such as 404 or 500, is
        // Failed.
        return when (response.status) {
            HttpStatusCode.Forbidden -> Result.NotCurrentWeek
            else -> Result.Failed
        }
    }

    /** Opens [file] in an external PDF viewer. Returns false when no app can view it. */
    fun open(context: Context, file: File): Boolean {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/pdf")
            // Lets the viewer read the cache file behind the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    private fun writePdf(context: Context, bytes: ByteArray): File {
        val dir = File(context.cacheDir, "pdf").apply { mkdirs() }
        // Each download overwrites the same week.pdf, so an earlier Ready file then holds the
        // latest content.
        return File(dir, "week.pdf").apply { writeBytes(bytes) }
    }
}
