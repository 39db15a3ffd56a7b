/*
 * Lets a listed employee punch in or out, or file a leave or missed-punch request, after picking
 * their card and entering their own PIN. Every action first passes verifiedEmployee. It then goes
 * straight to the ViewModel or, when settings require a live photo, through the camera, whose
 * result callback finishes the punch in the direction kept in pendingPunchIn. Small shared pieces
 * used by the admin screen live here too: the status-message holder, the screen header and the
 * single-line form field.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.ApprovalRequest
import com.example.data.model.DailyAttendance
import com.example.data.model.Employee
import com.example.data.model.ShopSettings
import com.example.ui.theme.NavyPrimary
import com.example.ui.theme.TextDark
import com.example.ui.theme.TextSecondary
import com.example.ui.viewmodel.ShopAttendanceViewModel
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun EmployeePunchScreen(
    viewModel: ShopAttendanceViewModel,
    settings: ShopSettings,
    employees: List<Employee>,
    todayAttendance: List<DailyAttendance>,
    onBack: () -> Unit
) {
    val selected by viewModel.selectedEmployee.collectAsState()
    val message = rememberStatusMessage(viewModel)
    // Keyed on the selection, so choosing another employee clears the PIN typed so far.
    var pin by remember(selected) { mutableStateOf("") }
    // These request fields are not keyed on the selection, so one employee's entries stay in place
    // for the next.
    var requestDate by remember { mutableStateOf(viewModel.todayDateStr) }
    var requestIn by remember { mutableStateOf("09:30:00") }
    var requestOut by remember { mutableStateOf("19:30:00") }
    var reason by remember { mutableStateOf("") }
    // The punch (true = in, false = out) that waits for the camera's photo.
    var pendingPunchIn by rememberSaveable { mutableStateOf<Boolean?>(null) }

    fun punch(emp: Employee, isIn: Boolean, photoBase64: String) {
        val onError: (String) -> Unit = { message.value = it }
        // On success the PIN is cleared so the next person must enter their own; failures show in
        // the status message.
        if (isIn) viewModel.punchIn(emp, photoBase64, { pin = "" }, onError)
        else viewModel.punchOut(emp, photoBase64, { pin = "" }, onError)
    }

    // Runs when the camera returns; the punch direction comes from pendingPunchIn because the
    // callback receives only the bitmap.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        val emp = selected
        val isIn = pendingPunchIn
        // Cleared before acting so a later camera result can't replay this punch.
        pendingPunchIn = null
        if (emp != null && isIn != null) {
            // A null bitmap, as when the camera is cancelled, stops the punch with a message.
            if (bitmap == null) message.value = "A live photo is required to punch" else punch(emp, isIn, bitmap.toBase64Jpeg())
        }
    }

    // The selected employee once the PIN entered is theirs; otherwise null, with a message.
    fun verifiedEmployee(): Employee? {
        val emp = selected ?: return null
        // An empty PIN fails even against an empty secretPin, so an employee without a PIN can
        // neither punch nor send a request.
        if (pin.isEmpty() || pin != emp.secretPin) {
            message.value = "Wrong PIN for ${emp.name}"
            return null
        }
        return emp
    }

    fun onPunch(isIn: Boolean) {
        val emp = verifiedEmployee() ?: return
        // With a live photo required, the punch finishes in the camera callback; otherwise it goes
        // at once with an empty photo string.
        if (settings.requireLivePhoto) {
            pendingPunchIn = isIn
            camera.launch(null)
        } else {
            punch(emp, isIn, "")
        }
    }

    fun onRequest(type: String) {
        val emp = verifiedEmployee() ?: return
        if (reason.isBlank()) {
            message.value = "Please enter a reason"
            return
        }
        // Leave requests send empty times; only MISSED_PUNCH carries the in and out fields.
        val missedPunch = type == "MISSED_PUNCH"
        // appliedAt is the device clock formatted in the default locale; on success only the
        // reason is cleared, while the date and times are kept.
        viewModel.submitApprovalRequest(
            ApprovalRequest(
                empCode = emp.empCode,
                empName = emp.name,
                requestType = type,
                date = requestDate,
                punchInRequested = if (missedPunch) requestIn else "",
                punchOutRequested = if (missedPunch) requestOut else "",
                reason = reason,
                appliedAt = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date())
            )
        ) { reason = "" }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { ScreenHeader("Employee Punch", message.value, onBack) }
        items(
            employees.size,
            key = ItemKeyAt({ (it as Employee).empCode }, employees),
            contentType = ContentTypeAt(DefaultItemKey, employees)
        ) { index ->
            val emp = employees[index]
            val record = todayAttendance.find { it.empCode == emp.empCode }
            // Branch order matters: a punched-out record shows its hours before lateness is
            // checked, so someone 15 min late who has left reads "Out at … | Worked …" with no
            // late note.
            val state = when {
                record == null || record.punchIn.isEmpty() -> "Not punched"
                record.punchOut.isNotEmpty() -> "Out at ${record.punchOut} | Worked ${record.workHours}"
                record.lateMinutes > 0 -> "In at ${record.punchIn} | Late ${record.lateMinutes} min"
                else -> "In at ${record.punchIn}"
            }
            // Tapping anywhere on the card selects the employee, and the selected card gets a
            // light blue fill.
            Card(modifier = Modifier.fillMaxWidth().clickable { viewModel.selectEmployee(emp) }) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (emp.empCode == selected?.empCode) Color(0xFFDBEAFE) else Color.Transparent)
                        .padding(12.dp)
                ) {
                    Text(emp.name, color = TextDark, fontWeight = FontWeight.Bold)
                    Text("${emp.empCode} | $state", color = TextSecondary, fontSize = 12.sp)
                }
            }
        }
        // The PIN field and the request form appear only once an employee is selected.
        selected?.let { emp ->
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Selected: ${emp.name}", color = NavyPrimary, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { pin = it },
                        label = { Text("Secret PIN") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { onPunch(true) }, modifier = Modifier.weight(1f)) { Text("Punch In") }
                        OutlinedButton(onClick = { onPunch(false) }, modifier = Modifier.weight(1f)) { Text("Punch Out") }
                    }
                    Text("Leave / Missed Punch Request", color = NavyPrimary, fontWeight = FontWeight.Bold)
                    FormField("Request Date (dd/MM/yyyy)", requestDate) { requestDate = it }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FormField("In Time (HH:mm:ss)", requestIn, Modifier.weight(1f)) { requestIn = it }
                        FormField("Out Time (HH:mm:ss)", requestOut, Modifier.weight(1f)) { requestOut = it }
                    }
                    FormField("Reason", reason) { reason = it }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { onRequest("LEAVE") }, modifier = Modifier.weight(1f)) { Text("Request Leave") }
                        OutlinedButton(onClick = { onRequest("MISSED_PUNCH") }, modifier = Modifier.weight(1f)) { Text("Request Missed Punch") }
                    }
                }
            }
        }
    }
}

/**
 * JPEG at quality 80; NO_WRAP keeps the Base64 text on one line.
 */
