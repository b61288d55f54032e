/*
 * Wraps a QuadTree so it can be used as a JTS SpatialIndex and serialized. Each operation goes to
 * the single qt field, which the constructor creates and every method shares. Points carry an
 * integer id and a text mention. Rectangle queries take no keyword, one keyword or a keyword
 * array, and keyword hits come back as WordPoint objects. bkq and tkq take a query point, a count
 * k and keywords, and tkq also takes alpha. The JTS insert turns an envelope and a
 * SpatialWebObject into a point insert.
 */
package talvizo.qptree.QPtree;

import talvizo.qptree.patriciatrie.WordPoint;
import talvizo.qptree.quadtree.QuadLeaf;
import talvizo.qptree.quadtree.QuadTree;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.ItemVisitor;
import com.vividsolutions.jts.index.SpatialIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QPtree implements SpatialIndex, Serializable {

    /**
     * Package-private and set once in the constructor; getTree hands out this same instance, so
     * changes made through it are seen by this wrapper.
     */
    QuadTree qt;

    public QuadTree getTree() {
        return qt;
    }

    /**
     * The bounds and maxSize are passed straight to the QuadTree; nothing is checked here.
     */
    public QPtree(double minx, double miny, double maxx, double maxy, int maxSize) {
        qt = new QuadTree(minx, miny, maxx, maxy, maxSize);
    }

    /**
     * The caller chooses id and this method does no checking of its own, so duplicate ids and
     * points outside the bounds are handled however QuadTree.put handles them.
     */
    public void insert(double x, double y, int id, String mention) {
        qt.put(x, y, id, mention);
    }
    /**
     * qt.get fills the list passed in rather than returning one; each matching QuadLeaf is printed
     * and nothing is returned.
     */
    public void select(double minx, double miny, double maxx, double maxy) {
        ArrayList<QuadLeaf> result = new ArrayList<QuadLeaf>();
        qt.get(minx, miny, maxx, maxy, result);
        for (int i = 0; i < result.size(); i++) {
            QuadLeaf data = result.get(i);
            System.out.println(data.toString());
        }
    }
    public void select(double minx, double miny, double maxx, double maxy, String key) {

        ArrayList<WordPoint> result = new ArrayList<WordPoint>();

        // Only the qt.get call is timed, in wall-clock milliseconds, so the printing loop below is
        // not counted in the elapsed time printed afterwards.
        long startTime = System.currentTimeMillis();
        qt.get(minx, miny, maxx, maxy, key, result);
        long endTime = System.currentTimeMillis();
        for (int i = 0; i < result.size(); i++) {
            WordPoint data = result.get(i);
            System.out.println(data.toString());
        }
        System.out.println("result size : " + result.size());
        System.out.println("검색 시간 : " + (endTime - startTime));
        System.out.println("검색된 객체수 : " + result.size());

        result.clear();

    }

    /**
     * The list is created here and returned after qt.get fills it, so a search with no matches
     * gives an empty list, never null.
     */
    public ArrayList<WordPoint> select(double minx, double miny, double maxx, double maxy, String[] keys) {
        ArrayList<WordPoint> result = new ArrayList<WordPoint>();
        qt.get(minx, miny, maxx, maxy, keys, result);
        return  result;
    }

    /**
     * Takes the same arguments as the keyword-array select but returns QuadTree's int result
     * instead of the matching points.
     */
    public int select_searchedData(double minx, double miny, double maxx, double maxy, String[] keys) {
        return qt.get_searchedData(minx, miny, maxx, maxy, keys);
    }

    public ArrayList<WordPoint> bkq(double x, double y, int k, String[] keys) {
        return qt.bkq(x, y, k, keys);
    }

    /**
     * Same inputs as bkq plus alpha, all forwarded unchanged to QuadTree.tkq.
     */
    public ArrayList<WordPoint> tkq(double x, double y, int k, String[] keys, double alpha) {

        return qt.tkq(x, y, k, keys, alpha);
    }
    public ArrayList<WordPoint> brq(double x, double y, int k, String[] keys) { return null;}

    /**
     * Both the coordinates and the id are passed, so the caller must supply the same values used
     * at insert time.
     */
    public void remove(double x, double y, int id) {
        qt.remove(x, y, id);
    }

    public void clear() {
        qt.clear();
    }

    @Override
    public void insert(Envelope envelope, Object object) {
        // The cast throws ClassCastException for any other type, so only SpatialWebObject items
        // can be inserted through the JTS interface.
        SpatialWebObject obj = (SpatialWebObject) object;

        // The envelope is reduced to its centre point and the id is the insert count, one per
        // object. JTS returns a null centre for a null envelope, which makes this line throw
        // NullPointerException.
        insert(envelope.centre().x, envelope.centre().y, qt.size(), obj.getStringWords());
    }

    @Override
    public List query(Envelope envelope) {
        return null;
    }

    @Override
    public void query(Envelope envelope, ItemVisitor itemVisitor) {

    }

    @Override
    public boolean remove(Envelope envelope, Object o) {
        return false;
    }
}
