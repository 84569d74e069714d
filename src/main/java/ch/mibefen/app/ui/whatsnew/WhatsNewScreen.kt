package ch.mibefen.app.ui.whatsnew

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ch.mibefen.app.R
import ch.mibefen.app.data.WhatsNewEntryDto
import ch.mibefen.app.ui.theme.GmcTheme
import ch.mibefen.app.ui.theme.Radius
import ch.mibefen.app.ui.theme.Spacing
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * "What's new" feed. Uses the app's standard `TopAppBar` with a back arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WhatsNewScreen(
    onBack: () -> Unit,
    model: WhatsNewViewModel = viewModel(),
) {
    val state by model.state.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.whats_new_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.common_back),
                        )
                    }
                },
            )
        },
    ) { padding ->
        when {
            // Loading takes priority over everything else, so a refresh with existing entries
            // hides the list behind the spinner until it finishes.
            state.isLoading -> Centered(Modifier.padding(padding)) { CircularProgressIndicator() }
            // Shown only when nothing has loaded; if entries are present alongside an error, the
            // list still renders via the else branch instead of the retry view.
            state.error != null && state.entries.isEmpty() -> Centered(Modifier.padding(padding)) {
                Text(stringResource(R.string.whats_new_error), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(Spacing.md))
                TextButton(onClick = model::load) {
                    Text(stringResource(R.string.whats_new_retry))
                }
            }
            state.entries.isEmpty() -> Centered(Modifier.padding(padding)) {
                Text(stringResource(R.string.whats_new_empty), style = MaterialTheme.typography.bodyMedium)
            }
            else -> WhatsNewList(Modifier.padding(padding), state.entries)
        }
    }
}

@Composable
private fun WhatsNewList(modifier: Modifier, entries: List<WhatsNewEntryDto>) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = Spacing.xl, vertical = Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        // Keying by id keeps item state and animations tied to the entry across refreshes;
        // duplicate ids in entries throw at runtime.
        items(entries, key = { it.id }) { EntryCard(it) }
    }
}

@Composable
private fun EntryCard(entry: WhatsNewEntryDto) {
    val context = LocalContext.current
    // Only open relative app links by mapping to the public origin; ignore dashboard deep links.
    val targetUrl = entry.href
        ?.takeIf { it.startsWith("/") && !it.startsWith("/dashboard") }
        ?.let { "https://fitness-portal.example$it" }

    // Cards without a usable link get a plain Modifier, so they show no click ripple and don't
    // announce themselves as actionable.
    val clickModifier = Modifier
        .fillMaxWidth()
        .then(
            if (targetUrl != null) {
                Modifier.clickable {
                    // The view intent can fail when no app handles it, and runCatching swallows
                    // that so a tap never crashes the screen; nothing tells the user it failed.
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)))
                    }
                }
            } else {
                Modifier
            },
        )

    Surface(
        modifier = clickModifier,
        shape = Radius.cardShape,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(Modifier.padding(Spacing.lg)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TagChip(entry.tag)
                // A blank date drops both the spacer and the text, so the tag chip sits alone
                // without a trailing gap.
                if (entry.date.isNotBlank()) {
                    Spacer(Modifier.width(Spacing.sm))
                    Text(
                        formatDate(entry.date),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.height(Spacing.sm))
            Text(entry.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The body and its spacer are skipped together so a title-only card keeps its padding
            // even.
            if (entry.body.isNotBlank()) {
                Spacer(Modifier.height(Spacing.xs))
                Text(
                    entry.body,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun TagChip(tag: String) {
    val color = tagColor(tag)
    // The chip fill is the tag color at 14% alpha, with the label in the full color, so each tag
    // stays readable on its own tint.
    Surface(shape = Radius.chipShape, color = color.copy(alpha = 0.14f)) {
        Text(
            tagLabel(tag),
            modifier = Modifier.padding(horizontal = Spacing.sm, vertical = 2.dp),
            color = color,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Unknown tags fall back to onSurfaceVariant; "coaching" shares the primary color with "training",
 * and "app" has no entry here so it takes the fallback color.
 */
@Composable
private fun tagColor(tag: String): Color = when (tag) {
    "training" -> MaterialTheme.colorScheme.primary
    "progress" -> MaterialTheme.colorScheme.secondary
    "plans" -> MaterialTheme.colorScheme.tertiary
    "nutrition" -> GmcTheme.colors.success
    "coaching" -> MaterialTheme.colorScheme.primary
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * Unknown tags are shown as sent with only the first character uppercased, e.g. "recovery" becomes
 * "Recovery".
 */
@Composable
private fun tagLabel(tag: String): String = when (tag) {
    "training" -> stringResource(R.string.whats_new_tag_training)
    "progress" -> stringResource(R.string.whats_new_tag_progress)
    "plans" -> stringResource(R.string.whats_new_tag_plans)
    "nutrition" -> stringResource(R.string.whats_new_tag_nutrition)
    "coaching" -> stringResource(R.string.whats_new_tag_coaching)
    "app" -> stringResource(R.string.whats_new_tag_app)
    else -> tag.replaceFirstChar { it.uppercase() }
}

/**
 * Expects an ISO date such as "2024-03-05", shown in the device's medium locale style; anything
 * unparseable is shown as the raw string instead of failing.
 */
private fun formatDate(date: String): String = runCatching {
    LocalDate.parse(date).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
}.getOrDefault(date)

/**
 * Shared by the loading, error and empty states so they are centered the same way; the caller's
 * padding is applied before the extra xxl inset.
 */
@Composable
private fun Centered(modifier: Modifier, content: @Composable () -> Unit) {
    Column(
        modifier.fillMaxSize().padding(Spacing.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) { content() }
}

/**
 * Toolbar action that opens the What's-new screen, with a dot when there
 * are unseen entries.
 */
@Composable
fun WhatsNewAction(onClick: () -> Unit, model: WhatsNewBadgeViewModel = viewModel()) {
    val unread by model.hasUnread.collectAsStateWithLifecycle()
    IconButton(onClick = onClick) {
        // The badge is a bare dot with no count; it disappears as soon as hasUnread emits false.
        BadgedBox(badge = { if (unread) Badge() }) {
            Icon(Icons.Filled.Info, contentDescription = stringResource(R.string.whats_new_title))
        }
    }
}
