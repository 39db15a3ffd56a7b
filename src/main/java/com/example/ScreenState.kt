/*
 * Names the three screens that AppContent switches between.
 */
package com.example

enum class ScreenState {
    HOME,
    PUNCH_MODE,
    ADMIN_DASHBOARD
}
