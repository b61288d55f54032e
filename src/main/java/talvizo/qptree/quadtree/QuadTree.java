package talvizo.qptree.quadtree;

import talvizo.qptree.patriciatrie.WordPoint;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * QuadTree class.
 */
public class QuadTree implements Serializable {


    /** Root of the tree. */
    protected QuadNode root = null;
    
  
    /** Number of items in the tree. */
    private int size = 0;


    /** List of the values in the tree. */
    private transient AbstractCollection<QuadLeaf> values = null;


    /**
     * The root node fixes the tree's bounds here, and they never change afterwards. The size
     * counter starts at zero and counts only successful puts.
     */
    public QuadTree(double minX, double minY, double maxX, double maxY, int nodeCapacity) {
        root = new QuadNode(minX, minY, maxX, maxY, nodeCapacity, 0);
    }
    

    /**
     * Insert a spatial point with values
     * 
     * @param x X value of the point
     * @param y Y value of the point
     * @param indexpat  the given index of word pat tree
     * @param value Values of the point
     * @return <code>true</code> if the point is correctly inserted, else <code>false</code>.
     */
    public boolean put(double x, double y, int indexpat, String value) {
        // Only an insert the root accepts bumps the count and drops the cached values view. A
        // rejected point leaves both untouched.
        if (this.root.put(x, y, indexpat, value)) {
            increaseSize();
            return true;
        }
        return false;
    }
    
    
    /**
     * Removes the point with the values.
     * @param x X value of the point.
     * @param y Y value of the point.
     * @param indexpat  index of the point's textual data in the pat tree
     * @return true if value has been removed, or false if no value is found.
     */
    public boolean remove(double x, double y, int indexpat) {
        // Mirrors put: the count and cached view change only when the root reports a removal.
        if (this.root.remove(x, y, indexpat)) {
            decreaseSize();
            return true;
        }
        return false;
    }


    /**
     * Clear the tree.
     */
    public void clear() {
        // The cached values view is not dropped here. That view reads this counter live, and every
        // iterator() call walks the root's leaves afresh.
        this.root.clear();
        this.size = 0;
    }


    /**
     * Increase the size when a new value is added.
     */
    private void increaseSize() {
        // Any change to the contents drops the cached view, so the next values() call builds a new
        // one.
        this.size++;
        this.values = null;
    }


    /**
     * Decrease the size when a value is removed.
     */
    private void decreaseSize() {
        this.size--;
        this.values = null;
    }

    /* 
     * Other public methods
     */

    public QuadLeaf get(double x, double y) {
        // The search starts with an unbounded distance of positive infinity, held in a mutable
        // wrapper handed to the root.
        return this.root.get(x, y, new AbstractDouble(Double.POSITIVE_INFINITY));
    }
    
    
    /**
     * Get the nearest leaf at position (x,y) in the maxDistance's square.
     * @param x value of position
     * @param y value of position
     * @param distance max distance
     * @return resultant list of leaf
     */
    public ArrayList<QuadLeaf> get(double x, double y, double distance) {
        // A fresh list is made for each call, so results from earlier calls never mix in.
        return this.root.get(x, y, distance, new ArrayList<QuadLeaf>());
    }
    
    
    /**
     * The caller owns the result list, and the root returns what it was given.
     */
    public ArrayList<QuadLeaf> get(Box bounds, ArrayList<QuadLeaf> values) {
        return this.root.get(bounds, values);
    }
    
    
    /**
     * Get the ArrayList of point in the query bounds
     * @param bounds
     * @param values
     * 
     */
    public ArrayList<WordPoint> get(Box bounds, String key, ArrayList<WordPoint> values) {
        return this.root.get(bounds, key, values);
    }
    
    /**
     * Get the ArrayList of point in the query bounds and query keywords
     * @param bounds
     * @param keys
     * @param values
     * 
     */
    public ArrayList<WordPoint> get(Box bounds, String[] keys, ArrayList<WordPoint> values) {
        return this.root.get(bounds, keys, values);
    }
    
    /**
     * Get the SearchedData
     * @param bounds query envelope
     * @param keys query keyword list
     * @return SearchedData
     */
    public int get_searchedData(Box bounds, String[] keys)
    {
    	return this.root.get_SearchedWord(bounds, keys);
    }


    /**
     * Box takes its corners in the same order as the constructor: minX, minY, maxX, maxY.
     */
    public ArrayList<QuadLeaf> get(double minX, double minY, double maxX, double maxY, ArrayList<QuadLeaf> values) {
        return this.get(new Box(minX, minY, maxX, maxY), values);
    }
    
    public ArrayList<WordPoint> get(double minX, double minY, double maxX, double maxY, String key, ArrayList<WordPoint> values) {
        return this.get(new Box(minX, minY, maxX, maxY), key, values);
    }
    
    /**
     * get the function for Multikeywords search
     * @param minX minimum x-coordinate
     * @param minY minimum y-coordinate
     * @param maxX maximum x-coordinate
     * @param maxY maximum y-coordinate
     * @param keys keyword list
     * @param values element ArrayList
     * @return result of the WordPoint ArrayList
     */

    public ArrayList<WordPoint> get(double minX, double minY, double maxX, double maxY, String[] keys, ArrayList<WordPoint> values) {
        return this.get(new Box(minX, minY, maxX, maxY), keys, values);
    }
    
    
    /**
     * get the SearchedData function for Multikeywords search
     * @param minX minimum x-coordinate
     * @param minY minimum y-coordinate
     * @param maxX maximum x-coordinate
     * @param maxY maximum y-coordinate
     * @param keys query keywords
     * @return SearchedData
     */
    public int get_searchedData(double minX, double minY, double maxX, double maxY, String[] keys)
    {
    	 return this.get_searchedData(new Box(minX, minY, maxX, maxY), keys);
    }
    
