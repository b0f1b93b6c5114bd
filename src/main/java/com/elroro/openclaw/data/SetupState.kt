package com.elroro.openclaw.data

enum class SetupStep { DOWNLOAD_TERMUX, SETUP_ENVIRONMENT, INSTALL_TERMUX, BOOTSTRAP_OPENCLAW, COMPLETE }

enum class StepStatus { PENDING, RUNNING, COMPLETE, ERROR }

// A step with no entry in stepStatuses has not been started.
data class SetupState(
    val stepStatuses: Map<SetupStep, StepStatus> = emptyMap(),
    val setupLog: List<String> = emptyList()
)
