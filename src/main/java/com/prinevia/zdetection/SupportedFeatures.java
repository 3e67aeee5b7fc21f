package com.prinevia.zdetection;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.internal.ZDetectionInternal;

/** An encapsulation of queries and manipulations to manage the persisted list of features supported by this phone. */
public class SupportedFeatures {
    /** SharedPreferences that hold the list of currently supported features. */
    private static SharedPreferences getFeaturePreferences() {
        /* Determine the context we will read queries and edit feature support from. */
        final Context appContext = ZDetectionInternal.getAppContext();

        /* Return the preferences file holding the feature flags. */
        return appContext.getSharedPreferences("ziap_features", Context.MODE_PRIVATE);
    }

    /** Save the edits made to a SharedPreferences.Editor.
     *  @param editor the editor with changes to save. */
    @TargetApi(9)
    private static void applyEdits(final SharedPreferences.Editor editor) {
        /* Try to apply the edits asynchronously. */
        try {
            // apply() writes to memory at once and persists in the background; a later
            // isSupported() call sees the new value before the disk write finishes.
            editor.apply();
        } /* try */

        /* Fall back to a synchronous commit if apply fails. */
        catch (final Exception ex) {
            // commit() blocks until the write is on disk, so this path may stall the calling
            // thread.
            editor.commit();
        } /* catch (Exception ex) */
    } /* private static void applyEdits(final Editor editor) */

    /** @return whether the specified feature is supported on the device. */
    public static boolean isSupported(final FEATURE feature) {
        /* Default to false. Only features with a positive support claim are considered really supported. */
        return getFeaturePreferences().getBoolean(feature.toString(), false);
    } /* public static boolean isSupported(final FEATURE feature) */

    /** Set all features supported state.
     *  @param supported the new state to set to all features. */
    public static void setAllFeatures(final boolean supported) {
        /* Determine all the known features. */
        final FEATURE[] allFeatures = FEATURE.values();

        /* For every feature, set the supported state. */
        for (final FEATURE feature : allFeatures) {
            /* Set the support for this specific feature. */
            setSupported(feature, supported);
        } /* for (final FEATURE feature : allFeatures) */
    } /* public static void setAllFeatures(final boolean supported) */

    /** Record whether the specified feature is supported on the device.
     *  @param feature the feature to record a support state for.
     *  @param supported whether the device supports the specified feature. */
    public static void setSupported(final FEATURE feature, boolean supported) {
        /* Apply the update to shared preferences and persist the change. */
        applyEdits(getFeaturePreferences().edit().putBoolean(feature.toString(), supported));
    } /* public static void setSupported(final FEATURE feature, boolean supported) */

    /** Enumeration of possible features whose support status can be added/reported/queried-for. */
    public enum FEATURE {
        /**
         * Each constant's toString() is its preference key; renaming one orphans any stored flag,
         * and the feature then reads as unsupported.
         */
        VULNERABLE_OS,
        COMBINED_WHITE_BLACKLIST,
        VULNERABLE_BLUEBORNE,
        FILTER_SCAN,
    } /* public enum FEATURE */
}
