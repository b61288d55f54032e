package talvizo.sspark.index.patricia;

import talvizo.sspark.index.patricia.Trie.Cursor.SelectStatus;

import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.serializers.FieldSerializer;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;

/**
 * PATRICIA (crit-bit) trie. Each inner node branches on the first position where the keys below
 * it differ and only leaves hold entries, so an in-order walk gives the keys in order.
 * <p>
 * Positions are ranks: rank 2b tests bit b of a key and rank 2L+1 tests whether a key is longer
 * than L bits. The length tests keep apart keys that differ only in trailing unset bits, such as
 * "a" and "a\u0000", and put the shorter one first.
 * <p>
 * Kryo would pick its MapSerializer for a Map, which cannot restore the key analyzer.
 */
@DefaultSerializer(FieldSerializer.class)
public class PatriciaTrie<K, V> extends AbstractMap<K, V> implements Trie<K, V>, Serializable {

	private KeyAnalyzer<? super K> analyzer;
	private Node<K, V> root;
	private int size;

	public PatriciaTrie(KeyAnalyzer<? super K> keyAnalyzer) {
		analyzer = keyAnalyzer;
	}

	/** A leaf holds an entry, an inner node the rank it branches on and both children. */
	static final class Node<K, V> implements Map.Entry<K, V>, Serializable {
		K key;
		V value;
		int rank;
		Node<K, V> left, right;

		Node(K key, V value) {
			this.key = key;
			this.value = value;
		}

		Node(int rank, Node<K, V> left, Node<K, V> right) {
			this.rank = rank;
			this.left = left;
			this.right = right;
		}

		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}

		public V setValue(V value) {
			V old = this.value;
			this.value = value;
			return old;
		}

		public boolean equals(Object o) {
			return o instanceof Map.Entry && Objects.equals(key, ((Map.Entry<?, ?>) o).getKey())
					&& Objects.equals(value, ((Map.Entry<?, ?>) o).getValue());
		}

		public int hashCode() {
			return Objects.hashCode(key) ^ Objects.hashCode(value);
		}

