package app.tormezo.companion

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest
import java.util.Locale

// Decides whether a call into the companion came from the TormeZo launcher.
//
// The calling uid must own one of the launcher package names. If any
// certificate hashes are pinned, one of the launcher's signing certificates
// must also hash to a pinned value. Results are cached per uid.
object CallerCheck {
    private val LAUNCHERS = setOf("app.tormezo", "app.tormezo.test")
    private val cache = HashMap<Int, Boolean>()

    fun allowed(ctx: Context, uid: Int): Boolean = synchronized(cache) {
        cache.getOrPut(uid) { check(ctx, uid) }
    }

    private fun check(ctx: Context, uid: Int): Boolean {
        val pm = ctx.packageManager
        val packages = pm.getPackagesForUid(uid)?.toList() ?: return false
        val launcher = packages.firstOrNull { it in LAUNCHERS } ?: return false

        val pinned = parseCerts("")
        // With no pinned hashes the package name alone decides.
        if (pinned.isEmpty()) return true

        val info = runCatching {
            pm.getPackageInfo(launcher, PackageManager.GET_SIGNING_CERTIFICATES)
        }.getOrNull() ?: return false
        val certs = info.signingInfo?.let {
            if (it.hasMultipleSigners()) it.apkContentsSigners
            else it.signingCertificateHistory
        } ?: return false
        return certs.any { sha256(it.toByteArray()) in pinned }
    }

    // Reads SHA-256 hashes separated by commas, spaces or newlines, with or
    // without colons, and keeps only the well-formed ones.
    private fun parseCerts(raw: String): Set<String> =
        raw.split(',', ' ', '\n')
            .map { it.replace(":", "").trim().lowercase(Locale.ROOT) }
            .filter { it.length == 64 }
            .toSet()

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
}
