/*
 * Immutable flag-and-string options read from a ScanClient used as a builder, whose second must be
 * a Boolean and whose first a String or null. DEFAULT comes from a client with second set to FALSE
 * and first left null.
 */
package app.signin;

import app.credential.CredentialOption;
import app.model.ApiOptions;

import java.util.Arrays;

public final class ScanOptions implements ApiOptions {

    public static final ScanOptions DEFAULT;

    public final boolean enabled;

    public final String value;

    static {
        ScanClient scanClient = new ScanClient(0, false);
        scanClient.second = Boolean.FALSE;
        DEFAULT = new ScanOptions(scanClient);
    }

    public ScanOptions(ScanClient scanClient) {
        this.enabled = ((Boolean) scanClient.second).booleanValue();
        this.value = (String) scanClient.first;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ScanOptions)) {
            return false;
        }
        ScanOptions scanOptions = (ScanOptions) obj;
        return this.enabled == scanOptions.enabled && CredentialOption.equal(this.value, scanOptions.value);
    }

    @Override
    public final int hashCode() {
        // The leading null slot is hashed too, so the result differs from hashing just the two
        // fields.
        return Arrays.hashCode(new Object[]{null, Boolean.valueOf(this.enabled), this.value});
    }
}
