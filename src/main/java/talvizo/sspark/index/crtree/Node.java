/*
 * Lays out a tree node inside a flat byte array and reads and writes its fields with big-endian
 * ByteBuffer conversions. A 43-byte header holds a leaf flag at byte 0, the entry count at bytes
 * 1-4, the low two bytes of the grid size at 5-6, the parent id at 7-10 and a reference rectangle
 * as four doubles at 11-42. After it come 12-byte entries, each a rectangle of four 2-byte grid
 * coordinates followed by a 4-byte int. Double rectangles are mapped onto a 0 to 10000 grid
 * relative to the reference rectangle before being stored.
 */
package talvizo.sspark.index.crtree;

public class Node {
	static final int ISLEAF = 1;
	static final int ENTRIES_COUNT = 4;
	static final int GRID_BIT = 2;
	static final int PARENTS_ID = 4;
	
	static final int REFERENCE_MBR_MINX = 8;
	static final int REFERENCE_MBR_MINY = 8;
	static final int REFERENCE_MBR_MAXX = 8;
	static final int REFERENCE_MBR_MAXY = 8;
	static final int REFERENCE_MBR = REFERENCE_MBR_MINX + REFERENCE_MBR_MINY + REFERENCE_MBR_MAXX + REFERENCE_MBR_MAXY;
	
	/**
	 * 12 bytes: eight for the four 2-byte coordinates plus four for the trailing int.
	 */
	static final int ENTRY = 6 + 2 + 4;
	static final int GRID_SIZE = 10000;
	static final int HEAD_SIZE = ISLEAF + ENTRIES_COUNT + GRID_BIT + PARENTS_ID + REFERENCE_MBR;
	
	/**
	 * Shared by every node: the capacity of the last buffer passed to the constructor, or 0 before
	 * any.
	 */
	static int possible_entries;
	
	/*
	 *  호출하면 자동으로 bit grid의 사이즈를 설정해준다.
	 *  설정은 [5] ~ [6]
	 */
	public Node(byte[] nodes) {
		// A 256-byte buffer gives (256 - 43) / 12 = 17 entries.
		possible_entries = (nodes.length - HEAD_SIZE) / ENTRY;
		
		byte[] grid_size = intToByte(GRID_SIZE);

		// Bytes 2-3 of the big-endian int are its low half; 10000 fits in two bytes, so no value
		// is lost.
		System.arraycopy(grid_size, 2, nodes, ISLEAF + ENTRIES_COUNT, GRID_BIT);
	}
	public static int getGrid_Size(byte[] nodes){
		byte[] grid_size = new byte[4];
		// Zero high bytes make the stored half read back as an unsigned value, 0 to 65535.
		grid_size[0] = 0; grid_size[1] = 0;
		System.arraycopy(nodes, ISLEAF + ENTRIES_COUNT, grid_size, 2, GRID_BIT);
		return toInt(grid_size);
	}
	public static int getEntriesCount(byte[] nodes){
		
		byte[] copy = new byte[ENTRIES_COUNT];
		System.arraycopy(nodes, ISLEAF, copy, 0, ENTRIES_COUNT);
		return toInt(copy);
	}
	public static void setIsLeaf(byte[] nodes, boolean isLeaf){
		if(isLeaf)
			nodes[0] = ISLEAF;
		else
			nodes[0] = 0;
	}
	public static boolean isLeaf(byte[] nodes){
		// Any nonzero first byte counts as a leaf, not only ISLEAF.
		if(nodes[0] == 0)
			return false;
		return true;
	}
	/*
	 * (getArraySize - HEAD_SIZE) / ENTRY => byte 고정 
	 */
	public static int getPossible_entries(byte[] nodes){
		// The argument is ignored; the value is the shared static one.
		return possible_entries;
	}
	
	public static void setReferenceMBR(byte[] nodes, double minx, double miny, double maxx, double maxy){
		byte[] x1 = doubleToByte(minx);
		byte[] y1 = doubleToByte(miny);
		byte[] x2 = doubleToByte(maxx);
		byte[] y2 = doubleToByte(maxy);
		
		// 1 + 4 + 4 + 2 = 11, the first byte after the flag, count, parent id and grid size.
		int smal_head = ISLEAF + ENTRIES_COUNT + PARENTS_ID + GRID_BIT;
		
		System.arraycopy(x1, 0, nodes, smal_head, REFERENCE_MBR_MINX);
		System.arraycopy(y1, 0, nodes, smal_head + REFERENCE_MBR_MINX, REFERENCE_MBR_MINY);
		System.arraycopy(x2, 0, nodes, smal_head + REFERENCE_MBR_MINX + REFERENCE_MBR_MINY, REFERENCE_MBR_MAXX);
		System.arraycopy(y2, 0, nodes, smal_head + REFERENCE_MBR_MINX + REFERENCE_MBR_MINY + REFERENCE_MBR_MAXX, REFERENCE_MBR_MAXY);
	}
	
