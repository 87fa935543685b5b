/*
 * Drives the admin's users screen in Robolectric against the in-process server and checks the
 * server's own data after each step. Each test first puts accounts, invites or markers straight
 * into `server.s`. It then starts `MainActivity` through `openApp` and taps through the Polish
 * labels. Last, it polls the server's stores with `waitUntil`, since each change reaches the
 * server asynchronously. The helpers at the end find nodes by text and act on them through
 * semantics actions. `waitForText` waits up to 10 s, prints the semantics tree and throws
 * `AssertionError` when nothing matches; `tap`, `tapLast` and `setText` all build on it.
 */
package pl.solrerio.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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
import pl.solrerio.stub.MarkerRoutes
import pl.solrerio.stub.User

/** The users screen (Więcej → Użytkownicy) of an admin, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class UsersScreenTest {
    @get:Rule val server = TestServer()
    /**
     * The empty compose rule launches no activity of its own, so each test starts `MainActivity`
     * itself through `open`/`openApp`.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Account [name] with one phone joined through an invite; its device is called "Pixel". */
    private fun joined(name: String): User {
        val u = server.s.addUser(name)
        // The join body carries the invite's code and the device name, for example {"code":
        // <invite code>, "device": "Pixel"}.
        val body = JSONObject().put("code", AdminRoutes.invite(server.s, u).code).put("device", "Pixel").toString().toByteArray()
        // The token is null, so the join rests on the invite code alone. A status other than 200
        // in the first element of the result stops the test here, before any screen is opened.
        assertEquals(200, Api.requestAt(server.s.url, null, "POST", "/api/join", body).first)
        return u
    }

    /**
     * Every path starts from the "Więcej" menu: `open("Użytkownicy", "Zaproś")` taps "Więcej",
     * then "Użytkownicy", then "Zaproś".
     */
    private fun open(vararg path: String) = compose.openApp("Więcej", *path)

    /** The users screen searched for [name], with that account's card opened. */
    private fun openCard(name: String) {
        open("Użytkownicy")
        compose.waitForText("Szukaj (imię lub ID konta)").setText(name)
        // A card is picked only once some text containing "#" has appeared, so the search results
        // are listed by then.
        compose.waitForText("#", substring = true)
        // After `setText` the search field holds the same name and may itself match `hasText`, so
        // the last match is clicked.
        compose.onAllNodesWithText(name).onLast().performClick()
    }

    @Test
    fun listsAccountsWithTheirDevicesAndActivity() {
        joined("ala")
        openCard("ala")
        // `joined` linked exactly one phone, so the card shows "telefony: 1".
        compose.waitForText("telefony: 1", substring = true)
        compose.tap("Szczegóły")
        // "Pixel" is the device name that `joined` sent with the invite.
        compose.waitForText("Pixel", substring = true)
    }

    @Test
    fun createsAPersonAndShowsTheInvite() {
        open("Użytkownicy", "Zaproś")
        compose.waitForText(Copy.USER_LABEL).setText("Ola")
        compose.onNodeWithText("Gotowe").performClick()
        compose.waitForText("Zaproszenie: Ola")
        // `single()` throws unless exactly one invite exists, so a duplicate invite fails the
        // test.
        val code = AdminRoutes.data(server.s).invites.single().code
        compose.onNodeWithText("Kod: $code").assertExists()
        assertTrue(server.s.users.any { it.name == "Ola" })
    }

    @Test
    fun reissuesAndRevokesAnInvite() {
        // The account is added without joining, so it has no device and its card has no phone.
        val ala = server.s.addUser("ala")
        openCard("ala")
        compose.tapLast("Zaproś")
        compose.waitForText("Zaproszenie: ala")
        // Reissuing must leave one invite, and it must belong to ala.
        assertEquals(listOf(ala.id), AdminRoutes.data(server.s).invites.map { it.userId })
        compose.tap("Zamknij")
        compose.waitForText("Kod")
        compose.tapLast("Anuluj")
        // The revocation is checked on the server: the invite list has to become empty within 10
        // 000 ms.
        compose.waitUntil(10_000) { AdminRoutes.data(server.s).invites.isEmpty() }
    }

    @Test
    fun renamesBlocksAndUnblocks() {
        // `ala` is the server's own `User` object, so the `waitUntil` checks below read its `name`
        // and `disabled` fields directly.
        val ala = server.s.addUser("ala")
        openCard("ala")
        compose.tap("Nazwa")
        compose.waitForText(Copy.USER_LABEL).setText("Ala Nowak")
        compose.tap("Gotowe")
        compose.waitUntil(10_000) { ala.name == "Ala Nowak" }
        compose.tap("Zablokuj")
        compose.waitUntil(10_000) { ala.disabled }
        compose.tap("Odblokuj")
        compose.waitUntil(10_000) { !ala.disabled }
    }

    @Test
    fun setsThePasswordGrantsAdminAndLogsADeviceOut() {
        val ala = joined("ala")
        openCard("ala")
        compose.tap("Hasło")
        compose.waitForText("Nowe hasło")
        // The "Hasło" button and the password field both show "Hasło", so `hasSetTextAction`
        // narrows the match to the editable field.
        compose.onNode(hasSetTextAction() and hasText("Hasło")).setText("tajne123")
        compose.tap("Zapisz")
        compose.waitForText("Hasło zmienione")
        // `getValue` throws if the server keeps no account entry for ala; otherwise the saved
        // password must have left a non-null hash.
        assertTrue(AdminRoutes.data(server.s).accounts.getValue(ala.id).passwordHash != null)
        compose.tap("Szczegóły")
        compose.tap("Administrator")
        compose.tapLast("Usuń")
        compose.waitUntil(10_000) { ala.isAdmin }
        compose.tap("Wyloguj")
        compose.tapLast("Usuń")
        // The logout holds once no token on the server still maps to ala's id.
        compose.waitUntil(10_000) { server.s.tokens.values.none { it.id == ala.id } }
    }

    @Test
    fun transfersEverythingOfAnAccountToAnother() {
        val ala = joined("ala")
        val task = JSONObject().put("client_id", "z1").put("lat", 52.1).put("lon", 21.0).put("note", "Skrzynka")
        // The marker is posted with a fresh token for ala, so ala is its author before the
        // transfer.
        assertEquals(200, Api.requestAt(server.s.url, server.s.newToken(ala), "POST", "/api/markers", task.toString().toByteArray()).first)
        openCard("ala")
        compose.tap("Przekaż dane")
        compose.tap("Wszystko")
        compose.tap("Przekaż wszystko")
        compose.waitForText("WSZYSTKIE", substring = true)
        compose.tap("Przekaż")
        // The transfer holds once the only task on the server names the admin as its author.
        compose.waitUntil(10_000) { MarkerRoutes.data(server.s).tasks.single().author == server.admin.id }
    }

    @Test
    fun archivesThenPurgesAnAccount() {
        val ala = server.s.addUser("ala")
        openCard("ala")
        compose.tapLast("Usuń")
        compose.tap("Przekaż i do archiwum")
        // `?.` keeps the wait going while the account entry is absent, instead of throwing.
        compose.waitUntil(10_000) { AdminRoutes.data(server.s).accounts[ala.id]?.archivedAt != null }
        compose.tap("Usuń trwale")
        compose.waitForText("Trwale usunąć ala?")
        compose.tapLast("Usuń")
        // The purge holds once the user list no longer has ala's id.
        compose.waitUntil(10_000) { server.s.users.none { it.id == ala.id } }
    }
}

