package com.elroro.openclaw

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.elroro.openclaw.data.SetupStep
import com.elroro.openclaw.data.StepStatus
import com.elroro.openclaw.ui.screens.SetupScreen

class MainActivity : ComponentActivity() {
    // One view model, shared by the screen and the completion callback.
    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                SetupScreen(
                    viewModel = viewModel,
                    onSetupComplete = {
                        viewModel.updateStepStatus(SetupStep.COMPLETE, StepStatus.COMPLETE)
                    }
                )
            }
        }
    }
}
