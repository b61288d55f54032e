package talvizo.qptree.quadtree;

import java.io.Serializable;

/**
 * Axis-aligned bounds of a quad node or query. contains and intersects include the edges.
 */
public class Box implements Serializable {

    public double minX;
    public double minY;
    public double maxX;
    public double maxY;
    public double centreX;
    public double centreY;

    public Box(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.centreX = (minX + maxX) / 2;
        this.centreY = (minY + maxY) / 2;
    }

    public boolean contains(double x, double y) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    public boolean intersects(Box other) {
        return other.minX <= maxX && other.maxX >= minX && other.minY <= maxY && other.maxY >= minY;
    }

    /**
     * Distance from the point to the nearest point of the box, 0 inside.
     */
    public double calcDist(double x, double y) {
        double dx = Math.max(Math.max(minX - x, 0), x - maxX);
        double dy = Math.max(Math.max(minY - y, 0), y - maxY);
        return Math.sqrt(dx * dx + dy * dy);
    }
}
