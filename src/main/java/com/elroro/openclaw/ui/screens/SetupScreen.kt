/*
 * Shows a scrolling list of setup cards that walk the user through getting Termux onto the device
 * and starting the OpenClaw bootstrap inside it. Each card reads its status from the view model's
 * setupState, using a missing entry as PENDING. Its button launches a coroutine on the screen's
 * scope, which calls TermuxManager and then writes the result back with updateStepStatus. The
 * collected state then recomposes the cards with the new status. The only state held by the screen
 * itself is the download percentage. A final card appears once the bootstrap status reaches
 * COMPLETE, and its button hands control back through onSetupComplete.
 */
package com.elroro.openclaw.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elroro.openclaw.AppViewModel
import com.elroro.openclaw.data.SetupStep
import com.elroro.openclaw.data.StepStatus
import com.elroro.openclaw.services.TermuxManager
import com.elroro.openclaw.ui.components.BannerAdView
import com.elroro.openclaw.ui.components.SetupStepCard
import kotlinx.coroutines.launch

/**
 * With no argument, viewModel() returns the instance owned by the nearest ViewModelStoreOwner, so
 * other screens under the same owner see the same step statuses; onSetupComplete is invoked only
 * from the final card's button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupScreen(
    viewModel: AppViewModel = viewModel(),
    onSetupComplete: () -> Unit
) {
    val context = LocalContext.current
    // remember builds one TermuxManager for the life of this composition; it is not keyed on
    // context, so the first context captured stays in use.
    val termuxManager = remember { TermuxManager(context) }
    // collectAsState recomposes the screen whenever setupState emits, which is how the status
    // changes made in the coroutines below reach the cards.
    val setupState by viewModel.setupState.collectAsState()
    val scope = rememberCoroutineScope()
    
    // Holds a percentage that is divided by 100f for the bar, so a callback value of 45 draws a
    // bar at 0.45 and the label "45%"; it is local to the composition and starts again at 0 if the
    // screen is recreated.
    var downloadProgress by remember { mutableStateOf(0) }
    
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Setup OpenClaw")
                    }
                }
            )
        },
        bottomBar = { BannerAdView() }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Step 1: Download Termux
            item {
                // Queried directly on each recomposition rather than observed, so this card
                // switches to the installed form only when something else makes the item
                // recompose.
                val isInstalled = termuxManager.isTermuxInstalled()
                // A step with no entry in the map is shown as PENDING rather than failing the
                // lookup.
                val stepStatus = setupState.stepStatuses[SetupStep.DOWNLOAD_TERMUX] 
                    ?: StepStatus.PENDING
                
                // The installed form passes no onAction, so this card offers nothing to tap once
                // Termux is found.
                if (isInstalled) {
                    SetupStepCard(
                        stepNumber = 1,
                        title = "Install Termux",
                        description = "Termux is already installed",
                        status = stepStatus,
                        actionText = "Installed"
                    )
                } else {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                text = "Install Termux",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // The bar stays hidden until the first progress callback reports a
                            // value above 0.
                            if (downloadProgress > 0) {
                                LinearProgressIndicator(
                                    progress = { downloadProgress / 100f },
                                    modifier = Modifier.fillMaxWidth()
                                )
                                Text("$downloadProgress%")
                                Spacer(modifier = Modifier.height(8.dp))
                            }
                            Button(
                                onClick = {
                                    scope.launch {
                                        // A null path is treated as a failed download; the
                                        // progress lambda writes Compose state, so each reported
                                        // value redraws the bar.
                                        val apkPath = termuxManager.downloadTermuxApk { progress ->
                                            downloadProgress = progress
                                        }
                                        
                                        if (apkPath != null) {
                                            // The status is set to COMPLETE once installApk
                                            // returns; the card's layout still depends on
                                            // isTermuxInstalled, not on this status.
                                            termuxManager.installApk(apkPath)
                                            viewModel.updateStepStatus(SetupStep.DOWNLOAD_TERMUX, StepStatus.COMPLETE)
                                        } else {
                                            viewModel.updateStepStatus(SetupStep.DOWNLOAD_TERMUX, StepStatus.ERROR)
                                            // Uses the context from LocalContext, the same one
                                            // given to TermuxManager.
                                            Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            ) {
                                Text("Download Termux")
                            }
                        }
                    }
                }
            }
            
            // Step 2: Setup Status
            item {
                // This card tracks the SETUP_ENVIRONMENT entry, and its button is enabled only
                // while isTermuxInstalled reports true at composition time.
                val stepStatus = setupState.stepStatuses[SetupStep.SETUP_ENVIRONMENT] 
                    ?: StepStatus.PENDING
                
                // The status is set to RUNNING before the coroutine starts, so the card shows
                // progress at once, even before the check finishes.
                SetupStepCard(
                    stepNumber = 2,
                    title = "Verify Setup",
                    description = "Check Termux environment",
                    status = stepStatus,
                    actionText = "Check",
                    onAction = {
                        viewModel.updateStepStatus(SetupStep.SETUP_ENVIRONMENT, StepStatus.RUNNING)
                        scope.launch {
                            // The answer is mapped directly to COMPLETE on true and ERROR on
                            // false.
                            val success = termuxManager.checkTermuxInstalled()
                            viewModel.updateStepStatus(
                                SetupStep.SETUP_ENVIRONMENT,
                                if (success) StepStatus.COMPLETE else StepStatus.ERROR
                            )
                        }
                    },
                    actionEnabled = termuxManager.isTermuxInstalled()
                )
            }
            
            // Step 3: Install Termux (reminder)
            item {
                // The "Termux Ready" card stores its state under the INSTALL_TERMUX key.
                val stepStatus = setupState.stepStatuses[SetupStep.INSTALL_TERMUX] 
                    ?: StepStatus.PENDING
                
                SetupStepCard(
                    stepNumber = 3,
                    title = "Termux Ready",
                    description = "Open Termux and verify it's working",
                    status = stepStatus,
                    actionText = "Open Termux",
                    onAction = {
                        viewModel.updateStepStatus(SetupStep.INSTALL_TERMUX, StepStatus.RUNNING)
                        scope.launch {
                            // Termux is opened only after the check passes; on failure the step
                            // goes to ERROR and nothing is launched.
                            if (termuxManager.checkTermuxInstalled()) {
                                termuxManager.openTermux()
                                viewModel.updateStepStatus(SetupStep.INSTALL_TERMUX, StepStatus.COMPLETE)
                            } else {
                                viewModel.updateStepStatus(SetupStep.INSTALL_TERMUX, StepStatus.ERROR)
                            }
                        }
                    },
                    actionEnabled = termuxManager.isTermuxInstalled(),
                    instructions = listOf(
                        "Open Termux from your app drawer",
                        "You should see a terminal prompt",
                        "If you see an error, wait and try again",
                        "Once you see the prompt, return to _openClaw"
                    )
                )
            }
            
            // Step 4: Bootstrap
            item {
                // The status of this step is also what allDone reads, so it controls whether the
                // final card is shown.
                val stepStatus = setupState.stepStatuses[SetupStep.BOOTSTRAP_OPENCLAW] 
                    ?: StepStatus.PENDING
                
                SetupStepCard(
                    stepNumber = 4,
                    title = "Bootstrap OpenClaw",
                    description = "Install and configure OpenClaw",
                    status = stepStatus,
                    actionText = "Open Termux to Bootstrap",
                    onAction = {
                        viewModel.updateStepStatus(SetupStep.BOOTSTRAP_OPENCLAW, StepStatus.RUNNING)
                        viewModel.logSetup("Opening Termux for bootstrap...")
                        scope.launch {
                            // Setting COMPLETE here is what reveals the final card, because
                            // allDone reads this status. It is set once Termux is opened, without
                            // waiting for the bootstrap run in Termux.
                            if (termuxManager.checkTermuxInstalled()) {
                                termuxManager.openTermux()
                                // The log entry and the COMPLETE status are written right after
                                // openTermux returns, before the user has pasted anything.
                                viewModel.logSetup("Termux is running - switch to it and paste the command")
                                viewModel.updateStepStatus(SetupStep.BOOTSTRAP_OPENCLAW, StepStatus.COMPLETE)
                            } else {
                                // The failure path logs and marks ERROR, which leaves the final
                                // card hidden unless the COMPLETE step is already set.
                                viewModel.logSetup("ERROR: Termux not running")
                                viewModel.updateStepStatus(SetupStep.BOOTSTRAP_OPENCLAW, StepStatus.ERROR)
                            }
                        }
                    },
                    actionEnabled = termuxManager.isTermuxInstalled(),
                    instructions = listOf(
                        "Tap 'Open Termux to Bootstrap' above",
                        "In Termux, paste the bootstrap command below",
                        "(Long-press in Termux to paste)",
                        "Wait for bootstrap to complete (takes 2-5 minutes)",
                        "Return to _openClaw when done"
                    )
                )
            }
            
            // Step 5: Complete
            item {
                // True if either entry equals COMPLETE. A missing entry is null and never matches,
                // so with an empty map the final card stays hidden. For example,
                // BOOTSTRAP_OPENCLAW at ERROR with COMPLETE at COMPLETE still shows it.
                val allDone = setupState.stepStatuses[SetupStep.BOOTSTRAP_OPENCLAW] == StepStatus.COMPLETE ||
                    setupState.stepStatuses[SetupStep.COMPLETE] == StepStatus.COMPLETE
                
                // When allDone is false this item draws nothing, so the list ends after the fourth
                // card.
                if (allDone) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "Almost there!",
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "Close Termux and return here to start using OpenClaw",
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            // The callback is passed straight through; this screen records no
                            // status change of its own when the user confirms.
                            Button(
                                onClick = onSetupComplete
                            ) {
                                Text("I'm Ready")
                            }
                        }
                    }
                }
            }
        }
    }
}
