/*
 * Draws a one-page A4 salary slip on a PdfDocument canvas, saves it under the app cache, and opens
 * a share chooser for it through a FileProvider URI. Every figure arrives already computed, and
 * this code only formats it: day counts get one decimal and money amounts are truncated to whole
 * rupees. Rows are placed by one running vertical offset, with labels at x=50 and x=340. Any
 * exception is caught and printed, so the caller never learns of a failure.
 */
package com.example.util

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.example.data.model.Employee
import java.io.File
import java.io.FileOutputStream

object SalarySlipPdfGenerator {
    fun generateAndShareSlip(
        context: Context,
        companyName: String,
        monthYear: String,
        emp: Employee,
        presentDays: Double,
        halfDays: Double,
        leaveDays: Double,
        payableDays: Double,
        grossSalary: Double,
        advanceDeduction: Double,
        bonus: Double,
        otherDeductions: Double,
        netSalary: Double
    ) {
        try {
            val pdfDocument = PdfDocument()
            val pageWidth = 595 // A4 width in points
            val pageHeight = 842 // A4 height in points
            // One page, numbered 1, sized 595 by 842 points.
            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
            val page = pdfDocument.startPage(pageInfo)
            val canvas: Canvas = page.canvas

            // Shared by the separator lines and later by the net-pay band, so its colour changes
            // as the page is drawn.
            val paint = Paint()
            val titlePaint = Paint().apply {
                color = Color.rgb(30, 58, 138)
                textSize = 20f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            val headerPaint = Paint().apply {
                color = Color.DKGRAY
                textSize = 14f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            val bodyPaint = Paint().apply {
                color = Color.BLACK
                textSize = 12f
            }
            val boldBodyPaint = Paint().apply {
                color = Color.BLACK
                textSize = 12f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }

            // Baseline of the next row, in points from the top. Each row adds a fixed gap, so
            // moving one row shifts every row below it.
            var yOffset = 60f

            // 1. Company Branding Header
            canvas.drawText(companyName, 50f, yOffset, titlePaint)
            yOffset += 24f
            canvas.drawText("SALARY SLIP - $monthYear", 50f, yOffset, headerPaint)
            
            yOffset += 20f
            paint.color = Color.LTGRAY
            paint.strokeWidth = 2f
            canvas.drawLine(50f, yOffset, pageWidth - 50f, yOffset, paint)

            // 2. Employee Info Section
            yOffset += 30f
            canvas.drawText("Employee Name:", 50f, yOffset, headerPaint)
            canvas.drawText(emp.name, 180f, yOffset, boldBodyPaint)
            
            canvas.drawText("Emp Code:", 340f, yOffset, headerPaint)
            canvas.drawText(emp.empCode, 440f, yOffset, bodyPaint)

            yOffset += 25f
            canvas.drawText("Department:", 50f, yOffset, headerPaint)
            canvas.drawText(emp.department, 180f, yOffset, bodyPaint)
            
            canvas.drawText("Designation:", 340f, yOffset, headerPaint)
            canvas.drawText(emp.designation, 440f, yOffset, bodyPaint)

            yOffset += 25f
            canvas.drawText("Mobile:", 50f, yOffset, headerPaint)
            // Only an empty mobile or joining date becomes N/A, and the other fields print as
            // given.
            canvas.drawText(emp.mobile.ifEmpty { "N/A" }, 180f, yOffset, bodyPaint)
            
            canvas.drawText("Joining Date:", 340f, yOffset, headerPaint)
            canvas.drawText(emp.joiningDate.ifEmpty { "N/A" }, 440f, yOffset, bodyPaint)

            yOffset += 35f
            canvas.drawLine(50f, yOffset, pageWidth - 50f, yOffset, paint)

            // 3. Attendance Details Section
            yOffset += 20f
            canvas.drawText("ATTENDANCE SUMMARY", 50f, yOffset, headerPaint)
            
            yOffset += 25f
            canvas.drawText("Present Days (P):", 50f, yOffset, bodyPaint)
            // Uses the default locale and rounds half up, so 22.75 prints as 22.8, with a comma in
            // some locales.
            canvas.drawText(String.format("%.1f", presentDays), 200f, yOffset, boldBodyPaint)

            canvas.drawText("Half Days (HD):", 340f, yOffset, bodyPaint)
            canvas.drawText(String.format("%.1f", halfDays), 480f, yOffset, boldBodyPaint)

            yOffset += 22f
            canvas.drawText("Leaves (L):", 50f, yOffset, bodyPaint)
            canvas.drawText(String.format("%.1f", leaveDays), 200f, yOffset, boldBodyPaint)

            canvas.drawText("Payable Days:", 340f, yOffset, bodyPaint)
            canvas.drawText(String.format("%.1f", payableDays), 480f, yOffset, boldBodyPaint)

            yOffset += 35f
            canvas.drawLine(50f, yOffset, pageWidth - 50f, yOffset, paint)

            // 4. Salary Break-Up Section
            yOffset += 20f
            canvas.drawText("EARNINGS & DEDUCTIONS", 50f, yOffset, headerPaint)

            yOffset += 25f
            canvas.drawText("Monthly Base Salary:", 50f, yOffset, bodyPaint)
            // toInt drops the fraction rather than rounding, so 15999.9 prints as ₹15999, with no
            // thousands separator.
            canvas.drawText("₹${emp.monthlySalary.toInt()}", 200f, yOffset, bodyPaint)

            canvas.drawText("Advance Deducted:", 340f, yOffset, bodyPaint)
            // The minus and plus signs are text only. No arithmetic happens here, so netSalary
            // must already include advance, deductions and bonus.
            canvas.drawText("- ₹${advanceDeduction.toInt()}", 480f, yOffset, bodyPaint)

            yOffset += 22f
            canvas.drawText("Earned Base Salary:", 50f, yOffset, bodyPaint)
            canvas.drawText("₹${grossSalary.toInt()}", 200f, yOffset, boldBodyPaint)

            canvas.drawText("Other Deductions:", 340f, yOffset, bodyPaint)
            canvas.drawText("- ₹${otherDeductions.toInt()}", 480f, yOffset, bodyPaint)

            yOffset += 22f
            canvas.drawText("Incentive / Bonus:", 50f, yOffset, bodyPaint)
            canvas.drawText("+ ₹${bonus.toInt()}", 200f, yOffset, bodyPaint)

            yOffset += 35f
            // Net salary Payable Block
            paint.color = Color.rgb(237, 242, 247)
            paint.style = Paint.Style.FILL
            // A 45-point band drawn before the text. The net line's baseline at yOffset+28 puts it
            // inside the band, on top of the fill.
            canvas.drawRect(50f, yOffset, pageWidth - 50f, yOffset + 45f, paint)

            val netPaint = Paint().apply {
                color = Color.rgb(30, 58, 138)
                textSize = 16f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            canvas.drawText("NET PAYABLE AMOUNT:", 65f, yOffset + 28f, netPaint)
            canvas.drawText("₹${netSalary.toInt()}", 420f, yOffset + 28f, netPaint)

            // Signature row
            yOffset += 80f
            canvas.drawText("Employee Signature: __________________", 50f, yOffset, bodyPaint)
            canvas.drawText("Authorized Signature: __________________", 300f, yOffset, bodyPaint)

            // The page must be finished before writeTo, and drawing on its canvas after this is
            // not allowed.
            pdfDocument.finishPage(page)

            // Save PDF to temp directory
            val directory = File(context.cacheDir, "payslips")
            if (!directory.exists()) {
                directory.mkdirs()
            }
            // The millisecond timestamp gives each slip a new name, so repeat shares for one
            // employee don't overwrite each other.
            val pdfFile = File(directory, "SalarySlip_${emp.empCode}_${System.currentTimeMillis()}.pdf")
            try {
                FileOutputStream(pdfFile).use { fos -> pdfDocument.writeTo(fos) }
            } finally {
                // Close runs even if writing fails, and a write error still reaches the outer
                // catch.
                pdfDocument.close()
            }

            // Share standard intent using androidx.core.content.FileProvider
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.provider",
                pdfFile
            )

            // The receiving app needs the read grant to open the content URI. getUriForFile throws
            // unless a provider with authority packageName.provider covers cache/payslips.
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // NEW_TASK goes on the chooser too, since it is the intent actually started and
            // context may not be an Activity.
            val chooser = Intent.createChooser(shareIntent, "Share Salary Slip").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooser)
        } catch (e: Exception) {
            // Nothing is returned or rethrown, so a failed slip only shows up in the stack trace.
            e.printStackTrace()
        }
    }
}
