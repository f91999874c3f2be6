package com.dalrerio.mail.core.secrets

import java.io.File
import java.security.MessageDigest

/**
 * Passwords, tokens and keys, one sealed file a name in [dir]: `secret-<sha-256 of the name>.bin`,
 * so the file names tell nothing and backups leave them out.
 */
class SecretVault(private val dir: File, private val sealer: Sealer) {
    private fun fileOf(name: String): File {
        val hex = MessageDigest.getInstance("SHA-256").digest(name.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(dir, "secret-$hex.bin")
    }

    /** Null when nothing is kept under [name]; throws when the file can't be opened here. */
    @Synchronized operator fun get(name: String): String? {
        val f = fileOf(name)
        if (!f.exists()) return null
        return String(sealer.open(f.readBytes()), Charsets.UTF_8)
    }

    @Synchronized fun put(name: String, value: String) {
        dir.mkdirs()
        val f = fileOf(name)
        val tmp = File(f.path + ".tmp")
        tmp.writeBytes(sealer.seal(value.toByteArray(Charsets.UTF_8)))
        if (!tmp.renameTo(f)) { f.delete(); check(tmp.renameTo(f)) { "could not write the vault" } }
    }

    operator fun set(name: String, value: String) = put(name, value)

    @Synchronized fun remove(name: String) { fileOf(name).delete() }
}
