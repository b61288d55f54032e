package talvizo.sspark.index.patricia;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Reads keys as bit strings for a PatriciaTrie. compare must order keys as their bits do, with a
 * key before every longer key that starts with its bits.
 */
public interface KeyAnalyzer<K> extends Comparator<K>, Serializable {

	int lengthInBits(K key);

	/** Bits at or past lengthInBits read as unset. */
	boolean isBitSet(K key, int bitIndex);
}
