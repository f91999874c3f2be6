package com.dalrerio.mail.desktop

import com.dalrerio.mail.core.mail.Access
import com.dalrerio.mail.core.mail.Account
import com.dalrerio.mail.core.mail.Provider
import com.dalrerio.mail.core.mail.SignIn
import com.dalrerio.mail.core.mail.Tls
import com.dalrerio.mail.core.secrets.SecretVault
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File

/**
 * Desktop account store.
 *
 * These are the accounts you sign in with. The mailboxes you manage as an admin
 * are a separate concept.
 *
 * The account list is written to disk through the app cipher, and each account's
 * password or tokens are kept in the secret vault.
 */
object Accounts {

    /**
     * A getter, so the path is rebuilt from AppData.dir on every read and write.
     */
    private val file get() = File(AppData.dir, "accounts.json")

    /** The account passwords never touch the disk in the clear. */
    val vault by lazy { SecretVault(File(AppData.dir, "secrets"), AppData.sealer) }

    /** Prefixes the vault entry holding an account's OAuth tokens. */
    private const val TOKENS = "oauth-"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Any failure yields an empty list, including one entry with a missing port, an unknown enum
     * name, or an undecryptable file.
     */
    fun all(): List<Account> = runCatching { parse() }.getOrDefault(emptyList())

    /** The stored list for a change; a file that exists but cannot be read fails rather than reading as empty. */
    private fun current(): List<Account> = if (file.exists()) parse() else emptyList()

    private fun parse(): List<Account> =
        Json.parseToJsonElement(AppData.cipher.readText(file)!!).jsonArray.map { el ->
            val o = el.jsonObject
            Account(
                id = o.stringOf("id"),
                provider = Provider.valueOf(o.stringOf("provider")),
                label = o.stringOf("label"),
                email = o.stringOf("email"),
                imapHost = o.stringOf("imapHost"),
                imapPort = o["imapPort"]!!.jsonPrimitive.int,
                smtpHost = o.stringOf("smtpHost"),
                smtpPort = o["smtpPort"]!!.jsonPrimitive.int,
                imapTls = Tls.valueOf(o.stringOf("imapTls").ifEmpty { Tls.SSL.name }),
                smtpTls = Tls.valueOf(o.stringOf("smtpTls").ifEmpty { Tls.SSL.name }),
                signIn = SignIn.valueOf(o.stringOf("signIn").ifEmpty { SignIn.PASSWORD.name }),
                access = o["access"]?.let { runCatching { json.decodeFromJsonElement(Access.serializer(), it) }.getOrNull() },
            )
        }

    /** Adds an account, or replaces one with the same id. */
    fun add(account: Account, password: String) {
        // The password lives under the bare id, and OAuth tokens live under "oauth-" plus the id.
        vault.put(account.id, password)
        // Replacing filters out the old entry and appends the new one, so a replaced account moves
        // to the end.
        save(current().filterNot { it.id == account.id } + account)
    }

    /** Adds a signed-in account, keeping its OAuth tokens with the rest of its secrets. */
    fun addSignedIn(account: Account, tokens: com.dalrerio.mail.core.mail.OAuthTokens) {
        vault.put("$TOKENS${account.id}", json.encodeToString(com.dalrerio.mail.core.mail.OAuthTokens.serializer(), tokens))
        save(current().filterNot { it.id == account.id } + account)
    }

    fun rename(account: Account) {
        // An unknown id changes nothing, though the file is still rewritten. Secrets are left
        // alone.
        save(current().map { if (it.id == account.id) account else it })
    }

    fun remove(id: String) {
        // Both keys are cleared whatever the sign-in, so a switch between password and OAuth
        // leaves nothing behind.
        vault.remove(id)
        vault.remove("$TOKENS$id")
        save(current().filterNot { it.id == id })
    }

    /**
     * The live credential for an account — a password, an app password, or a fresh
     * OAuth access token. Refreshes the token when needed, writing the new one back
     * to the vault.
     */
    fun password(id: String): String? {
        val account = all().firstOrNull { it.id == id }
        if (account != null && account.signIn == com.dalrerio.mail.core.mail.SignIn.OAUTH2) {
            val provider = OAuthConfig.providerFor(account.provider) ?: return null
            // Two callers can race to refresh. Serialising prevents a wasted refresh
            // and a refresh token being spent twice.
            val fresh = synchronized(this) {
                val stored = vault.get("$TOKENS$id") ?: return null
                val tokens = runCatching {
                    json.decodeFromString(com.dalrerio.mail.core.mail.OAuthTokens.serializer(), stored)
                }.getOrNull() ?: return null
                val refreshed = com.dalrerio.mail.core.mail.OAuth.fresh(provider, tokens)
                // The vault is written only when the refresh actually changed the tokens.
                if (refreshed != tokens) vault.put("$TOKENS$id", json.encodeToString(com.dalrerio.mail.core.mail.OAuthTokens.serializer(), refreshed))
                refreshed
            }
            return fresh.accessToken
        }
        // Non-OAuth accounts and unknown ids fall through to the bare-id entry.
        return vault.get(id)
    }

    /**
     * Field names here must match those read back in all().
     */
    private fun save(list: List<Account>) {
        val data = JsonArray(list.map { a ->
            buildJsonObject {
                put("id", a.id); put("provider", a.provider.name); put("label", a.label)
                put("email", a.email); put("imapHost", a.imapHost); put("imapPort", a.imapPort)
                put("smtpHost", a.smtpHost); put("smtpPort", a.smtpPort)
                put("imapTls", a.imapTls.name); put("smtpTls", a.smtpTls.name)
                put("signIn", a.signIn.name)
                a.access?.let { put("access", json.encodeToJsonElement(Access.serializer(), it)) }
            }
        })
        AppData.cipher.writeText(file, data.toString())
    }

    private fun JsonObject.stringOf(k: String) = this[k]?.jsonPrimitive?.content ?: ""
}