	public static MBR getReferenceMBR(byte[] nodes){
		MBR mbr = new MBR();
		
		byte[] minx = new byte[REFERENCE_MBR_MINX];
		byte[] miny = new byte[REFERENCE_MBR_MINY];
		byte[] maxx = new byte[REFERENCE_MBR_MAXX];
		byte[] maxy = new byte[REFERENCE_MBR_MAXY];
		
		int smal_head = ISLEAF + ENTRIES_COUNT + PARENTS_ID + GRID_BIT;
		
		System.arraycopy(nodes, smal_head, minx, 0, REFERENCE_MBR_MINX);
		System.arraycopy(nodes, smal_head + REFERENCE_MBR_MINX, miny, 0, REFERENCE_MBR_MINY);
		System.arraycopy(nodes, smal_head + REFERENCE_MBR_MINX + REFERENCE_MBR_MINY, maxx, 0, REFERENCE_MBR_MAXX);
		System.arraycopy(nodes, smal_head + REFERENCE_MBR_MINX + REFERENCE_MBR_MINY + REFERENCE_MBR_MAXX, maxy, 0, REFERENCE_MBR_MAXY);
		
		mbr.setMinCorner(toDouble(minx), toDouble(miny));
		mbr.setMaxCorner(toDouble(maxx), toDouble(maxy));
		
		return mbr;
	}
	
	/*
	 * @param byte[] nodes, int minx, int miny, int maxx, int maxy, int order
	 * @return void
	 * Each entry is ENTRY bytes: minx, miny, maxx, maxy as 2-byte values (8),
	 * followed by the 4-byte order.
	 */
	public void setChildNode(byte[] nodes, int minx, int miny, int maxx, int maxy, int order){
		byte[] node = new byte[ENTRY];
		
		byte[] b_minx = intToByte(minx);
		byte[] b_miny = intToByte(miny);
		byte[] b_maxx = intToByte(maxx);
		byte[] b_maxy = intToByte(maxy);
		
		byte[] qrmbr_byte = new byte[8];
		// Only the low two bytes of each value are kept, so coordinates must lie in 0 to 65535;
		// grid values from 0 to 10000 fit.
		System.arraycopy(b_minx, 2, qrmbr_byte, 0, 2);
		System.arraycopy(b_miny, 2, qrmbr_byte, 2, 2);
		System.arraycopy(b_maxx, 2, qrmbr_byte, 4, 2);
		System.arraycopy(b_maxy, 2, qrmbr_byte, 6, 2);
		
		
		System.arraycopy(qrmbr_byte, 0, node, 0, qrmbr_byte.length);
		
		byte[] node_order = intToByte(order);
		System.arraycopy(node_order, 0, node, qrmbr_byte.length, node_order.length);
		
		// The slot is chosen by order, and order is also stored as the entry's trailing int; the
		// entry count in the header is left as it was.
		System.arraycopy(node, 0, nodes, HEAD_SIZE + (ENTRY * order), node.length);
	}
	/**
	 * Same encoding as the other overload, with coord holding {minx, miny, maxx, maxy}.
	 */
	public void setChildNode(byte[] nodes, int[] coord, int order){
		byte[] node = new byte[ENTRY];
		
		byte[] b_minx = intToByte(coord[0]);
		byte[] b_miny = intToByte(coord[1]);
		byte[] b_maxx = intToByte(coord[2]);
		byte[] b_maxy = intToByte(coord[3]);
		
		byte[] qrmbr_byte = new byte[8];
		System.arraycopy(b_minx, 2, qrmbr_byte, 0, 2);
		System.arraycopy(b_miny, 2, qrmbr_byte, 2, 2);
		System.arraycopy(b_maxx, 2, qrmbr_byte, 4, 2);
		System.arraycopy(b_maxy, 2, qrmbr_byte, 6, 2);
		
		
		System.arraycopy(qrmbr_byte, 0, node, 0, qrmbr_byte.length);
		
		byte[] node_order = intToByte(order);
		System.arraycopy(node_order, 0, node, qrmbr_byte.length, node_order.length);
		
		System.arraycopy(node, 0, nodes, HEAD_SIZE + (ENTRY * order), node.length);
	}
	
