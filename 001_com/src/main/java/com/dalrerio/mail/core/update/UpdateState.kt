package com.dalrerio.mail.core.update

import kotlinx.serialization.Serializable

/** Everything the updater remembers between runs. */
@Serializable
data class UpdateState(
  val etag: String = "",
  val lastCheck: Long = 0L,
  val latest: Release? = null,
)
