/*
 * Robolectric tests of MainActivity's start and sign-in flow, checking both the screen and the
 * "obrara_prefs" preferences. Each test creates its activity itself, through launchApp or
 * Robolectric, and the empty compose rule then drives that activity.
 */
package com.obrara.ai

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 4: start, sign in, the sign-in callback and sign out, through MainActivity. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A getter, so each use reads the preferences afresh.
     */
    private val prefs get() = app.getSharedPreferences("obrara_prefs", Context.MODE_PRIVATE)

    @Test fun startShowsSplashThenSignIn() {
        // With the clock frozen, the splash's 1500 ms delay waits for advanceTimeBy. Sign in must
        // therefore be absent before the 2000 ms advance and shown after it.
        rule.mainClock.autoAdvance = false
        Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.onNodeWithText("Obrara AI").assertIsDisplayed()
        rule.onNodeWithText("Sign in").assertDoesNotExist()
        rule.mainClock.advanceTimeBy(2000)
        rule.onNodeWithText("Sign in").assertIsDisplayed()
    }

    @Test fun signInOpensTheSignInPageInACustomTab() {
        rule.launchApp()
        rule.onNodeWithText("Sign in").performClick()
        // Robolectric records the intent the app started, and its link must be the exact sign-in
        // URL.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://auth.example/login?source=app", started.dataString)
    }

    @Test fun callbackAtLaunchAndOnNewIntentIsStoredAndKept() {
        val first = rule.launchApp(authLink("tok1", "Ann", "ann@x.org"))
        rule.onNodeWithText("Ann").assertIsDisplayed()
        assertEquals("tok1", prefs.getString("user_token", null))
        // A second callback through onNewIntent must replace the shown user and the stored email.
        first.newIntent(authIntent(authLink("tok2", "Bob", "bob@x.org")))
        rule.onNodeWithText("Bob").assertIsDisplayed()
        assertEquals("bob@x.org", prefs.getString("user_email", null))
        first.pause().stop().destroy()
        // A fresh launch with no link still shows Bob, so the signed-in user comes back from the
        // preferences.
        rule.launchApp()
        rule.onNodeWithText("Bob").assertIsDisplayed()
    }

    @Test fun signOutClearsPreferencesAndShowsSignIn() {
        rule.launchApp(authLink("tok1", "Ann", "ann@x.org"))
        rule.onNodeWithText("Sign out").performClick()
        rule.onNodeWithText("Sign in").assertIsDisplayed()
        // Sign out must empty the preferences, not just drop the token.
        assertTrue(prefs.all.isEmpty())
    }
}
