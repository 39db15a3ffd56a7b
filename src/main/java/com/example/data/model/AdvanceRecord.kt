/*
 * Immutable record of one advance paid to an employee; every field has a default, so it can be
 * built without arguments.
 */
package com.example.data.model

data class AdvanceRecord(
    val advanceId: String = "",
    val empCode: String = "",
    val empName: String = "",
    val monthYear: String = "",
    val amount: Double = 0.0,
    val disbursementDate: String = "",
    val reason: String = ""
)
