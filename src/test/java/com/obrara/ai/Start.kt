package com.obrara.ai

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.ChatApiStandIn
import java.util.concurrent.TimeUnit

/**
 * The start: does the host's part, as Android would. It starts the chat API stand-in and points apiBase at it,
 * creates MainActivity (with the sign-in site's deep link when a token is given), lets the splash finish, and
 * prints the texts the screen shows. With -Dsay it then taps New chat, sends that text, and prints the chat and home.
 *   mvn -q test -Dtest=Start [-Dtoken=T -Dusername=N -Demail=E] [-Dsay=TEXT] [-Dlimit=DAILY_MESSAGES]
 */
@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        ChatApiStandIn(System.getProperty("limit")?.toInt() ?: 50).use { api ->
            System.setProperty("obrara.apiBase", api.url)
            val token = System.getProperty("token")
            rule.launchApp(token?.let { authLink(it, System.getProperty("username") ?: "", System.getProperty("email") ?: "") })
            rule.awaitIdle { true }
            println(rule.screenText())
            val say = System.getProperty("say") ?: return
            rule.onNodeWithText("New chat").performClick()
            rule.onNodeWithText("Message").performTextInput(say)
            rule.onNodeWithText("Send").performClick()
            rule.awaitIdle { rule.onAllNodesWithText("Stop").fetchSemanticsNodes().isEmpty() }
            println("\n-- chat --\n" + rule.screenText())
            rule.onNodeWithText("Back").performClick()
            rule.awaitIdle { true }
            println("\n-- home --\n" + rule.screenText())
        }
    }
}

/** Lets the app's network replies and typing run, up to ten seconds, until [done]. */
fun ComposeTestRule.awaitIdle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    do {
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
        waitForIdle()
    } while (!done() && System.currentTimeMillis() < end)
}

fun authLink(token: String, name: String, email: String): String =
    Uri.Builder().scheme("kyrexiapp").authority("auth").appendQueryParameter("token", token)
        .appendQueryParameter("username", name).appendQueryParameter("email", email).build().toString()

/** Creates MainActivity, with [link] as its intent's data when given, and lets the splash finish. */
fun ComposeTestRule.launchApp(link: String? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, authIntent(link)).setup().also { mainClock.advanceTimeBy(2000) }

fun authIntent(link: String?) = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply {
    if (link != null) setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
}

/** The texts the screen shows, an image as its description in brackets. */
fun ComposeTestRule.screenText(): String =
    onAllNodes(SemanticsMatcher.keyIsDefined(Text) or SemanticsMatcher.keyIsDefined(ContentDescription)).fetchSemanticsNodes()
        .joinToString("\n") { (it.config.getOrNull(Text) ?: it.config[ContentDescription].map { d -> "[$d]" }).joinToString(" ") }
