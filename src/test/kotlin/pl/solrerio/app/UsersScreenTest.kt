package pl.solrerio.app

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.solrerio.stub.AdminRoutes
import pl.solrerio.stub.User

/** The users screen (Więcej → Użytkownicy) of an admin, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UsersScreenTest {
    @get:Rule val server = TestServer()
    @get:Rule val compose = createEmptyComposeRule()

    /** Account [name] with one phone joined through an invite; its device is called "Pixel". */
    private fun joined(name: String): User {
        val u = server.s.addUser(name)
        val body = JSONObject().put("code", AdminRoutes.invite(server.s, u).code).put("device", "Pixel").toString().toByteArray()
        assertEquals(200, Api.requestAt(server.s.url, null, "POST", "/api/join", body).first)
        return u
    }

    private fun open(vararg path: String) {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForText("Więcej").performClick()
        path.forEach { compose.waitForText(it).performClick() }
    }

    /** The users screen searched for [name], with that account's card opened. */
    private fun openCard(name: String) {
        open("Użytkownicy")
        compose.waitForText("Szukaj (imię lub ID konta)").setText(name)
        compose.waitForText("#", substring = true)
        compose.onAllNodesWithText(name).onLast().performClick()
    }

    @Test
    fun listsAccountsWithTheirDevicesAndActivity() {
        joined("ala")
        openCard("ala")
        compose.waitForText("telefony: 1", substring = true)
        compose.tap("Szczegóły")
        compose.waitForText("Pixel", substring = true)
    }

    @Test
    fun createsAPersonAndShowsTheInvite() {
        open("Użytkownicy", "Zaproś")
        compose.waitForText(Copy.USER_LABEL).setText("Ola")
        compose.onNodeWithText("Gotowe").performClick()
        compose.waitForText("Zaproszenie: Ola")
        val code = AdminRoutes.data(server.s).invites.single().code
        compose.onNodeWithText("Kod: $code").assertExists()
        assertTrue(server.s.users.any { it.name == "Ola" })
    }
}

/** Waits (up to 10 s) until a node with [text] shows, then gives the first one. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    runCatching { waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() } }
        .onFailure { println(onRoot().printToString()); throw AssertionError("no \"$text\" on screen", it) }
    return onAllNodesWithText(text, substring).onFirst()
}

/** Taps the first control with [text] through its click action, also where it lies outside the small test screen. */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    waitForText(text, substring).performSemanticsAction(SemanticsActions.OnClick)
}

/** Replaces a field's text without focusing it (a focused field's cursor keeps Compose busy here). */
fun SemanticsNodeInteraction.setText(text: String) = performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
