/*
 * Stand-in for ML Kit's text recognition client (its engine runs only on a phone, through Play
 * services). It hands the picture on to Debian's tesseract (the `tesseract` command of the
 * tesseract-ocr package), which reads it for real: the image goes to tesseract as PNG, its TSV
 * answer (one word a row, with its box) is grouped into lines, and the result is ML Kit's own
 * Text with blocks and lines. Only the calls the app makes are answered: getClient, process of an
 * InputImage made from a bitmap or a file, close.
 */
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import java.io.File
import java.nio.ByteBuffer

class TextRecognition private constructor() {
    companion object {
        @JvmStatic fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = Tesseract()
    }
}

private class Tesseract : TextRecognizer {
    override fun process(image: InputImage): Task<Text> = process(image.bitmapInternal!!, image.rotationDegrees)

    override fun process(bitmap: Bitmap, rotation: Int): Task<Text> = try {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val p = ProcessBuilder("tesseract", png.path, "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val tsv = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { "tesseract: kod ${p.exitValue()}" }
            Tasks.forResult(parse(tsv))
        } finally { png.delete() }
    } catch (e: Exception) { Tasks.forException(e) }

    /** Words (level 5) grouped by block, paragraph and line; a line's box spans its words. */
    private fun parse(tsv: String): Text {
        val words = tsv.lines().drop(1).map { it.split('\t') }.filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
        val blocks = words.groupBy { it[2] }.map { (_, bw) ->
            val lines = bw.groupBy { it[3] to it[4] }.map { (_, lw) ->
                val box = Rect(lw.minOf { it[6].toInt() }, lw.minOf { it[7].toInt() },
                    lw.maxOf { it[6].toInt() + it[8].toInt() }, lw.maxOf { it[7].toInt() + it[9].toInt() })
                Text.Line(lw.joinToString(" ") { it[11] }, box, emptyList<Any>(), "und", Matrix(), emptyList<Any>(), 0f,
                    lw.map { it[10].toFloat() }.average().toFloat() / 100)
            }
            val box = Rect(lines.minOf { it.boundingBox!!.left }, lines.minOf { it.boundingBox!!.top },
                lines.maxOf { it.boundingBox!!.right }, lines.maxOf { it.boundingBox!!.bottom })
            Text.TextBlock(lines.joinToString("\n") { it.text }, box, emptyList<Any>(), "und", Matrix(), lines)
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }

    override fun process(image: MlImage): Task<Text> = throw UnsupportedOperationException("stand-in: MlImage")
    override fun process(image: Image, rotation: Int): Task<Text> = throw UnsupportedOperationException("stand-in: Image")
    override fun process(image: Image, rotation: Int, m: Matrix): Task<Text> = throw UnsupportedOperationException("stand-in: Image")
    override fun process(b: ByteBuffer, w: Int, h: Int, rotation: Int, format: Int): Task<Text> = throw UnsupportedOperationException("stand-in: ByteBuffer")
    override fun getDetectorType(): Int = Detector.TYPE_TEXT_RECOGNITION
    override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    override fun close() {}
}
