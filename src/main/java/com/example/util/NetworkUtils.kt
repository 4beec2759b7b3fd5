/*
 * Two independent helpers with no shared state and no required call order. One reports whether the
 * active network declares internet capability. The other swaps technical-looking error text for
 * one fixed user-facing message.
 */
package com.example.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {
    fun isNetworkAvailable(context: Context): Boolean {
        return try {
            // Each lookup that yields null returns false early, and the catch below turns any
            // thrown exception into false too.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            // Only the declared capability is checked, not whether the network is validated.
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            false
        }
    }

    fun sanitizeErrorMessage(rawError: String?): String {
        // Null, empty and whitespace-only input get the same message as a matched error.
        if (rawError.isNullOrBlank()) return "Please connect to your Internet connection"
        // Matching uses this lowercase copy, so it ignores case, but unmatched text is returned in
        // its original form. Substring matching means "Code 5000" contains "500" and is replaced
        // as well.
        val low = rawError.lowercase()
        // Errors mentioning hosts, connection failures, exceptions or HTTP status codes are replaced by a generic message
        if (low.contains("filesadda") || 
            low.contains("catbox") || 
            low.contains("http") || 
            low.contains("https") || 
            low.contains("site") || 
            low.contains("host") || 
            low.contains("resolve") || 
            low.contains("socket") || 
            low.contains("timeout") || 
            low.contains("connection") || 
            low.contains("network") ||
            low.contains("connect") ||
            low.contains("unable to") ||
            low.contains("failed to") ||
            low.contains("exception") ||
            low.contains("404") ||
            low.contains("500") ||
            low.contains("502") ||
            low.contains("503")) {
            return "Please connect to your Internet connection"
        }
        return rawError
    }
}
