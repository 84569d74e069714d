// Stands in for the app's backend (training part): the weekly overview PDF of the current plan's
// current week, written as a small hand-made PDF 1.4 document (Helvetica text, one or more A4 pages).
package ch.mibefen.stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

fun weeklyPdfRoutes(b: BackendStub) {
    b.route("GET", "/api/plans/{planId}/weeks/{week}/pdf", ::weekPdf)
}

/** Only the current week of the current plan is given out (403 for any other plan or week). */
private fun weekPdf(call: Call): Reply {
    val st = call.user[TRAINING]
    val plan = st.plan(call.pathParams.getValue("planId")) ?: throw HttpError(404, "Unknown plan")
    val mode = call.query["mode"]
    if (mode != null && mode != "week_overview") throw HttpError(400, "Unsupported mode")
    val today = TrainingClock.today()
    if (call.pathParams["week"] != "current" || plan !== st.current() || today > plan.end) {
        throw HttpError(403, "Only the current week of the current plan can be downloaded")
    }
    val cookieLocale = call.header("Cookie")?.split(';')?.map(String::trim)
        ?.firstOrNull { it.startsWith("NEXT_LOCALE=") }?.substringAfter('=')
    val locale = normLocale(call.header("Accept-Language") ?: cookieLocale)
    val number = plan.currentWeek(today)
    val week = plan.week(number)!!
    val lines = mutableListOf<PdfText>()
    lines += PdfText(plan.title(locale), 18, bold = true)
    val monday = plan.start.plusWeeks(number - 1L)
    val range = TrainingText.date(monday, locale) + " – " + TrainingText.date(monday.plusDays(6), locale)
    lines += PdfText(TrainingText.week(number, plan.weeks.size, locale) + (if (week.deload) " · Deload" else "") + " · " + range, 12)
    lines += PdfText("Coach: ${plan.coach.name}", 11)
    lines += PdfText(Tx("Focus: ", "Fokus: ").of(locale) + weekFocus(plan, number, locale), 11)
    lines += PdfText("", 8)
    for (session in week.sessions) {
        val done = if (st.completed(session)) Tx("  [done]", "  [erledigt]").of(locale) else ""
        lines += PdfText("${TrainingText.date(session.date, locale)} — ${session.title.of(locale)} · ${session.minutes} min$done", 13, bold = true)
        for (block in session.blocks) {
            lines += PdfText("  " + block.title.of(locale), 11, bold = true)
            for (item in block.items) {
                val prescription = listOfNotNull(
                    when {
                        item.sets != null && item.targetReps.isNotBlank() -> "${item.sets} × ${item.targetReps}"
                        item.sets != null -> "${item.sets} ×"
                        else -> item.targetReps
                    },
                    item.rest?.let { Tx("rest $it s", "Pause $it s").of(locale) },
                ).joinToString(", ")
                lines += PdfText("      ${item.exercise.name.of(locale)}: $prescription", 10)
            }
        }
        lines += PdfText("", 8)
    }
    return Reply.bytes(
        SimplePdf.render(lines),
        "application/pdf",
        headers = mapOf("Content-Disposition" to "inline; filename=\"week-$number.pdf\""),
    )
}

class PdfText(val text: String, val size: Int, val bold: Boolean = false)

/** Writes lines of text into a minimal PDF 1.4 file (standard Helvetica fonts, WinAnsi text). */
object SimplePdf {
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN = 50

