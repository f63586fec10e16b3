package app.purchase

/**
 * Source of the licence server's public key (Base64 X.509). This build holds no key, so every
 * licence verification refuses.
 */
internal object LicenseKeySource {
    fun buildEncodedKey(): CharSequence = ""
}
