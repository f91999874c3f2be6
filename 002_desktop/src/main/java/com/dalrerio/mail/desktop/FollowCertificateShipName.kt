package com.dalrerio.mail.desktop

// Reference to certificateShipName, used to follow a profile's certificate.
internal object FollowCertificateShipName : (String) -> String {
    /**
     * Delegates unchanged, so certificateShipName can be passed where a function value is
     * expected.
     */
    override fun invoke(p0: String): String = certificateShipName(p0)
}
