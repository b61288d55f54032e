/*
 * Exercises RTree by filling two trees with random single-point boxes and printing the first
 * tree's count and leaves. The first 38 points go into both trees; one extra box at (27, 28) is
 * then inserted twice into only the first tree, so it receives 40 inserts and the second 38.
 */
package talvizo.prtree.rtree;

import java.util.Hashtable;
import java.util.Iterator;

public class RtreeTest {
	
	RTree rtree;
	RTree rtree2;
	public RtreeTest(){
		rtree = new RTree(2, 4);
		rtree2= new RTree(2, 4);
	}
	
	public void test(){
		BoundedObject[] data= new BoundedObject[40];
		Hashtable<Integer, BoundedObject> table = new Hashtable<Integer, BoundedObject>();
		for(int i = 0 ;  i < data.length-2; i++){
			DocBox box = new DocBox();
			// Math.random() * 100 is below 100, so the cast yields 0 to 99 and the % 100 leaves
			// the value unchanged.
			int minx = (int)(Math.random() *100 % 100);
			int miny = (int)(Math.random() *100 % 100);
			box.setMinCorner(minx, miny);
			box.setMaxCorner(minx, miny);
			data[i] = box;
			rtree.insert(data[i]);
			table.put(i, data[i]);
			rtree2.insert(data[i]);
		}
		DocBox box = new DocBox();
		int minx = 27;
		int miny = 28;
		box.setMinCorner(minx, miny);
		box.setMaxCorner(minx, miny);
		data[data.length-2] = box;
		// Both final slots hold the same box object, so the first tree is given one object twice.
		data[data.length-1] = box;
		rtree.insert(data[data.length-2]);
		rtree.insert(data[data.length-1]);
		
		System.out.println("rtree.size : " + rtree.count());
		Iterator<BoundedObject> irt = rtree.getLeafs();
		while(irt.hasNext()){
			System.out.println(irt.next().toString());
		}
	}

	public static void main(String [] args){
		RtreeTest rt = new RtreeTest();
		rt.test();
		
	}
}
