/*
 * Immutable description of one credential option. It holds the priority, the type, the request and
 * candidate-query bundles, the allowed providers, and whether a system provider is required and
 * auto-select is allowed.
 */
package app.options;

import android.os.Bundle;

import java.util.Set;

public final class CredentialOption {
    public final int priority;
    public final Bundle requestData;
    public final Bundle candidateQueryData;
    public final String type;
    public final Set allowedProviders;
    public final boolean isSystemProviderRequired;
    public final boolean isAutoSelectAllowed;

    /**
     * The bundles and the set are stored by reference, so later changes by the caller show
     * through.
     */
    public CredentialOption(int priority, Bundle requestData, Bundle candidateQueryData, String type, Set allowedProviders, boolean isSystemProviderRequired, boolean isAutoSelectAllowed) {
        this.priority = priority;
        this.requestData = requestData;
        this.candidateQueryData = candidateQueryData;
        this.type = type;
        this.allowedProviders = allowedProviders;
        this.isSystemProviderRequired = isSystemProviderRequired;
        this.isAutoSelectAllowed = isAutoSelectAllowed;
    }
}
