/*
 * Renders one employee as a card row: a weighted text column with the employee's details on the
 * left and edit and delete icon buttons on the right. Nothing is changed here directly. Edit
 * writes into two MutableState holders that the caller owns and reacts to. Delete hands the
 * employee's empCode back through a callback. Content is an extension on ColumnScope, so it can
 * only be called inside a Column.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Employee
import com.example.ui.theme.NavyPrimary
import com.example.ui.theme.RoseDanger
import com.example.ui.theme.TextDark
import com.example.ui.theme.TextSecondary

/**
 * The two MutableState fields are shared with the caller; this class only writes them and never
 * reads them.
 */
internal class EmployeeCardContent(
    private val employee: Employee,
    private val onDeleteEmployee: (String) -> Unit,
    private val editingEmployee: MutableState<Employee?>,
    private val showAddDialog: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column the width left over after the button row, so long
            // text wraps instead of pushing the icons off the card.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = employee.name,
                    color = TextDark,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Code: ${employee.empCode} | PIN: ${employee.secretPin}",
                    color = TextSecondary,
                    fontSize = 12.sp
                )
                Text(
                    text = "${employee.designation} (${employee.department})",
                    color = NavyPrimary,
                    fontSize = 12.sp
                )
                // toInt() truncates toward zero, so a salary of 25999.9 shows as ₹25999; an empty
                // mobile string shows as N/A.
                Text(
                    text = "Salary: ₹${employee.monthlySalary.toInt()} | Mobile: ${employee.mobile.ifEmpty { "N/A" }}",
                    color = TextSecondary,
                    fontSize = 12.sp
                )
                // The advance line appears only for a strictly positive amount; 0.0 or a negative
                // value hides it.
                if (employee.advanceTaken > 0.0) {
                    Text(
                        text = "Advance: ₹${employee.advanceTaken.toInt()}",
                        color = RoseDanger,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            Row {
                // The add dialog's flag is raised, with editingEmployee carrying this card's
                // employee to whatever dialog the caller shows.
                IconButton(
                    onClick = {
                        editingEmployee.value = employee
                        showAddDialog.value = true
                    }
                ) {
                    Icon(Icons.Default.Edit, contentDescription = "Edit Employee", tint = NavyPrimary)
                }
                // Only empCode is passed, so the caller's callback does the actual removal.
                IconButton(onClick = { onDeleteEmployee(employee.empCode) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete Employee", tint = RoseDanger)
                }
            }
        }
    }
}
