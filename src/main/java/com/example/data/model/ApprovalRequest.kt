/*
 * Immutable value for one employee request, holding its type, requested punch times, reason and
 * status.
 */
package com.example.data.model

/**
 * New instances default to requestType LEAVE and status PENDING, and every other field to an empty
 * string.
 */
data class ApprovalRequest(
    val requestId: String = "",
    val empCode: String = "",
    val empName: String = "",
    val requestType: String = "LEAVE",
    val date: String = "",
    val punchInRequested: String = "",
    val punchOutRequested: String = "",
    val reason: String = "",
    val status: String = "PENDING",
    val appliedAt: String = ""
)
