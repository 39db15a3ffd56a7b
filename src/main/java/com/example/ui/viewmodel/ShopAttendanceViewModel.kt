/*
 * Exposes the attendance repository's data as StateFlows and turns UI actions into repository
 * calls launched on viewModelScope. Every write folds its Result into a short message on uiMessage
 * or into caller callbacks; onDone or onSuccess runs only on success. Punch-in and punch-out stamp
 * the current time, compute lateness from the latest settings, and forward each saved record to
 * GoogleSheetSyncManager. A selected log date drives a second attendance stream that switches
 * queries whenever the date changes.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.AdvanceRecord
import com.example.data.model.ApprovalRequest
import com.example.data.model.DailyAttendance
import com.example.data.model.Employee
import com.example.data.model.ShopSettings
import com.example.data.repository.ShopAttendanceRepository
import com.example.util.GoogleSheetSyncManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ShopAttendanceViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Internal rather than private, so other code in the module can reach the same repository
     * instance this ViewModel writes through.
     */
    internal val repository = ShopAttendanceRepository(application)

    /**
     * The dd/MM/yyyy form is the date key passed to every repository call and parsed back by the
     * previous/next date steppers, so changing the pattern changes which stored records match.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    /**
     * Produces the punch time strings stored in records and is also the parser
     * calculateLateMinutes uses to read them back.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    // Current date
    val todayDateStr: String = dateFormat.format(Date())

    // UI Selected items states
    private val _selectedLogDate = MutableStateFlow(todayDateStr)
    /**
     * Starts at today's date and feeds dailyLogAttendance; each new value re-targets that query.
     */
    val selectedLogDate = _selectedLogDate.asStateFlow()

    private val _selectedEmployee = MutableStateFlow<Employee?>(null)
    /**
     * Null means no employee is selected.
     */
    val selectedEmployee = _selectedEmployee.asStateFlow()

    // UI Messages
    private val _uiMessage = MutableStateFlow<String?>(null)
    /**
     * Because StateFlow skips values equal to the current one, posting the same text twice shows
     * only once unless clearUiMessage resets it to null between posts.
     */
    val uiMessage = _uiMessage.asStateFlow()

    fun clearUiMessage() {
        _uiMessage.value = null
    }

    fun selectEmployee(emp: Employee?) {
        _selectedEmployee.value = emp
    }

    fun selectLogDate(dateStr: String) {
        _selectedLogDate.value = dateStr
    }

    /**
     * Parses the selected date, steps back one day and writes it back; Calendar.add carries across
     * month and year ends. An unparseable string makes parse throw, which is swallowed, leaving
     * the selection unchanged.
     */
    fun selectPreviousLogDate() {
        try {
            val cal = Calendar.getInstance()
            cal.time = dateFormat.parse(_selectedLogDate.value) ?: Date()
            cal.add(Calendar.DAY_OF_YEAR, -1)
            _selectedLogDate.value = dateFormat.format(cal.time)
        } catch (e: Exception) { }
    }

    /**
     * Same as selectPreviousLogDate but one day forward, with the same silent handling of
     * unparseable input.
     */
    fun selectNextLogDate() {
        try {
            val cal = Calendar.getInstance()
            cal.time = dateFormat.parse(_selectedLogDate.value) ?: Date()
            cal.add(Calendar.DAY_OF_YEAR, 1)
            _selectedLogDate.value = dateFormat.format(cal.time)
        } catch (e: Exception) { }
    }

    // Flows observed from the repository
    val allEmployees: StateFlow<List<Employee>> = repository.observeEmployees()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Bound to todayDateStr as computed at construction, so it keeps observing that one date for
     * the ViewModel's lifetime.
     */
    val todayAttendance: StateFlow<List<DailyAttendance>> = repository.observeTodayAttendance(todayDateStr)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * flatMapLatest cancels the previous date's query as soon as a new date is selected, so only
     * the newest date's records reach the StateFlow.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val dailyLogAttendance: StateFlow<List<DailyAttendance>> = _selectedLogDate
        .flatMapLatest { dateStr -> repository.observeAttendanceForDate(dateStr) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val allAttendanceRecords: StateFlow<List<DailyAttendance>> = repository.observeAllAttendanceRecords()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val approvalRequests: StateFlow<List<ApprovalRequest>> = repository.observeApprovalRequests()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val allAdvances: StateFlow<List<AdvanceRecord>> = repository.observeAdvances()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Holds default ShopSettings() until the repository emits; punchIn reads settings.value, so a
     * punch before the first emission uses those defaults for shift start, grace period and
     * webhook URL.
     */
    val settings: StateFlow<ShopSettings> = repository.observeSettings()
        .stateIn(viewModelScope, SharingStarted.Eagerly, ShopSettings())

    // Initialization: Populate initial data if empty
    init {
        // Runs after all property initializers above, so the eager flows are already collecting
        // when seeding starts and pick up seeded rows through their normal emissions.
        viewModelScope.launch {
            repository.seedInitialDataIfEmpty()
        }
    }

    // --- Punching and Attendance logic ---

    fun punchIn(emp: Employee, photoBase64: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            // One instant supplies both the stored time and the date key, so they cannot straddle
            // midnight.
            val now = Date()
            val currentTime = timeFormat.format(now)
            
            // Check lateness based on shop settings
            val shiftStart = settings.value.shiftStartTime
            val gracePeriod = settings.value.gracePeriodMinutes
            // Lateness is computed before the repository call and passed in, so it reflects the
            // settings at punch time.
            val lateMinutes = calculateLateMinutes(currentTime, shiftStart, gracePeriod)

            // The date is taken with the time, so a punch after midnight is filed under the new day.
            val result = repository.punchIn(emp, dateFormat.format(now), currentTime, photoBase64, lateMinutes)
            // On failure only onError is called and uiMessage is left alone; on success the
            // message is set and the sheet sync is called before onSuccess.
            result.fold(
                onSuccess = { attendance ->
                    _uiMessage.value = "Punch In Successful! Time: $currentTime"
                    
                    // Cloud automation
                    GoogleSheetSyncManager.syncAttendanceRecord(
                        getApplication(),
                        settings.value.googleSheetWebhookUrl,
                        attendance
                    )

                    onSuccess()
                },
                onFailure = { e ->
                    onError(e.localizedMessage ?: "Failed to punch in")
                }
            )
        }
    }

    /**
     * Unlike punchIn, passes only the employee code and computes no lateness; the work hours shown
     * come from the record the repository returns.
     */
    fun punchOut(emp: Employee, photoBase64: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            val now = Date()
            val currentTime = timeFormat.format(now)

            // Punch-out is looked up by employee code and the current date, so it matches only a
            // punch-in filed under that same date.
            val result = repository.punchOut(emp.empCode, dateFormat.format(now), currentTime, photoBase64)
            // The sync runs with the returned record, so the sheet receives the punched-out
            // version including workHours.
            result.fold(
                onSuccess = { attendance ->
                    _uiMessage.value = "Punch Out Successful! Total Hours: ${attendance.workHours}"
                    
                    // Cloud automation
                    GoogleSheetSyncManager.syncAttendanceRecord(
                        getApplication(),
                        settings.value.googleSheetWebhookUrl,
                        attendance
                    )

                    onSuccess()
                },
                onFailure = { e ->
                    onError(e.localizedMessage ?: "Failed to punch out")
                }
            )
        }
    }

    /**
     * Errors surface only through uiMessage; onDone is not called on failure, so callers waiting
     * on it must also watch uiMessage.
     */
    fun setOrUpdateAttendance(empCode: String, empName: String, dateStr: String, status: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            repository.setOrUpdateAttendanceStatus(empCode, empName, dateStr, status).fold(
                onSuccess = {
                    _uiMessage.value = "Attendance updated for $empName ($status)"
                    onDone()
                },
                onFailure = { e ->
                    _uiMessage.value = "Error: ${e.localizedMessage}"
                }
            )
        }
    }

    // --- Database administrative tasks ---

    fun saveEmployee(employee: Employee, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            repository.saveEmployee(employee).fold(
                onSuccess = {
                    _uiMessage.value = "Employee saved: ${employee.name}"
                    onDone()
                },
                onFailure = { e -> _uiMessage.value = "Failed to save employee: ${e.localizedMessage}" }
            )
        }
    }

    fun deleteEmployee(empCode: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            repository.deleteEmployee(empCode).fold(
                onSuccess = {
                    _uiMessage.value = "Employee deleted"
                    onDone()
                },
                onFailure = { e -> _uiMessage.value = "Failed to delete: ${e.localizedMessage}" }
            )
        }
    }

    fun saveSettings(newSettings: ShopSettings, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            repository.saveSettings(newSettings).fold(
                onSuccess = {
                    _uiMessage.value = "Settings saved successfully"
                    onDone()
                },
                onFailure = { e -> _uiMessage.value = "Failed to save settings: ${e.localizedMessage}" }
            )
        }
    }

    // --- Approvals and advances ---

    fun submitApprovalRequest(request: ApprovalRequest, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            repository.submitApprovalRequest(request).fold(
                onSuccess = {
                    _uiMessage.value = "Request submitted for approval"
                    onDone()
                },
                onFailure = { e -> _uiMessage.value = "Failed to submit request: ${e.localizedMessage}" }
            )
        }
    }

    fun updateApprovalRequestStatus(requestId: String, status: String) {
        viewModelScope.launch {
            repository.updateApprovalRequestStatus(requestId, status).fold(
                onSuccess = {
                    _uiMessage.value = "Request marked as $status"
                },
                onFailure = { e -> _uiMessage.value = "Failed: ${e.localizedMessage}" }
            )
        }
    }

    fun addAdvance(advance: AdvanceRecord, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            repository.addAdvanceRecord(advance).fold(
                onSuccess = {
                    _uiMessage.value = "Advance recorded: ₹${advance.amount.toInt()}"
                    onDone()
                },
                onFailure = { e -> _uiMessage.value = "Failed to record advance: ${e.localizedMessage}" }
            )
        }
    }

    /**
     * Passes the employee code and amount with the record id; the repository receives all three
     * and no lookup of the record happens here.
     */
    fun clearAdvance(advanceId: String, empCode: String, amount: Double) {
        viewModelScope.launch {
            repository.clearAdvanceRecord(advanceId, empCode, amount).fold(
                onSuccess = {
                    _uiMessage.value = "Advance cleared"
                },
                onFailure = { e -> _uiMessage.value = "Failed: ${e.localizedMessage}" }
            )
        }
    }

    // Minutes late past shift start plus grace period
    private fun calculateLateMinutes(punchTime: String, shiftStartTime: String, graceMins: Int): Long {
        // Any parse failure or exception yields 0, so a malformed shift start or punch time
        // records the punch as on time.
        return try {
            val pDate = timeFormat.parse(punchTime)
            // Shift start is read with an hours-and-minutes pattern, unlike the punch time, which
            // carries seconds.
            val sDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            val sDate = sDateFormat.parse(shiftStartTime)
            if (pDate != null && sDate != null) {
                val punchCal = Calendar.getInstance().apply { time = pDate }
                val shiftCal = Calendar.getInstance().apply { time = sDate }
                
                // Only hour and minute count, so seconds are dropped: 09:15:59 becomes 555
                // minutes.
                val punchTotalMins = punchCal.get(Calendar.HOUR_OF_DAY) * 60 + punchCal.get(Calendar.MINUTE)
                // Grace is added to the shift start: a 09:00 shift with 10 grace minutes gives a
                // threshold of 550; a punch at 09:17:30 is 557, so 7 minutes late.
                val shiftTotalMins = shiftCal.get(Calendar.HOUR_OF_DAY) * 60 + shiftCal.get(Calendar.MINUTE) + graceMins
                // Strictly greater, so a punch anywhere within the threshold minute itself counts
                // as 0 late.
                if (punchTotalMins > shiftTotalMins) {
                    (punchTotalMins - shiftTotalMins).toLong()
                } else {
                    0L
                }
            } else 0L
        } catch (e: Exception) {
            0L
        }
    }
}
