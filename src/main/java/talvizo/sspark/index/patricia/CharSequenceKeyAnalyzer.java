package talvizo.sspark.index.patricia;

/**
 * Reads a CharSequence as 16 bits a char, most significant bit first, so keys sort as Strings do.
 */
public class CharSequenceKeyAnalyzer implements KeyAnalyzer<CharSequence> {

	public int lengthInBits(CharSequence key) {
		return key.length() * 16;
	}

	public boolean isBitSet(CharSequence key, int bitIndex) {
		int index = bitIndex / 16;
		return index < key.length() && (key.charAt(index) & (0x8000 >>> (bitIndex % 16))) != 0;
	}

	public int compare(CharSequence a, CharSequence b) {
		return CharSequence.compare(a, b);
	}
}
