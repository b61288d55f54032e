/*
 * Wraps a public ArrayList of QuadLeaf and keeps the exact list passed to the constructor.
 */
package talvizo.qptree.quadtree;

import java.util.ArrayList;

public class AbstractLeaf {

    public ArrayList<QuadLeaf> values;

    public AbstractLeaf(ArrayList<QuadLeaf> value) {
        this.values = value;
    }
}
