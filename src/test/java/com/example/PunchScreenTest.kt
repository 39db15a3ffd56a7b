/*
 * Works the employee punch screen. It covers punching in and out with a PIN, wrong PINs, punch-out
 * without punch-in, the live-photo camera flow, and leave and missed-punch requests. It also
 * checks that each punch is posted to the sheet webhook. Every test starts on the punch screen
 * with the live photo off and punches as Rahul Sharma with PIN 1234.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Base64
import com.example.data.model.ShopSettings
import com.example.ui.viewmodel.ShopAttendanceViewModel
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PunchScreenTest : AppTest() {
    @Before
    fun openPunchScreen() {
        saveSettings(ShopSettings(requireLivePhoto = false))
        click("Employee Punch In / Out")
    }

    /**
     * Selects Rahul, enters the PIN and presses the button, redoing the selection on every call.
     */
    private fun punch(button: String, pin: String = "1234") {
        click("Rahul Sharma")
        type("Secret PIN", pin)
        click(button)
    }

    /**
     * Rahul's row in the ViewModel's today list, or null when he has none.
     */
    private fun todayRecord() = viewModel.todayAttendance.value.find { it.empCode == "EMP01" }

    @Test
    fun punchInMarksTheRowAndHomePresentCount() {
        punch("Punch In")
        assertShown("Punch In Successful!")
        assertShown("EMP01 | In at ${todayRecord()!!.punchIn}")
        click("Back")
        val texts = texts()
        // Home's Present Today figure rises from 0 to 1.
        assertEquals("1", texts[texts.indexOf("Present Today") - 1])
    }

    @Test
    fun punchOutShowsWorkHours() {
        punch("Punch In")
        punch("Punch Out")
        val record = todayRecord()!!
        // The punch-out follows the punch-in at once, so the work time is "0h" plus minutes.
        assertTrue(record.workHours.matches(Regex("0h \\d+m")))
        assertShown("Punch Out Successful! Total Hours: ${record.workHours}")
        assertShown("EMP01 | Out at ${record.punchOut} | Worked ${record.workHours}")
    }

    @Test
    fun punchesAfterMidnightGoUnderTheNewDay() {
        // As if this ViewModel had been built the day before and lived past midnight.
        ShopAttendanceViewModel::class.java.getDeclaredField("todayDateStr").apply { isAccessible = true }.set(viewModel, "15/12/2026")
        punch("Punch In")
        punch("Punch Out")
        assertShown("Punch Out Successful!")
        assertTrue(todayRecord()!!.punchOut.isNotEmpty())
    }

    @Test
    fun wrongOrEmptyPinPunchesNobody() {
        punch("Punch In", pin = "")
        assertShown("Wrong PIN for Rahul Sharma")
        punch("Punch In", pin = "4321")
        assertShown("Wrong PIN for Rahul Sharma")
        // Neither wrong PIN writes a record.
        assertNull(todayRecord())
    }

    @Test
    fun punchOutWithoutPunchInShowsTheRepositoryMessage() {
        punch("Punch Out")
        // The message is the repository's refusal, and no record is written.
        assertShown("Punch In record not found for today. Please punch in first.")
        assertNull(todayRecord())
    }

    @Test
    fun requiredLivePhotoComesFromTheCamera() {
        saveSettings(ShopSettings(requireLivePhoto = true))
        val activity = shadowOf(compose.activity)
        punch("Punch In")
        // Punching opens the camera, and a cancelled result must refuse the punch.
        val cancelled = activity.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cancelled.action)
        activity.receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        assertShown("A live photo is required to punch")
        assertNull(todayRecord())

        // Employee and PIN are still entered, so only the button is pressed again.
        click("Punch In")
        // A 4 x 3 bitmap returned as the "data" extra; its width is read back from the stored
        // Base64 photo.
        val photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        compose.waitForIdle()
        val bytes = Base64.decode(todayRecord()!!.photoSelfie, Base64.DEFAULT)
        assertEquals(4, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
    }

    @Test
    fun leaveAndMissedPunchRequestsReachApprovals() {
        click("Rahul Sharma")
        type("Secret PIN", "1234")
        click("Request Leave")
        // An empty reason is refused before any request is submitted.
        assertShown("Please enter a reason")
        type("Reason", "Family function")
        click("Request Leave")
        type("Reason", "Forgot to punch")
        type("Request Date (dd/MM/yyyy)", "01/12/2026")
        click("Request Missed Punch")
        assertShown("Request submitted for approval")
        val requests = viewModel.approvalRequests.value.sortedBy { it.requestType }
        assertEquals(listOf("LEAVE", "MISSED_PUNCH"), requests.map { it.requestType })
        assertEquals(listOf(viewModel.todayDateStr, "01/12/2026"), requests.map { it.date })
        // A leave carries no punch-in time, and a missed punch gets 09:30:00 when none is entered.
        assertEquals(listOf("", "09:30:00"), requests.map { it.punchInRequested })
        assertTrue(requests.all { it.empCode == "EMP01" && it.status == "PENDING" && it.appliedAt.isNotEmpty() })
    }

    @Test
    fun eachPunchIsPostedToTheSheetWebhook() {
        MockWebServer().use { server ->
            saveSettings(ShopSettings(requireLivePhoto = false, googleSheetWebhookUrl = server.url("/sheet").toString()))
            punch("Punch In")
            punch("Punch Out")
            // The two posts run concurrently, so they may arrive in either order.
            val (punchIn, punchOut) = List(2) { JSONObject(server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8()) }
                .sortedBy { it.getString("punchOut") }
            // The destructuring relies on the punch-in post's punchOut sorting below the punch-out
            // time, so that post comes first.
            assertEquals("EMP01", punchIn.getString("empCode"))
            assertEquals(todayRecord()!!.punchIn, punchIn.getString("punchIn"))
            assertEquals(todayRecord()!!.punchOut, punchOut.getString("punchOut"))
        }
    }
}
