/*
 * Splits overfull nodes stored as fixed-size byte buffers, using a buffer's index in nodes as its
 * id and rootId to pick the root. split picks as seeds the two entries whose joint box wastes the
 * most area and copies them into fresh buffers. It hands leaf entries to distributeLeaves and adds
 * a new root when the node has no parent.
 */
package talvizo.sspark.index.crtree;

import com.google.common.collect.Lists;

import java.util.ArrayList;

public class CRtree {

	ArrayList<byte[]> nodes = Lists.newArrayList();	
	
	int nodeSize = 0;
	
	int rootId = 0;
	
	public int maxSize;
	public int minSize;
	
	/**
	 * size is the byte length of every buffer that split creates.
	 */
	public CRtree(int size){
		nodeSize = size;
	}
	
	public byte[] getRoot() {
		return nodes.get(rootId);
	}
	
	public void split(byte[] node){
		
		// Capacity is Node's static value from the last Node constructor; before any Node is built
		// it is 0, so any node with entries goes on to split.
		if(Node.getEntriesCount(node) <= Node.getPossible_entries(node))
			return;
		
		boolean isLeaf = Node.isLeaf(node);
		
		/*
		 * Select two entries to be the first elements of the groups
		 */
		int seed1 = 0, seed2 = 0;
		
		// The first pair beats -Double.MAX_VALUE, so the two seeds always differ, even when no pair
		// wastes any area.
		double maxD = -Double.MAX_VALUE;
		
		int entriesCount = Node.getEntriesCount(node);
		
		// All ordered pairs are tried with a strict comparison, so among equal pairs the first
		// found wins and seed1 always ends below seed2.
		for(int i = 0; i < entriesCount; i++){
			for(int j = 0; j < entriesCount; j++){
				if(i != j){
					float d = Node.getRangeOfTwoMBR(node, i, j);					
					if(d > maxD){
						maxD = d;
						seed1 = i;
						seed2 = j;
					}
				}
			}
		}
		
		byte[] newNode1 = new byte[nodeSize];
		byte[] newNode2 = new byte[nodeSize];
		
		System.arraycopy(node, Node.HEAD_SIZE + Node.ENTRY * seed1, newNode1, Node.HEAD_SIZE, Node.ENTRY);
		System.arraycopy(node, Node.HEAD_SIZE + Node.ENTRY * seed2, newNode2, Node.HEAD_SIZE, Node.ENTRY);
		
		if(isLeaf){
			
			distributeLeaves(node, newNode1, newNode2);
		}
		
		int parentsId = Node.getParentsID(node);
		
		/*
		 * if split node is root
		 */
		if(parentsId == -1){
			byte[] parents = new byte[nodeSize];
			nodes.add(parents);
			rootId = nodes.size() - 1;
			parentsId = rootId;
		}
		
		Node.setParentsID(newNode1, parentsId);
		Node.setParentsID(newNode2, parentsId);
		
	}
	
	/*
	 * must override
	 */
	public void distributeLeaves(byte[] node, byte[] node1, byte[] node2){
		
	}
	
	public void distributeBranches(byte[] node, int seed1, int seed2){
		double difmax = -Double.MAX_VALUE;	
		int nmax_index = -1;
		
		// Keeps the earliest entry whose expansion figures against the two seeds differ most; the
		// node needs at least one entry, otherwise nmax_index stays -1.
		for(int i = 0; i < Node.getEntriesCount(node); i++){
			
			int[] child = Node.getChildNode(node, i);
			
			double dif = Math.abs(QRMBR.expansionNeeded(child, Node.getChild(node, seed1)) - 
								  QRMBR.expansionNeeded(child, Node.getChild(node, seed2)));
			
			if(dif > difmax){
				difmax = dif;
				nmax_index = i;
			}
		}
		
		int[] child = Node.getChildNode(node, nmax_index);
		
		int d1 = QRMBR.expansionNeeded(child, Node.getChild(node, seed1));
		int d2 = QRMBR.expansionNeeded(child, Node.getChild(node, seed2));
		
	}
}