/** Starts the app as the launcher does (no screen state kept from another test) and taps through [path]. */
fun ComposeTestRule.openApp(vararg path: String): MainActivity {
    // `Kept.values` is cleared before the activity is built, so its first composition finds none
    // of it.
    Kept.values.clear()
    // `setup()` takes the activity through create, start and resume before `get()` returns it.
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The labels are tapped in order, and each tap waits up to 10 s for its label to appear.
    path.forEach { tap(it) }
    return a
}

/** Waits (up to 10 s) until no node shows [text]. */
fun ComposeTestRule.waitGone(text: String) = waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Waits (up to 10 s) until a node with [text] shows, then gives the first one. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    // `runCatching` catches the timeout from `waitUntil`. On failure the whole semantics tree is
    // printed to stdout, and the `AssertionError` keeps the timeout as its cause.
    runCatching { waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() } }
        .onFailure { println(onRoot().printToString()); throw AssertionError("no \"$text\" on screen", it) }
    // When several nodes match, the first is returned.
    return onAllNodesWithText(text, substring).onFirst()
}

/** Taps the first control with [text] through its click action, also where it lies outside the small test screen. */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    waitForText(text, substring).performSemanticsAction(SemanticsActions.OnClick)
}

/** Taps the last control with [text] (a card's or a dialog's where the screen has another above it). */
fun ComposeTestRule.tapLast(text: String) {
    // This call only waits; the node is then found again and the last match is taken.
    waitForText(text)
    onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick)
}

/** Replaces a field's text without focusing it (a focused field's cursor keeps Compose busy here). */
fun SemanticsNodeInteraction.setText(text: String) = performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
