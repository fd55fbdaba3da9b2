/*
 * Collects a persistent install identifier, device and app build details, and the current network
 * type, and reports network changes to a listener. The identifier is read from private
 * preferences, or generated once and saved there. Build and package values are captured once at
 * construction. The constructor already registers a network callback, and each callback event
 * recomputes the type through currentNetworkType and passes it to networkChangeCallback when one
 * is set.
 */
package com.aldelio.sdk

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import java.util.UUID

internal class DeviceInfo(context: Context) {
    private val appContext: Context = context.applicationContext
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Null when the lookup throws; appVersion and buildNumber then fall back to "unknown" instead
     * of failing construction.
     */
    private val packageInfo: PackageInfo? = try {
        appContext.packageManager.getPackageInfo(appContext.packageName, 0)
    } catch (error: Exception) {
        AldelioSDK.logInternal("Failed to read package info", error)
        null
    }

    /**
     * Declared after preferences because property initializers run in declaration order, so the
     * preferences are already set when this runs.
     */
    val deviceId: String = loadOrCreateDeviceId()
    val deviceModel: String = Build.MODEL ?: "unknown"
    val manufacturer: String = Build.MANUFACTURER ?: "unknown"
    val osVersion: String = Build.VERSION.RELEASE ?: "unknown"
    val appVersion: String = packageInfo?.versionName ?: "unknown"
    /**
     * longVersionCode exists only from API 28; older versions use the int versionCode, so a code
     * of 42 gives "42" either way.
     */
    val buildNumber: String = when {
        packageInfo == null -> "unknown"
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> packageInfo.longVersionCode.toString()
        else -> @Suppress("DEPRECATION") packageInfo.versionCode.toString()
    }

    private val connectivityManager: ConnectivityManager? =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Read on every event, so it can be set or replaced after construction; events that arrive
     * while it is null are dropped.
     */
    var networkChangeCallback: ((String) -> Unit)? = null

    /**
     * Placed after connectivityManager and networkCallback, so registration sees the manager and
     * its stored callback is not reset to null by a later initializer.
     */
    init {
        registerNetworkCallback()
    }

    /**
     * Registers the callback afresh; the one registered before is released first.
     */
    fun startMonitoring() {
        registerNetworkCallback()
    }

    /**
     * Fetches the manager afresh on each call. Transports are checked in order, so a network with
     * both wifi and cellular reports "wifi". "none" means no active network or no capabilities; a
     * missing service, another transport or any exception gives "unknown".
     */
    fun currentNetworkType(): String {
        return try {
            val manager = (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?: return "unknown"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val activeNetwork = manager.activeNetwork ?: return "none"
                val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return "none"
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
                    else -> "unknown"
                }
            } else {
                val networkInfo = manager.activeNetworkInfo ?: return "none"
                @Suppress("DEPRECATION")
                when (networkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    ConnectivityManager.TYPE_MOBILE -> "cellular"
                    ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                    ConnectivityManager.TYPE_BLUETOOTH -> "bluetooth"
                    else -> "unknown"
                }
            }
        } catch (error: Exception) {
            AldelioSDK.logInternal("Failed to read network type", error)
            "unknown"
        }
    }

    private fun loadOrCreateDeviceId(): String {
        val existing = preferences.getString(DEVICE_ID_KEY, null)
        // A blank stored value is treated as missing and replaced, so the returned id is never
        // blank.
        if (!existing.isNullOrBlank()) {
            return existing
        }
        val generated = UUID.randomUUID().toString()
        // apply() writes asynchronously, so the id can be returned before it is on disk.
        preferences.edit().putString(DEVICE_ID_KEY, generated).apply()
        return generated
    }

    private fun registerNetworkCallback() {
        // Without a connectivity service, nothing is registered and no change events fire.
        val manager = connectivityManager ?: return
        // A new object is built on each call, so the earlier one can only be released through the
        // stored reference.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                networkChangeCallback?.invoke(currentNetworkType())
            }

            override fun onLost(network: Network) {
                // Reads the active network too, so losing a second network, such as cellular
                // beside wifi, reports the one still in use; with none left it reports "none".
                networkChangeCallback?.invoke(currentNetworkType())
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                networkChangeCallback?.invoke(currentNetworkType())
            }
        }

        try {
            // Released first, so repeated calls keep one callback registered rather than piling up.
            networkCallback?.let { manager.unregisterNetworkCallback(it) }
            // Cleared before registering so that, if registration throws, the field does not keep
            // a callback that was already unregistered.
            networkCallback = null
            val request = NetworkRequest.Builder().build()
            manager.registerNetworkCallback(request, callback)
            networkCallback = callback
        } catch (error: Exception) {
            AldelioSDK.logInternal("Failed to register network callback", error)
        }
    }

    private companion object {
        const val PREFS_NAME = "com.aldelio.sdk.device"
        const val DEVICE_ID_KEY = "device_id"
    }
}
