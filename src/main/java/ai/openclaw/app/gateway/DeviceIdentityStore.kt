package ai.openclaw.app.gateway

import android.content.SharedPreferences
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * This device's Ed25519 identity, made once and kept in [prefs] as DeviceIdentity JSON. The
 * device id is the hex SHA-256 of the raw 32-byte public key.
 */
class DeviceIdentityStore(
  private val prefs: SharedPreferences,
) {
  @Synchronized
  fun loadOrCreate(): DeviceIdentity {
    prefs.getString(KEY, null)
      ?.let { runCatching { gatewayJson.decodeFromString(DeviceIdentity.serializer(), it) }.getOrNull() }
      ?.let { return it }
    val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    // The X.509 form of an Ed25519 key is a fixed 12-byte header and the 32 raw key bytes.
    val raw = pair.public.encoded.takeLast(32).toByteArray()
    val identity =
      DeviceIdentity(
        deviceId = sha256Hex(raw),
        publicKeyRawBase64 = Base64.getEncoder().encodeToString(raw),
        privateKeyPkcs8Base64 = Base64.getEncoder().encodeToString(pair.private.encoded),
        createdAtMs = System.currentTimeMillis(),
      )
    prefs.edit().putString(KEY, gatewayJson.encodeToString(DeviceIdentity.serializer(), identity)).commit()
    return identity
  }

  private companion object {
    const val KEY = "gateway.deviceIdentity"
  }
}

/** Signs [payload] (UTF-8) with the identity's private key; the signature as Base64. */
internal fun DeviceIdentity.sign(payload: String): String {
  val key = KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyPkcs8Base64)))
  val signature = Signature.getInstance("Ed25519").apply {
    initSign(key)
    update(payload.toByteArray(Charsets.UTF_8))
  }
  return Base64.getEncoder().encodeToString(signature.sign())
}

/** What the device signs in its connect request: the challenge nonce bound to device, role and time. */
internal fun deviceConnectProof(nonce: String, deviceId: String, role: String, signedAtMs: Long): String =
  listOf("connect", nonce, deviceId, role, signedAtMs.toString()).joinToString("|")

internal fun sha256Hex(bytes: ByteArray): String =
  MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
