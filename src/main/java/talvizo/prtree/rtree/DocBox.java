package talvizo.prtree.rtree;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import talvizo.sspark.index.crtree.MBR;

/**
 * An MBR that can be stored in an RTree; the RTree also uses DocBoxes as node boxes.
 */
public class DocBox extends MBR implements BoundedObject, Serializable {

	public DocBox() {
	}

	public DocBox(int id, int pos, float latitude, float longitude){
		super(id, pos, latitude, longitude);
	}

	/**
	 * Boxes that only share an edge or a corner intersect.
	 */
	public boolean intersects(DocBox other){
		return minx <= other.maxx && other.minx <= maxx && miny <= other.maxy && other.miny <= maxy;
	}

	@Override
	public DocBox getBounds() {
		return this;
	}

	// MBR is not Serializable, so its fields would otherwise be lost.
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeDouble(minx);
		out.writeDouble(miny);
		out.writeDouble(maxx);
		out.writeDouble(maxy);
		out.writeInt(getID());
		out.writeInt(getPosition());
	}

	private void readObject(ObjectInputStream in) throws IOException {
		setMinCorner(in.readDouble(), in.readDouble());
		setMaxCorner(in.readDouble(), in.readDouble());
		setID(in.readInt());
		setPosition(in.readInt());
	}
}
