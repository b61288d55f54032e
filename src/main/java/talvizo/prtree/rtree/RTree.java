/*
 * Keeps BoundedObjects in leaf Nodes under inner Nodes whose DocBox covers their children, with
 * parent links set by attach. insert walks down by least growth, puts the object in a leaf, then
 * on the way back up splits any node past M entries and refits each box. remove finds a leaf
 * holding an entry with equal bounds, detaches underfull nodes on the path, reinserts their
 * objects and collapses one-child roots. size counts objects and is kept by insert and remove, not
 * by add.
 */
package talvizo.prtree.rtree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Guttman R-tree with quadratic split. Every node but the root holds between m and M entries.
 * Growth is measured with MBR.expansionNeeded, so point data does not tie at zero area.
 */
public class RTree implements Serializable {

	/**
	 * box stays null until fit runs, so a fresh or emptied node has no bounds.
	 */
	static class Node implements Serializable {
		final boolean leaf;
		Node parent;
		DocBox box;
		// BoundedObjects in a leaf, child Nodes otherwise
		final ArrayList<Object> entries = new ArrayList<Object>();

		Node(boolean leaf){
			this.leaf = leaf;
		}
	}

	private final int m;
	private final int M;
	private Node root = new Node(true);
	private int size;

	public RTree(int m, int M){
		this.m = m;
		this.M = M;
	}

	public void insert(BoundedObject o){
		add(o);
		size++;
	}

	public int count(){
		return size;
	}

	public Iterator<BoundedObject> getLeafs(){
		ArrayList<BoundedObject> all = new ArrayList<BoundedObject>(size);
		collect(root, all);
		return all.iterator();
	}

	public void query(Collection<BoundedObject> results, DocBox box){
		query(root, results, box);
	}

	public boolean remove(BoundedObject o){
		DocBox b = o.getBounds();
		Node leaf = findLeaf(root, b);
		if(leaf == null)
			return false;
		for(int i = 0; i < leaf.entries.size(); i++){
			if(b.equals(bounds(leaf.entries.get(i)))){
				leaf.entries.remove(i);
				break;
			}
		}
		size--;
		ArrayList<BoundedObject> orphans = new ArrayList<BoundedObject>();
		// n.parent is still readable after n is detached, so the walk can go on up; each orphaned
		// object is reinserted only after the whole path is settled.
		for(Node n = leaf; n != root; n = n.parent){
			if(n.entries.size() < m){
				n.parent.entries.remove(n);
				collect(n, orphans);
			}else
				fit(n);
		}
		fit(root);
		for(BoundedObject orphan : orphans)
			add(orphan);
		// A root left with a single child is replaced by that child, lowering the tree by one
		// level each time.
		while(!root.leaf && root.entries.size() == 1){
			root = (Node) root.entries.get(0);
			root.parent = null;
		}
		return true;
	}

	private static DocBox bounds(Object entry){
		return entry instanceof Node ? ((Node) entry).box : ((BoundedObject) entry).getBounds();
	}

	private static void attach(Node n, Object entry){
		n.entries.add(entry);
		if(entry instanceof Node)
			((Node) entry).parent = n;
	}

	/**
	 * The first box is copied so that merge never changes a child's own box.
	 */
	private static void fit(Node n){
		n.box = null;
		for(Object e : n.entries){
			if(n.box == null){
				n.box = new DocBox();
				bounds(e).cloneInto(n.box);
			}else
				n.box.merge(bounds(e));
		}
	}

	private static double union(DocBox a, DocBox b){
		DocBox u = new DocBox();
		a.cloneInto(u);
		return u.merge(b).getVolume();
	}

	private static void collect(Node n, Collection<BoundedObject> out){
		for(Object e : n.entries){
			if(n.leaf)
				out.add((BoundedObject) e);
			else
				collect((Node) e, out);
		}
	}

	private static void query(Node n, Collection<BoundedObject> results, DocBox box){
		for(Object e : n.entries){
			if(!box.intersects(bounds(e)))
				continue;
			if(n.leaf)
				results.add((BoundedObject) e);
			else
				query((Node) e, results, box);
		}
	}

