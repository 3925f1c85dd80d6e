/*
 * Reports Android map-setup diagnostics to Dart over a method channel. On attach it tries to
 * register an optional 3D maps class by reflection and records the outcome in maps3dStatus. It
 * then installs a handler that answers only "diagnose". diagnose gathers manifest key states, the
 * signing-certificate SHA-1, the Play services code, network validation and the API level into one
 * map. maps3dStatus is set before the handler exists, so every diagnose call sees the final
 * registration outcome.
 */
package com.quarimex.centraltaxi.maps

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import com.google.android.gms.common.GoogleApiAvailability
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest

class CentralTaxiMapsPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null
    private var maps3dStatus = "NOT_INSTALLED"

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        // Looking the class up by name lets the plugin work without it. A missing class gives
        // NOT_INSTALLED, and any other failure inside register gives SDK_UNAVAILABLE.
        maps3dStatus = try {
            val registrationClass = Class.forName("com.quarimex.centraltaxi.maps.Maps3dRegistration")
            registrationClass.getMethod("register", FlutterPlugin.FlutterPluginBinding::class.java)
                .invoke(null, binding)
            "16.0.0_EXPERIMENTAL"
        } catch (_: ClassNotFoundException) {
            "NOT_INSTALLED"
        } catch (_: Throwable) {
            // Keep the plugin usable when the optional 3D SDK cannot initialize.
            "SDK_UNAVAILABLE"
        }
        channel = MethodChannel(binding.binaryMessenger, "centraltaxi/maps_diagnostics").also { channel ->
            channel.setMethodCallHandler { call, result ->
                if (call.method != "diagnose") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
                // Any exception raised while gathering values, such as a package lookup failure,
                // is returned as DIAGNOSTIC_UNAVAILABLE instead of escaping the channel call.
                try {
                    result.success(diagnose(context))
                } catch (_: Exception) {
                    result.error("DIAGNOSTIC_UNAVAILABLE", "Diagnostic indisponible", null)
                }
            }
        }
    }

    /**
     * Clearing the handler and dropping the reference stops calls from reaching this instance
     * after detach.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null).also { channel = null }
    }

    private fun diagnose(context: Context): Map<String, Any?> {
        val packageManager = context.packageManager
        val metadata = packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork can be null, so capabilities can be null. In that case networkValidated is
        // false.
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        val playServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        val signingSha1 = signingSha1(packageManager, context.packageName)
        return mapOf(
            "mapsKey" to metadata.keyState("com.google.android.geo.API_KEY"),
            "maps3dKey" to metadata.keyState("com.google.android.geo.maps3d.API_KEY"),
            "packageName" to context.packageName,
            "signingSha1" to signingSha1,
            "playServicesCode" to playServices,
            "networkValidated" to (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true),
            "androidApi" to Build.VERSION.SDK_INT,
            "maps3dSdk" to maps3dStatus,
            "photorealisticCoverage" to "NOT_QUALIFIED"
        )
    }

    @Suppress("DEPRECATION")
    private fun signingSha1(packageManager: PackageManager, packageName: String): String? {
        // From API 28 the signers come from signingInfo, and older devices use the deprecated
        // signatures field. Only the first signer is hashed.
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo
                ?.apkContentsSigners
                ?: return null
        } else {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures ?: return null
        }
        val signature = signatures.firstOrNull() ?: return null
        // Each digest byte becomes two uppercase hex digits, and the pairs are joined by colons.
        // For example, the bytes 0x0A and 0xFF give "0A:FF".
        return MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())
            .joinToString(":") { "%02X".format(it) }
    }

    private fun Bundle?.keyState(metadataName: String): String {
        if (this == null || !containsKey(metadataName)) return "MANIFEST_METADATA_MISSING"
        // Never return the key itself to Dart.
        val value = getString(metadataName)?.trim().orEmpty()
        if (value.isBlank()) return "KEY_MISSING"
        // A key passes only if it is "AIza" followed by exactly 35 letters, digits, underscores or
        // hyphens, and contains none of the listed placeholder words in any letter case.
        return if (value.matches(Regex("AIza[0-9A-Za-z_-]{35}")) &&
            !value.contains(Regex("""(?i)placeholder|your.?api|your.?key|replace|changeme"""))
        ) "PRESENT_UNVERIFIED" else "KEY_PLACEHOLDER_OR_INVALID"
    }
}