	public static int getChildPointer(byte[] nodes, int order){
		byte[] node = new byte[ENTRY];
		byte[] childNumber = new byte[4];
		
		System.arraycopy(nodes, HEAD_SIZE + (ENTRY * order), node, 0, ENTRY);
		// Bytes 8-11 of the entry, after the four coordinates.
		System.arraycopy(node, 8, childNumber, 0, 4);
		
		return toInt(childNumber);
	}
	/**
	 * Decodes the same four coordinates as getChildNode, reading straight from the node instead of
	 * through a copied entry.
	 */
	public static int[] getChild(byte[] node, int order){
		byte[] b_minx = new byte[4];
		byte[] b_miny = new byte[4];
		byte[] b_maxx = new byte[4];
		byte[] b_maxy = new byte[4];
		
		System.arraycopy(node, HEAD_SIZE + (ENTRY * order), b_minx, 2, 2);
		System.arraycopy(node, HEAD_SIZE + (ENTRY * order) + 2, b_miny, 2, 2);
		System.arraycopy(node, HEAD_SIZE + (ENTRY * order) + 4, b_maxx, 2, 2);
		System.arraycopy(node, HEAD_SIZE + (ENTRY * order) + 6, b_maxy, 2, 2);
		
		int[] rect = new int[4];
		
		rect[0] = toInt(b_minx);
		rect[1] = toInt(b_miny);
		rect[2] = toInt(b_maxx);
		rect[3] = toInt(b_maxy);
		
		return rect;
	}
	/**
	 * A buffer never given a parent reads 0 here; CRtree.split treats only -1 as having no parent.
	 */
	public static int getParentsID(byte[] node){
		byte[] b_id = new byte[PARENTS_ID];
		
		System.arraycopy(node, ISLEAF + ENTRIES_COUNT + GRID_BIT, b_id, 0, PARENTS_ID);
		int id = toInt(b_id);
		
		return id;
	}
	public static byte[] setParentsID(byte[] node, int parents){
		byte[] id = intToByte(parents);
		
		System.arraycopy(id, 0, node, ISLEAF + ENTRIES_COUNT + GRID_BIT, PARENTS_ID);
		
		return node;
	}
	/*
	 * @param byte node, int order
	 * @return int[] child -> {minx, miny, maxx, maxy}
	 */
	public static int[] getChildNode(byte[] nodes, int order){
		byte[] node = new byte[ENTRY];
		System.arraycopy(nodes, HEAD_SIZE + (ENTRY * order), node, 0, ENTRY);
		
		byte[] b_minx = new byte[4];
		byte[] b_miny = new byte[4];
		byte[] b_maxx = new byte[4];
		byte[] b_maxy = new byte[4];
		
		System.arraycopy(node, 0, b_minx, 2, 2);
		System.arraycopy(node, 2, b_miny, 2, 2);
		System.arraycopy(node, 4, b_maxx, 2, 2);
		System.arraycopy(node, 6, b_maxy, 2, 2);
		
		int[] result = new int[4];
		result[0] = toInt(b_minx);
		result[1] = toInt(b_miny);
		result[2] = toInt(b_maxx);
		result[3] = toInt(b_maxy);
		
		return result;
	}
	/**
	 * Merged-box area minus both areas: {0,0,2,2} and {3,3,5,5} give 25 - 4 - 4 = 17, while two
	 * identical {0,0,4,4} give 16 - 32 = -16, so overlap lowers the value.
	 */
	public static int getRangeOfTwoMBR(byte[] nodes, int first, int second){
		int d = 0;
		int[] firstRectangle = getChildNode(nodes, first);
		int[] secondRectangle = getChildNode(nodes, second);
		
		int[] baseBox = firstRectangle.clone();
		int[] mergeBox = mergeBox(baseBox, secondRectangle);
		
		d = getVolume(mergeBox) - getVolume(firstRectangle) - getVolume(secondRectangle);
		
		return d;
	}
	public static int[] mergeBox(int[] base, int[] child){
		int[] mergebox = new int[4];
		
		mergebox[0] = Math.min(base[0], child[0]);
		mergebox[1] = Math.min(base[1], child[1]);
		mergebox[2] = Math.max(base[2], child[2]);
		mergebox[3] = Math.max(base[3], child[3]);
		
		return mergebox;
	}
	public static int getVolume(int[] pointers){
		// With coordinates from the 0 to 10000 grid the product is at most 10^8, well inside int
		// range.
		return (pointers[2] - pointers[0]) * (pointers[3] - pointers[1]);
	}
	
