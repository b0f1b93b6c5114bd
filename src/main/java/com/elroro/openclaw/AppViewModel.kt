package com.elroro.openclaw

import androidx.lifecycle.ViewModel
import com.elroro.openclaw.data.SetupState
import com.elroro.openclaw.data.SetupStep
import com.elroro.openclaw.data.StepStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel : ViewModel() {
    private val _setupState = MutableStateFlow(SetupState())
    val setupState: StateFlow<SetupState> = _setupState.asStateFlow()

    fun updateStepStatus(step: SetupStep, status: StepStatus) {
        _setupState.update { it.copy(stepStatuses = it.stepStatuses + (step to status)) }
    }

    fun logSetup(message: String) {
        _setupState.update { it.copy(setupLog = it.setupLog + message) }
    }
}
