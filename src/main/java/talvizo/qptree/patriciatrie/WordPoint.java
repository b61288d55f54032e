package talvizo.qptree.patriciatrie;

import java.io.Serializable;

/**
 * One word of a mention at the mention's location. The words of one mention share id and
 * location, so equals and hashCode look at those alone and let a node intersect the points of
 * several words.
 */
public class WordPoint implements Serializable {

    private final int id;
    private final int position;
    private final double x;
    private final double y;
    private final String word;

    public WordPoint(int id, int position, double x, double y, String word) {
        this.id = id;
        this.position = position;
        this.x = x;
        this.y = y;
        this.word = word;
    }

    public int getId() {
        return id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double distance(WordPoint other) {
        return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WordPoint)) {
            return false;
        }
        WordPoint other = (WordPoint) o;
        return id == other.id && x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * id + Double.hashCode(x)) + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "id : " + id + "\tposition : " + position + "\tx : " + x + "\ty : " + y + "\tword : " + word;
    }
}
