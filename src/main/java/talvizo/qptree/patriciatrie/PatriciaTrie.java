package talvizo.qptree.patriciatrie;

import talvizo.sspark.index.patricia.KeyAnalyzer;
import talvizo.sspark.index.patricia.MappedSortedMap;

import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.serializers.FieldSerializer;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

/**
 * PATRICIA trie that keeps every value put under a key. As a map it shows each key's first value,
 * while selectValues, TrieEntry.getValues and ValueIterator.nextValues give all of them.
 * <p>
 * K is bounded so that remove(K, V) does not clash with Map.remove(Object, Object). Kryo must not
 * treat it as a plain Map, with or without PatriciaTrieRegistrator.
 */
@DefaultSerializer(FieldSerializer.class)
public class PatriciaTrie<K extends CharSequence, V>
        extends MappedSortedMap<K, PatriciaTrie.TrieEntry<K, V>, V> implements Trie<K, V> {

    public PatriciaTrie(KeyAnalyzer<? super K> keyAnalyzer) {
        super(new talvizo.sspark.index.patricia.PatriciaTrie<K, TrieEntry<K, V>>(keyAnalyzer));
    }

    @SuppressWarnings("unchecked")
    private talvizo.sspark.index.patricia.PatriciaTrie<K, TrieEntry<K, V>> trie() {
        return (talvizo.sspark.index.patricia.PatriciaTrie<K, TrieEntry<K, V>>) map;
    }

    protected Map.Entry<K, V> entry(K key, TrieEntry<K, V> entry) {
        return entry;
    }

    protected SubMap<K, V> view(SortedMap<K, TrieEntry<K, V>> map) {
        return new SubMap<K, V>(map);
    }

    /** Adds value to the values of key and returns null. */
    public V put(K key, V value) {
        TrieEntry<K, V> entry = map.get(key);
        if (entry == null) {
            map.put(key, entry = new TrieEntry<K, V>(key));
        }
        entry.values.add(value);
        return null;
    }

    /**
     * Removes one value equal to value from key. Returns 0 when there was none, 1 when the key
     * keeps other values and 2 when it was the last one, so the key went too.
     */
    public int remove(K key, V value) {
        TrieEntry<K, V> entry = map.get(key);
        if (entry == null || !entry.values.remove(value)) {
            return 0;
        }
        if (!entry.values.isEmpty()) {
            return 1;
        }
        map.remove(key);
        return 2;
    }

    /** All values of key, none when the key is absent. */
    public Iterator<V> selectValues(K key) {
        TrieEntry<K, V> entry = map.get(key);
        return entry == null ? Collections.<V>emptyIterator() : entry.getValues();
    }

    public V select(K key) {
        return get(key);
    }

    public Map.Entry<K, V> select(K key, Cursor<? super K, ? super V> cursor) {
        return unwrap(trie().select(key, adapt(cursor)));
    }

    public Map.Entry<K, V> traverse(Cursor<? super K, ? super V> cursor) {
        return unwrap(trie().traverse(adapt(cursor)));
    }

    private talvizo.sspark.index.patricia.Trie.Cursor<K, TrieEntry<K, V>> adapt(
            Cursor<? super K, ? super V> cursor) {
        return e -> talvizo.sspark.index.patricia.Trie.Cursor.SelectStatus
                .valueOf(cursor.select(e.getValue()).name());
    }

    private static <K, V> Map.Entry<K, V> unwrap(Map.Entry<K, TrieEntry<K, V>> e) {
        return e == null ? null : e.getValue();
    }

    public SubMap<K, V> getPrefixedBy(K key) {
        return view(trie().getPrefixedBy(key));
    }

    public SubMap<K, V> getPrefixedBy(K key, int offsetInBits) {
        return view(trie().getPrefixedBy(key, offsetInBits));
    }

    public SubMap<K, V> getPrefixedBy(K key, int offsetInBits, int lengthInBits) {
        return view(trie().getPrefixedBy(key, offsetInBits, lengthInBits));
    }

    public SubMap<K, V> getPrefixedByBits(K key, int lengthInBits) {
        return view(trie().getPrefixedByBits(key, lengthInBits));
    }

    /** The keys from fromKey (inclusive) to toKey (exclusive). */
    public SubMap<K, V> getSubMap(K fromKey, K toKey) {
        return view(map.subMap(fromKey, toKey));
    }

    public SubMap<K, V> getKeyValues() {
        return view(map);
    }

    public Collection<V> values() {
        return getKeyValues().values();
    }

    /** Live view of some keys of the trie. */
    public static class SubMap<K, V> extends MappedSortedMap<K, TrieEntry<K, V>, V> {

        SubMap(SortedMap<K, TrieEntry<K, V>> map) {
            super(map);
        }

        protected Map.Entry<K, V> entry(K key, TrieEntry<K, V> entry) {
            return entry;
        }

        protected SubMap<K, V> view(SortedMap<K, TrieEntry<K, V>> map) {
            return new SubMap<K, V>(map);
        }

        /** The entries in key order, each with all the values of its key. */
        public Iterator<TrieEntry<K, V>> getValues() {
            return map.values().iterator();
        }

        public Collection<V> values() {
            return new AbstractCollection<V>() {
                public Iterator<V> iterator() {
                    return new ValueIterator<V>(getValues());
                }

                public int size() {
                    return map.size();
                }
            };
        }
    }

    /** A key with the values put under it, oldest first. */
    public static class TrieEntry<K, V> implements Map.Entry<K, V>, Serializable {
        private K key;
        private ArrayList<V> values = new ArrayList<V>();

        TrieEntry(K key) {
            this.key = key;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return values.get(0);
        }

        public V setValue(V value) {
            return values.set(0, value);
        }

        public Iterator<V> getValues() {
            return values.iterator();
        }

        public boolean equals(Object o) {
            return o instanceof Map.Entry && Objects.equals(key, ((Map.Entry<?, ?>) o).getKey())
                    && Objects.equals(getValue(), ((Map.Entry<?, ?>) o).getValue());
        }

        public int hashCode() {
            return Objects.hashCode(key) ^ Objects.hashCode(getValue());
        }

        public String toString() {
            return key + "=" + values;
        }
    }

    /** Walks the keys in order, giving each key's first value, or all of them through nextValues. */
    public static class ValueIterator<V> implements Iterator<V> {
        private final Iterator<? extends TrieEntry<?, V>> entries;

        ValueIterator(Iterator<? extends TrieEntry<?, V>> entries) {
            this.entries = entries;
        }

        public boolean hasNext() {
            return entries.hasNext();
        }

        public V next() {
            return entries.next().getValue();
        }

        public Iterator<V> nextValues() {
            return entries.next().getValues();
        }

        public void remove() {
            entries.remove();
        }
    }
}
