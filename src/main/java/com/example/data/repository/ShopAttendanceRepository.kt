/*
 * Stores and reads a shop's staff data in Firestore: employees, one attendance record per employee
 * per day, approval requests, salary advances and a single settings document. Reads are
 * callbackFlow functions that attach a snapshot listener, map each snapshot to model objects and
 * remove the listener when collection stops. Writes are suspend functions that await the Firestore
 * task and return a Result, logging any exception through FirestoreErrorHandler first. Attendance
 * document ids are built from the employee code and the date, so punchIn, punchOut,
 * setOrUpdateAttendanceStatus and approval resolution all address the same document for one
 * employee-day. The Firestore instance is created lazily on the first use of any collection.
 */
package com.example.data.repository

import android.content.Context
import com.example.R
import com.example.data.model.AdvanceRecord
import com.example.data.model.ApprovalRequest
import com.example.data.model.DailyAttendance
import com.example.data.model.Employee
import com.example.data.model.ShopSettings
import com.example.data.remote.FirestoreErrorHandler
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Keeps the context only to set up Firebase and read the database id resource; no Firestore work
 * happens until a method first touches a collection or the settings document.
 */
class ShopAttendanceRepository(private val context: Context) {

    // Lazy modular loading of Firestore with dynamic named database support
    private val firestore: FirebaseFirestore by lazy {
        // If no FirebaseApp is registered for this context, one is initialized; initializeApp
        // returns null when default options cannot be loaded, and getInstance is then tried
        // instead.
        val app = try {
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context) ?: FirebaseApp.getInstance()
            } else {
                FirebaseApp.getInstance()
            }
        } catch (e: Exception) {
            // Fallback: try to initialize again, else use the existing instance
            try {
                FirebaseApp.initializeApp(context) ?: FirebaseApp.getInstance()
            } catch (fallback: Exception) {
                // If this call throws too, the exception leaves the lazy block, and Kotlin's lazy
                // will run the initializer again on the next access.
                FirebaseApp.getInstance()
            }
        }

        // A missing string resource throws and is caught here, and the empty result selects the
        // default database below.
        val databaseId = try {
            context.getString(R.string.firestore_database_id)
        } catch (e: Exception) {
            ""
        }

        // Both an empty id and the literal "default" open the default database; any other value is
        // treated as the name of a separate database.
        if (databaseId.isNotEmpty() && databaseId != "default") {
            try {
                FirebaseFirestore.getInstance(app, databaseId)
            } catch (e: Exception) {
                // If the named database cannot be opened, the default database is used instead, so
                // reads and writes may silently go there.
                FirebaseFirestore.getInstance(app)
            }
        } else {
            FirebaseFirestore.getInstance(app)
        }
    }

    /**
     * Each collection reference is lazy, so its first access is what forces the Firestore setup
     * above.
     */
    private val employeesCollection: CollectionReference by lazy { firestore.collection("employees") }
    private val attendanceCollection: CollectionReference by lazy { firestore.collection("attendance_records") }
    private val approvalRequestsCollection: CollectionReference by lazy { firestore.collection("approval_requests") }
    private val advanceRecordsCollection: CollectionReference by lazy { firestore.collection("advance_records") }
    /**
     * All settings reads and writes share this one fixed document.
     */
    private val settingsDoc: DocumentReference by lazy { firestore.collection("shop_settings").document("default_settings") }

    /**
     * Real-time listener for Employees list
     */
    fun observeEmployees(): Flow<List<Employee>> = callbackFlow {
        // On a listener error an empty list is sent and the listener stays attached, so collectors
        // cannot tell a failure from an empty collection.
        val listenerRegistration = employeesCollection.addSnapshotListener { snapshots, error ->
            if (error != null) {
                FirestoreErrorHandler.logError("observeEmployees", error)
                trySend(emptyList())
                return@addSnapshotListener
            }
            if (snapshots != null) {
                // Each snapshot emits the whole current list, not a diff; documents that
                // deserialize to null are dropped by mapNotNull.
                val list = snapshots.documents.mapNotNull { doc ->
                    doc.toObject(Employee::class.java)
                }
                trySend(list)
            }
        }
        // awaitClose keeps the flow open until the collector cancels, then detaches the listener.
        awaitClose { listenerRegistration.remove() }
    }

    /**
     * Real-time listener for today's attendance records
     */
    fun observeTodayAttendance(todayDate: String): Flow<List<DailyAttendance>> = callbackFlow {
        // The filter is an exact string match on the stored date field, so todayDate must use the
        // same format the punch methods store.
        val listenerRegistration = attendanceCollection.whereEqualTo("date", todayDate)
            .addSnapshotListener { snapshots, error ->
                if (error != null) {
                    FirestoreErrorHandler.logError("observeTodayAttendance", error)
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                if (snapshots != null) {
                    val list = snapshots.documents.mapNotNull { doc ->
                        doc.toObject(DailyAttendance::class.java)
                    }
                    trySend(list)
                }
            }
        awaitClose { listenerRegistration.remove() }
    }

    /**
     * Real-time listener for the attendance records of a given date
     */
    fun observeAttendanceForDate(dateStr: String): Flow<List<DailyAttendance>> = callbackFlow {
        // Runs the same exact-match query as observeTodayAttendance and differs only in its log
        // tag.
        val listenerRegistration = attendanceCollection.whereEqualTo("date", dateStr)
            .addSnapshotListener { snapshots, error ->
                if (error != null) {
                    FirestoreErrorHandler.logError("observeAttendanceForDate", error)
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                if (snapshots != null) {
                    val list = snapshots.documents.mapNotNull { doc ->
                        doc.toObject(DailyAttendance::class.java)
                    }
                    trySend(list)
                }
            }
        awaitClose { listenerRegistration.remove() }
    }

    /**
     * Real-time listener for all attendance records
     */
    fun observeAllAttendanceRecords(): Flow<List<DailyAttendance>> = callbackFlow {
        // Listens to the whole collection, so every record for every date and employee is re-sent
        // on each change.
        val listenerRegistration = attendanceCollection.addSnapshotListener { snapshots, error ->
            if (error != null) {
                FirestoreErrorHandler.logError("observeAllAttendanceRecords", error)
                trySend(emptyList())
                return@addSnapshotListener
            }
            if (snapshots != null) {
                val list = snapshots.documents.mapNotNull { doc ->
                    doc.toObject(DailyAttendance::class.java)
                }
                trySend(list)
            }
        }
        awaitClose { listenerRegistration.remove() }
    }

    /**
     * Real-time listener for approval/leave requests
     */
    fun observeApprovalRequests(): Flow<List<ApprovalRequest>> = callbackFlow {
        // Listens to every request regardless of status; collectors filter pending, approved or
        // other statuses themselves.
        val listenerRegistration = approvalRequestsCollection.addSnapshotListener { snapshots, error ->
            if (error != null) {
                FirestoreErrorHandler.logError("observeApprovalRequests", error)
                trySend(emptyList())
                return@addSnapshotListener
            }
            if (snapshots != null) {
                val list = snapshots.documents.mapNotNull { doc ->
                    doc.toObject(ApprovalRequest::class.java)
                }
                trySend(list)
            }
        }
        awaitClose { listenerRegistration.remove() }
    }

    /**
     * Real-time listener for advances
     */
    fun observeAdvances(): Flow<List<AdvanceRecord>> = callbackFlow {
        // Emits every advance record; cleared advances are deleted by clearAdvanceRecord and so
        // drop out of later lists.
        val listenerRegistration = advanceRecordsCollection.addSnapshotListener { snapshots, error ->
            if (error != null) {
                FirestoreErrorHandler.logError("observeAdvances", error)
                trySend(emptyList())
                return@addSnapshotListener
            }
            if (snapshots != null) {
                val list = snapshots.documents.mapNotNull { doc ->
                    doc.toObject(AdvanceRecord::class.java)
                }
                trySend(list)
            }
        }
        awaitClose { listenerRegistration.remove() }
    }

    /**
     * Real-time listener for shop settings
     */
    fun observeSettings(): Flow<ShopSettings> = callbackFlow {
        // Unlike the list listeners, this one always emits a value: an error, a missing document
        // and a failed mapping each produce a default ShopSettings.
        val listenerRegistration = settingsDoc.addSnapshotListener { snapshot, error ->
            if (error != null) {
                FirestoreErrorHandler.logError("observeSettings", error)
                trySend(ShopSettings())
                return@addSnapshotListener
            }
            if (snapshot != null && snapshot.exists()) {
                val settings = snapshot.toObject(ShopSettings::class.java) ?: ShopSettings()
                trySend(settings)
            } else {
                trySend(ShopSettings())
            }
        }
        awaitClose { listenerRegistration.remove() }
    }

    /**
     * Suspend functions for writes
     */
    suspend fun saveEmployee(employee: Employee): Result<Unit> {
        return try {
            // The employee code is the document id, so saving twice with one code updates a single
            // document; merge keeps stored fields that Employee does not carry.
            employeesCollection.document(employee.empCode).set(employee, SetOptions.merge()).await()
            Result.success(Unit)
        } catch (e: Exception) {
            FirestoreErrorHandler.logError("saveEmployee", e)
            Result.failure(e)
        }
    }

    suspend fun deleteEmployee(empCode: String): Result<Unit> {
        return try {
            // Only the employee document is removed; their attendance records and advances stay in
            // their collections.
            employeesCollection.document(empCode).delete().await()
            Result.success(Unit)
        } catch (e: Exception) {
            FirestoreErrorHandler.logError("deleteEmployee", e)
            Result.failure(e)
        }
    }

    suspend fun saveSettings(settings: ShopSettings): Result<Unit> {
        return try {
            // Merge writes every property of settings but leaves stored fields that ShopSettings
            // does not declare.
            settingsDoc.set(settings, SetOptions.merge()).await()
            Result.success(Unit)
        } catch (e: Exception) {
            FirestoreErrorHandler.logError("saveSettings", e)
            Result.failure(e)
        }
    }

    suspend fun punchIn(
        emp: Employee,
        dateStr: String,
        timeStr: String,
        photoBase64: String,
        lateMinutes: Long
    ): Result<DailyAttendance> {
        return try {
            // Slashes become dashes because a slash would add path segments; code "EMP01" with a
            // date in dd/MM/yyyy form gives "EMP01_dd-MM-yyyy".
            val docId = "${emp.empCode}_${dateStr.replace("/", "-")}"
            val doc = attendanceCollection.document(docId).get().await()
            
            // A repeat punch-in keeps the first time and any non-zero lateMinutes, turns only
            // status "A" into "P" (so "HD" or "L" stay), and replaces the selfie only when a new
            // one was sent.
            val record = if (doc.exists()) {
                val existing = doc.toObject(DailyAttendance::class.java) ?: DailyAttendance()
                existing.copy(
                    punchIn = if (existing.punchIn.isEmpty()) timeStr else existing.punchIn,
                    lateMinutes = if (existing.lateMinutes == 0L) lateMinutes else existing.lateMinutes,
                    status = if (existing.status == "A") "P" else existing.status,
                    photoSelfie = if (photoBase64.isNotEmpty()) photoBase64 else existing.photoSelfie
                )
            } else {
                // A first punch-in creates a present record with empty punch-out and work hours,
                // to be filled by punchOut.
                DailyAttendance(
                    recordId = docId,
                    empCode = emp.empCode,
                    empName = emp.name,
                    date = dateStr,
                    punchIn = timeStr,
                    punchOut = "",
                    workHours = "",
                    lateMinutes = lateMinutes,
                    status = "P",
                    photoSelfie = photoBase64
                )
            }
            
            attendanceCollection.document(docId).set(record, SetOptions.merge()).await()
            // The record returned is the one just written, not a fresh read from Firestore.
            Result.success(record)
        } catch (e: Exception) {
            FirestoreErrorHandler.logError("punchIn", e)
            Result.failure(e)
        }
    }

    suspend fun punchOut(
        empCode: String,
        dateStr: String,
        timeStr: String,
        photoBase64: String
    ): Result<DailyAttendance> {
        return try {
            val docId = "${empCode}_${dateStr.replace("/", "-")}"
            val doc = attendanceCollection.document(docId).get().await()
            
            // This failure is returned before the catch block, so it is not passed to the error
            // logger.
            if (!doc.exists()) {
                return Result.failure(Exception("Punch In record not found for today. Please punch in first."))
            }
            
            val existing = doc.toObject(DailyAttendance::class.java) ?: DailyAttendance()
            // Work hours come from the stored punch-in; a record made manually with an empty
            // punch-in makes the parse fail and workHours becomes empty.
            val workHours = calculateWorkHours(existing.punchIn, timeStr)
            
            // Every call overwrites the previous punch-out time, hours and photo, so the last
            // punch-out of the day wins.
            val updated = existing.copy(
                punchOut = timeStr,
                workHours = workHours,
                punchOutPhoto = photoBase64
            )
            
            attendanceCollection.document(docId).set(updated, SetOptions.merge()).await()
            Result.success(updated)
        } catch (e: Exception) {
            FirestoreErrorHandler.logError("punchOut", e)
            Result.failure(e)
        }
    }

    suspend fun setOrUpdateAttendanceStatus(
        empCode: String,
        empName: String,
        dateStr: String,
        status: String
    ): Result<Unit> {
        return try {
            val docId = "${empCode}_${dateStr.replace("/", "-")}"
            val docRef = attendanceCollection.document(docId)
            val doc = docRef.get().await()
            
            if (doc.exists()) {
                // For an existing record only status and manualStatus change; punch times, hours
                // and photos are left as they are.
                docRef.update(mapOf("status" to status, "manualStatus" to true)).await()
            } else {
                // New records get fixed times: "P" gets 09:30:00 to 19:30:00, "HD" gets 09:30:00
                // to 14:00:00, and any other status such as "A" or "L" gets empty times.
                val punchIn = if (status == "P" || status == "HD") "09:30:00" else ""
                val punchOut = if (status == "P") "19:30:00" else if (status == "HD") "14:00:00" else ""
                // These hour strings are written literally; calculateWorkHours would format the
                // same "P" span as "10h 0m", without the zero padding.
                val workHours = if (status == "P") "10h 00m" else if (status == "HD") "4h 30m" else ""
                
                val newRecord = DailyAttendance(
                    recordId = docId,
                    empCode = empCode,
                    empName = empName,
                    date = dateStr,
                    punchIn = punchIn,
                    punchOut = punchOut,
                    workHours = workHours,
                    lateMinutes = 0L,
                    status = status,
                    manualStatus = true
                )
                // A plain set replaces the whole document, which is only reached when no record
                // exists for that day.
                docRef.set(newRecord).await()
            }
            Result.success(Unit)
        } catch (e: Exception) {
            FirestoreErrorHandler.logError("setOrUpdateAttendanceStatus", e)
            Result.failure(e)
        }
    }

    suspend fun submitApprovalRequest(request: ApprovalRequest): Result<Unit> {
        return try {
            // A blank id is replaced with a millisecond timestamp, for example
            // "REQ_1700000000000"; a non-blank id is kept, so resubmitting one id rewrites that
            // request.
            val id = if (request.requestId.isEmpty()) "REQ_${System.currentTimeMillis()}" else request.requestId
            val updated = request.copy(requestId = id)
            // Without merge, an existing request with this id is fully replaced by the new object.
            approvalRequestsCollection.document(id).set(updated).await()
            Result.success(Unit)
        } catch (e: Exception) {
            FirestoreErrorHandler.logError("submitApprovalRequest", e)
            Result.failure(e)
        }
    }

    suspend fun updateApprovalRequestStatus(requestId: String, newStatus: String): Result<Unit> {
        return try {
            val docRef = approvalRequestsCollection.document(requestId)
            val doc = docRef.get().await()
            // An unknown request id is reported as success and nothing is changed.
            if (!doc.exists()) return Result.success(Unit)
            
            // The request is read before its status changes so its type, employee, date and
            // requested times can drive the attendance step.
            val requestObj = doc.toObject(ApprovalRequest::class.java)
            // The status is saved first; if the attendance step below fails, the new status stays
            // stored while the method still returns a failure.
            docRef.update("status", newStatus).await()
            
            // Auto resolve attendance
            if (newStatus == "APPROVED" && requestObj != null) {
                if (requestObj.requestType == "LEAVE") {
                    // getOrThrow turns a failed nested write into an exception, so it is logged
                    // under both method tags and returned as this call's failure.
                    setOrUpdateAttendanceStatus(requestObj.empCode, requestObj.empName, requestObj.date, "L").getOrThrow()
                } else if (requestObj.requestType == "MISSED_PUNCH") {
                    // The attendance id uses the same code-and-date formula as punchIn, so an
                    // approved missed punch lands on that day's existing record if there is one.
                    val attDocId = "${requestObj.empCode}_${requestObj.date.replace("/", "-")}"
                    // Empty requested times fall back to the same defaults
                    // setOrUpdateAttendanceStatus uses for status "P".
                    val punchIn = if (requestObj.punchInRequested.isEmpty()) "09:30:00" else requestObj.punchInRequested
                    val punchOut = if (requestObj.punchOutRequested.isEmpty()) "19:30:00" else requestObj.punchOutRequested
                    // With both defaults this yields "10h 0m"; a requested out time earlier than
                    // the in time wraps past midnight inside calculateWorkHours.
                    val workHours = calculateWorkHours(punchIn, punchOut)
                    val record = DailyAttendance(
                        recordId = attDocId,
                        empCode = requestObj.empCode,
                        empName = requestObj.empName,
                        date = requestObj.date,
                        punchIn = punchIn,
                        punchOut = punchOut,
                        workHours = workHours,
                        status = "P",
                        manualStatus = true
                    )
                    // Only the fields set above are written, so a stored selfie and late minutes stay.
                    attendanceCollection.document(attDocId).set(record, SetOptions.mergeFields(
                        "recordId", "empCode", "empName", "date", "punchIn", "punchOut", "workHours", "status", "manualStatus"
                    )).await()
                }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            FirestoreErrorHandler.logError("updateApprovalRequestStatus", e)
            Result.failure(e)
        }
    }

    suspend fun addAdvanceRecord(advance: AdvanceRecord): Result<Unit> {
        return try {
            // Blank ids get a timestamp id such as "ADV_1700000000000"; a given id overwrites any
            // advance already stored under it.
            val id = if (advance.advanceId.isEmpty()) "ADV_${System.currentTimeMillis()}" else advance.advanceId
            val adv = advance.copy(advanceId = id)
            // The advance is saved before the employee total, so if the later steps throw, the
            // advance document stays while the call reports failure.
            advanceRecordsCollection.document(id).set(adv).await()
            
            // Update employee pending advances
            val empDoc = employeesCollection.document(advance.empCode).get().await()
            // If the employee document is missing or cannot be mapped, the advance is still saved
            // and the call succeeds without changing any total.
            if (empDoc.exists()) {
                val emp = empDoc.toObject(Employee::class.java)
                if (emp != null) {
                    // The total is read, added to and written back, for example 1500.0 taken plus
                    // a 500.0 advance stores 2000.0.
                    val updatedPending = emp.advanceTaken + advance.amount
                    employeesCollection.document(advance.empCode).update("advanceTaken", updatedPending).await()
                }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            FirestoreErrorHandler.logError("addAdvanceRecord", e)
            Result.failure(e)
        }
    }

    suspend fun clearAdvanceRecord(advanceId: String, empCode: String, amount: Double): Result<Unit> {
        return try {
            // The advance is deleted before the total is reduced, and the amount subtracted is the
            // caller's argument, not a value read from the deleted record.
            advanceRecordsCollection.document(advanceId).delete().await()
            
            // Reduce pending advance
            val empDoc = employeesCollection.document(empCode).get().await()
            if (empDoc.exists()) {
                val emp = empDoc.toObject(Employee::class.java)
                if (emp != null) {
                    // The total never goes below zero: 500.0 taken minus 800.0 cleared stores 0.0,
                    // not -300.0.
                    val updated = (emp.advanceTaken - amount).coerceAtLeast(0.0)
                    employeesCollection.document(empCode).update("advanceTaken", updated).await()
                }
            }
            Result.success(Unit)
        } catch (e: Exception) {
            FirestoreErrorHandler.logError("clearAdvanceRecord", e)
            Result.failure(e)
        }
    }

    // Initialize seed data if empty
    suspend fun seedInitialDataIfEmpty() {
        try {
            // One document is enough to show the employees collection is non-empty, so only one is
            // fetched.
            val existingEmps = employeesCollection.limit(1).get().await()
            // Seeding writes the settings, so their document marks a store already seeded.
            if (!existingEmps.isEmpty || settingsDoc.get().await().exists()) return // Already seeded
            
            // Four sample employees with codes EMP01 to EMP04 are written; two start with a
            // non-zero advanceTaken so the advance screens have data.
            val seedEmployees = listOf(
                Employee(
                    empCode = "EMP01",
                    secretPin = "1234",
                    name = "Rahul Sharma",
                    department = "Counter Sales",
                    designation = "Senior Sales Executive",
                    mobile = "9876543210",
                    monthlySalary = 18000.0,
                    joiningDate = "01/01/2024",
                    advanceTaken = 1500.0
                ),
                Employee(
                    empCode = "EMP02",
                    secretPin = "1234",
                    name = "Amit Verma",
                    department = "Stock & Inventory",
                    designation = "Store Keeper",
                    mobile = "9812345678",
                    monthlySalary = 14000.0,
                    joiningDate = "15/02/2024",
                    advanceTaken = 0.0
                ),
                Employee(
                    empCode = "EMP03",
                    secretPin = "1234",
                    name = "Priya Singh",
                    department = "Billing & Accounts",
                    designation = "Cashier",
                    mobile = "9988776655",
                    monthlySalary = 16000.0,
                    joiningDate = "10/03/2024",
                    advanceTaken = 500.0
                ),
                Employee(
                    empCode = "EMP04",
                    secretPin = "1234",
                    name = "Vikas Kumar",
                    department = "Delivery & Support",
                    designation = "Delivery Associate",
                    mobile = "9123456789",
                    monthlySalary = 12000.0,
                    joiningDate = "05/04/2024",
                    advanceTaken = 0.0
                )
            )
            
            // Writes run one at a time; if one fails, the earlier ones stay and the settings
            // document is never written, while the next run still stops because employees now
            // exist.
            for (emp in seedEmployees) {
                employeesCollection.document(emp.empCode).set(emp).await()
            }
            
            // Default settings are written last, after all employees.
            settingsDoc.set(ShopSettings()).await()
        } catch (e: Exception) {
            // Errors are only logged; callers get no result and cannot tell whether seeding
            // happened.
            FirestoreErrorHandler.logError("seedInitialDataIfEmpty", e)
        }
    }

    /**
     * Returns hours and minutes between two "HH:mm:ss" strings, or an empty string when either
     * cannot be parsed.
     */
    private fun calculateWorkHours(punchIn: String, punchOut: String): String {
        return try {
            // A new formatter is built on each call; strings of any other shape, including empty
            // ones, throw and end in the catch below.
            val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val d1 = sdf.parse(punchIn)
            val d2 = sdf.parse(punchOut)
            if (d1 != null && d2 != null) {
                // Both times parse onto the same base day, so the difference is their gap in
                // milliseconds.
                var diff = d2.time - d1.time
                // A negative gap means the shift crossed midnight: in 22:00:00 and out 02:00:00
                // give -20h, plus 24h is 4h, shown as "4h 0m".
                if (diff < 0) diff += 24 * 3600 * 1000
                val hrs = diff / (1000 * 60 * 60)
                // Minutes are the remainder after whole hours and are not zero-padded, so 9h 5m
                // prints as "9h 5m".
                val mins = (diff / (1000 * 60)) % 60
                "${hrs}h ${mins}m"
            } else ""
        } catch (e: Exception) {
            ""
        }
    }
}
