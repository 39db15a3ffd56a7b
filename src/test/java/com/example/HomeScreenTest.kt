/*
 * Checks the first screen and the admin PIN gate. Home's seeded figures are read as the text just
 * before each label. The gate refuses an empty or wrong PIN and opens the dashboard on the right
 * one.
 */
package com.example

import org.junit.Assert.assertEquals
import org.junit.Test

class HomeScreenTest : AppTest() {
    /** The start: also the README's way to see the app; it prints what Home shows. */
    @Test
    fun startShowsHomeWithSeededFigures() {
        val texts = texts()
        println("Home screen:\n" + texts.joinToString("\n") { "  $it" })
        assertEquals("My Store / Shop", texts[0])
        // Four seeded active employees, and nobody present because nobody has punched.
        assertEquals("4", texts[texts.indexOf("Active Employees") - 1])
        assertEquals("0", texts[texts.indexOf("Present Today") - 1])
    }

    @Test
    fun adminPinWrongOrEmptyStaysHomeRightOpensDashboard() {
        click("Admin Dashboard")
        click("Login")
        assertShown("Incorrect admin PIN")
        type("Admin PIN", "1111")
        click("Login")
        assertShown("Incorrect admin PIN")
        click("Cancel")
        assertShown("Present Today")
        openAdmin("Employees")
        assertShown("Rahul Sharma")
        assertEquals(false, texts().contains("Present Today"))
    }
}
