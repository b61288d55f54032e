/*
 * Keeps RTree objects in a growable list addressed by integer index and reuses indexes released by
 * deleteNode before it appends new ones. getNewNodeIndex only picks a number. setNode stores the
 * tree at that number, appending when the number equals the table size.
 */
package talvizo.prtree.prtree;

import talvizo.prtree.rtree.RTree;

import java.util.ArrayList;

public class NodeStorage {

	ArrayList<RTree> rtTable ;
	ArrayList<Integer> freeNumber;
	
	public NodeStorage(){
		rtTable= new ArrayList<RTree>();
		freeNumber = new ArrayList<Integer>();
	}
	public RTree getNode(int index){
		return rtTable.get(index);
	}
	
	/**
	 * Freed indexes are handed out oldest first. For example, after deleting 3 and then 1, the
	 * next two calls return 3 and then 1.
	 */
	public int getNewNodeIndex(){
		int index;
		if(freeNumber.size() > 0){
			index = freeNumber.get(0);
			freeNumber.remove(0);
		}else
			index = rtTable.size();
		return index;
	}
	
	public int setNode(RTree rtree, int index){
		// a fresh index equals the table size and has to be appended
		if(index == rtTable.size())
			rtTable.add(rtree);
		else
			rtTable.set(index, rtree);
		return index;
	}
	
	public int setNewNode(RTree rtree){
		int index = getNewNodeIndex();
		return setNode(rtree, index);
	}
	
	public int deleteNode(int index){
		rtTable.set(index, null);
		freeNumber.add(index);
		return index;
	}
	
}
