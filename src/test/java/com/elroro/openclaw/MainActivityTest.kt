package com.elroro.openclaw

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elroro.openclaw.data.SetupStep
import com.elroro.openclaw.data.StepStatus
import com.elroro.openclaw.services.TermuxManager
import com.google.android.gms.ads.AdView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import kotlinx.coroutines.test.StandardTestDispatcher

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var activity: MainActivity
    private lateinit var viewModel: AppViewModel
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity {
            activity = it
            viewModel = ViewModelProvider(it)[AppViewModel::class.java]
        }
    }

    // An activity left open would hold its composition past the test.
    @After
    fun close() {
        scenario?.close()
    }

    private fun status(step: SetupStep) = viewModel.setupState.value.stepStatuses[step]

    private fun clickAndWait(text: String, step: SetupStep, expected: StepStatus) {
        compose.onNodeWithText(text).performClick()
        awaitStatus(step, expected)
    }

    private fun awaitStatus(step: SetupStep, expected: StepStatus) {
        compose.waitUntil(10_000) { status(step) == expected }
        compose.waitForIdle()
    }

    private fun installTermux() {
        val launcher = ComponentName(TermuxManager.TERMUX_PACKAGE, "com.termux.app.TermuxActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }

    // A local server for the APK download, set as the app's download URL.
    private fun serveApk(status: Int, body: ByteArray): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/termux.apk") { exchange ->
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
            app.getSharedPreferences(TermuxManager.PREFS, Context.MODE_PRIVATE).edit()
                .putString(TermuxManager.KEY_APK_URL, "http://127.0.0.1:${address.port}/termux.apk").commit()
        }

    private fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())

    @Test
    fun startShowsTheStepsWithOnlyDownloadEnabledWithoutTermux() {
        launch()
        compose.onNodeWithText("Setup OpenClaw").assertIsDisplayed()
        listOf("Verify Setup", "Termux Ready", "Bootstrap OpenClaw").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        compose.onNodeWithText("Download Termux").assertIsEnabled()
        listOf("Check", "Open Termux", "Open Termux to Bootstrap").forEach { compose.onNodeWithText(it).assertIsNotEnabled() }
    }

    @Test
    fun finalCardRecordsSetupComplete() {
        launch()
        compose.onNodeWithText("I'm Ready").assertDoesNotExist()
        viewModel.updateStepStatus(SetupStep.BOOTSTRAP_OPENCLAW, StepStatus.COMPLETE)
        // The screen collects the state on the test's dispatcher: let it run.
        compose.mainClock.advanceTimeByFrame()
        clickAndWait("I'm Ready", SetupStep.COMPLETE, StepStatus.COMPLETE)
    }

    @Test
    fun bannerStaysAPlaceholderWithoutPlayServices() {
        launch()
        compose.onNodeWithText("Setup OpenClaw").assertIsDisplayed()
        assertNotEquals(ConnectionResult.SUCCESS, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app))
        assertTrue(views(activity.window.decorView).none { it is AdView })
    }

    @Test
    fun downloadShowsProgressAndHandsTheApkToTheInstaller() {
        val apk = ByteArray(64 * 1024) { it.toByte() }
        val server = serveApk(200, apk)
        launch()
        clickAndWait("Download Termux", SetupStep.DOWNLOAD_TERMUX, StepStatus.COMPLETE)
        server.stop(0)
        compose.onNodeWithText("100%").assertIsDisplayed()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun failedDownloadMarksErrorAndToasts() {
        val server = serveApk(404, "missing".toByteArray())
        launch()
        clickAndWait("Download Termux", SetupStep.DOWNLOAD_TERMUX, StepStatus.ERROR)
        server.stop(0)
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun stepsTwoToFourCompleteWithTermuxInstalled() {
        installTermux()
        launch()
        compose.onNodeWithText("Termux is already installed").assertIsDisplayed()
        clickAndWait("Check", SetupStep.SETUP_ENVIRONMENT, StepStatus.COMPLETE)
        clickAndWait("Open Termux", SetupStep.INSTALL_TERMUX, StepStatus.COMPLETE)
        assertEquals(TermuxManager.TERMUX_PACKAGE, shadowOf(activity).nextStartedActivity.component?.packageName)
        clickAndWait("Open Termux to Bootstrap", SetupStep.BOOTSTRAP_OPENCLAW, StepStatus.COMPLETE)
        assertEquals(TermuxManager.TERMUX_PACKAGE, shadowOf(activity).nextStartedActivity?.component?.packageName)
        assertEquals(
            listOf("Opening Termux for bootstrap...", "Termux is running - switch to it and paste the command"),
            viewModel.setupState.value.setupLog
        )
        compose.onNodeWithText("Almost there!").assertIsDisplayed()
    }

    @Test
    fun stepsTwoToFourFailWhenTermuxIsGone() {
        // Each action is enabled only while Termux is seen, so it is removed after the screen shows.
        for ((action, step) in listOf(
            "Check" to SetupStep.SETUP_ENVIRONMENT,
            "Open Termux" to SetupStep.INSTALL_TERMUX,
            "Open Termux to Bootstrap" to SetupStep.BOOTSTRAP_OPENCLAW
        )) {
            installTermux()
            launch()
            compose.onNodeWithText(action).assertIsEnabled()
            shadowOf(app.packageManager).removePackage(TermuxManager.TERMUX_PACKAGE)
            // A tap's press recomposes the card, now disabled, before the tap ends: run the action itself.
            compose.onNodeWithText(action).performSemanticsAction(SemanticsActions.OnClick)
            awaitStatus(step, StepStatus.ERROR)
            assertNull(shadowOf(activity).nextStartedActivity)
        }
        assertEquals("ERROR: Termux not running", viewModel.setupState.value.setupLog.last())
    }
}
