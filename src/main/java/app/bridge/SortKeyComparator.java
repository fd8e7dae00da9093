/*
 * Orders objects in one of two ways chosen at construction. Kind 0 compares JSON objects by score,
 * highest first; any other kind compares files by last-modified time, oldest first.
 */
package app.bridge;

import java.io.File;
import java.util.Comparator;

import org.json.JSONObject;

public final class SortKeyComparator implements Comparator {
    public final int kind;

    public SortKeyComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                // Highest score first
                JSONObject leftJson = (JSONObject) left;
                // The arguments are swapped to give descending order.
                return Double.compare(((JSONObject) right).optDouble("score"), leftJson.optDouble("score"));
            default:
                // Oldest file first
                File leftFile = (File) left;
                File rightFile = (File) right;
                return Long.compare(leftFile.lastModified(), rightFile.lastModified());
        }
    }
}
