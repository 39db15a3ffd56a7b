/*
 * Builds the admin area: a header, a row of six tabs and the chosen tab's content. Each tab reads
 * its own state flows from the shared ShopAttendanceViewModel and sends every change back through
 * the ViewModel's methods. The status message is held once here and passed to the tabs that report
 * validation errors, so it shows under the header whatever tab set it. Form editing uses a
 * SnapshotStateList of strings whose index order must match its label list. LabeledFields and
 * FormDialog turn each label and value pair into a text field that writes straight back into the
 * list.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.AdvanceRecord
import com.example.data.model.ApprovalRequest
import com.example.data.model.Employee
import com.example.data.model.ShopSettings
import com.example.ui.theme.TextDark
import com.example.ui.theme.TextSecondary
import com.example.ui.viewmodel.ShopAttendanceViewModel

/**
 * Tab titles in display order; each title's index must match its branch in the when below, so
 * adding or reordering a tab means changing both.
 */
private val tabs = listOf("Employees", "Daily Log", "Approvals", "Advances", "Payroll", "Settings")

@Composable
fun AdminDashboardScreen(viewModel: ShopAttendanceViewModel, onBack: () -> Unit) {
    val message = rememberStatusMessage(viewModel)
    // rememberSaveable keeps the chosen tab across activity recreation; 0 opens Employees.
    var tab by rememberSaveable { mutableStateOf(0) }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ScreenHeader("Admin Dashboard", message.value, onBack)
        ScrollableTabRow(selectedTabIndex = tab, edgePadding = 0.dp) {
            tabs.forEachIndexed { index, title ->
                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
            }
        }
        // Index 5, and any other value, falls to else and shows Settings.
        when (tab) {
            0 -> EmployeesTab(viewModel, message)
            1 -> DailyLogTab(viewModel)
            2 -> ApprovalsTab(viewModel)
            3 -> AdvancesTab(viewModel)
            4 -> PayrollTab(viewModel, message)
            else -> SettingsTab(viewModel)
        }
    }
}

@Composable
private fun EmployeesTab(viewModel: ShopAttendanceViewModel, message: MutableState<String?>) {
    val employees by viewModel.allEmployees.collectAsState()
    // The employee the dialog edits, or null for a new one; the Add button sets it to null so the
    // dialog starts from a blank Employee().
    val editingEmployee = remember { mutableStateOf<Employee?>(null) }
    val showAddDialog = remember { mutableStateOf(false) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Button(onClick = {
                editingEmployee.value = null
                showAddDialog.value = true
            }) { Text("Add Employee") }
        }
        items(
            employees.size,
            key = ItemKeyAt({ (it as Employee).empCode }, employees),
            contentType = ContentTypeAt(DefaultItemKey, employees)
        ) { index ->
            Card(modifier = Modifier.fillMaxWidth()) {
                // Each card's content receives the delete action and the same two dialog states
                // the Add button uses.
                with(EmployeeCardContent(employees[index], { viewModel.deleteEmployee(it) }, editingEmployee, showAddDialog)) {
                    Content()
                }
            }
        }
    }
    // The dialog is drawn only while showAddDialog is true; editing decides whether it fills from
    // an existing employee or from a blank one.
    if (showAddDialog.value) {
        val editing = editingEmployee.value
        val base = editing ?: Employee()
        // Keyed on editing, so opening the dialog on another employee rebuilds the fields; the
        // eight entries follow the labels list below index for index, with the salary held as
        // text.
        val values = remember(editing) {
            mutableStateListOf(
                base.empCode, base.name, base.secretPin, base.department, base.designation,
                base.mobile, base.monthlySalary.toString(), base.joiningDate
            )
        }
        // Also keyed on editing, so the checkbox starts from the edited employee's own flag.
        var active by remember(editing) { mutableStateOf(base.isActive) }
        FormDialog(
            title = if (editing == null) "New Employee" else "Edit Employee",
            labels = listOf(
                "Employee Code", "Name", "Secret PIN", "Department", "Designation",
                "Mobile", "Monthly Salary", "Joining Date (dd/MM/yyyy)"
            ),
            values = values,
            onDismiss = { showAddDialog.value = false },
            // The code is the document id, so an edit keeps it.
            lockFirst = editing != null,
            onSave = {
                if (values[0].isBlank() || values[1].isBlank()) {
                    // The dialog stays open, and the message shows under the screen header.
                    message.value = "Employee code and name are required"
                } else {
                    // Only code and name are trimmed; a salary that doesn't parse, such as "12k",
                    // keeps base's salary, and copy keeps any Employee field not set here.
                    viewModel.saveEmployee(
                        base.copy(
                            empCode = values[0].trim(),
                            name = values[1].trim(),
                            secretPin = values[2],
                            department = values[3],
                            designation = values[4],
                            mobile = values[5],
                            monthlySalary = values[6].toDoubleOrNull() ?: base.monthlySalary,
                            joiningDate = values[7],
                            isActive = active
                        )
                    )
                    // The dialog closes as soon as the save is requested, without waiting on any
                    // result.
                    showAddDialog.value = false
                }
            }
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = active, onCheckedChange = { active = it })
                Text("Active")
            }
        }
    }
}

