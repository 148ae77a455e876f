/*
 * Derives a short device id and checks activation keys that are ECDSA signatures over that id,
 * verified against an embedded public key. The key is prefix-stripped, Base64-decoded, converted
 * to DER when it is a 64-byte raw signature, and verified over the upper-cased id. activateKey
 * stores a key only after it verifies. isVipUnlocked re-verifies the stored key on every call, so
 * the key stops counting if the device id changes. A separate preference flag decides whether the
 * activation popup is needed.
 */
package com.ixronor.watchnav.mobile.state

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale

object LicenseManager {
    private const val PREF_NAME = "navio_license_prefs"
    private const val KEY_VIP_TOKEN = "vip_token"
    private const val KEY_REQUIRE = "require_key"

    private const val PUBLIC_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEvsdR2olvVbq4sLaA/l5LiW5ljM+HPoyvJOPllKyKNBOyHt4LW7+PZNVdz7BoBPbZm4nMlzEyq+21KAvWOzRtIQ=="

    fun getDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.takeIf { it.isNotBlank() } ?: "NAVIO-DEFAULT"

        val digest = MessageDigest.getInstance("SHA-256").digest(
            "NAVIO:$androidId".toByteArray(Charsets.UTF_8)
        )
        // Only the first 4 digest bytes are used, giving 8 upper-case hex digits, for example
        // NV-1A2B3C4D.
        val hex = digest.take(4).joinToString("") { "%02X".format(it) }
        return "NV-$hex"
    }

    fun isRequireKeyEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_REQUIRE, false)
    }

    fun setRequireKeyEnabled(context: Context, required: Boolean) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_REQUIRE, required)
            .apply()
    }

    fun isVipUnlocked(context: Context): Boolean {
        val token = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_VIP_TOKEN, null) ?: return false
        val deviceId = getDeviceId(context)
        return verifyKeyForDevice(deviceId, token)
    }

    fun needsActivationPopup(context: Context): Boolean {
        return isRequireKeyEnabled(context) && !isVipUnlocked(context)
    }

    fun activateKey(context: Context, rawInput: String): Boolean {
        // All whitespace is removed, including whitespace inside the key, so a key pasted across
        // several lines still verifies.
        val token = rawInput.trim().replace(Regex("\\s+"), "")
        val deviceId = getDeviceId(context)
        if (!verifyKeyForDevice(deviceId, token)) return false

        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_VIP_TOKEN, token)
            .apply()
        return true
    }

    fun verifyKeyForDevice(deviceId: String, token: String): Boolean {
        return runCatching {
            val clean = if (token.startsWith("NAVIO-VIP-", ignoreCase = true)) {
                token.substring("NAVIO-VIP-".length)
            } else token

            // A raw P-1363 signature (r||s, 64 bytes) is converted to DER for Java ECDSA
            val raw = Base64.decode(clean, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
            // Any other length is handed to the verifier as is. A malformed signature makes verify
            // throw or return false, and runCatching turns both into false.
            val derSig = if (raw.size == 64) p1363ToDer(raw) else raw

            val pubBytes = Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT)
            val kf = KeyFactory.getInstance("EC")
            val pub = kf.generatePublic(X509EncodedKeySpec(pubBytes))
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(pub)
            // The signed message is the upper-cased device id
            sig.update(deviceId.uppercase(Locale.ROOT).toByteArray(Charsets.UTF_8))
            sig.verify(derSig)
        }.getOrDefault(false)
    }

    private fun p1363ToDer(p1363: ByteArray): ByteArray {
        val half = p1363.size / 2
        val r = toDerInt(p1363.copyOfRange(0, half))
        val s = toDerInt(p1363.copyOfRange(half, p1363.size))
        // SEQUENCE { INTEGER r, INTEGER s }
        val seqLen = 2 + r.size + 2 + s.size
        val out = ByteArrayOutputStream()
        out.write(0x30)
        // The long form 0x81 n is only needed for lengths of 128 or more. From a 64-byte input
        // each integer is at most 33 bytes, so seqLen is at most 70 and the short form is used.
        if (seqLen >= 0x80) out.write(0x81)
        out.write(seqLen)
        out.write(0x02); out.write(r.size); out.write(r)
        out.write(0x02); out.write(s.size); out.write(s)
        return out.toByteArray()
    }

    private fun toDerInt(src: ByteArray): ByteArray {
        var start = 0
        // Leading zero bytes are dropped but at least one byte is kept, so an all-zero half
        // becomes the single byte 0.
        while (start < src.size - 1 && src[start] == 0.toByte()) start++
        val trimmed = src.copyOfRange(start, src.size)
        // DER integers are signed, so a set top bit gets a 0x00 byte prepended; for example, 0x80
        // 0x01 becomes 0x00 0x80 0x01.
        return if ((trimmed[0].toInt() and 0x80) != 0) byteArrayOf(0) + trimmed else trimmed
    }
}