    /**
     * BooleanKNNQuery
     * @param x position x
     * @param y position y
     * @param k number of results return
     * @param keys set of keywords
     * @return WordPoint ArrayList
     */
    public ArrayList<WordPoint> bkq(double x, double y, int k, String[] keys)
    {
    	return this.root.bkq(x, y, k, keys);
    }
    
   
    
    /**
     * TopKQuery
     * @param x - x-coordinate
     * @param y - y-coordinate
     * @param k 
     * @param keys
     * @param alpha in [0,1], 1 emphasize more spatial relevance, 0 means more for text relevance
     * @return the set of result
     */
    public ArrayList<WordPoint> tkq(double x, double y, int k, String[] keys, double alpha)
    {
    	return this.root.tkq(x, y, k, keys, alpha);
    }

    /**
     * A null box means the whole tree, taken from the root's own bounds.
     */
    public int execute(Box bounds, Executor executor) {
        if (bounds == null) {
            return this.root.execute(this.root.getBounds(), executor);
        }
        else {
            return this.root.execute(bounds, executor);
        }
    }


    public int execute(double minX, double minY, double maxX, double maxY, Executor executor) {
        return this.execute(new Box(minX, minY, maxX, maxY), executor);
    }


    public int size() {
        return this.size;
    }
    
    
    /**
     * These four getters report the root's box, which is the box given to the constructor.
     */
    public double getMinX(){
    	return root.getBounds().minX;
    }
    
    public double getMaxX(){
    	return root.getBounds().maxX;
    }
    
    public double getMinY(){
    	return root.getBounds().minY;
    }
    
    public double getMaxY(){
    	return root.getBounds().maxY;
    }


    /**
     * Get the values of the tree.
     * @return values of the tree.
     */
    public AbstractCollection<QuadLeaf> values() {
        // The view is built lazily and kept until the next put or remove. Each iterator() call
        // returns an independent iterator over the current leaves.
        if (this.values == null) {
            this.values =
                new AbstractCollection<QuadLeaf>() {
                    @Override
                    public Iterator<QuadLeaf> iterator() {
                        Iterator<QuadLeaf> iterator =
                            new Iterator<QuadLeaf>() {
                                // Field initializers run in textual order, so currentLeaf must be
                                // set before first() reads it on the line after next.
                                private ArrayList<QuadLeaf> currentLeaf = firstLeaf();
                                private int nextIndex = 0;
                                private QuadLeaf next = first();


                                private QuadLeaf first() {
                                    // With no first leaf, next stays null, and hasNext() is false
                                    // from the start.
                                    if (this.currentLeaf == null) {
                                        return null;
                                    }
                                    else {
                                        // On revient au début de la première feuille
                                        this.nextIndex = 0;

                                        // On cherche le premier élément
                                        loadNext();

                                        return this.next;
                                    }
                                }


                                // Interface implementation -------------------------------------

                                @Override
                                public boolean hasNext() {
                                    return (this.next != null);
                                }


                                @Override
                                public QuadLeaf next() {
                                    // Past the end this returns null rather than throwing.
                                    if (this.next == null) {
                                        return null;
                                    }

                                    final QuadLeaf current = this.next;
                                    loadNext();

                                    return current;
                                }


                                @Override
                                public void remove() {
                                    // The view is read-only; removal has to go through
                                    // QuadTree.remove so the size stays right.
                                    throw new UnsupportedOperationException();
                                }


                                // Other methods ------------------------------------------------

                                private void loadNext() {
                                    // Requires currentLeaf to be non-null. Empty leaf lists are
                                    // skipped: with leaves [a,b], [], [c], the call after b moves
                                    // past the empty list and yields c.
                                    boolean searching = true;
                                    while (searching) {
                                        // On cherche dans la feuille courante
                                        if (this.nextIndex < this.currentLeaf.size()) {
                                            // nextIndex always points one past the element just
                                            // returned, so 0 means nothing from this leaf has been
                                            // taken yet.
                                            this.nextIndex++;
                                            this.next = this.currentLeaf.get(this.nextIndex - 1);
                                            searching = false;
                                        }

                                        // Une fois la feuille courante parcourue,
                                        // on passe à la suivante
                                        else {
                                            this.currentLeaf = nextLeaf(this.currentLeaf);
                                            if (this.currentLeaf == null) {
                                                this.next = null;
                                                searching = false;
                                            }
                                            else {
                                                this.nextIndex = 0;
                                            }
                                        }
                                    }
                                }


                            }; // Fin iterator

                        return iterator;
                    }


                    @Override
                    public int size() {
                        // This reads the tree's counter directly, so it stays current even while
                        // the view is cached.
                        return QuadTree.this.size;
                    }

                };
        } // fin if

        return this.values;
    }

    /**
     * The order of leaves, and so of iteration, is whatever the root's firstLeaf/nextLeaf walk
     * gives.
     */
    private ArrayList<QuadLeaf> firstLeaf() {
        return this.root.firstLeaf();
    }


    private ArrayList<QuadLeaf> nextLeaf(ArrayList<QuadLeaf> currentLeaf) {
        return this.root.nextLeaf(currentLeaf);
    }
    
    // CLASSES
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * QuadTreeExecutor<T> interface.
     */
    interface Executor<T> {
        void execute(T element);
    }

}
