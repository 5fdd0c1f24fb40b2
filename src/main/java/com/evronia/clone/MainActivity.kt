/*
 * Hosts the whole Compose UI in one activity: a theme wrapper whose mode and accent come from
 * ThemeStore and are written back from settings, an optional PIN gate, and a navigation graph of
 * six routes starting at home. Shortcut intents, from creation or onNewIntent, go to
 * handleShortcutLaunch, which starts the clone through RealEngineController or, while the app is
 * locked, parks the intent in pendingShortcut. The lock screen's unlock callback sets appUnlocked
 * and replays that parked intent, and onSaveInstanceState carries it across recreation.
 */
package com.evronia.clone

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.os.BundleCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.evronia.clone.data.SecurityStore
import com.evronia.clone.data.ThemeStore
import com.evronia.clone.engine.RealEngineController
import com.evronia.clone.ui.choose.ChooseAppScreen
import com.evronia.clone.ui.data.DataManagerScreen
import com.evronia.clone.ui.home.CloneShortcuts
import com.evronia.clone.ui.home.HomeScreen
import com.evronia.clone.ui.notifications.NotificationsScreen
import com.evronia.clone.ui.security.LockScreen
import com.evronia.clone.ui.settings.SettingsScreen
import com.evronia.clone.ui.theme.AbsTheme
import com.evronia.clone.ui.vault.VaultScreen
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    /**
     * Activity-level copy of the composable's unlocked state, so handleShortcutLaunch can read it
     * outside composition; it is not saved, so a recreated activity starts locked again.
     */
    private var appUnlocked = false
    /**
     * Holds only the latest shortcut intent seen while locked; a newer one replaces it. It is kept
     * in the saved state, so a recreated activity still launches it after unlocking.
     */
    private var pendingShortcut: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            val themeStore = remember { ThemeStore(applicationContext) }
            // Seeded once from the store; the settings callbacks change this state, which
            // recomposes AbsTheme at once, and then persist the new value.
            var mode by remember { mutableStateOf(themeStore.mode()) }
            var accent by remember { mutableStateOf(themeStore.accent()) }

            AbsTheme(mode = mode, accent = accent) {
                // The app stays locked behind the PIN screen until unlocked, if app lock is enabled.
                val securityStore = remember { SecurityStore(applicationContext) }
                // Read once when first composed: with app lock disabled this starts true and the
                // lock screen is never shown.
                var unlocked by remember { mutableStateOf(!securityStore.isAppLockEnabled()) }
                if (!unlocked) {
                    LockScreen(subtitle = "Enter your PIN to open ABS Clone") {
                        unlocked = true
                        // Both flags are needed: unlocked swaps the UI, while appUnlocked lets
                        // handleShortcutLaunch launch instead of parking the intent again.
                        appUnlocked = true
                        val pending = pendingShortcut
                        // Cleared before the replay so a later save does not carry a shortcut that
                        // has already been launched.
                        pendingShortcut = null
                        if (pending != null) handleShortcutLaunch(pending)
                    }
                    // Leaves the theme content early, so no NavHost or screen exists while locked.
                    return@AbsTheme
                }
                val nav = rememberNavController()
                NavHost(navController = nav, startDestination = "home") {
                    composable("home") {
                        HomeScreen(
                            onOpenChooseApp = { nav.navigate("choose") },
                            onOpenDataManager = { nav.navigate("data") },
                            onOpenVault = { nav.navigate("vault") },
                            onOpenNotifications = { nav.navigate("notifications") },
                            onOpenSettings = { nav.navigate("settings") },
                        )
                    }
                    composable("choose") {
                        ChooseAppScreen(
                            onBack = { nav.popBackStack() },
                            onCloned = { nav.popBackStack() },
                        )
                    }
                    composable("data") { DataManagerScreen(onBack = { nav.popBackStack() }) }
                    composable("vault") { VaultScreen(onBack = { nav.popBackStack() }) }
                    composable("notifications") { NotificationsScreen(onBack = { nav.popBackStack() }) }
                    composable("settings") {
                        SettingsScreen(
                            currentMode = mode,
                            currentAccent = accent,
                            onModeChange = { mode = it; themeStore.setMode(it) },
                            onAccentChange = { accent = it; themeStore.setAccent(it) },
                            onBack = { nav.popBackStack() },
                        )
                    }
                }
            }
        }
        // Launch a clone directly when started from a home-screen shortcut (after unlocking, if app lock is enabled).
        // A recreated activity has handled its intent already: only a shortcut still waiting for
        // the unlock is taken up again.
        handleShortcutLaunch(
            if (savedInstanceState == null) intent
            else BundleCompat.getParcelable(savedInstanceState, "pending_shortcut", Intent::class.java)
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When nothing is waiting this stores null, which restores as null and is ignored by
        // handleShortcutLaunch.
        outState.putParcelable("pending_shortcut", pendingShortcut)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the activity's intent pointing at the newest one for any later reads.
        setIntent(intent)
        handleShortcutLaunch(intent)
    }

    private fun handleShortcutLaunch(intent: Intent?) {
        // Intents without a shortcut package are ordinary opens and do nothing here.
        val pkg = intent?.getStringExtra(CloneShortcuts.EXTRA_PKG) ?: return
        // The lock setting is read fresh on each call. Example: lock enabled and not yet unlocked,
        // the intent is parked; lock disabled, it launches immediately.
        if (!appUnlocked && SecurityStore(applicationContext).isAppLockEnabled()) {
            pendingShortcut = intent
            return
        }
        // A missing user extra falls back to user 0.
        val user = intent.getIntExtra(CloneShortcuts.EXTRA_USER, 0)
        val controller = RealEngineController(applicationContext)
        // The coroutine is bound to this activity's lifecycle and is cancelled if the activity is
        // destroyed first.
        lifecycleScope.launch { controller.launch(pkg, user) }
    }
}
