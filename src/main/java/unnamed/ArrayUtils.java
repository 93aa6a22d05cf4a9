/*
 * Static helpers that turn an array into a list, either as a fixed-size view or as a new list that
 * skips nulls.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {
    public static List toList(Object[] array) {
        // The returned list is backed by the array, so it cannot grow or shrink and writes reach
        // the array.
        return Arrays.asList(array);
    }

    /** A new list of the array's non-null elements. */
    public static ArrayList toArrayList(Object[] array) {
        ArrayList list = new ArrayList();
        // A null array throws, while an empty array gives an empty list.
        for (Object element : array) {
            if (element != null) {
                list.add(element);
            }
        }
        return list;
    }
}
