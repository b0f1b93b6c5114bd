package com.elroro.openclaw.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elroro.openclaw.data.StepStatus

@Composable
fun SetupStepCard(
    stepNumber: Int,
    title: String,
    description: String,
    status: StepStatus,
    actionText: String,
    onAction: () -> Unit = {},
    actionEnabled: Boolean = true,
    instructions: List<String> = emptyList()
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("$stepNumber.", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            Text(description, style = MaterialTheme.typography.bodyMedium)
            Text(
                text = status.name,
                style = MaterialTheme.typography.labelMedium,
                color = when (status) {
                    StepStatus.PENDING -> MaterialTheme.colorScheme.outline
                    StepStatus.RUNNING -> MaterialTheme.colorScheme.tertiary
                    StepStatus.COMPLETE -> MaterialTheme.colorScheme.primary
                    StepStatus.ERROR -> MaterialTheme.colorScheme.error
                }
            )
            instructions.forEachIndexed { index, line ->
                Text("${index + 1}. $line", style = MaterialTheme.typography.bodySmall)
            }
            Button(onClick = onAction, enabled = actionEnabled) {
                Text(actionText)
            }
        }
    }
}
