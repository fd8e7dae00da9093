/*
 * Lists the single feature the client declares: CLIENT_TELEMETRY at version 1.
 */
package app.features;

import featuredialog.FeatureInfo;

/**
 * The features the telemetry client asks the service for.
 */
public final class ApiFeatures {
    public static final FeatureInfo[] ALL = {new FeatureInfo("CLIENT_TELEMETRY", 1L)};
}