	/**
	 * Only children whose boxes meet b can hold an entry with bounds equal to b, so other subtrees
	 * are skipped.
	 */
	private static Node findLeaf(Node n, DocBox b){
		for(Object e : n.entries){
			if(n.leaf){
				if(b.equals(bounds(e)))
					return n;
			}else if(bounds(e).intersects(b)){
				Node found = findLeaf((Node) e, b);
				if(found != null)
					return found;
			}
		}
		return null;
	}

	private void add(BoundedObject o){
		DocBox b = o.getBounds();
		Node n = root;
		// Ties in growth go to the smaller child; with growths 0 and 0 and volumes 4 and 1, the
		// second child wins.
		while(!n.leaf){
			Node best = null;
			double bestGrowth = 0;
			for(Object e : n.entries){
				Node c = (Node) e;
				double growth = c.box.expansionNeeded(b);
				if(best == null || growth < bestGrowth
						|| growth == bestGrowth && c.box.getVolume() < best.box.getVolume()){
					best = c;
					bestGrowth = growth;
				}
			}
			n = best;
		}
		attach(n, o);
		// When the root splits, a new root adopts n first, so n.parent is set before the sibling
		// is attached; the next round then checks that parent for overflow.
		for(; n != null; n = n.parent){
			if(n.entries.size() > M){
				Node sibling = split(n);
				if(n == root){
					root = new Node(false);
					attach(root, n);
				}
				attach(n.parent, sibling);
			}
			fit(n);
		}
	}

	/**
	 * Quadratic split: n keeps one group and the returned new node gets the other.
	 */
	private Node split(Node n){
		ArrayList<Object> rest = new ArrayList<Object>(n.entries);
		n.entries.clear();
		Node sibling = new Node(n.leaf);
		// The seeds are the pair that would waste most area together; waste is their union's
		// volume minus both volumes.
		int s1 = 0, s2 = 1;
		double worst = Double.NEGATIVE_INFINITY;
		for(int i = 0; i < rest.size(); i++){
			for(int j = i + 1; j < rest.size(); j++){
				DocBox a = bounds(rest.get(i)), c = bounds(rest.get(j));
				double waste = union(a, c) - a.getVolume() - c.getVolume();
				if(waste > worst){
					worst = waste;
					s1 = i;
					s2 = j;
				}
			}
		}
		// s2 is larger than s1, so removing it first leaves index s1 valid.
		attach(n, rest.remove(s2));
		attach(sibling, rest.remove(s1));
		fit(n);
		fit(sibling);
		while(!rest.isEmpty()){
			Node target = null;
			// With m = 2, n holding 3, sibling 1 and one entry left, 1 + 1 equals m, so the last
			// entry goes to sibling to keep it at m.
			if(n.entries.size() + rest.size() == m)
				target = n;
			else if(sibling.entries.size() + rest.size() == m)
				target = sibling;
			if(target != null){
				for(Object e : rest)
					attach(target, e);
				break;
			}
			// The entry whose growth differs most between the groups is placed next, into the
			// group it grows less, then the smaller, then the one with fewer entries.
			int next = 0;
			double d1 = 0, d2 = 0, diff = -1;
			for(int i = 0; i < rest.size(); i++){
				DocBox b = bounds(rest.get(i));
				double g1 = n.box.expansionNeeded(b), g2 = sibling.box.expansionNeeded(b);
				if(Math.abs(g1 - g2) > diff){
					diff = Math.abs(g1 - g2);
					next = i;
					d1 = g1;
					d2 = g2;
				}
			}
			if(d1 < d2 || d1 == d2 && (n.box.getVolume() < sibling.box.getVolume()
					|| n.box.getVolume() == sibling.box.getVolume() && n.entries.size() <= sibling.entries.size()))
				target = n;
			else
				target = sibling;
			Object e = rest.remove(next);
			attach(target, e);
			// The target box must grow now so the next round's growth figures see this entry.
			target.box.merge(bounds(e));
		}
		fit(n);
		fit(sibling);
		return sibling;
	}
}
