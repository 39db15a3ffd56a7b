/*
 * Draws one employee's payroll card: a header with name, code, base pay, net salary and payable
 * days; a shaded row of attendance counts and the advance taken; and three buttons. All figures
 * arrive already computed from the caller, and this code only rounds and formats them for display.
 * The buttons produce no result of their own; they write the employee, and for the slip also the
 * three attendance counts, into MutableState holders the caller passes in and reads.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.Employee
import com.example.ui.theme.EmeraldSuccess
import com.example.ui.theme.AmberWarning
import com.example.ui.theme.NavyPrimary
import com.example.ui.theme.RoseDanger
import com.example.ui.theme.TextDark
import com.example.ui.theme.TextSecondary

import java.util.Locale

/**
 * The Double day counts may be fractional, such as 0.5 for a half day, so they are shown with one
 * decimal rather than as integers.
 */
@Composable
fun ColumnScope.PayrollEmployeeCardContent(
    employee: Employee,
    netSalary: Double,
    payableDays: Double,
    pDays: Double,
    hdDays: Double,
    lDays: Double,
    selectedEmpForAdjust: MutableState<Employee?>,
    selectedEmpForAdvance: MutableState<Employee?>,
    selectedEmpForSlip: MutableState<Employee?>,
    slipDetails: MutableState<Triple<Double, Double, Double>>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Employee header with net salary and payable days
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(employee.name, color = TextDark, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // toInt truncates toward zero with no rounding or digit grouping, so a base of
                // 25999.9 prints as ₹25999.
                Text("Code: ${employee.empCode} | Base: ₹${employee.monthlySalary.toInt()}", color = TextSecondary, fontSize = 11.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    "Net: ₹${netSalary.toInt()}",
                    color = EmeraldSuccess,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                // %.1f rounds half up in the device locale, so 22.75 payable days shows as "22.8",
                // or "22,8" where the comma is the decimal separator.
                Text("Payable: ${String.format(Locale.getDefault(), "%.1f", payableDays)} d", color = NavyPrimary, fontSize = 11.sp)
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Attendance count details row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFF8FAFC), RoundedCornerShape(8.dp))
                .padding(8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.Top
        ) {
            // Each count uses the same locale-aware one-decimal format as payable days, so the
            // values stay consistent with the header.
            AttendanceCountItem(label = "Present", value = String.format(Locale.getDefault(), "%.1f", pDays), color = EmeraldSuccess)
            AttendanceCountItem(label = "Half Day", value = String.format(Locale.getDefault(), "%.1f", hdDays), color = AmberWarning)
            AttendanceCountItem(label = "Leaves", value = String.format(Locale.getDefault(), "%.1f", lDays), color = Color(0xFF2563EB))
            // The advance is truncated to whole rupees the same way as the base and net amounts.
            AttendanceCountItem(label = "Advance", value = "₹${employee.advanceTaken.toInt()}", color = RoseDanger)
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Action buttons (Adjust, Advance, Slip)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // remember keyed on employee keeps one click lambda per employee across
            // recompositions, so the button does not get a new onClick on every redraw.
            OutlinedButton(
                onClick = remember(employee) { { selectedEmpForAdjust.value = employee } },
                modifier = Modifier.weight(1f).height(36.dp),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text("Adjust", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }

            OutlinedButton(
                onClick = remember(employee) { { selectedEmpForAdvance.value = employee } },
                modifier = Modifier.weight(1f).height(36.dp),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text("Advance", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }

            // The keys include the three counts as well as the employee, so the cached lambda is
            // rebuilt when attendance changes; with employee alone it would keep writing the
            // counts from its first composition into the slip.
            Button(
                onClick = remember(employee, pDays, hdDays, lDays) {
                    {
                        // The counts are stored before the employee is selected, so anything that
                        // reacts to the slip selection finds matching numbers already in place.
                        slipDetails.value = Triple(pDays, hdDays, lDays)
                        selectedEmpForSlip.value = employee
                    }
                },
                modifier = Modifier.weight(1f).height(36.dp),
                colors = ButtonDefaults.buttonColors(containerColor = NavyPrimary),
                contentPadding = PaddingValues(0.dp)
            ) {
                Text("Slip", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