		public String toString() {
			return key + "=" + value;
		}
	}

	private boolean bit(K key, int rank) {
		return (rank & 1) == 0 ? analyzer.isBitSet(key, rank >> 1) : analyzer.lengthInBits(key) > rank >> 1;
	}

	/** The first rank at which the keys differ, or -1 when they are equal. */
	private int critical(K a, K b) {
		int la = analyzer.lengthInBits(a), lb = analyzer.lengthInBits(b), min = Math.min(la, lb);
		for (int i = 0; i < min; i++)
			if (analyzer.isBitSet(a, i) != analyzer.isBitSet(b, i))
				return 2 * i;
		if (la == lb)
			return -1;
		return analyzer.isBitSet(la < lb ? b : a, min) ? 2 * min : 2 * min + 1;
	}

	/** The leaf reached from n by following the key's bits. */
	private Node<K, V> closest(Node<K, V> n, K key) {
		while (n.left != null)
			n = bit(key, n.rank) ? n.right : n.left;
		return n;
	}

	@SuppressWarnings("unchecked")
	private Node<K, V> leaf(Object key) {
		if (root == null)
			return null;
		Node<K, V> n = closest(root, (K) key);
		return critical((K) key, n.key) < 0 ? n : null;
	}

	private void replace(Node<K, V> parent, Node<K, V> old, Node<K, V> node) {
		if (parent == null)
			root = node;
		else if (parent.left == old)
			parent.left = node;
		else
			parent.right = node;
	}

	/** Whether key is at least len bits long and starts with the len bits of prefix from off. */
	private boolean startsWith(K key, K prefix, int off, int len) {
		if (analyzer.lengthInBits(key) < len)
			return false;
		for (int i = 0; i < len; i++)
			if (analyzer.isBitSet(key, i) != analyzer.isBitSet(prefix, off + i))
				return false;
		return true;
	}

	/** The subtree holding exactly the keys that start with the given bits, or null. */
	private Node<K, V> prefixRoot(K prefix, int off, int len) {
		Node<K, V> n = root;
		// A key shorter than len cannot match, so length tests below 2 * len go right.
		while (n != null && n.left != null && n.rank < 2 * len)
			n = (n.rank & 1) == 1 || analyzer.isBitSet(prefix, off + (n.rank >> 1)) ? n.right : n.left;
		return n != null && startsWith(closest(n, prefix).key, prefix, off, len) ? n : null;
	}

	public int size() {
		return size;
	}

	public boolean containsKey(Object key) {
		return leaf(key) != null;
	}

	public V get(Object key) {
		Node<K, V> n = leaf(key);
		return n == null ? null : n.value;
	}

	public V select(K key) {
		return get(key);
	}

	public V put(K key, V value) {
		if (root == null) {
			root = new Node<K, V>(key, value);
			size++;
			return null;
		}
		Node<K, V> near = closest(root, key);
		int r = critical(key, near.key);
		if (r < 0)
			return near.setValue(value);
		Node<K, V> parent = null, n = root;
		while (n.left != null && n.rank < r) {
			parent = n;
			n = bit(key, n.rank) ? n.right : n.left;
		}
		Node<K, V> leaf = new Node<K, V>(key, value);
		replace(parent, n, bit(key, r) ? new Node<K, V>(r, n, leaf) : new Node<K, V>(r, leaf, n));
		size++;
		return null;
	}

	@SuppressWarnings("unchecked")
	public V remove(Object key) {
		if (root == null)
			return null;
		Node<K, V> grand = null, parent = null, n = root;
		while (n.left != null) {
			grand = parent;
			parent = n;
			n = bit((K) key, n.rank) ? n.right : n.left;
		}
		if (critical((K) key, n.key) >= 0)
			return null;
		replace(grand, parent, parent == null ? null : parent.left == n ? parent.right : parent.left);
		size--;
		return n.value;
	}

	public void clear() {
		root = null;
		size = 0;
	}

	public Set<Map.Entry<K, V>> entrySet() {
		return all().entrySet();
	}

	public Comparator<? super K> comparator() {
		return analyzer;
	}

	public SortedMap<K, V> subMap(K fromKey, K toKey) {
		return new View(fromKey, toKey, null, 0, 0);
	}

	public SortedMap<K, V> headMap(K toKey) {
		return new View(null, toKey, null, 0, 0);
	}

	public SortedMap<K, V> tailMap(K fromKey) {
		return new View(fromKey, null, null, 0, 0);
	}

	public K firstKey() {
		return edge(false);
	}

	public K lastKey() {
		return edge(true);
	}

	private K edge(boolean right) {
		if (root == null)
			throw new NoSuchElementException();
		Node<K, V> n = root;
		while (n.left != null)
			n = right ? n.right : n.left;
		return n.key;
	}

	public SortedMap<K, V> getPrefixedBy(K key) {
		return getPrefixedBy(key, 0, analyzer.lengthInBits(key));
	}

	public SortedMap<K, V> getPrefixedBy(K key, int offsetInBits) {
		return getPrefixedBy(key, offsetInBits, Math.max(0, analyzer.lengthInBits(key) - offsetInBits));
	}

	public SortedMap<K, V> getPrefixedBy(K key, int offsetInBits, int lengthInBits) {
		return new View(null, null, key, offsetInBits, lengthInBits);
	}

	public SortedMap<K, V> getPrefixedByBits(K key, int lengthInBits) {
		return getPrefixedBy(key, 0, lengthInBits);
	}

	/** Hands the entries to the cursor nearest first: those sharing more leading bits with key. */
	public Map.Entry<K, V> select(K key, Cursor<? super K, ? super V> cursor) {
		return walk(new Walk(all().start(), null, key), cursor);
	}

	public Map.Entry<K, V> traverse(Cursor<? super K, ? super V> cursor) {
		return walk(new Walk(all().start(), null, null), cursor);
	}

	private Map.Entry<K, V> walk(Walk it, Cursor<? super K, ? super V> cursor) {
		while (it.hasNext()) {
			Node<K, V> n = it.next();
			SelectStatus status = cursor.select(n);
			if (status == SelectStatus.REMOVE || status == SelectStatus.REMOVE_AND_EXIT)
				it.remove();
			if (status == SelectStatus.EXIT || status == SelectStatus.REMOVE_AND_EXIT)
				return n;
		}
		return null;
	}

	private View all() {
		return new View(null, null, null, 0, 0);
	}

	/** The later bound (sign 1) or the earlier one (sign -1), a null bound being open. */
	private K bound(K a, K b, int sign) {
		return a == null || b != null && sign * analyzer.compare(b, a) > 0 ? b : a;
	}

	/**
	 * Live view of the keys from lo (inclusive) to hi (exclusive) that start with len bits of prefix
	 * read from off. A null bound or prefix leaves that side open.
	 */
	class View extends AbstractMap<K, V> implements SortedMap<K, V> {
		private final K lo, hi, prefix;
		private final int off, len;

		View(K lo, K hi, K prefix, int off, int len) {
			if (lo != null && hi != null && analyzer.compare(lo, hi) > 0)
				throw new IllegalArgumentException("fromKey > toKey");
			this.lo = lo;
			this.hi = hi;
			this.prefix = prefix;
			this.off = off;
			this.len = len;
		}

		/** The subtrees to walk, next on top, that hold this view's keys from lo on. */
		ArrayDeque<Node<K, V>> start() {
			ArrayDeque<Node<K, V>> stack = new ArrayDeque<Node<K, V>>();
			Node<K, V> n = prefix == null ? root : prefixRoot(prefix, off, len);
			if (n == null)
				return stack;
			if (lo != null) {
				int r = critical(lo, closest(n, lo).key);
				while (n.left != null && (r < 0 || n.rank < r)) {
					boolean right = bit(lo, n.rank);
					if (!right)
						stack.push(n.right);
					n = right ? n.right : n.left;
				}
				// lo branches off above n: all of n comes before lo or all of it after.
				if (r >= 0 && bit(lo, r))
					return stack;
			}
			stack.push(n);
			return stack;
		}

		@SuppressWarnings("unchecked")
		private boolean inside(Object key) {
			K k = (K) key;
			return (lo == null || analyzer.compare(k, lo) >= 0) && (hi == null || analyzer.compare(k, hi) < 0)
					&& (prefix == null || startsWith(k, prefix, off, len));
		}

		public Set<Map.Entry<K, V>> entrySet() {
			return new AbstractSet<Map.Entry<K, V>>() {
				public Iterator<Map.Entry<K, V>> iterator() {
					return new Walk(start(), hi, null);
				}

				public int size() {
					return View.this.size();
				}
			};
		}

		public int size() {
			if (lo == null && hi == null && prefix == null)
				return PatriciaTrie.this.size;
			int count = 0;
			for (Walk it = new Walk(start(), hi, null); it.hasNext(); it.next())
				count++;
			return count;
		}

		public boolean containsKey(Object key) {
			return inside(key) && PatriciaTrie.this.containsKey(key);
		}

		public V get(Object key) {
			return inside(key) ? PatriciaTrie.this.get(key) : null;
		}

		public Comparator<? super K> comparator() {
			return analyzer;
		}

		public SortedMap<K, V> subMap(K fromKey, K toKey) {
			return new View(bound(lo, fromKey, 1), bound(hi, toKey, -1), prefix, off, len);
		}

		public SortedMap<K, V> headMap(K toKey) {
			return subMap(lo, toKey);
		}

		public SortedMap<K, V> tailMap(K fromKey) {
			return subMap(fromKey, hi);
		}

		public K firstKey() {
			return new Walk(start(), hi, null).next().key;
		}

		public K lastKey() {
			Walk it = new Walk(start(), hi, null);
			K last = it.next().key;
			while (it.hasNext())
				last = it.next().key;
			return last;
		}
	}

	/**
	 * Walks the leaves of a stack of subtrees up to hi. Each inner node sends the walk left first,
	 * or first to the side holding near when near is given.
	 */
	class Walk implements Iterator<Map.Entry<K, V>> {
		private final ArrayDeque<Node<K, V>> stack;
		private final K hi, near;
		private Node<K, V> next, last;

		Walk(ArrayDeque<Node<K, V>> stack, K hi, K near) {
			this.stack = stack;
			this.hi = hi;
			this.near = near;
			advance();
		}

		private void advance() {
			next = null;
			if (stack.isEmpty())
				return;
			Node<K, V> n = stack.pop();
			while (n.left != null) {
				boolean right = near != null && bit(near, n.rank);
				stack.push(right ? n.left : n.right);
				n = right ? n.right : n.left;
			}
			if (hi == null || analyzer.compare(n.key, hi) < 0)
				next = n;
			else
				stack.clear();
		}

		public boolean hasNext() {
			return next != null;
		}

		public Node<K, V> next() {
			if (next == null)
				throw new NoSuchElementException();
			last = next;
			advance();
			return last;
		}

		// Removing a leaf only splices out its parent, which the stack never holds.
		public void remove() {
			if (last == null)
				throw new IllegalStateException();
			PatriciaTrie.this.remove(last.key);
			last = null;
		}
	}
}
