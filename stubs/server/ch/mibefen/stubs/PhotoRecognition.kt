// Stand-in for the backend's photo food recognition (a vision service in the real backend): it reads
// the photo's own dominant colour with javax.imageio and names the food whose colour is nearest.
package ch.mibefen.stubs

import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.sqrt

object PhotoRecognition {
    /** Food name → its typical colour (0xRRGGBB); the scan route looks the name up in its food table. */
    val FOOD_COLOURS: Map<String, Int> = linkedMapOf(
        "Apple" to 0xC0202D,
        "Banana" to 0xEBCD3C,
        "Carrot" to 0xEB7D23,
        "Broccoli" to 0x3C8232,
    )

    /** The bytes of a `data:<type>;base64,<data>` URL, or null when [dataUrl] is not one. */
    fun decodeDataUrl(dataUrl: String): ByteArray? {
        if (!dataUrl.startsWith("data:")) return null
        val header = dataUrl.substringBefore(',', missingDelimiterValue = "")
        if (!header.endsWith(";base64")) return null
        return try {
            Base64.getDecoder().decode(dataUrl.substringAfter(','))
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * The image's dominant colour (0xRRGGBB): the mean of the most frequent colour bucket (each
     * channel cut to 8 levels), transparent pixels left out. Null when the image can't be read.
     */
    fun dominantColour(image: ByteArray): Int? {
        val picture = try {
            ImageIO.read(ByteArrayInputStream(image))
        } catch (e: Exception) {
            null
        } ?: return null
        val buckets = HashMap<Int, LongArray>() // bucket → count, sum r, sum g, sum b
        for (y in 0 until picture.height) for (x in 0 until picture.width) {
            val argb = picture.getRGB(x, y)
            if ((argb ushr 24) < 128) continue
            val r = argb shr 16 and 0xFF
            val g = argb shr 8 and 0xFF
            val b = argb and 0xFF
            val sums = buckets.getOrPut((r shr 5 shl 6) or (g shr 5 shl 3) or (b shr 5)) { LongArray(4) }
            sums[0]++
            sums[1] += r.toLong()
            sums[2] += g.toLong()
            sums[3] += b.toLong()
        }
        val top = buckets.values.maxByOrNull { it[0] } ?: return null
        return ((top[1] / top[0]).toInt() shl 16) or ((top[2] / top[0]).toInt() shl 8) or (top[3] / top[0]).toInt()
    }

    /**
     * The food in [colours] nearest to the photo's dominant colour, if within [maxDistance] (RGB
     * distance); null when the photo is unreadable or nothing is near (the route's "no food").
     */
    fun recognise(dataUrl: String, colours: Map<String, Int> = FOOD_COLOURS, maxDistance: Double = 60.0): String? {
        val colour = decodeDataUrl(dataUrl)?.let(::dominantColour) ?: return null
        return colours.entries
            .map { (food, c) -> food to distance(colour, c) }
            .filter { it.second <= maxDistance }
            .minByOrNull { it.second }
            ?.first
    }

    private fun distance(a: Int, b: Int): Double {
        val dr = (a shr 16 and 0xFF) - (b shr 16 and 0xFF)
        val dg = (a shr 8 and 0xFF) - (b shr 8 and 0xFF)
        val db = (a and 0xFF) - (b and 0xFF)
        return sqrt((dr * dr + dg * dg + db * db).toDouble())
    }
}
