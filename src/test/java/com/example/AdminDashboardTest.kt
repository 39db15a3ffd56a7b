/*
 * Drives the admin dashboard's Employees, Daily Log, Approvals, Advances and Settings tabs through
 * the UI. Each test checks both what is shown and what the ViewModel's store then holds. Tests
 * start from the seeded employees EMP01 to EMP04, where EMP01 is Rahul Sharma with a 1500 advance.
 * Approval requests and advances are written straight into the repository before their tab opens.
 */
package com.example

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import com.example.data.model.AdvanceRecord
import com.example.data.model.ApprovalRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminDashboardTest : AppTest() {
    /**
     * Reads the ViewModel's current list, so null means no employee with that code is stored.
     */
    private fun employee(code: String) = viewModel.allEmployees.value.find { it.empCode == code }

    /** Clicks the button (by text or icon description) on the card that shows that text. */
    private fun clickOnCard(button: String, card: String) =
        click((hasText(button) or hasContentDescription(button)) and hasAnySibling(hasText(card)))

    @Test
    fun addedEmployeeShowsInTheListAndOnThePunchScreenAndEditsChangeIt() {
        openAdmin("Employees")
        click("Add Employee")
        type("Employee Code", "EMP05")
        type("Name", "Neha Gupta")
        type("Secret PIN", "4321")
        click("Save")
        assertShown("Neha Gupta")
        clickOnCard("Edit Employee", "Neha Gupta")
        type("Name", "Neha Verma")
        type("Monthly Salary", "21000")
        click("Save")
        assertShown("Salary: ₹21000")
        // The edit reaches both the card text and the stored employee under the same code.
        assertEquals("Neha Verma", employee("EMP05")!!.name)
        click("Back")
        click("Employee Punch In / Out")
        // The punch screen lists the renamed employee as well.
        assertShown("Neha Verma")
    }

    @Test
    fun employeeWithoutNameIsRefused() {
        openAdmin("Employees")
        click("Add Employee")
        type("Employee Code", "EMP05")
        click("Save")
        assertShown("Employee code and name are required")
        // The refused form stores nothing under that code.
        assertNull(employee("EMP05"))
    }

    @Test
    fun deleteRemovesTheEmployeeByCode() {
        openAdmin("Employees")
        clickOnCard("Delete Employee", "Rahul Sharma")
        assertShown("Employee deleted")
        // Only EMP01 is gone, and the others keep their order.
        assertEquals(listOf("EMP02", "EMP03", "EMP04"), viewModel.allEmployees.value.map { it.empCode })
    }

    @Test
    fun dailyLogMovesBetweenDatesAndSetsStatusForThatDate() {
        openAdmin("Daily Log")
        val today = viewModel.todayDateStr
        // Steps the log date back one day from today.
        click("< Prev")
        val yesterday = viewModel.selectedLogDate.value
        assertShown(yesterday)
        clickOnCard("HD", "Rahul Sharma")
        // A day with no punches marked HD shows in and out times of 09:30:00 and 14:00:00.
        assertShown("Status: HD | In: 09:30:00 | Out: 14:00:00")
        click("Today")
        assertShown(today)
        // The text after the name is the row's status, so today stays unmarked and the HD went
        // only to yesterday.
        assertEquals("Not marked", texts().let { it[it.indexOf("Rahul Sharma") + 1] })
        click("< Prev")
        assertShown("Status: HD")
        click("Next >")
        // Next from yesterday lands back on today.
        assertEquals(today, viewModel.selectedLogDate.value)
    }

    @Test
    fun approvalsResolveLeaveAndMissedPunchAndRejectChangesOnlyTheStatus() {
        runBlocking {
            with(viewModel.repository) {
                // An existing punch with 5 late minutes and a photo; approving the missed punch
                // below must replace its times but keep both.
                punchIn(employee("EMP02")!!, "03/12/2026", "10:20:00", "c2VsZmll", 5)
                submitApprovalRequest(ApprovalRequest("REQ_1", "EMP01", "Rahul Sharma", "LEAVE", "02/12/2026", reason = "Wedding"))
                submitApprovalRequest(ApprovalRequest("REQ_2", "EMP02", "Amit Verma", "MISSED_PUNCH", "03/12/2026", "10:00:00", "18:30:00", "Forgot"))
                submitApprovalRequest(ApprovalRequest("REQ_3", "EMP03", "Priya Singh", "LEAVE", "04/12/2026", reason = "Trip"))
            }
        }
        openAdmin("Approvals")
        // A missed-punch card shows the requested times.
        assertShown("Date: 03/12/2026 | In: 10:00:00 | Out: 18:30:00")
        clickOnCard("Approve", "Rahul Sharma (EMP01) - LEAVE")
        clickOnCard("Approve", "Amit Verma (EMP02) - MISSED_PUNCH")
        clickOnCard("Reject", "Priya Singh (EMP03) - LEAVE")
        assertShown("Request marked as REJECTED")
        val records = viewModel.allAttendanceRecords.value.associateBy { it.empCode }
        assertEquals("L", records.getValue("EMP01").status)
        with(records.getValue("EMP02")) {
            // Approval turns the request into a P record with the requested times and 8h 30m of
            // work.
            assertEquals(listOf("03/12/2026", "P", "10:00:00", "18:30:00", "8h 30m"), listOf(date, status, punchIn, punchOut, workHours))
            assertEquals(5L to "c2VsZmll", lateMinutes to photoSelfie)
        }
        // A rejected leave writes no attendance record.
        assertNull(records["EMP03"])
        assertEquals(listOf("APPROVED", "APPROVED", "REJECTED"), viewModel.approvalRequests.value.map { it.status })
    }

    @Test
    fun clearingAnAdvanceRemovesItAndLowersTheEmployeesAdvance() {
        runBlocking {
            // This 700 advance raises Rahul's 1500 to 2200, as the next assertions check.
            viewModel.repository.addAdvanceRecord(AdvanceRecord("ADV_1", "EMP01", "Rahul Sharma", "October 2026", 700.0, "01/10/2026", "Rent"))
        }
        openAdmin("Advances")
        assertShown("October 2026 | ₹700 | 01/10/2026")
        assertEquals(2200.0, employee("EMP01")!!.advanceTaken, 0.0)
        click("Clear")
        assertShown("Advance cleared")
        assertTrue(viewModel.allAdvances.value.isEmpty())
        // Clearing takes the 700 off again.
        assertEquals(1500.0, employee("EMP01")!!.advanceTaken, 0.0)
    }

    @Test
    fun savedSettingsChangeHomeAndThePunchRules() {
        openAdmin("Settings")
        type("Company Name", "Corner Mart")
        // Non-numeric grace text is not stored, so the assertion below still finds 15.
        type("Grace Minutes", "ten")
        // This is the first toggleable on the tab; the assertion below shows it is
        // requireLivePhoto, turned off.
        click(isToggleable())
        click("Save Settings")
        assertShown("Settings saved successfully")
        assertEquals(15, viewModel.settings.value.gracePeriodMinutes)
        assertFalse(viewModel.settings.value.requireLivePhoto)
        click("Back")
        assertShown("Corner Mart")
        click("Employee Punch In / Out")
        click("Rahul Sharma")
        type("Secret PIN", "1234")
        // With the live photo off, punching in succeeds without a camera step.
        click("Punch In")
        assertShown("Punch In Successful!")
    }
}
