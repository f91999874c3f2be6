package com.dalrerio.mail.core.update

/** Which update route is on offer. Order = most preferred first. */
data class UpdateRoute(
  val kind: Kind,
  val url: String,
  val sha256: String,
  val sizeMb: Int,
  /** Version this package upgrades from ("" = none). */
  val base: String = "",
) {
  /** Every route except INSTALLER is applied in place. */
  val inPlace: Boolean get() = kind != Kind.INSTALLER

  enum class Kind { FULL_CHANGES, SMALL, FULL_COMPLETE, INSTALLER }

  companion object {
    /**
     * Routes applicable now, in this order, at most one of each kind:
     *  1. FULL_CHANGES  — the full-from package whose base matches [folderBase];
     *  2. SMALL         — the app-only package for [jarBase];
     *  3. FULL_COMPLETE — the complete full package;
     *  4. INSTALLER     — the release installer.
     * Full packages need an https:// URL and a 64-character SHA-256.
     */
    fun all(
      r: Release,
      folderBase: String,
      jarBase: String,
      full: Boolean,
      small: Boolean,
    ): List<UpdateRoute> = buildList {
      if (full) {
        // Only the first qualifying entry is kept, giving at most one FULL_CHANGES route.
        r.fullFrom.firstOrNull {
          // A blank base is rejected first, so it never matches, even when folderBase is blank
          // too.
          it.base.isNotBlank() &&
              UpdateCheck.compare(it.base, folderBase) == 0 &&
              it.url.startsWith("https://") && it.sha256.length == 64
        }?.let { add(UpdateRoute(Kind.FULL_CHANGES, it.url, it.sha256, it.sizeMb, it.base)) }
      }
      // With full packages allowed, SMALL is offered only when the folder and jar versions compare
      // equal; with full off, jarBase alone decides.
      if (small && (!full || UpdateCheck.compare(folderBase, jarBase) == 0)) {
        r.appOnlyFor(jarBase)?.let {
          add(UpdateRoute(Kind.SMALL, it.url, it.sha256, it.sizeMb, it.base))
        }
      }
      // The complete package upgrades from any version, so this route keeps the default empty
      // base.
      if (full) r.full
          ?.takeIf { it.url.startsWith("https://") && it.sha256.length == 64 }
          ?.let { add(UpdateRoute(Kind.FULL_COMPLETE, it.url, it.sha256, it.sizeMb)) }
      if (r.url.startsWith("https://"))
        add(UpdateRoute(Kind.INSTALLER, r.url, r.sha256, r.sizeMb))
    }

    /** The top of [all] — the default choice. */
    fun best(
      r: Release,
      folderBase: String,
      jarBase: String,
      full: Boolean,
      small: Boolean,
    ): UpdateRoute? = all(r, folderBase, jarBase, full, small).firstOrNull()
  }
}
