package talvizo.prtree.patriciatrie;

import talvizo.prtree.rtree.RTree;

import java.util.Map;
import java.util.SortedMap;

/**
 * A {@link SortedMap} whose keys are organized as a trie.
 * The elements in the trie need to implement the comparator interface 
 * in order to know how to order themselves.
 */
public interface Trie<K, V> extends SortedMap<K, V> {

    /**
     * Returns a view of this map where all the keys start with the
     * prefix supplied.
     *
     * This is query is like "LIKE 'prefix%'" in SQL.
     */
    public SortedMap<K, V> getPrefixedBy(K prefix);

    /**
     * Returns a view of this map where all the keys start with the
     * prefix supplied.
     *
     * This is query is like "LIKE 'prefix%'" in SQL.
     *
     * @param prefix the key to search for in the trie.
     * @param offsetInBits where to start the search in the trie.
     *                 Must be a multiple of 8.
     */
    public SortedMap<K, V> getPrefixedBy(K prefix, int offsetInBits);

    /**
     * Returns a view of this map where all the keys start with the
     * prefix supplied.
     *
     * This is query is like "LIKE 'prefix%'" in SQL.
     *
     * @param prefix the key to search for in the trie.
     * @param offsetInBits where to start the search in the trie.
     *                 Must be a multiple of 8.
     * @param lengthInBits how many bits to use in the search in the trie.
     */
    public SortedMap<K, V> getPrefixedBy(K prefix, int offsetInBits, int lengthInBits);

    /**
     * Returns a view of this map where all the keys start with the
     * prefix supplied.
     *
     * This is query is like "LIKE 'prefix%'" in SQL.
     *
     * @param prefix the key to search for in the trie.
     * @param bitIndex the number of bits to shift out (skip) in search of the first branch.
     */
    public SortedMap<K, V> getPrefixedByBits(K prefix, int bitIndex);
  
	/**
	 * Returns the {@link RTree} stored in the trie for the given key.
	 *
	 * @param key the key to search for in the trie.
	 */
	public RTree select(K key);
	
	
	/*
	* Select the key-value pair whose key-part is closest
	* to the given key-part.
	*/
	public Map.Entry<K, V> select(K key, Cursor<? super K, ? super V> cursor);
	
	
	/**
	 * Traverses the Trie in lexicographical order.
	 * The {@link Cursor} can control the operation by {@code return}ing
	 * the appropriate {@link Cursor.SelectStatus}.
	 * 
	 * @param cursor
	 * 			A {@link Cursor} that is called for each key-value pair in the trie.
	 * 
	 */
	public Map.Entry<K, V> traverse(Cursor<? super K, ? super V> cursor);
	/**
	 * Callback that traverse and select invoke once per entry; its returned SelectStatus decides
	 * whether the walk goes on, stops, or removes the current entry. Its K and V are separate from
	 * the trie's own, and the trie methods accept Cursor<? super K, ? super V>, so a cursor typed
	 * for wider types, such as Cursor<Object, Object>, fits any trie. Entries reach select as
	 * Map.Entry<? extends K, ? extends V>, so the cursor may read them but cannot type-safely
	 * write new values into them.
	 */
	public interface Cursor<K, V> {

        /**
         * All decisions that can be returned from the Cursor
         * after each inspected key-value pair in the trie.
         */
        public enum SelectStatus {EXIT, CONTINUE, REMOVE, REMOVE_AND_EXIT}

        /**
         * Called for each Entry in the Trie.
         * Use the return value {@link SelectStatus} to control the operation
         * of the {@link Trie#traverse} and {@link Trie#select} operations.
         */
        public SelectStatus select(Map.Entry<? extends K,? extends V> entry);
    }

}
