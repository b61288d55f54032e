package talvizo.sspark.index.patricia;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * A SortedMap<K, V> read through a SortedMap<K, X> whose value X stands for a key's whole entry,
 * as when a key keeps several values and the map shows one of them. Removals go through to the
 * backing map.
 */
public abstract class MappedSortedMap<K, X, V> extends AbstractMap<K, V>
		implements SortedMap<K, V>, Serializable {

	protected final SortedMap<K, X> map;

	protected MappedSortedMap(SortedMap<K, X> map) {
		this.map = map;
	}

	/** The entry that x, the backing value of key, stands for. */
	protected abstract Map.Entry<K, V> entry(K key, X x);

	/** The same mapping over a view of the backing map. */
	protected abstract SortedMap<K, V> view(SortedMap<K, X> map);

	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {
			public Iterator<Map.Entry<K, V>> iterator() {
				Iterator<Map.Entry<K, X>> it = map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					public boolean hasNext() {
						return it.hasNext();
					}

					public Map.Entry<K, V> next() {
						Map.Entry<K, X> e = it.next();
						return entry(e.getKey(), e.getValue());
					}

					public void remove() {
						it.remove();
					}
				};
			}

			public int size() {
				return map.size();
			}
		};
	}

	public int size() {
		return map.size();
	}

	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@SuppressWarnings("unchecked")
	public V get(Object key) {
		X x = map.get(key);
		return x == null ? null : entry((K) key, x).getValue();
	}

	@SuppressWarnings("unchecked")
	public V remove(Object key) {
		X x = map.remove(key);
		return x == null ? null : entry((K) key, x).getValue();
	}

	public void clear() {
		map.clear();
	}

	public Comparator<? super K> comparator() {
		return map.comparator();
	}

	public K firstKey() {
		return map.firstKey();
	}

	public K lastKey() {
		return map.lastKey();
	}

	public SortedMap<K, V> subMap(K fromKey, K toKey) {
		return view(map.subMap(fromKey, toKey));
	}

	public SortedMap<K, V> headMap(K toKey) {
		return view(map.headMap(toKey));
	}

	public SortedMap<K, V> tailMap(K fromKey) {
		return view(map.tailMap(fromKey));
	}
}
