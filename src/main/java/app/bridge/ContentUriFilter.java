/*
 * Accepts a Uri only when its scheme is content, compared without regard to case.
 */
package app.bridge;

import android.net.Uri;

import java.util.function.Predicate;

public final class ContentUriFilter implements Predicate<Uri> {
    @Override
    public boolean test(Uri uri) {
        return "content".equalsIgnoreCase(uri.getScheme());
    }
}
