/*
 * End-to-end tests that drive MainActivity's UI while a ChatApiStandIn on a local port answers its
 * calls. Each test gets a new instance, hence an empty server with Ann signed in by signInAnn; the
 * server stops afterwards. The send helper types, taps Send and waits for the reply to finish.
 * signIn switches the user through onNewIntent.
 */
package com.obrara.ai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.ChatApiStandIn
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Jobs 5 to 9 through MainActivity, ChatViewModel and the chat API stand-in. */
@RunWith(AndroidJUnit4::class)
class ChatTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val api = ChatApiStandIn().also { System.setProperty("obrara.apiBase", it.url) }
    private lateinit var app: ActivityController<MainActivity>

    @Before fun signInAnn() {
        app = rule.launchApp(authLink("ann-token", "Ann", "ann@x.org"))
    }

    @After fun stop() = api.close()

    /**
     * Counting nodes gives false for missing text instead of failing an assertion.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun send(text: String) {
        rule.onNodeWithText("Message").performTextInput(text)
        rule.onNodeWithText("Send").performClick()
        // Stop shows only while a reply generates, so its absence marks the end of the stream.
        rule.awaitIdle { !shown("Stop") }
    }

    private fun signIn(token: String, name: String) {
        app.newIntent(authIntent(authLink(token, name, "$name@x.org")))
        rule.awaitIdle { !shown("New chat") || shown(name) }
    }

    /**
     * The server titles a chat with the first five words of its first message. Each user's home
     * must list only that user's title, and this must still hold after switching back.
     */
    @Test fun newChatsListForTheirUserOnly() {
        rule.onNodeWithText("New chat").performClick()
        send("hello from ann")
        rule.onNodeWithText("You said: hello from ann").assertExists()
        rule.onNodeWithText("Back").performClick()
        rule.awaitIdle { shown("hello from ann") }
        signIn("bob-token", "Bob")
        rule.onNodeWithText("New chat").performClick()
        send("bob asks")
        rule.onNodeWithText("Back").performClick()
        rule.awaitIdle { shown("bob asks") }
        rule.onNodeWithText("hello from ann").assertDoesNotExist()
        signIn("ann-token", "Ann")
        rule.awaitIdle { shown("hello from ann") }
        rule.onNodeWithText("bob asks").assertDoesNotExist()
    }

    @Test fun anAttachedImageGoesOutAndShowsWhenTheChatIsOpened() {
        rule.onNodeWithText("New chat").performClick()
        rule.onNodeWithText("Send").performClick()
        // Send with an empty field and nothing attached must not start a reply.
        rule.onNodeWithText("Thinking…").assertDoesNotExist()
        rule.onNodeWithText("Attach").performClick()
        val png = File.createTempFile("pick", ".png").apply { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", this) }
        // The picker's launch is recorded as an ACTION_GET_CONTENT intent started for a result.
        // receiveResult then feeds the temporary PNG's uri back to the launcher's callback.
        val picker = shadowOf(app.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(app.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        rule.awaitIdle { true }
        // The preview appears before sending, under the "Image" description that Base64Image
        // gives.
        rule.onNodeWithContentDescription("Image").assertExists()
        send("look")
        rule.onNodeWithText("Back").performClick()
        rule.awaitIdle { shown("look") }
        rule.onNodeWithText("look").performClick()
        // The image loads from the stand-in after the history shows.
        rule.awaitIdle { shown("You said: look") && rule.onAllNodesWithContentDescription("Image").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Image").assertExists()
    }

    @Test fun stopEndsTheReplyAndDropsThePlaceholder() {
        rule.onNodeWithText("New chat").performClick()
        rule.onNodeWithText("Message").performTextInput("tell me")
        rule.onNodeWithText("Send").performClick()
        rule.onNodeWithText("Thinking…").assertExists()
        // This is tapped during the server's 500 ms pause, before any reply text has come.
        rule.onNodeWithText("Stop").performClick()
        rule.awaitIdle { true }
        rule.onNodeWithText("Thinking…").assertDoesNotExist()
        rule.onNodeWithText("Send").assertExists()
    }
}
