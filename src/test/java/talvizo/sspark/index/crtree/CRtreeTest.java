package talvizo.sspark.index.crtree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CRtreeTest {

	/** A root leaf of 18 entries, one past its capacity of 17, split into two fresh halves under a new root. */
	@Test
	public void rootSplitSeedsFreshHalvesUnderTheNewRoot() {
		final byte[][] halves = new byte[2][];
		CRtree tree = new CRtree(256) {
			@Override
			public void distributeLeaves(byte[] node, byte[] node1, byte[] node2) {
				halves[0] = node1;
				halves[1] = node2;
			}
		};
		// the tree's 256-byte nodes hold 17 entries; the root has room for one more
		Node node = new Node(new byte[256]);
		byte[] root = new byte[256 + Node.ENTRY];
		Node.setIsLeaf(root, true);
		Node.setParentsID(root, -1);
		for (int i = 0; i < 18; i++) {
			node.setChildNode(root, i * 10, i * 10, i * 10 + 5, i * 10 + 5, i);
		}
		System.arraycopy(Node.intToByte(18), 0, root, 1, 4);
		tree.nodes.add(root);

		tree.split(root);

		assertEquals(2, tree.nodes.size());
		assertSame(tree.nodes.get(1), tree.getRoot());
		// the seeds are the two entries farthest apart, 0 and 17
		assertArrayEquals(new int[] { 0, 0, 5, 5 }, Node.getChildNode(halves[0], 0));
		assertArrayEquals(new int[] { 170, 170, 175, 175 }, Node.getChildNode(halves[1], 0));
		assertEquals(1, Node.getParentsID(halves[0]));
		assertEquals(1, Node.getParentsID(halves[1]));
	}

	@Test
	public void quantisedBoxCoversTheOriginal() {
		byte[] bytes = new byte[256];
		Node node = new Node(bytes);
		Node.setReferenceMBR(bytes, 0, 0, 100, 100);
		assertArrayEquals(new int[] { 1000, 1000, 2001, 10000 }, node.convertMBRtoIntegerArray(bytes, new MBR(10.005, 10.005, 20.005, 100)));
	}
}
