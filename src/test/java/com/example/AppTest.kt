/*
 * Base class for the UI tests. Each test launches MainActivity through a Compose rule and reaches
 * the activity's ViewModel. It then works the screen through helpers that find, scroll to, click
 * and type into nodes by text. Every click waits for Compose to go idle, and texts() reads the
 * whole semantics tree for assertions and failure messages.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.model.ShopSettings
import com.example.ui.viewmodel.ShopAttendanceViewModel
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith

/** Runs MainActivity under Robolectric, as the app starts, with the seeded data of a fresh in-memory store. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up through the activity on each access, so tests share the instance the screen uses.
     */
    val viewModel: ShopAttendanceViewModel
        get() = ViewModelProvider(compose.activity)[ShopAttendanceViewModel::class.java]

    // FirebaseApp (and so the Firestore stand-in's store) outlives a test in Robolectric's sandbox.
    @After
    fun clearStore() = FirebaseApp.clearInstancesForTest()

    /** The index-th node that matches, scrolled into view (the screen is a phone's, 320 x 470 dp). */
    fun find(matcher: SemanticsMatcher, index: Int = 0): SemanticsNodeInteraction {
        // Scrolls each scrollable container toward the matcher until more than index matches
        // exist. A container without the node throws, and runCatching ignores that.
        val scrollables = compose.onAllNodes(hasScrollAction())
        for (i in scrollables.fetchSemanticsNodes().indices) {
            if (compose.onAllNodes(matcher).fetchSemanticsNodes().size > index) break
            runCatching { scrollables[i].performScrollToNode(matcher) }
        }
        // A final scroll brings the chosen node itself into view; its failure is ignored too.
        return compose.onAllNodes(matcher)[index].also { runCatching { it.performScrollTo() } }
    }

    fun find(text: String, index: Int = 0, substring: Boolean = false) = find(hasText(text, substring), index)

    fun click(matcher: SemanticsMatcher, index: Int = 0) {
        find(matcher, index).performClick()
        // Lets the next lookup see the UI after the click has taken effect.
        compose.waitForIdle()
    }

    fun click(text: String, index: Int = 0) = click(hasText(text), index)

    fun type(label: String, value: String) {
        find(label).performTextReplacement(value)
    }

    /** Every text on screen, dialogs included, in layout order. */
    fun texts(): List<String> {
        fun collect(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::collect)
        // Unmerged, so texts inside merged cards come out one by one; each root, dialogs included,
        // is walked.
        return compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::collect)
    }

    fun assertShown(text: String) {
        // Substring match; on failure the message lists every text on screen.
        find(text, substring = true).assertExists("\"$text\" not in ${texts()}")
    }

    fun saveSettings(settings: ShopSettings) {
        // Writes settings straight to the repository, bypassing the UI, then waits for the screen
        // to pick them up.
        runBlocking { viewModel.repository.saveSettings(settings) }
        compose.waitForIdle()
    }

    fun openAdmin(tab: String) {
        click("Admin Dashboard")
        // The PIN the login accepts, while HomeScreenTest shows empty and other PINs refused.
        type("Admin PIN", "2992")
        click("Login")
        click(tab)
    }
}
