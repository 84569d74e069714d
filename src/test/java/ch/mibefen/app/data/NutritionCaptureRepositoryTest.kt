/*
 * Sends barcode and photo lookups through the capture repository and checks which sealed outcome
 * each backend answer becomes: a hit, NotFound or NoFood for missing or macro-less results, and
 * Error when rate limited or signed out. The steps run in a fixed order because sign-in comes
 * first, sign-out comes last, and the photo rate limit counts the earlier scans.
 */
package ch.mibefen.app.data

import ch.mibefen.app.TestSupport
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The outcomes the capture sheet tells apart, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class NutritionCaptureRepositoryTest {
    private val repo = NutritionCaptureRepository()

    /** A readable PNG of one colour, as a data: URL. */
    private fun png(rgb: Int): String {
        // Four by four pixels set to one RGB value, written as PNG and Base64-encoded behind the
        // data URL prefix.
        val img = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
        for (x in 0..3) for (y in 0..3) img.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray())
    }

    @Test
    fun barcodeAndPhotoOutcomes() = runBlocking {
        TestSupport.signInFreshUser()
        // The cast fails the test unless the lookup returned Found.
        val found = repo.lookupBarcode("7612345000022", "Fallback") as BarcodeLookup.Found
        assertEquals("7612345000022", found.hit.code)
        assertEquals("Greek yogurt 2%", found.hit.name)
        assertEquals(BarcodeLookup.NotFound, repo.lookupBarcode("7612345000091", "x")) // 404
        assertEquals(BarcodeLookup.NotFound, repo.lookupBarcode("not-a-code", "x")) // found:false
        assertEquals(BarcodeLookup.NotFound, repo.lookupBarcode("7612345000084", "x")) // no macros

        assertEquals(PhotoScan.NoFood, repo.describePhoto(png(0x2040E0))) // 404: nothing known is blue
        assertEquals(PhotoScan.NoFood, repo.describePhoto("data:image/png;base64,AAAA")) // found:false
        // Eight matching scans succeed, and the ninth is expected to be refused with 429, so
        // changing this count moves the refusal.
        repeat(8) { assertTrue(repo.describePhoto(png(0xC0202D)) is PhotoScan.Found) }
        assertEquals(PhotoScan.Error(rateLimited = true), repo.describePhoto(png(0xC0202D))) // 429

        // After sign-out both calls fail as plain errors, and the photo error is not flagged as
        // rate limited.
        AuthRepository().signOut()
        assertEquals(BarcodeLookup.Error, repo.lookupBarcode("7612345000022", "x"))
        assertEquals(PhotoScan.Error(rateLimited = false), repo.describePhoto(png(0xC0202D)))
    }
}
