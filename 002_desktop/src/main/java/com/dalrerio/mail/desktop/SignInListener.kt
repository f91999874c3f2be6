package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.net.GroupInfo
import com.dalrerio.mail.core.net.MemberClient
import com.dalrerio.mail.core.net.MemberInfo
import com.dalrerio.mail.core.net.NetMail
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref

/** Listener for one roaming sign-in. [c] is only filled in once the client it
 *  listens to has been created, so it is read when a callback needs it. */
internal class SignInListener(
    private val answer: CompletableFuture<String?>,
    private val id: String,
    private val c: Ref.ObjectRef<MemberClient>,
) : MemberClient.Listener {

    override fun onWelcome(me: MemberInfo, members: List<MemberInfo>, groups: List<GroupInfo>) {
        Net.roamMe.value = me
        Net.directory.value = members to groups
        // A null answer means the sign-in succeeded; a denial completes it with text instead.
        answer.complete(null)
    }

    override fun onDirectory(members: List<MemberInfo>, groups: List<GroupInfo>) {
        Net.directory.value = members to groups
    }

    /**
     * Stored under this sign-in's id.
     */
    override fun onMail(mail: NetMail) { Net.keep(Net.Kept(mail, true), id) }

    override fun onRefused(id: String, code: String, reason: String) {
        Net.status.value = "$code: $reason"
        Net.markRefused(id, code, reason)
    }

    override fun onOutsideState(id: String, state: String, note: String) {
        // Builds a new map so the value changes; a later state for an id replaces the earlier one.
        Net.outsideStates.value = Net.outsideStates.value + (id to (state to note))
    }

    // Only the client that is still the current roaming link may change the status line.
    override fun onStatus(online: Boolean, note: String) {
        // Throws if a status arrives before c is filled in.
        if (Net.roam === (c.element ?: throw UninitializedPropertyAccessException("lateinit property c has not been initialized")))
            Net.status.value = if (online) "Signed in as ${Net.addressOf(id)}" else note
    }

    override fun onDenied(code: String, reason: String) {
        // If onWelcome already completed the answer, this has no effect on it.
        answer.complete("$code: $reason")
        if (Net.roam === (c.element ?: throw UninitializedPropertyAccessException("lateinit property c has not been initialized"))) {
            Net.status.value = "$code: $reason"; Net.signOutRoaming("refused by the hub ($code)")
        }
    }
}
