package talvizo.qptree.quadtree;

import java.io.Serializable;

/**
 * A location held by a leaf quad node; the words found there live in the node's trie.
 */
public class QuadLeaf implements Serializable {

    private final double x;
    private final double y;

    public QuadLeaf(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public boolean locationEquals(double x, double y) {
        return this.x == x && this.y == y;
    }

    @Override
    public String toString() {
        return "x : " + x + "\ty : " + y;
    }
}
