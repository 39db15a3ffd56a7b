// Stand-in for the host's android.graphics.pdf.PdfDocument, which Robolectric lacks (its native
// constructor gives 0 and startPage throws "document is closed!"). A Robolectric shadow, registered
// with shadows= in src/test/resources/robolectric.properties so every Robolectric run uses it: each
// page draws on a Bitmap-backed Canvas, whose legacy shadow records the text, lines and rects drawn,
// and writeTo writes them at their positions as a real PDF with PDFBox and DejaVuSans (it has the ₹ sign).
package com.example.shadows

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<PdfDocument.Page>()

    /**
     * Allocates nothing, unlike Android, which opens a native document here.
     */
    @Implementation
    protected fun __constructor__() {
    }

    /**
     * Unlike Android, never throws IllegalStateException for a closed document or an unfinished
     * previous page.
     */
    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(
        PdfDocument.Page::class.java,
        ClassParameter.from(Canvas::class.java, Canvas(Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888))),
        ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
    )

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        pages += page
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { document ->
            val font = PDType0Font.load(document, File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"))
            for (page in pages) {
                val height = page.info.pageHeight.toFloat()
                val pdfPage = PDPage(PDRectangle(page.info.pageWidth.toFloat(), height))
                document.addPage(pdfPage)
                val drawn = shadowOf(page.canvas)
                // Only rects, lines and text reach the PDF, grouped by kind rather than in drawing
                // order, unlike Android, which keeps every drawing call in order.
                PDPageContentStream(document, pdfPage).use { stream ->
                    for (i in 0 until drawn.rectPaintHistoryCount) {
                        val rect = drawn.getDrawnRect(i)
                        stream.setNonStrokingColor(java.awt.Color(rect.paint.color))
                        stream.addRect(rect.left, height - rect.bottom, rect.right - rect.left, rect.bottom - rect.top)
                        stream.fill()
                    }
                    for (i in 0 until drawn.linePaintHistoryCount) {
                        val line = drawn.getDrawnLine(i)
                        stream.setStrokingColor(java.awt.Color(line.paint.color))
                        stream.moveTo(line.startX, height - line.startY)
                        stream.lineTo(line.stopX, height - line.stopY)
                        stream.stroke()
                    }
                    for (i in 0 until drawn.textHistoryCount) {
                        val text = drawn.getDrawnTextEvent(i)
                        stream.beginText()
                        stream.setFont(font, text.paint.textSize)
                        stream.setNonStrokingColor(java.awt.Color(text.paint.color))
                        stream.newLineAtOffset(text.x, height - text.y)
                        stream.showText(text.text)
                        stream.endText()
                    }
                }
            }
            document.save(out)
        }
    }

    /**
     * Later calls still work here, whereas Android throws after close.
     */
    @Implementation
    protected fun close() {
        pages.clear()
    }
}
