package talvizo.sspark.index.patricia;

import java.util.Map;
import java.util.SortedMap;

/**
 * Every Trie is also a SortedMap. keySet, values, entrySet and traverse all follow the same key
 * order that the implementation defines.
 */
public interface Trie<K, V>
        extends SortedMap<K, V> {

    /**
     * A Cursor traverses through a Trie when doing
     * {@link Trie#select(Object, Cursor)}. Cursor's can decide to keep
     * traversing ({@link Cursor.SelectStatus#CONTINUE}), or stop (
     * {@link Cursor.SelectStatus#EXIT}). A Cursor can also remove Entry objects it
     * encounters with ({@link Cursor.SelectStatus#REMOVE} and ({@link Cursor.SelectStatus
     * #REMOVE_AND_EXIT})
     */
    interface Cursor<K, V> {

        /**
         * Called for each {@link Entry} in the {@link Trie} that matches a
         * certain select operation.
         */
        SelectStatus select(Map.Entry<? extends K, ? extends V> entry);

        /**
         * REMOVE and REMOVE_AND_EXIT act on the entry just passed to select. Only EXIT and
         * REMOVE_AND_EXIT end the walk.
         */
        enum SelectStatus {

            /**
             * Indicates that the cursor encountered the desired Entry, and thus the
             * search {@link Trie#select(Object, Cursor)} should stop.
             */
            EXIT,
            /**
             * Indicates the cursor did not encounter the desired Entry, so the
             * search should continue.
             */
            CONTINUE,
            /**
             * Indicates that the cursor should remove the last returned Entry.
             */
            REMOVE,
            /**
             * Indicates that the cursor should remove the last returned Entry and
             * then exit out of the select operation.
             */
            REMOVE_AND_EXIT;
        }
    }

    /**
     * Returns a view of this Trie of all elements that are prefixed by the
     * given key.
     * <p>
     * In a Trie with strings "ab", "abc", "abcd" and "abcdefg", and queries
     * like "abcd" will return "abcd" and "abcdefg"; "abc" will return "abc"
     * "abcd" and "abcdefg"; and so on.
     * <p>
     * The view that this method provides is live. If you add
     * "abcdefghijkl" to the original map, then it's in the view too, since it
     * is prefixed by "abc".
     * <p>
     * If you add "abcbedefg" to original map, then it is not in the view,
     * since it is not prefixed by "abc".
     *
     * @param key the key to search with
     * @return a view of this Trie of all elements that are prefixed by the
     * given key
     */
    SortedMap<K, V> getPrefixedBy(K key);

    /**
     * Returns a view of this Trie of all elements that are prefixed by the
     * given key, starting at the given offset and with a length of the number
     * of elements given.
     *
     * @param key the key to search with
     * @param offsetInBits the offset to start at
     * @return a view of this Trie of all elements that are prefixed by the
     * given key
     * @see #getPrefixedBy(Object)
     */
    SortedMap<K, V> getPrefixedBy(K key, int offsetInBits);

    /**
     * Returns a view of this Trie of all elements that are prefixed by the
     * given key, starting at the given offset and with a length of the number
     * of elements given.
     * <p>
     * In a Trie with strings "ab", "abc", "abcd" and "abcdefg",
     * calling {@code getPrefixedBy("0abcde", 2, 3)} will return "abc" and
     * "abcd".
     * <p>
     * The view that this method provides is live. If you add
     * "abcdefghijkl" to the original map, then it's in the view too, since it
     * is prefixed by "abc". The depth calculated in "abcdefghijkl" (e.g. its
     * prefix) is defined at insert time, so if you change the offset or length
     * later in time, "abcdefghijkl" will still be seen as part of the
     * returned SortedMap.
     * <p>
     * If you add "abcbedefg" to original map, then it is not in the view,
     * since it is not prefixed by "abc".
     *
     * @param key the key to search with
     * @param offsetInBits the offset to start at
     * @param lengthInBits the length of the key to search with, in bits
     * @return a view of this Trie of all elements that are prefixed by the
     * given key
     */
    SortedMap<K, V> getPrefixedBy(K key, int offsetInBits, int lengthInBits);

    /**
     * Returns a view of this Trie of all elements that are prefixed by the
     * given key, starting at the given offset and with a length of the number
     * of elements given.
     *
     * @param key the key to search with
     * @param lengthInBits the amount of bits to grab from the key
     * @return a view of this Trie of all elements that are prefixed by the
     * given key
     * @see #getPrefixedBy(Object)
     */
    SortedMap<K, V> getPrefixedByBits(K key, int lengthInBits);

    /**
     * Returns a value with the specified key, or null if the
     * Trie contains no mapping for the key.
     */
    V select(K key);

    /**
     * Returns a value with the specified key, if the key was found the value
     * is passed to the Cursor and the Cursor can decide whether to exit, remove
     * the value or continue.
     */
    Map.Entry<K, V> select(K key, Cursor<? super K, ? super V> cursor);

    /**
     * <p>
     * Traverses over the Trie Entries in order. The Cursor has the
     * chance to select Entries and break out of the traversal.
     * </p>
     * <p>
     * The {@link Entry} value of an {@link Trie} are guaranteed to be in
     * order as returned by the implementation's {@link #entrySet()} method.
     * <p>
     * <p>
     * Starting point can be chosen, depending on what Trie implementation 
     * is used. The {@link #traverse(Cursor)} method traverses in order of how
     * the Trie's {@link #keySet()} (K) method orders the elements. 
     * <p>
     * <p>
     * The ordering is guaranteed and can't be changed.
     * </p>
     * <p>
     * <p>
     * If you'd like to perform a traversal starting from some place else
     * besides the "first Entry" as returned from your Trie's 
     * entrySet.iterator().next(), then please override the {@link Trie#traverse(Cursor)}
     * method and traverse from your chosen starting point.
     * </p>
     *
     * @return The Entry that most recently caused the cursor to stop.
     */
    Map.Entry<K, V> traverse(Cursor<? super K, ? super V> cursor);

    
}
