package talvizo.prtree.patriciatrie;

import talvizo.prtree.rtree.BoundedObject;
import talvizo.prtree.rtree.DocBox;
import talvizo.prtree.rtree.RTree;
import talvizo.sspark.index.patricia.KeyAnalyzer;
import talvizo.sspark.index.patricia.MappedSortedMap;

import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.serializers.FieldSerializer;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

/**
 * PATRICIA trie keeping an RTree of the values put under each key. As a map it shows one value a
 * key, the first one the key's RTree lists. Kryo must not treat it as a plain Map.
 */
@DefaultSerializer(FieldSerializer.class)
public class PatriciaTrie<K, V extends BoundedObject> extends MappedSortedMap<K, RTree, V>
		implements Trie<K, V> {

	private int m;
	private int M;

	/** Each key's RTree keeps between m and M entries a node. */
	public PatriciaTrie(KeyAnalyzer<? super K> keyAnalyzer, int m, int M) {
		super(new talvizo.sspark.index.patricia.PatriciaTrie<K, RTree>(keyAnalyzer));
		this.m = m;
		this.M = M;
	}

	@SuppressWarnings("unchecked")
	private talvizo.sspark.index.patricia.PatriciaTrie<K, RTree> trie() {
		return (talvizo.sspark.index.patricia.PatriciaTrie<K, RTree>) map;
	}

	@SuppressWarnings("unchecked")
	private static <K, V> Map.Entry<K, V> first(K key, RTree rtree) {
		return new AbstractMap.SimpleImmutableEntry<K, V>(key, (V) rtree.getLeafs().next());
	}

	protected Map.Entry<K, V> entry(K key, RTree rtree) {
		return first(key, rtree);
	}

	protected SubMap<K, V> view(SortedMap<K, RTree> map) {
		return new SubMap<K, V>(map);
	}

	/** Inserts value into the key's RTree and returns null. */
	public V put(K key, V value) {
		RTree rtree = map.get(key);
		if (rtree == null)
			map.put(key, rtree = new RTree(m, M));
		rtree.insert(value);
		return null;
	}

	/** Removes value from the key's RTree, and the key when that empties it. */
	public boolean remove(Object key, Object value) {
		RTree rtree = map.get(key);
		if (rtree == null || !rtree.remove((BoundedObject) value))
			return false;
		if (rtree.count() == 0)
			map.remove(key);
		return true;
	}

	public RTree select(K key) {
		return map.get(key);
	}

	/** The values of key whose bounds meet the box. */
	public Iterator<BoundedObject> select(K key, float minx, float miny, float maxx, float maxy) {
		ArrayList<BoundedObject> results = new ArrayList<BoundedObject>();
		RTree rtree = map.get(key);
		if (rtree != null) {
			DocBox box = new DocBox();
			box.setMinCorner(minx, miny);
			box.setMaxCorner(maxx, maxy);
			rtree.query(results, box);
		}
		return results.iterator();
	}

	public Map.Entry<K, V> select(K key, Cursor<? super K, ? super V> cursor) {
		return unwrap(trie().select(key, adapt(cursor)));
	}

	public Map.Entry<K, V> traverse(Cursor<? super K, ? super V> cursor) {
		return unwrap(trie().traverse(adapt(cursor)));
	}

	private talvizo.sspark.index.patricia.Trie.Cursor<K, RTree> adapt(Cursor<? super K, ? super V> cursor) {
		return e -> talvizo.sspark.index.patricia.Trie.Cursor.SelectStatus
				.valueOf(cursor.select(PatriciaTrie.<K, V>first(e.getKey(), e.getValue())).name());
	}

	private Map.Entry<K, V> unwrap(Map.Entry<K, RTree> e) {
		return e == null ? null : first(e.getKey(), e.getValue());
	}

	public SubMap<K, V> getPrefixedBy(K prefix) {
		return view(trie().getPrefixedBy(prefix));
	}

	public SubMap<K, V> getPrefixedBy(K prefix, int offsetInBits) {
		return view(trie().getPrefixedBy(prefix, offsetInBits));
	}

	public SubMap<K, V> getPrefixedBy(K prefix, int offsetInBits, int lengthInBits) {
		return view(trie().getPrefixedBy(prefix, offsetInBits, lengthInBits));
	}

	public SubMap<K, V> getPrefixedByBits(K prefix, int bitIndex) {
		return view(trie().getPrefixedByBits(prefix, bitIndex));
	}

	public SubMap<K, V> getPrefixSubMap(K prefix) {
		return getPrefixedBy(prefix);
	}

	/** The keys from fromKey (inclusive) to toKey (exclusive). */
	public SubMap<K, V> getSubMap(K fromKey, K toKey) {
		return view(map.subMap(fromKey, toKey));
	}

	/** Live view of some keys of the trie. */
	public static class SubMap<K, V extends BoundedObject> extends MappedSortedMap<K, RTree, V> {

		SubMap(SortedMap<K, RTree> map) {
			super(map);
		}

		protected Map.Entry<K, V> entry(K key, RTree rtree) {
			return first(key, rtree);
		}

		protected SubMap<K, V> view(SortedMap<K, RTree> map) {
			return new SubMap<K, V>(map);
		}

		public RTree getRtree(K key) {
			return map.get(key);
		}
	}
}
