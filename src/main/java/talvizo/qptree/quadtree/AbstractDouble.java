/*
 * Holds one public mutable double, so callers can share a number and update it in place.
 */
package talvizo.qptree.quadtree;

public class AbstractDouble {

    public double value;

    public AbstractDouble(double value) {
        this.value = value;
    }
}
