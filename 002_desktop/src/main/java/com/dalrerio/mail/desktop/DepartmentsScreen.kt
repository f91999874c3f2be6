/*
 * Shows and edits the organisation held by Org, one tab per OrgTab entry. DepartmentsScreen
 * chooses the acting person and the tab. It then hands each tab that person's id as `by`, along
 * with `act`. Every change a tab makes to the organisation runs inside act, so its thrown message
 * lands on the screen's one error line. Each tab and row reads Org.version, so it recomposes after
 * changes, and it takes Org.org afresh rather than holding it. Typed-in form values live in
 * remembered state and are cleared only after the call that uses them returns.
 */
package com.dalrerio.mail.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalrerio.mail.core.org.DeleteRequest
import com.dalrerio.mail.core.org.Department
import com.dalrerio.mail.core.org.Person
import com.dalrerio.mail.core.org.Position
import com.dalrerio.mail.core.org.Power
import java.text.SimpleDateFormat
import java.util.Date

/** The company's structure over [Org]: departments, positions and people, main-admin handover,
 *  deletion requests with their two approvals, legal holds, the DPA line and the history. Every
 *  act is done as the person who uses this PC (Org.me). */
@Composable
fun DepartmentsScreen() {
    // Starts on the chart tab. Switching tabs also clears any error left from the previous tab.
    val tab = remember { mutableStateOf(OrgTab.CHART) }
    val v = Org.version
    val problem = remember { mutableStateOf("") }
    val o = Org.org
    // Org.me is read again only when Org.version gives a different value; otherwise the remembered
    // person stays.
    val me = remember(v) { Org.me }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        PageTitle("Departments")
        Text("Working as", style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only active people can be chosen as the acting person. Choosing one calls Org.setMe
            // directly, not through act.
            o.state.people.filter { it.active }.forEach { p ->
                FilterChip(me?.id == p.id, { Org.setMe(p.id) }, label = { Text(p.name) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            OrgTab.entries.forEach { t -> FilterChip(tab.value == t, { tab.value = t; problem.value = "" }, label = { Text(t.label) }) }
        }
        if (problem.value.isNotEmpty()) Text(problem.value, color = MaterialTheme.colorScheme.error)
        // With no acting person chosen, every tab still acts with an empty id.
        val by = me?.id ?: ""
        // The error line is cleared before running f, so a successful act removes an old message.
        // Any throwable from f is caught and its message shown. One whose message is null leaves
        // the line empty, so nothing appears.
        val act: (() -> Unit) -> Unit = { f -> problem.value = ""; runCatching(f).onFailure { problem.value = it.message.orEmpty() } }
        when (tab.value) {
            OrgTab.CHART -> ChartTab(by, act)
            OrgTab.DELETIONS -> DeletionsTab(by, act)
            OrgTab.HOLDS -> HoldsTab(by, act)
            OrgTab.DPA -> Text(o.dpa?.let { "${it.name} <${it.address}>" } ?: "No Designated Person Ashore named: give a person a position with the DPA power.")
            OrgTab.HISTORY -> {
                // Remembered so the formatter is not rebuilt on each recomposition.
                val fmt = remember { SimpleDateFormat("d MMM yyyy HH:mm") }
                // Walks the register from its end, at most 300 entries. Each line shows time and
                // author, then the "event" value, then the remaining data values joined by " · ".
                AppData.records.register("OC").asReversed().take(300).forEach { e ->
                    Text("${fmt.format(Date(e.at))} · ${e.by} · ${e.data["event"].orEmpty()} ${(e.data - "event").values.joinToString(" · ")}",
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun ChartTab(by: String, act: (() -> Unit) -> Unit) {
    Org.version // redrawn after every change to the organisation
    val o = Org.org
    val name = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val mailbox = remember { mutableStateOf("") }
    val person = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val position = remember { mutableStateOf("") }
    (o.state.departments.map { it as Department? } + null).forEach { d ->
        val people = o.peopleIn(d?.id)
        // The trailing null stands for people with no department, headed "Company". It is skipped
        // when empty, while a real department is listed even with no people.
        if (d == null && people.isEmpty()) return@forEach
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The mailbox is appended only when it is not blank.
            Text(d?.let { "${it.name} (${it.code})" + if (it.mailbox.isBlank()) "" else " · ${it.mailbox}" } ?: "Company",
                Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            if (d != null) TextButton(onClick = { act { o.removeDepartment(by, d.id) } }) { Text("Remove") }
        }
        people.forEach { p -> PersonRow(p, by, act) }
    }
    HorizontalDivider(Modifier.padding(vertical = 6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Department") }, singleLine = true, modifier = Modifier.width(200.dp))
        OutlinedTextField(code.value, { code.value = it }, label = { Text("Code") }, singleLine = true, modifier = Modifier.width(100.dp))
        OutlinedTextField(mailbox.value, { mailbox.value = it }, label = { Text("Mailbox") }, singleLine = true, modifier = Modifier.width(220.dp))
        // Saved with an empty id. The fields are cleared inside the act lambda after
        // saveDepartment, so a throwing save keeps the typed values for correction.
        Button(onClick = { act { o.saveDepartment(by, Department("", name.value, code.value, mailbox.value)); name.value = ""; code.value = ""; mailbox.value = "" } }) { Text("Add department") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(person.value, { person.value = it }, label = { Text("Person") }, singleLine = true, modifier = Modifier.width(200.dp))
        OutlinedTextField(address.value, { address.value = it }, label = { Text("Address") }, singleLine = true, modifier = Modifier.width(240.dp))
        // The position is whatever PositionChips below last selected, or empty if none. It is not
        // reset after adding, so the next person gets the same position unless another chip is
        // picked.
        Button(onClick = { act { o.savePerson(by, Person("", person.value, address.value, position.value)); person.value = ""; address.value = "" } }) { Text("Add person") }
    }
    // Selecting a chip here writes that position's id into `position`, which Add person uses.
    PositionChips(position)
    PositionAdd(by, act)
    // Deputies cover a person's powers for a period; they end on their own date.
    o.state.deputies.forEach { d ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the raw id when no person matches. The end date shows d.to formatted
            // as day, short month and year.
            Text("${o.person(d.deputyId)?.name ?: d.deputyId} deputises for ${o.person(d.forId)?.name ?: d.forId} until " +
                SimpleDateFormat("d MMM yyyy").format(Date(d.to)), Modifier.weight(1f))
            TextButton(onClick = { act { o.endDeputy(by, d.id) } }) { Text("End") }
        }
    }
}

/** A new position: its title, its department (or none) and the powers it grants. */
@Composable
private fun PositionAdd(by: String, act: (() -> Unit) -> Unit) {
    Org.version // redrawn after every change to the organisation
    val o = Org.org
    val title = remember { mutableStateOf("") }
    val dept = remember { mutableStateOf<String?>(null) }
    // Toggled one power at a time by the chips below: a selected power is removed, an unselected
    // one added.
    val powers = remember { mutableStateOf(emptySet<Power>()) }
    val head = remember { mutableStateOf(false) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(title.value, { title.value = it }, label = { Text("Position") }, singleLine = true, modifier = Modifier.width(220.dp))
        FilterChip(head.value, { head.value = !head.value }, label = { Text("Department head") })
        // Title, powers and head flag reset after a successful save. The chosen department stays
        // for the next position.
        Button(onClick = {
            act { o.savePosition(by, Position("", title.value, dept.value, powers.value, head.value)); title.value = ""; powers.value = emptySet(); head.value = false }
        }) { Text("Add position") }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A null department is the "No department" choice, selected by default.
        FilterChip(dept.value == null, { dept.value = null }, label = { Text("No department") })
        o.state.departments.forEach { d -> FilterChip(dept.value == d.id, { dept.value = d.id }, label = { Text(d.code) }) }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Power.entries.forEach { pw ->
            FilterChip(pw in powers.value, { powers.value = if (pw in powers.value) powers.value - pw else powers.value + pw }, label = { Text(pw.label) })
        }
    }
}

@Composable
private fun PositionChips(position: MutableState<String>) {
    Org.version // redrawn after every change to the organisation
    val o = Org.org
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip is selected when its id equals position.value. Its label adds the department code
        // only when the department is found.
        o.state.positions.forEach { p ->
            FilterChip(position.value == p.id, { position.value = p.id },
                label = { Text(p.title + (o.department(p.departmentId)?.let { " · ${it.code}" } ?: "")) })
        }
    }
}

@Composable
private fun PersonRow(p: Person, by: String, act: (() -> Unit) -> Unit) {
    Org.version // redrawn after every change to the organisation
    val o = Org.org
    // These states are keyed by p.id, so each person row keeps its own open panels.
    val handing = remember(p.id) { mutableStateOf(false) }
    val landing = remember(p.id) { mutableStateOf("") }
    val deputy = remember(p.id) { mutableStateOf<String?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("${p.name} <${p.address}> · ${o.position(p.positionId)?.title.orEmpty()}", Modifier.weight(1f).padding(start = 12.dp))
        // Offered only to the current main admin, and never on their own row.
        if (o.mainAdmin?.id == by && p.id != by) TextButton(onClick = { handing.value = !handing.value }) { Text("Hand main admin over") }
        // Hidden only when the person's position has main set. A person whose position cannot be
        // found still gets Left, since null is not true.
        if (o.position(p.positionId)?.main != true) TextButton(onClick = { act { o.leave(by, p.id) } }) { Text("Left") }
        // Shown on one's own row or to the main admin. null means the panel is closed and "" means
        // open with no deputy chosen, so the button toggles between them.
        if (by == p.id || o.mainAdmin?.id == by) TextButton(onClick = { deputy.value = if (deputy.value == null) "" else null }) { Text("Deputy") }
    }
    deputy.value?.let { chosen ->
        val days = remember(p.id) { mutableStateOf("14") }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(start = 12.dp)) {
            // Candidates are the active people other than the one being covered.
            o.state.people.filter { it.active && it.id != p.id }.forEach { q -> FilterChip(chosen == q.id, { deputy.value = q.id }, label = { Text(q.name) }) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 12.dp)) {
            OutlinedTextField(days.value, { days.value = it }, label = { Text("Days") }, singleLine = true, modifier = Modifier.width(100.dp))
            // Needs a chosen deputy and a whole number of days. With "14" the period ends at from
            // + 14 × 86_400_000 = from + 1_209_600_000 ms. The panel closes only if addDeputy
            // returns.
            Button(enabled = chosen.isNotEmpty() && days.value.toIntOrNull() != null, onClick = {
                val from = System.currentTimeMillis()
                act { o.addDeputy(by, p.id, chosen, from, from + days.value.toLong() * 86_400_000L); deputy.value = null }
            }) { Text("Name the deputy") }
        }
    }
    // The new position for the outgoing main admin is picked into `landing`. It is empty until a
    // chip is chosen, and handOverMain receives it as is.
    if (handing.value) {
        Text("Your new position:", style = MaterialTheme.typography.labelMedium)
        PositionChips(landing)
        // The panel closes only when the handover call returns without throwing.
        Button(onClick = { act { o.handOverMain(by, p.id, landing.value); handing.value = false } }) { Text("Hand over to ${p.name}") }
    }
}

@Composable
private fun DeletionsTab(by: String, act: (() -> Unit) -> Unit) {
    Org.version // redrawn after every change to the organisation
    val o = Org.org
    val what = remember { mutableStateOf("") }
    val hold = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    // Shown in reverse list order.
    o.state.deletions.asReversed().forEach { r ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The state name is shown in lower case. Waiting requests also list what o.missing
            // reports, joined with "and".
            Text("${r.what} · asked by ${o.person(r.requestedBy)?.name ?: r.requestedBy} · ${r.state.name.lowercase()}" +
                if (r.state == DeleteRequest.State.WAITING) " · needs ${o.missing(r).joinToString(" and ")}" else "", Modifier.weight(1f))
            if (r.state == DeleteRequest.State.WAITING) {
                TextButton(onClick = { act { o.approve(by, r.id) } }) { Text("Approve") }
                // Every row's Refuse uses the single reason field below, and it is not cleared
                // after refusing.
                TextButton(onClick = { act { o.refuse(by, r.id, reason.value) } }) { Text("Refuse") }
            }
        }
    }
    OutlinedTextField(reason.value, { reason.value = it }, label = { Text("Reason, when refusing") }, singleLine = true, modifier = Modifier.width(320.dp))
    HorizontalDivider(Modifier.padding(vertical = 6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(what.value, { what.value = it }, label = { Text("What to delete") }, singleLine = true, modifier = Modifier.width(280.dp))
        OutlinedTextField(hold.value, { hold.value = it }, label = { Text("Reference or vessel") }, singleLine = true, modifier = Modifier.width(180.dp))
        // The department passed is the one Org.me belongs to, read at click time, or null. `what`
        // is cleared on success; the reference or vessel text stays.
        Button(enabled = what.value.isNotBlank(), onClick = {
            act { o.requestDelete(by, what.value, Org.me?.let { o.departmentOf(it) }?.id, false, hold.value); what.value = "" }
        }) { Text("Ask") }
    }
}

@Composable
private fun HoldsTab(by: String, act: (() -> Unit) -> Unit) {
    Org.version // redrawn after every change to the organisation
    val o = Org.org
    val key = remember { mutableStateOf("") }
    // Listed in natural string order, each with Lift.
    if (o.state.holds.isEmpty()) Text("No legal holds.")
    o.state.holds.sorted().forEach { k ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(k, Modifier.weight(1f))
            TextButton(onClick = { act { o.setHold(by, k, false) } }) { Text("Lift") }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(key.value, { key.value = it }, label = { Text("Reference ID or vessel") }, singleLine = true, modifier = Modifier.width(260.dp))
        // The typed key is passed as is, even when blank. It is cleared only after setHold
        // returns.
        Button(onClick = { act { o.setHold(by, key.value, true); key.value = "" } }) { Text("Hold") }
    }
}
