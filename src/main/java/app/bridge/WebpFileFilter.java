/*
 * Accepts file names ending in the lowercase .webp extension.
 */
package app.bridge;

import java.io.File;
import java.io.FilenameFilter;

public final class WebpFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(".webp");
    }
}
