/*
 * Immutable value for one employee's attendance on one date, including punch times, work hours,
 * lateness and photos.
 */
package com.example.data.model

/**
 * By default status is P, lateMinutes is 0, manualStatus is false, and every string field is
 * empty.
 */
data class DailyAttendance(
    val recordId: String = "",
    val empCode: String = "",
    val empName: String = "",
    val date: String = "",
    val punchIn: String = "",
    val punchOut: String = "",
    val workHours: String = "",
    val lateMinutes: Long = 0,
    val status: String = "P",
    val photoSelfie: String = "",
    val punchOutPhoto: String = "",
    val manualStatus: Boolean = false
)
