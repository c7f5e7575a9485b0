package evvirel.videodelay.net

import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.KeyMaterial
import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** The keys of the media path, derived from the pairing's [KeyMaterial]; no key ever travels. */
object PSKDerivation {
    /**
     * A single generator, shared by every salt.
     */
    private val random = SecureRandom()

    /** A fresh salt for one accepted sensor, sent in its WELCOME: 16 random bytes. */
    fun freshMediaSalt(): ByteArray = ByteArray(16).also(random::nextBytes)

    /**
     * The AES-128 key of [emplacement]'s media under [salt]: HKDF-SHA256 of the pairing key, the info naming the
     * emplacement, so two emplacements never share a key. Null if the derivation fails.
     */
    fun mediaKey(material: KeyMaterial, salt: ByteArray, emplacement: EmplacementID): SecretKey? = runCatching {
        // Sensor and console must build this text identically; any change to it changes every
        // media key.
        val info = "videodelay media key ${emplacement.rawValue}".toByteArray(Charsets.UTF_8)
        // 16 bytes of output, hence an AES-128 key.
        SecretKeySpec(KeyMaterial.hkdf(salt, material.bytes, info, 16), "AES")
    }.getOrNull()
}