	/**
	 * Maps each edge to a grid cell relative to this node's reference MBR, flooring the min edges
	 * and rounding the max edges up, so the result covers the original. For example, reference x
	 * [0,100] and minx 25 give 2500, and a maxx at or beyond 100 gives 10000.
	 */
	public int[] convertMBRtoIntegerArray(byte[] nodes, MBR originalmbr){
		MBR mbr = getReferenceMBR(nodes);
		int[] result = new int[4];
		
		result[0] = calculateMinEdge(mbr.minx, mbr.maxx, originalmbr.minx, GRID_SIZE);
		result[1] = calculateMinEdge(mbr.miny, mbr.maxy, originalmbr.miny, GRID_SIZE);
		result[2] = calculateMaxEdge(mbr.minx, mbr.maxx, originalmbr.maxx, GRID_SIZE);
		result[3] = calculateMaxEdge(mbr.miny, mbr.maxy, originalmbr.maxy, GRID_SIZE);
		
		return result;
		
	}
	
	/**
	 * Same area as getVolume, for the entry at slot order.
	 */
	public static int getChildVolume(byte[] node, int order){
		int qrmbr[] = getChild(node, order);
		
		return (qrmbr[2] - qrmbr[0]) * (qrmbr[3] - qrmbr[1]);
	}
	/*
	 * byte <-> other type
	 */
	public static double toDouble(byte[] bytes) {
		// ByteBuffer reads big-endian by default; arrays shorter than 8 bytes here, or 4 in toInt,
		// throw BufferUnderflowException.
		return java.nio.ByteBuffer.wrap(bytes).getDouble();
	}
	public static int toInt(byte[] bytes){
		return java.nio.ByteBuffer.wrap(bytes).getInt();
	}
	
	public static byte[] doubleToByte(double x){
		byte[] bytes = new byte[8];
		java.nio.ByteBuffer.wrap(bytes).putDouble(x);
		return bytes;
	}
	public static byte[] intToByte(int x){
		byte[] bytes = new byte[4];
		java.nio.ByteBuffer.wrap(bytes).putInt(x);
		return bytes;
	}

	/*
	 * calculate the index of min, max, given points and boundary
	 */
	public int calculateMinEdge(double min, double max, double original, int level){
		// A min edge at or past max maps to level - 1, the last cell index, while a max edge there
		// maps to level, so a box reaching the boundary keeps positive width. Inside the range,
		// reference [0,100] and original 12.345 give floor(1234.5) = 1234 here and ceil = 1235 in
		// calculateMaxEdge. When min equals max, every value meets one of the first two tests, so
		// the division never runs on zero.
		if(original <= min)      return 0;
		else if(original >= max) return level - 1;
		else 
			return (int) Math.floor(level * (original - min)/(max - min));
	}
	
	public int calculateMaxEdge(double min, double max, double original, int level){
		if(original <= min)      return 0;
		else if(original >= max) return level;
		else
			return (int) Math.ceil(level * (original - min)/(max - min));
	}
	
	
	public static void main(String[] args) {
		// Demo run: with 256 bytes it prints true and 17 and sets a reference box. It then prints
		// ten sample MBRs from (10i,10i) to (12i,12i) without storing them in the node, and dumps
		// every byte.
		byte[] nodes = new byte[256];
		new Node(nodes);

			
		setIsLeaf(nodes, true);
		System.out.println(isLeaf(nodes));
		System.out.println(getPossible_entries(nodes));
		setReferenceMBR(nodes, 1.25, 1.3, 150.5, 150.5);
		
		MBR[] mbr2 = new MBR[10];
		for(int i = 0; i < mbr2.length; i++){
			mbr2[i] = new MBR();
			mbr2[i].setMinCorner(i*10, i*10);
			mbr2[i].setMaxCorner(i*12, i*12);
			
			System.out.println("mbr2[" + i + "] : " + mbr2[i].toString());
		}
		
		for(int i = 0; i < nodes.length; i++){
			System.out.print(nodes[i] + " ");
		}
		System.out.println();
	}
}
