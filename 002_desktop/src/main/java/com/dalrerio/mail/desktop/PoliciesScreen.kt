/*
 * Renders the mandatory policies from MandatoryPolicies.POLICIES as one scrollable, selectable
 * column: a heading, a scope banner, then, for each policy, a title-and-intro item followed by one
 * card item per section that lists its points as bullets. The theme's color scheme is read once
 * and shared by every card. Lazy item keys are built from the policy id and section title, so each
 * key must be unique across the whole list.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.policy.MandatoryPolicies

/**
 * The mandatory product policies, shown read-only. Everyone in the hierarchy
 * — director, administrator and user — is bound by them.
 */
@Composable
fun PoliciesScreen() {
    val cs = MaterialTheme.colorScheme
    // Wrapping the whole list lets the user select and copy text from any item; the screen has no
    // other interaction.
    SelectionContainer {
        // The width is capped at 860dp and then filled, so narrow windows use their full width
        // while wide ones keep a readable column.
        LazyColumn(
            modifier = Modifier.widthIn(max = 860.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The fixed keys "title" and "scope" cannot clash with policy keys, because those
            // always begin with "policy:".
            item("title") { Text("Policies", style = MaterialTheme.typography.headlineSmall) }
            item("scope") {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = cs.secondaryContainer,
                ) {
                    Text(
                        "These policies are mandatory and apply to Eagle Mail on both the " +
                            "mobile app and the Windows desktop version. Everyone in the " +
                            "hierarchy — director, administrator and user — is bound by them.",
                        modifier = Modifier.padding(14.dp),
                        color = cs.onSecondaryContainer,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Each policy adds 1 + sections.size lazy items; a policy with 3 sections yields 4
            // items, each composed only when scrolled into view.
            MandatoryPolicies.POLICIES.forEach { policy ->
                item("policy:${policy.id}") {
                    // This top padding adds to the list's 8dp spacing, so a new policy stands
                    // further apart from the previous policy's section cards.
                    Column(modifier = Modifier.padding(top = 14.dp)) {
                        Text(
                            policy.title,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            policy.intro,
                            modifier = Modifier.padding(top = 4.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // Section titles must be distinct within a policy, because LazyColumn requires
                // unique keys and the key is built only from the id and the title.
                policy.sections.forEach { section ->
                    item("policy:${policy.id}:${section.title}") {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = cs.surfaceVariant.copy(alpha = 0.45f),
                        ) {
                            Column(
                                modifier = Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                Text(section.title, style = MaterialTheme.typography.titleSmall)
                                // Each point becomes its own Text line; a section with no points
                                // shows just its title.
                                section.points.forEach { point ->
                                    Text(
                                        "• $point",
                                        color = cs.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