    fun render(lines: List<PdfText>): ByteArray {
        val pages = mutableListOf<MutableList<Pair<PdfText, Int>>>(mutableListOf())
        var y = PAGE_HEIGHT - MARGIN
        for (line in lines.flatMap(::wrap)) {
            val step = line.size + 5
            if (y - step < MARGIN) {
                pages += mutableListOf<Pair<PdfText, Int>>()
                y = PAGE_HEIGHT - MARGIN
            }
            y -= step
            pages.last() += line to y
        }
        val objects = mutableListOf<ByteArray>()
        // 1 catalog, 2 page tree, 3 and 4 fonts, then a page and its content stream per page
        val pageIds = pages.indices.map { 5 + it * 2 }
        objects += "<< /Type /Catalog /Pages 2 0 R >>".toByteArray(Charsets.US_ASCII)
        objects += "<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${pages.size} >>".toByteArray(Charsets.US_ASCII)
        objects += "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".toByteArray(Charsets.US_ASCII)
        objects += "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>".toByteArray(Charsets.US_ASCII)
        for ((index, page) in pages.withIndex()) {
            val content = ByteArrayOutputStream()
            for ((line, lineY) in page) {
                if (line.text.isEmpty()) continue
                content.write("BT /${if (line.bold) "F2" else "F1"} ${line.size} Tf 1 0 0 1 $MARGIN $lineY Tm (".toByteArray(Charsets.US_ASCII))
                content.write(escape(winAnsi(line.text)))
                content.write(") Tj ET\n".toByteArray(Charsets.US_ASCII))
            }
            val stream = content.toByteArray()
            objects += ("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $PAGE_WIDTH $PAGE_HEIGHT] " +
                "/Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents ${pageIds[index] + 1} 0 R >>").toByteArray(Charsets.US_ASCII)
            objects += ByteArrayOutputStream().apply {
                write("<< /Length ${stream.size} >>\nstream\n".toByteArray(Charsets.US_ASCII))
                write(stream)
                write("\nendstream".toByteArray(Charsets.US_ASCII))
            }.toByteArray()
        }
        val out = ByteArrayOutputStream()
        out.write("%PDF-1.4\n%".toByteArray(Charsets.US_ASCII))
        out.write(byteArrayOf(0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), '\n'.code.toByte()))
        val offsets = mutableListOf<Int>()
        for ((i, obj) in objects.withIndex()) {
            offsets += out.size()
            out.write("${i + 1} 0 obj\n".toByteArray(Charsets.US_ASCII))
            out.write(obj)
            out.write("\nendobj\n".toByteArray(Charsets.US_ASCII))
        }
        val xref = out.size()
        val table = StringBuilder("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { table.append(String.format("%010d 00000 n \n", it)) }
        table.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(table.toString().toByteArray(Charsets.US_ASCII))
        return out.toByteArray()
    }

    /** [line] cut at spaces into lines that fit the page width (Helvetica averages about half its size per character). */
    private fun wrap(line: PdfText): List<PdfText> {
        val indent = line.text.takeWhile { it == ' ' }
        val maxChars = ((PAGE_WIDTH - 2 * MARGIN) / (line.size * 0.5)).toInt()
        if (line.text.length <= maxChars) return listOf(line)
        val out = mutableListOf<PdfText>()
        var current = StringBuilder()
        for (word in line.text.trim().split(' ')) {
            if (current.isNotEmpty() && indent.length + current.length + 1 + word.length > maxChars) {
                out += PdfText(indent + current, line.size, line.bold)
                current = StringBuilder("  ")
            }
            if (current.isNotEmpty() && !current.endsWith(" ")) current.append(' ')
            current.append(word)
        }
        out += PdfText(indent + current, line.size, line.bold)
        return out
    }

    /** The text in Windows-1252 (WinAnsiEncoding); characters it lacks become '?'. */
    private fun winAnsi(text: String): ByteArray {
        val encoder = Charset.forName("windows-1252").newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
        val buffer: ByteBuffer = encoder.encode(CharBuffer.wrap(text))
        return ByteArray(buffer.remaining()).also { buffer.get(it) }
    }

    private fun escape(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        for (byte in bytes) {
            if (byte == '('.code.toByte() || byte == ')'.code.toByte() || byte == '\\'.code.toByte()) out.write('\\'.code)
            out.write(byte.toInt())
        }
        return out.toByteArray()
    }
}
