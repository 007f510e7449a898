package com.obrara.ai

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * The start: does the host's part, as Android would. It creates MainActivity (with the sign-in site's deep link
 * when a token is given), lets the splash finish, and prints the texts the screen shows.
 *   mvn -q test -Dtest=Start [-Dtoken=T -Dusername=N -Demail=E]
 */
@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val token = System.getProperty("token")
        rule.launchApp(token?.let { authLink(it, System.getProperty("username") ?: "", System.getProperty("email") ?: "") })
        println(rule.screenText())
    }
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

fun ComposeTestRule.screenText(): String =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .joinToString("\n") { it.config[SemanticsProperties.Text].joinToString(" ") }
