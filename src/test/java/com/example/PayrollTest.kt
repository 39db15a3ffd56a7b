/*
 * Checks the Payroll tab against the pay rules: card figures from attendance, adjust overrides,
 * advances, and the slip PDF with its share intent. Attendance is written straight to the
 * repository before the tab opens. Figures are read off Rahul's card through texts().
 */
package com.example

import android.content.Intent
import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Payroll tab for the active month, October 2026 (31 days), with Rahul Sharma (EMP01, ₹18000, advance ₹1500). */
class PayrollTest : AppTest() {
    /** Rahul's card from its net salary to its advance. */
    private fun rahulsCard() = texts().dropWhile { it != "Rahul Sharma" }.subList(2, 11)

    @Test
    fun cardFiguresFollowThePayrollRules() {
        val rahul = viewModel.allEmployees.value.first { it.empCode == "EMP01" }
        // Days 1-5 are P, days 6-8 are punch-ins 20 minutes late (the 3 late marks), day 9 is HD,
        // and days 10-12 are L.
        runBlocking {
            val repository = viewModel.repository
            suspend fun mark(day: String, status: String) = repository.setOrUpdateAttendanceStatus("EMP01", rahul.name, day, status)
            (1..5).forEach { mark("%02d/10/2026".format(it), "P") }
            (6..8).forEach { repository.punchIn(rahul, "%02d/10/2026".format(it), "10:05:00", "", 20) }
            mark("09/10/2026", "HD")
            (10..12).forEach { mark("%02d/10/2026".format(it), "L") }
            // This November record lies outside the active month and must not count.
            mark("01/11/2026", "P")
            // Another employee's October record must not count either.
            repository.setOrUpdateAttendanceStatus("EMP02", "Amit Verma", "13/10/2026", "P")
        }
        openAdmin("Payroll")
        // 8 P + 1 HD x 0.5 + min(3 L, 2 paid) - (3 late marks / threshold 3) x 0.5 = 10 payable days;
        // 18000 / 31 x 10 - 1500 = 4306.45
        assertEquals(
            listOf("Net: ₹4306", "Payable: 10.0 d", "8.0", "Present", "1.0", "Half Day", "3.0", "Leaves", "₹1500"),
            rahulsCard()
        )
    }

    @Test
    fun adjustOverridesTheCountsAndBonusAndDeductionsChangeNet() {
        openAdmin("Payroll")
        // The first Adjust is Rahul's, whose card the assertions read.
        click("Adjust")
        type("Present Days (blank: from attendance)", "20")
        type("Leaves (blank: from attendance)", "1")
        type("Bonus", "500")
        type("Other Deductions", "200")
        click("Save")
        // 20 + 1 leave = 21 payable days; 18000 / 31 x 21 - 1500 - 200 + 500 = 10993.55
        assertEquals(listOf("Net: ₹10993", "Payable: 21.0 d", "20.0"), rahulsCard().take(3))
        click("Adjust")
        // Clearing Present Days returns it to attendance, which has none, while the Leaves
        // override of 1 stays: 0 + 0 + 1 = 1 payable day.
        type("Present Days (blank: from attendance)", "")
        click("Save")
        assertEquals(null, viewModel.allEmployees.value.first().customPresentDays)
        assertEquals(listOf("Payable: 1.0 d", "0.0"), rahulsCard().subList(1, 3))
    }

    @Test
    fun advanceIsRefusedWithoutAmountAndOtherwiseRaisesTheCardsAdvance() {
        openAdmin("Payroll")
        click("Advance", 1)
        click("Save")
        assertShown("Enter an advance amount above 0")
        type("Amount", "1000")
        type("Reason", "Festival")
        click("Save")
        // With no attendance nothing is earned, so net is minus the 2500 advance (1500 + 1000).
        assertEquals(listOf("Net: ₹-2500", "₹2500"), rahulsCard().let { listOf(it.first(), it.last()) })
        click("Advances")
        assertShown("October 2026 | ₹1000 | ${viewModel.todayDateStr}")
    }

    @Test
    fun slipWritesThePdfWithTheCardsFiguresAndSharesIt() {
        openAdmin("Payroll")
        // With no attendance the net is minus the 1500 advance.
        assertEquals("Net: ₹-1500", rahulsCard().first())
        click("Slip")
        // Exactly one slip file is written in the cache's payslips folder.
        val file = File(compose.activity.cacheDir, "payslips").listFiles()!!.single()
        assertTrue(file.name, file.name.matches(Regex("SalarySlip_EMP01_\\d+\\.pdf")))
        val text = Loader.loadPDF(file).use { PDFTextStripper().getText(it) }
        assertTrue(text, "Rahul Sharma" in text && "NET PAYABLE AMOUNT:" in text && "₹-1500" in text)
        // The share goes out as a chooser that wraps an intent whose stream is a content URI for
        // that file.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.aistudio.attendance.qvxmrp.provider/payslips/${file.name}", uri.toString())
    }
}
