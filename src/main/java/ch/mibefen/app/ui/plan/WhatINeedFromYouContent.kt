/*
 * Draws the coach's note as a padded column: an uppercased muted label, a small gap, then the
 * given text in body style.
 */
package ch.mibefen.app.ui.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ch.mibefen.app.R
import ch.mibefen.app.ui.theme.Spacing

/** The coach's "what I need from you" note: a small label over the coach's text. */
@Composable
internal fun WhatINeedFromYouContent(text: String) {
    Column(Modifier.padding(Spacing.md)) {
        // The label is uppercased in code with Kotlin's locale-invariant uppercase(), so the
        // string resource keeps ordinary casing.
        Text(
            stringResource(R.string.plan_what_i_need_from_you).uppercase(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(Spacing.xs))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
