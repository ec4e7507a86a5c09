/*
 * Stores one LicenseOptions object as Gson JSON under a single key in private shared preferences,
 * and reads it back. Saving null removes the key. Loading a missing key gives LicenseOptions(),
 * whose defaults grant nothing and set the override mode to NONE. The nested classes are plain
 * data holders in the shape Gson writes. getGrants parses the whole stored object on each call.
 */
package com.mirito.cyansmartprotection

import android.content.Context
import com.google.gson.Gson

/**
 * Keeps the licence options stored at activation: what the subscription grants and the feature
 * parameters of the app blocking. Without an activation nothing is granted.
 */
class InitService {

    /**
     * Every flag defaults to false, so a default Grants grants nothing.
     */
    class Grants(
        val antiVirusGranted: Boolean = false,
        val locationTrackingGranted: Boolean = false,
        val webFilterGranted: Boolean = false,
        val appBlockingGranted: Boolean = false
    )

    /**
     * Which apps a child may unblock for a while himself
     */
    enum class AppBlockingOverrideMode(val allowBrowser: Boolean, val allowOtherApp: Boolean) {
        NONE(false, false),
        BROWSER(true, false),
        OTHER_APP(false, true),
        ALL(true, true)
    }

    /**
     * Override durations are in seconds, -1 for no end.
     */
    class CmsFeatureParameters(
        val appBlockingServerSyncEnabled: Boolean = false,
        val appBlockingOverrideModeEnum: AppBlockingOverrideMode = AppBlockingOverrideMode.NONE,
        val appBlockingOverrideSeconds: Long = 0,
        val appBlockingBrowserOverrideSeconds: Long = 0
    )

    /**
     * Gson writes these classes with their property names as JSON keys, so renaming a property
     * leaves values stored under the old name unread.
     */
    class LicenseOptions(
        val grants: Grants = Grants(),
        val cmsFeatureParameters: CmsFeatureParameters = CmsFeatureParameters()
    )

    companion object {
        private const val PREFS_NAME = "cyan_license"
        private const val KEY_LICENSE_OPTIONS = "license_options"

        /**
         * Stores the options, or removes them when null.
         */
        fun saveLicenseOptions(context: Context, licenseOptions: LicenseOptions?) {
            // putString with null removes the key. commit() writes synchronously before it
            // returns, so a load right after this sees the new value.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_LICENSE_OPTIONS, if (licenseOptions == null) null else Gson().toJson(licenseOptions))
                .commit()
        }

        fun loadLicenseOptions(context: Context): LicenseOptions {
            val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LICENSE_OPTIONS, null)
            // Stored JSON that can't be parsed makes fromJson throw, and nothing here catches it.
            return if (json == null) LicenseOptions() else Gson().fromJson(json, LicenseOptions::class.java)
        }

        /**
         * With no stored options this is Grants() with every flag false.
         */
        fun getGrants(context: Context): Grants = loadLicenseOptions(context).grants
    }
}
