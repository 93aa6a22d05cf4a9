/*
 * Gives the size of an Iterable when it is a Collection, else the given default, for example to
 * size a new list ahead of time.
 */
package unnamed;

import java.util.Collection;

public final class CollectionCapacity {
    /** A collection's size, else the default. */
    public static int sizeOrDefault(Iterable iterable, int defaultSize) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : defaultSize;
    }
}
