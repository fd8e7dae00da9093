/*
 * Sizes a hash map so that the expected number of entries fits without rehashing.
 */
package app.collections;

public final class CollectionUtils {
    /**
     * A hash capacity that holds the given number of entries without rehashing at the default load
     * factor.
     */
    public static int mapCapacity(int expectedSize) {
        // Small sizes get one spare slot: 0 becomes 1 and 2 becomes 3.
        if (expectedSize < 3) return expectedSize + 1;
        // For example, 12 gives 12 / 0.75 + 1 = 17. From 2^30 on, the result is capped at
        // Integer.MAX_VALUE so it cannot overflow.
        return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }
}
