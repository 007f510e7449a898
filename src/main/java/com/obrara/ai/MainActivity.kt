/*
 * Restores the saved login state from shared preferences into Compose state, shows a full-page
 * splash, and then shows the main content wired to login and logout actions. Login opens a Custom
 * Tab, and the result comes back as a deep-link intent. handleIntent reads that intent both at
 * launch and in onNewIntent, then writes the token and profile to preferences and to state. Logout
 * clears the preferences, the state and all WebView cookies. Because these fields are Compose
 * state, each write recomposes the content.
 */
package com.obrara.ai

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {

    /**
     * These fields are snapshot state, so the writes in handleIntent and logout recompose
     * MainAppContent without any further call.
     */
    private var isLoggedByPref by mutableStateOf(false)
    private var userIdState by mutableStateOf<String?>(null)
    private var userNameState by mutableStateOf<String?>(null)
    private var userEmailState by mutableStateOf<String?>(null)
    
    // FULL PAGE SPLASH STATE
    private var showSplash by mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Preferences are read before handleIntent, so a deep link in the launch intent overwrites
        // these restored values.
        val sharedPref = getSharedPreferences("obrara_prefs", MODE_PRIVATE)
        isLoggedByPref = sharedPref.getBoolean("is_logged_in", false)
        userIdState = sharedPref.getString("user_token", null)
        userNameState = sharedPref.getString("user_name", null)
        userEmailState = sharedPref.getString("user_email", null)

        // Handles a deep link that started the activity; links that arrive while it is running
        // come through onNewIntent.
        handleIntent(intent)

        setContent {
            ObraraTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // showSplash is not saved across recreation, so a recreated activity shows the
                    // splash again.
                    if (showSplash) {
                        // Full-page splash screen
                        SplashScreen { showSplash = false }
                    } else {
                        // Main app content
                        MainAppContent(
                            isLoggedByPref = isLoggedByPref,
                            userIdState = userIdState,
                            userNameState = userNameState,
                            userEmailState = userEmailState,
                            onLoginTrigger = { startLogin() },
                            onLogoutTrigger = { logout() }
                        )
                    }
                }
            }
        }
    }

    private fun startLogin() {
        val loginUrl = "https://auth.example/login?source=app"
        val customTabsIntent = CustomTabsIntent.Builder().build()
        // The login result does not come back here; it arrives later as an intent handled by
        // handleIntent.
        customTabsIntent.launchUrl(this, Uri.parse(loginUrl))
    }

    private fun logout() {
        val sharedPref = getSharedPreferences("obrara_prefs", MODE_PRIVATE)
        val editor = sharedPref.edit()
        // clear removes every key in this preferences file, not only the login keys; apply writes
        // asynchronously.
        editor.clear()
        editor.apply()
        
        isLoggedByPref = false
        userIdState = null
        userNameState = null
        userEmailState = null

        // A null callback means nothing is told when the cookie removal completes.
        CookieManager.getInstance().removeAllCookies(null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        val data: Uri? = intent.data
        // Any other URI, or an intent without data, is ignored.
        if (data != null && data.scheme == "kyrexiapp" && data.host == "auth") {
            val token = data.getQueryParameter("token")
            val username = data.getQueryParameter("username")
            val email = data.getQueryParameter("email")

            // A token is required; a missing username or email is passed as null, and putString
            // with null removes that key.
            if (token != null) {
                val sharedPref = getSharedPreferences("obrara_prefs", MODE_PRIVATE)
                with(sharedPref.edit()) {
                    putBoolean("is_logged_in", true)
                    putString("user_token", token) 
                    putString("user_name", username)
                    putString("user_email", email)
                    apply()
                }
                
                // userIdState holds the token itself, matching what onCreate reads back from
                // "user_token".
                userIdState = token
                userNameState = username
                userEmailState = email
                isLoggedByPref = true
            }
        }
    }
}
