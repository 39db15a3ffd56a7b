/*
 * Shows the company name, two counts passed in by the caller, and the ways into punch mode and the
 * admin dashboard. Punch mode opens at once. The admin route goes through a PIN dialog whose state
 * is reset each time it opens and which calls onNavigateToAdmin only when the typed PIN matches
 * settings.adminPin.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.ShopSettings
import com.example.ui.theme.EmeraldSuccess
import com.example.ui.theme.NavyPrimary
import com.example.ui.theme.RoseDanger
import com.example.ui.theme.TextSecondary

@Composable
fun HomeScreen(
    settings: ShopSettings,
    totalEmployees: Int,
    presentCount: Int,
    onNavigateToPunch: () -> Unit,
    onNavigateToAdmin: () -> Unit
) {
    // The dialog's state lives only in this composable, so it is lost on recreation.
    var showPinDialog by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(settings.companyName, color = NavyPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            StatCard("Active Employees", totalEmployees, NavyPrimary, Modifier.weight(1f))
            StatCard("Present Today", presentCount, EmeraldSuccess, Modifier.weight(1f))
        }
        Button(onClick = onNavigateToPunch, modifier = Modifier.fillMaxWidth()) {
            Text("Employee Punch In / Out")
        }
        OutlinedButton(
            onClick = {
                pin = ""
                pinError = null
                showPinDialog = true
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Admin Dashboard")
        }
    }

    if (showPinDialog) {
        AlertDialog(
            onDismissRequest = { showPinDialog = false },
            title = { Text("Admin Login") },
            text = {
                Column {
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { pin = it },
                        label = { Text("Admin PIN") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                    pinError?.let { Text(it, color = RoseDanger, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (pin.isNotEmpty() && pin == settings.adminPin) {
                        // Reached only for a non-empty PIN equal to settings.adminPin, so an empty
                        // adminPin admits no one.
                        showPinDialog = false
                        onNavigateToAdmin()
                    } else {
                        // The dialog stays open with the error under the field, and the typed PIN
                        // is kept.
                        pinError = "Incorrect admin PIN"
                    }
                }) { Text("Login") }
            },
            dismissButton = { TextButton(onClick = { showPinDialog = false }) { Text("Cancel") } }
        )
    }
}

/**
 * A large count over a small label, tinted with the given colour; the caller's modifier sets its
 * width.
 */
@Composable
private fun StatCard(label: String, value: Int, color: Color, modifier: Modifier) {
    Card(modifier = modifier) {
        Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("$value", color = color, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(label, color = TextSecondary, fontSize = 12.sp)
        }
    }
}