private fun Bitmap.toBase64Jpeg(): String {
    val out = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, 80, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** The ViewModel's last uiMessage (taken, then cleared there) or a message the screen sets itself. */
@Composable
internal fun rememberStatusMessage(viewModel: ShopAttendanceViewModel): MutableState<String?> {
    // Plain remember: each screen keeps its own copy, and it is lost on recreation.
    val message = remember { mutableStateOf<String?>(null) }
    val uiMessage by viewModel.uiMessage.collectAsState()
    // Runs each time uiMessage changes; clearing it in the ViewModel sets it back to null, so the
    // same text sent again later still shows. The local copy stays until something replaces it.
    LaunchedEffect(uiMessage) {
        uiMessage?.let {
            message.value = it
            viewModel.clearUiMessage()
        }
    }
    return message
}

/** A screen's title row with its Back button, and the last message under it. */
@Composable
internal fun ScreenHeader(title: String, message: String?, onBack: () -> Unit) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Back") }
            Text(title, color = NavyPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // The message line appears only when there is one.
        message?.let { Text(it, color = NavyPrimary, modifier = Modifier.padding(8.dp)) }
    }
}

@Composable
internal fun FormField(
    label: String,
    value: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
    onValueChange: (String) -> Unit
) {
    // singleLine keeps line breaks out of values such as PINs and dates.
    OutlinedTextField(value, onValueChange, modifier, enabled = enabled, label = { Text(label) }, singleLine = true)
}