@Composable
private fun DailyLogTab(viewModel: ShopAttendanceViewModel) {
    // The log follows selectedLogDate, which the Prev, Next and Today buttons change through the
    // ViewModel.
    val date by viewModel.selectedLogDate.collectAsState()
    val records by viewModel.dailyLogAttendance.collectAsState()
    val employees by viewModel.allEmployees.collectAsState()
    // Only active employees get a row, so inactive ones can't be marked from this tab.
    val active = employees.filter { it.isActive }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = viewModel::selectPreviousLogDate) { Text("< Prev") }
                Text(date, color = TextDark, fontWeight = FontWeight.Bold)
                TextButton(onClick = viewModel::selectNextLogDate) { Text("Next >") }
                TextButton(onClick = { viewModel.selectLogDate(viewModel.todayDateStr) }) { Text("Today") }
            }
        }
        items(active.size, key = ItemKeyAt({ (it as Employee).empCode }, active), contentType = ContentTypeAt(DefaultItemKey, active)) { index ->
            val emp = active[index]
            // find takes the first record with this code; with none, the row reads "Not marked".
            val record = records.find { it.empCode == emp.empCode }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(emp.name, color = TextDark, fontWeight = FontWeight.Bold)
                    // Empty fields show as "-": a record with punchIn "09:40:00" and no punch-out
                    // reads "In: 09:40:00 | Out: - | Hours: -".
                    Text(
                        record?.run {
                            "Status: $status | In: ${punchIn.ifEmpty { "-" }} | Out: ${punchOut.ifEmpty { "-" }} | " +
                                "Hours: ${workHours.ifEmpty { "-" }} | Late: $lateMinutes min"
                        } ?: "Not marked",
                        color = TextSecondary,
                        fontSize = 12.sp
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each button writes its status for this employee on the date shown, which
                        // is today only when the two match.
                        listOf("P", "HD", "A", "L").forEach { status ->
                            OutlinedButton(onClick = { viewModel.setOrUpdateAttendance(emp.empCode, emp.name, date, status) }) {
                                Text(status)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ApprovalsTab(viewModel: ShopAttendanceViewModel) {
    val requests by viewModel.approvalRequests.collectAsState()
    // sortedBy on a Boolean puts false first, so PENDING requests come before the rest, and the
    // stable sort keeps each group's incoming order: APPROVED, PENDING, REJECTED, PENDING becomes
    // PENDING, PENDING, APPROVED, REJECTED.
    val sorted = requests.sortedBy { it.status != "PENDING" }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(sorted.size, key = ItemKeyAt({ (it as ApprovalRequest).requestId }, sorted), contentType = ContentTypeAt(DefaultItemKey, sorted)) { index ->
            val request = sorted[index]
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("${request.empName} (${request.empCode}) - ${request.requestType}", color = TextDark, fontWeight = FontWeight.Bold)
                    // Requested times are shown only for MISSED_PUNCH requests.
                    Text(
                        "Date: ${request.date}" + if (request.requestType == "MISSED_PUNCH") {
                            " | In: ${request.punchInRequested} | Out: ${request.punchOutRequested}"
                        } else "",
                        fontSize = 12.sp
                    )
                    Text("Reason: ${request.reason}", color = TextSecondary, fontSize = 12.sp)
                    Text("Status: ${request.status}", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // Only pending requests offer Approve and Reject; decided ones show their
                    // status alone.
                    if (request.status == "PENDING") {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { viewModel.updateApprovalRequestStatus(request.requestId, "APPROVED") }) { Text("Approve") }
                            OutlinedButton(onClick = { viewModel.updateApprovalRequestStatus(request.requestId, "REJECTED") }) { Text("Reject") }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AdvancesTab(viewModel: ShopAttendanceViewModel) {
    val advances by viewModel.allAdvances.collectAsState()
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(advances.size, key = ItemKeyAt({ (it as AdvanceRecord).advanceId }, advances), contentType = ContentTypeAt(DefaultItemKey, advances)) { index ->
            val advance = advances[index]
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("${advance.empName} (${advance.empCode})", color = TextDark, fontWeight = FontWeight.Bold)
                        // toInt drops the fraction, so 1500.75 shows as ₹1500.
                        Text("${advance.monthYear} | ₹${advance.amount.toInt()} | ${advance.disbursementDate}", fontSize = 12.sp)
                        Text(advance.reason, color = TextSecondary, fontSize = 12.sp)
                    }
                    // Clear passes the advance id together with the employee code and amount from
                    // the record shown.
                    OutlinedButton(onClick = { viewModel.clearAdvance(advance.advanceId, advance.empCode, advance.amount) }) { Text("Clear") }
                }
            }
        }
    }
}

@Composable
private fun SettingsTab(viewModel: ShopAttendanceViewModel) {
    val settings by viewModel.settings.collectAsState()
    // Keyed on settings, so each new value from the flow rebuilds the fields and drops unsaved
    // edits; the eleven entries match the labels below index for index, with numbers held as text.
    val values = remember(settings) {
        with(settings) {
            mutableStateListOf(
                companyName, adminPin, shiftStartTime, shiftEndTime, "$gracePeriodMinutes", "$fullDayWorkingHours",
                "$halfDayWorkingHours", "$allowedPaidLeaves", "$lateCutThreshold", activeMonthYear, googleSheetWebhookUrl
            )
        }
    }
    // Reset to the stored value whenever settings change, like the text fields.
    var requireLivePhoto by remember(settings) { mutableStateOf(settings.requireLivePhoto) }
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        LabeledFields(
            listOf(
                "Company Name", "Admin PIN", "Shift Start (HH:mm)", "Shift End (HH:mm)", "Grace Minutes",
                "Full Day Hours", "Half Day Hours", "Allowed Paid Leaves", "Late Cut Threshold",
                "Active Month (e.g. October 2026)", "Google Sheet Webhook URL"
            ),
            values
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = requireLivePhoto, onCheckedChange = { requireLivePhoto = it })
            Text("Require Live Photo")
        }
        // Only the webhook URL is trimmed; the other text fields are saved as typed.
        Button(onClick = {
            // A number that doesn't parse keeps its old value.
            viewModel.saveSettings(
                ShopSettings(
                    companyName = values[0],
                    adminPin = values[1],
                    shiftStartTime = values[2],
                    shiftEndTime = values[3],
                    gracePeriodMinutes = values[4].toIntOrNull() ?: settings.gracePeriodMinutes,
                    fullDayWorkingHours = values[5].toDoubleOrNull() ?: settings.fullDayWorkingHours,
                    halfDayWorkingHours = values[6].toDoubleOrNull() ?: settings.halfDayWorkingHours,
                    allowedPaidLeaves = values[7].toIntOrNull() ?: settings.allowedPaidLeaves,
                    lateCutThreshold = values[8].toIntOrNull() ?: settings.lateCutThreshold,
                    requireLivePhoto = requireLivePhoto,
                    activeMonthYear = values[9],
                    googleSheetWebhookUrl = values[10].trim()
                )
            )
        }) { Text("Save Settings") }
    }
}

/**
 * Draws one text field per label, each writing back into values at the same index, so values needs
 * at least labels.size entries; lockFirst disables index 0 and no other field.
 */
@Composable
internal fun LabeledFields(labels: List<String>, values: SnapshotStateList<String>, lockFirst: Boolean = false) {
    labels.forEachIndexed { index, label ->
        FormField(label, values[index], enabled = !(lockFirst && index == 0)) { values[index] = it }
    }
}

/**
 * Save only calls onSave, so the caller decides whether the dialog closes; Cancel and a tap
 * outside both call onDismiss.
 */
@Composable
internal fun FormDialog(
    title: String,
    labels: List<String>,
    values: SnapshotStateList<String>,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    lockFirst: Boolean = false,
    extra: @Composable () -> Unit = {}
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                LabeledFields(labels, values, lockFirst)
                // Extra content, such as the Active checkbox, sits under the fields inside the
                // same scroll.
                extra()
            }
        },
        confirmButton = { TextButton(onClick = onSave) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
