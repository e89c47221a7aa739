package com.quadevel.mvp.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.quadevel.mvp.HexFormatByte
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest

/**
 * The device's own key pair, made once in the AndroidKeyStore and kept there.
 */
object DeviceIdentity {
    private const val KEY_STORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "device_identity"

    /**
     * Returns the SHA-256 of the public key as lowercase hex.
     */
    fun getOrCreatePublicKeyFingerprint(): String {
        val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }
        val publicKey = keyStore.getCertificate(KEY_ALIAS)?.publicKey
            ?: KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEY_STORE).apply {
                initialize(
                    KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build()
                )
            }.generateKeyPair().public
        return MessageDigest.getInstance("SHA-256").digest(publicKey.encoded).joinToString("", transform = HexFormatByte)
    }
}
