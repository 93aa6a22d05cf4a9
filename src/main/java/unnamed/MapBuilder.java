/*
 * Builds an ordered map from an array of key-value pairs.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
    /** A map of the pairs, in their order. */
    public static Map build(KeyValuePair[] pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (KeyValuePair pair : pairs) {
            // A repeated key keeps its first position but takes the last value, because
            // LinkedHashMap keeps insertion order on put.
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
