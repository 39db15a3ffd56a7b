/*
 * Computes each active employee's pay for the shop's active month and shows it as cards with
 * adjust, advance and slip actions. payrollFigures narrows the shared attendance records to one
 * employee and month and applies any overrides the employee carries. It then turns payable days
 * into earned and net amounts. PayrollTab calls it for every card and again when a slip is
 * requested. Three nullable selections drive the two dialogs and the slip effect, and each is
 * cleared when its action ends.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.AdvanceRecord
import com.example.data.model.DailyAttendance
import com.example.data.model.Employee
import com.example.data.model.ShopSettings
import com.example.ui.theme.NavyPrimary
import com.example.ui.viewmodel.ShopAttendanceViewModel
import com.example.util.SalarySlipPdfGenerator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

private class PayrollFigures(
    val present: Double,
    val halfDays: Double,
    val leaves: Double,
    val payable: Double,
    val earned: Double,
    val net: Double
)

/** One employee's payroll for settings.activeMonthYear ("MMMM yyyy"), from that month's attendance records. */
private fun payrollFigures(emp: Employee, records: List<DailyAttendance>, settings: ShopSettings): PayrollFigures {
    /**
     * A blank or unparsable activeMonthYear leaves the calendar at now, so the current month is
     * used; "October 2026" parses to 1 October 2026.
     */
    val month = Calendar.getInstance()
    runCatching { SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).parse(settings.activeMonthYear) }.getOrNull()?.let { month.time = it }
    // Record dates are dd/MM/yyyy, so the month's records end with "/MM/yyyy".
    val monthSuffix = SimpleDateFormat("/MM/yyyy", Locale.ENGLISH).format(month.time)
    /**
     * With "October 2026" the suffix is "/10/2026": "05/10/2026" counts, while "01/11/2026" and
     * other employees' rows do not.
     */
    val monthRecords = records.filter { it.empCode == emp.empCode && it.date.endsWith(monthSuffix) }
    /**
     * Exact status match; a status other than P, HD or L adds to no count.
     */
    fun count(status: String) = monthRecords.count { it.status == status }.toDouble()

    /**
     * A non-null override replaces the count, but the late-mark cut below still comes from the
     * records.
     */
    val present = emp.customPresentDays ?: count("P")
    val halfDays = emp.customHalfDays ?: count("HD")
    val leaves = emp.customLeaves ?: count("L")
    // Each full lateCutThreshold of late marks cuts half a day.
    val lateCut = if (settings.lateCutThreshold > 0) {
        (monthRecords.count { it.lateMinutes > 0 } / settings.lateCutThreshold) * 0.5
    } else 0.0
    /**
     * Paid leaves are capped at allowedPaidLeaves and the sum is floored at zero. For example, 8
     * P, 1 HD and 3 L with 2 allowed, less 3 late marks at threshold 3, give 8 + 0.5 + 2 - 0.5 =
     * 10.
     */
    val payable = (present + halfDays * 0.5 + minOf(leaves, settings.allowedPaidLeaves.toDouble()) - lateCut).coerceAtLeast(0.0)
    /**
     * The daily rate is salary over the month's real day count: 18000 / 31 days x 10 payable days
     * = 5806.45.
     */
    val earned = emp.monthlySalary / month.getActualMaximum(Calendar.DAY_OF_MONTH) * payable
    /**
     * Net has no floor: 5806.45 - 1500 advance = 4306.45, and with no payable days a 1500 advance
     * gives -1500.
     */
    return PayrollFigures(present, halfDays, leaves, payable, earned, earned - emp.advanceTaken - emp.otherDeductions + emp.bonus)
}

