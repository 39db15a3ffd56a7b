/*
 * Holds one employee's identity, access PIN, pay figures and optional manual attendance overrides
 * as an immutable record, with a default for every field.
 */
package com.example.data.model

/**
 * Being a data class, it compares by value and gets copy(), so an edit makes a new instance; the
 * three nullable custom day counts stay null unless a value is passed.
 */
data class Employee(
    val empCode: String = "",
    val secretPin: String = "1234",
    val name: String = "",
    val department: String = "Sales",
    val designation: String = "Staff",
    val mobile: String = "",
    
    // Payroll/Compensation Fields
    val monthlySalary: Double = 15000.0,
    val joiningDate: String = "",
    val advanceTaken: Double = 0.0, // Advance deduction
    val bonus: Double = 0.0,
    val otherDeductions: Double = 0.0,
    
    // Custom manual overrides for payroll calculations
    val customPresentDays: Double? = null,
    val customHalfDays: Double? = null,
    val customLeaves: Double? = null,

    val isActive: Boolean = true
)
