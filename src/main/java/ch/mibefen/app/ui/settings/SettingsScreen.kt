/*
 * Builds the settings page as a scrolling column of bordered cards and buttons, each wired
 * straight to SettingsViewModel: the account card calls onOpenAccount, the language chips call
 * setLocale, the reminder switch calls setRemindersEnabled, and sign-out and deletion call their
 * view-model methods. The screen itself holds only one flag, confirmDelete, which puts an
 * AlertDialog between the delete button and deleteAccount. Everything else shown (email, locale,
 * reminders, deleting, deleteError) is read from the collected state.
 */
package ch.mibefen.app.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ch.mibefen.app.R
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing

/**
 * Settings: the account entry, the app language, training reminders, sign-out and account
 * deletion. Signing out or a deletion ends the session, which leaves the signed-in screens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenAccount: () -> Unit,
    viewModel: SettingsViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // confirmDelete is kept with remember, not in the view model, so it resets if the screen
    // leaves composition.
    var confirmDelete by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.tab_settings)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
                    }
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.xl, vertical = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // The clickable modifier reaches the card's inner column (see Card), so the whole
            // padded content area opens the account screen.
            Card(Modifier.clickable(onClick = onOpenAccount)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.settings_account), style = MaterialTheme.typography.titleMedium)
                        Text(
                            state.email ?: stringResource(R.string.settings_signed_in),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
                }
            }

            Card {
                Text(stringResource(R.string.settings_language), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(Spacing.sm))
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    // One chip per tag in AppPreferences.SUPPORTED; a chip is on when state.locale
                    // equals its tag, and tag "de" gets the German label while every other tag
                    // gets the English one.
                    AppPreferences.SUPPORTED.forEach { tag ->
                        FilterChip(
                            selected = state.locale == tag,
                            onClick = { viewModel.setLocale(tag) },
                            label = {
                                Text(
                                    stringResource(
                                        if (tag == "de") R.string.settings_language_de else R.string.settings_language_en,
                                    ),
                                )
                            },
                            shape = Radius.chipShape,
                        )
                    }
                }
            }

            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.settings_reminders), style = MaterialTheme.typography.titleMedium)
                        Text(
                            stringResource(R.string.settings_reminders_desc),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The switch shows state.remindersEnabled and only sends the new value to the
                    // view model, so it moves once the state flow reports the change.
                    Switch(checked = state.remindersEnabled, onCheckedChange = viewModel::setRemindersEnabled)
                }
            }

            // This spacer adds to the column's md spacing to set the action buttons apart from the
            // cards.
            Spacer(Modifier.height(Spacing.sm))
            // Sign-out runs at once with no confirmation, unlike deletion below.
            OutlinedButton(
                onClick = viewModel::signOut,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = Radius.buttonShape,
            ) { Text(stringResource(R.string.settings_sign_out)) }

            // The button only opens the dialog; while state.deleting is true it is disabled and
            // shows a small spinner in place of its label, so no further dialog can be opened from
            // here meanwhile.
            TextButton(
                onClick = { confirmDelete = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.deleting,
            ) {
                if (state.deleting) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(stringResource(R.string.settings_delete_account), color = MaterialTheme.colorScheme.error)
                }
            }
            // A non-null deleteError from the view model is shown as-is below the button.
            state.deleteError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    // Confirm clears the flag before calling deleteAccount, so the dialog is gone while the button
    // shows the deleting spinner; dismissing or cancelling only clears the flag.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.settings_delete_account)) },
            text = { Text(stringResource(R.string.delete_plan_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    viewModel.deleteAccount()
                }) { Text(stringResource(R.string.settings_delete_account)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/** A bordered card panel, as on the account screen. */
@Composable
private fun Card(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The Surface always fills the width and draws a 1 dp outlineVariant border.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = Radius.cardShape,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // The caller's modifier goes on the inner column before the padding, not on the Surface,
        // so a clickable modifier covers the padded content inside the rounded border.
        Column(modifier.padding(Spacing.lg)) { content() }
    }
}