@Composable
internal fun PayrollTab(viewModel: ShopAttendanceViewModel, message: MutableState<String?>) {
    val context = LocalContext.current
    val settings by viewModel.settings.collectAsState()
    val employees by viewModel.allEmployees.collectAsState()
    val records by viewModel.allAttendanceRecords.collectAsState()
    val active = employees.filter { it.isActive }
    // Each selection is non-null only while its action is open; adjust and advance open a dialog,
    // and slip runs the effect below.
    val selectedEmpForAdjust = remember { mutableStateOf<Employee?>(null) }
    val selectedEmpForAdvance = remember { mutableStateOf<Employee?>(null) }
    val selectedEmpForSlip = remember { mutableStateOf<Employee?>(null) }
    // Passed to the card content with selectedEmpForSlip. The slip takes present, half days and
    // leaves from it, but payable, earned and net from payrollFigures.
    val slipDetails = remember { mutableStateOf(Triple(0.0, 0.0, 0.0)) }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text("Payroll: ${settings.activeMonthYear}", color = NavyPrimary, fontWeight = FontWeight.Bold) }
        items(active.size, key = ItemKeyAt({ (it as Employee).empCode }, active), contentType = ContentTypeAt(DefaultItemKey, active)) { index ->
            val emp = active[index]
            val figures = payrollFigures(emp, records, settings)
            Card(modifier = Modifier.fillMaxWidth()) {
                PayrollEmployeeCardContent(
                    emp, figures.net, figures.payable, figures.present, figures.halfDays, figures.leaves,
                    selectedEmpForAdjust, selectedEmpForAdvance, selectedEmpForSlip, slipDetails
                )
            }
        }
    }

    // Keyed on the selection, so choosing an employee starts the slip. Setting it back to null
    // afterwards lets the same employee be chosen again, since an unchanged key would not rerun
    // the effect.
    LaunchedEffect(selectedEmpForSlip.value) {
        val emp = selectedEmpForSlip.value ?: return@LaunchedEffect
        val figures = payrollFigures(emp, records, settings)
        val (present, halfDays, leaves) = slipDetails.value
        SalarySlipPdfGenerator.generateAndShareSlip(
            context, settings.companyName, settings.activeMonthYear, emp, present, halfDays, leaves, figures.payable,
            figures.earned, emp.advanceTaken, emp.bonus, emp.otherDeductions, figures.net
        )
        selectedEmpForSlip.value = null
    }

    // remember(emp) rebuilds the fields whenever a different employee value is selected, so the
    // dialog starts from that employee's stored values.
    selectedEmpForAdjust.value?.let { emp ->
        val values = remember(emp) {
            mutableStateListOf(
                emp.customPresentDays?.toString() ?: "", emp.customHalfDays?.toString() ?: "",
                emp.customLeaves?.toString() ?: "", "${emp.bonus}", "${emp.otherDeductions}"
            )
        }
        // Blank or non-numeric override fields save null, which returns that count to attendance:
        // clearing Present Days with Leaves still at 1 gives 0 + 0 + 1 = 1 payable day. Unreadable
        // bonus or deduction text keeps the old amount.
        FormDialog(
            title = "Adjust: ${emp.name}",
            labels = listOf(
                "Present Days (blank: from attendance)", "Half Days (blank: from attendance)",
                "Leaves (blank: from attendance)", "Bonus", "Other Deductions"
            ),
            values = values,
            onDismiss = { selectedEmpForAdjust.value = null },
            onSave = {
                viewModel.saveEmployee(
                    emp.copy(
                        customPresentDays = values[0].toDoubleOrNull(),
                        customHalfDays = values[1].toDoubleOrNull(),
                        customLeaves = values[2].toDoubleOrNull(),
                        bonus = values[3].toDoubleOrNull() ?: emp.bonus,
                        otherDeductions = values[4].toDoubleOrNull() ?: emp.otherDeductions
                    )
                )
                selectedEmpForAdjust.value = null
            }
        )
    }

    selectedEmpForAdvance.value?.let { emp ->
        val values = remember(emp) { mutableStateListOf("", "") }
        FormDialog(
            title = "Advance: ${emp.name}",
            labels = listOf("Amount", "Reason"),
            values = values,
            onDismiss = { selectedEmpForAdvance.value = null },
            onSave = {
                val amount = values[0].toDoubleOrNull()
                if (amount == null || amount <= 0.0) {
                    // The selection stays set, so the dialog stays open with what was typed.
                    message.value = "Enter an advance amount above 0"
                } else {
                    // Filed under the active payroll month and dated with the ViewModel's today
                    // string.
                    viewModel.addAdvance(
                        AdvanceRecord(
                            empCode = emp.empCode,
                            empName = emp.name,
                            monthYear = settings.activeMonthYear,
                            amount = amount,
                            disbursementDate = viewModel.todayDateStr,
                            reason = values[1]
                        )
                    )
                    selectedEmpForAdvance.value = null
                }
            }
        )
    }
}
