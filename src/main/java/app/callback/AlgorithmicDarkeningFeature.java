/*
 * Decides whether algorithmic darkening can be used. The platform check needs API level 33 or
 * higher. On API levels below 29, the WebView check also requires the installed WebView package to
 * meet a minimum version on top of the base answer.
 */
package app.callback;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlgorithmicDarkeningFeature extends Feature {
    public final Pattern versionPattern = Pattern.compile("\\A\\d+");

    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
    }

    @Override
    public final boolean isAvailableOnPlatform() {
        return Build.VERSION.SDK_INT >= 33;
    }

    @Override
    public final boolean isEnabledForWebView() {
        boolean enabled = super.isEnabledForWebView();
        if (enabled && Build.VERSION.SDK_INT < 29) {
            PackageInfo info = WebView.getCurrentWebViewPackage();
            if (info != null) {
                // the leading number of the WebView version must be at least 105
                Matcher m = versionPattern.matcher(info.versionName);
                // For a versionName such as "106.0.5249.79", the pattern matches "106" and parses
                // it as 106, so the check passes. A name that does not start with digits fails
                // find() and yields false.
                return m.find() && Integer.parseInt(info.versionName.substring(m.start(), m.end())) >= 105;
            } else return false;
        } else return enabled;
    }
}
