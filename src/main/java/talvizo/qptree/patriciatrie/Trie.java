package talvizo.qptree.patriciatrie;

import java.util.Map;
import java.util.SortedMap;

/**
 * As a SortedMap, keys stay ordered, and the prefix queries also return SortedMaps.
 */
public interface Trie<K, V> extends SortedMap<K, V> {

    //get trie lists
    SortedMap<K, V> getPrefixedBy(K key);
    //return the subtrie prefixed by given key(that is, for which the given key is a prefix of those keys.

    SortedMap<K, V> getPrefixedBy(K key, int offsetInBits);
    //return subtrie prefixed by the given key and starting offsetInBits number of bits

    SortedMap<K, V> getPrefixedBy(K key, int offsetInBits, int lengthInBits);
    //returns a subtrie with keys that begin at offsetInBits number of bits and continues
    //for lengthInBits number of bits

    SortedMap<K, V> getPrefixedByBits(K key, int lengthInBits);

    //get value from tries
    V select(K key);

    Map.Entry<K, V> select(K key, Cursor<? super K, ? super V> cursor);

    Map.Entry<K, V> traverse(Cursor<? super K, ? super V> cursor);

    /**
     * select(key, cursor) and traverse hand each entry to the cursor. The SelectStatus it returns
     * decides what the trie does next.
     */
    interface Cursor<K, V> {

        SelectStatus select(Map.Entry<? extends K, ? extends V> entry);

        enum SelectStatus {
            EXIT,
            CONTINUE,
            REMOVE,
            REMOVE_AND_EXIT
        }

    }
}
