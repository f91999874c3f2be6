package com.dalrerio.mail.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalrerio.mail.core.mail.PicturePlace
import com.dalrerio.mail.core.mail.SignatureBlock
import com.dalrerio.mail.core.mail.SignatureFrame
import com.dalrerio.mail.core.mail.SignatureImage
import com.dalrerio.mail.core.organise.Category
import com.dalrerio.mail.core.organise.QuickStep
import com.dalrerio.mail.core.organise.Rule
import java.io.File
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Per-account mail settings. */
object MailPrefs {

    /**
     * Mail settings, stored encrypted at rest in mail-prefs.json,
     * so nothing lands on disk in the clear.
     */
    @Serializable
    data class State(val signatures: Map<String, String> = emptyMap(),
        val checkEvery: Int = 15, val notify: Boolean = true,
        val recentPerAccount: Int = 5, val undoSeconds: Int = 10,
        val focusedInbox: Boolean = true, val conversations: Boolean = true,
        val rules: List<Rule> = emptyList(), val quickSteps: List<QuickStep> = emptyList(),
        val categories: List<Category> = emptyList(),
        val securityAddress: String = "", val translateTo: String = "English",
        val roleAddresses: List<String> = emptyList(), val picturesFrom: List<String> = emptyList(),
        val quietFrom: Int = 22, val quietTo: Int = 6,
        val alertAcks: Boolean = true, val alertFollowUps: Boolean = true,
        val alertCalendar: Boolean = true,
        val signatureFrames: Map<String, SigFrame> = emptyMap(),
        val signatureImages: Map<String, SigImage> = emptyMap(),
        val accountColours: Map<String, String> = emptyMap(),
        val mutedAccounts: List<String> = emptyList(),
        val openAccounts: List<String> = emptyList(),
        val closedGroups: List<String> = emptyList(),
        val deskReplyHours: Int = 24,
        val lowData: Boolean = false, val lowDataNets: List<String> = emptyList(),
    )

    @Serializable
    data class SigFrame(val header: String = "", val footer: String = "")

    /**
     * place holds a PicturePlace name, read back with valueOf.
     */
    @Serializable
    data class SigImage(val data: String, val mime: String, val place: String = "LEFT")

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val file: File get() = File(AppData.dir, "mail-prefs.json")

    private fun load(): State = try {
        // A missing file, a null read, a failed decrypt or bad JSON all fall back to default
        // settings.
        json.decodeFromString(State.serializer(), AppData.cipher.readText(file)!!)
    } catch (e: Throwable) { State() }

    /** Observable mail-client state. Mutate only through [update]. */
    var state by mutableStateOf(load())
        private set

    /** Apply a change and persist it, encrypted. */
    fun update(f: (State) -> State) {
        // Memory is updated before the write, so the UI changes even when saving fails.
        state = f(state)
        try {
            AppData.cipher.writeText(file, json.encodeToString(State.serializer(), state))
        } catch (e: Throwable) { /* in-memory this run */ }
    }

    /** Fallback colours for accounts without a picked colour. */
    val ACCOUNT_PALETTE = listOf("#1A73E8", "#188038", "#B06000", "#9334E6",
        "#C5221F", "#007B83", "#E37400", "#5F6368")

    /**
     * The colour that tells an account's mail apart: a pick if set, otherwise
     * stable from the address, without anything saved.
     */
    fun colourOf(accountId: String?): String {
        if (accountId == null) return "#5F6368"
        state.accountColours[accountId]?.let { return it }
        // String.hashCode is fixed by the JDK, so an address always maps to the same slot without
        // saving anything. For example, "a" hashes to 97, and 97 % 8 = 1 gives "#188038".
        return ACCOUNT_PALETTE[kotlin.math.abs(accountId.hashCode()) % ACCOUNT_PALETTE.size]
    }

    /** The whole signature block for an account, frame included. */
    fun signature(accountId: String?): String {
        if (accountId == null) return ""
        return frame(accountId).compose(state.signatures[accountId] ?: "").orEmpty()
    }

    fun frame(accountId: String): SignatureFrame =
        state.signatureFrames[accountId]?.let { SignatureFrame(it.header, it.footer) }
            ?: SignatureFrame()

    fun image(accountId: String): SignatureImage? {
        val stored = state.signatureImages[accountId] ?: return null
        return try {
            // Bad Base64 or a place that is no PicturePlace name gives no image instead of
            // throwing.
            SignatureImage(Base64.getDecoder().decode(stored.data), stored.mime,
                PicturePlace.valueOf(stored.place))
        } catch (e: Throwable) { null }
    }

    /**
     * Find the account's signature in a body: the text after the last
     * "-- " separator line, if the account has a signature at all.
     */
    fun signatureBlock(accountId: String, body: String): SignatureBlock? {
        // Without a signature, a separator in the body is ignored.
        if (signature(accountId).isBlank()) return null
        // The separator must start after a newline, so a "-- " on the body's first line is not
        // matched.
        val dash = body.lastIndexOf("\n-- \n")
        if (dash < 0) return null
        // The match starts at the newline before "-- ", so dash + 1 is the separator line and dash
        // + 5 skips "\n-- \n". For "Hi\n-- \nBob", dash is 2, the block spans 3..10 and the text
        // is "Bob".
        return SignatureBlock.of(dash + 1, body.length, body.substring(dash + 5),
            frame(accountId), image(accountId))
    }
}
