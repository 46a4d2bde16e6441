/*
 * A plain result holder filled by SdkConfig.FeatureFlags; reason is left null when supported is
 * true.
 */
package com.elmetia.core.feature;

/**
 * Whether a feature can be used here and, when not, why: "osVersion" (the system is too old),
 * "plugin" (the app lacks the plugin the feature needs) or "switch" (turned off by the server).
 */
public class FeatureStatus {
    public boolean supported;
    public String reason;
}
