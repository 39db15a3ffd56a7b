package com.example.data.model

// Shop Settings / Configuration
data class ShopSettings(
    val companyName: String = "My Store / Shop",
    val adminPin: String = "2992", // Master PIN for administrator access
    val shiftStartTime: String = "09:30", // 24h format
    val shiftEndTime: String = "19:30",
    val gracePeriodMinutes: Int = 15,
    val fullDayWorkingHours: Double = 8.0,
    val halfDayWorkingHours: Double = 4.0,
    val allowedPaidLeaves: Int = 2,
    val lateCutThreshold: Int = 3,
    val requireLivePhoto: Boolean = true,
    val activeMonthYear: String = "October 2026", // Current Monitored Period
    val googleSheetWebhookUrl: String = "" // Google Sheet sync webhook URL
)
