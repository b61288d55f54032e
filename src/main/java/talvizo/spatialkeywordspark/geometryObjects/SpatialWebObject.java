/*
 * Pairs a JTS geometry with a word array; the filters and comparators read it as their record
 * type. Words come as a string split on single spaces or as an array stored as given. The centroid
 * accessors recompute the centroid on every call, and distance adds a one-way keyword check before
 * measuring geometric distance.
 */
package talvizo.spatialkeywordspark.geometryObjects;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Arrays;

public class SpatialWebObject implements Serializable {

	Geometry geom;
	String[] arrayOfStrings = null;

	public SpatialWebObject(Point p, String words) {
		this.geom = p;
		// Splitting on " " keeps empty entries for repeated spaces and drops trailing ones: "a  b"
		// gives a, an empty string, then b.
		arrayOfStrings = words.split(" ");
	}

	public SpatialWebObject(double x, double y, String words) {
		GeometryFactory geometryFactory = new GeometryFactory();
		this.geom = geometryFactory.createPoint(new Coordinate(x, y));
		arrayOfStrings = words.split(" ");

	}

	/**
	 * Leaves the word array null, so containsWord, getStringWords, toString and distance then
	 * throw NullPointerException.
	 */
	public SpatialWebObject(double x, double y) {
		GeometryFactory geometryFactory = new GeometryFactory();
		this.geom = geometryFactory.createPoint(new Coordinate(x, y));
	}

	public SpatialWebObject(Point p, String[] words) {
		this.geom = p;
		// The array is stored by reference, so later changes made by the caller show here.
		this.arrayOfStrings = words;
	}

	protected char[][] convertToCharArray(String[] wordStrings) {
		char[][] wordArrays = null;
		// The assert runs only with assertions enabled; otherwise a null array throws
		// NullPointerException at length.
		assert (wordStrings != null);
		wordArrays = new char[wordStrings.length][];
		for (int i = 0; i < wordStrings.length; i++) {
			wordArrays[i] = wordStrings[i].toCharArray();
		}
		return wordArrays;
	}

	/**
	 * Exact, case-sensitive linear scan. A null entry in the array throws NullPointerException.
	 */
	public boolean containsWord(String word) {
		for (String words : arrayOfStrings) {
			if (words.equals(word)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Rejoins the words with single spaces. A string split by the constructor comes back unchanged
	 * unless it ended in spaces.
	 */
	public String getStringWords() {
		String words = "";
		for (int i = 0; i < arrayOfStrings.length; i++) {
			if (i == arrayOfStrings.length - 1)
				words = words + arrayOfStrings[i];

			else
				words = words + arrayOfStrings[i] + " ";
		}
		return words;
	}

	/**
	 * The centroid is recomputed on each call, as it is in the other centroid accessors.
	 */
	public double getCentroidX() {
		return this.geom.getCentroid().getX();
	}

	public double getCentroidY() {
		return this.geom.getCentroid().getY();
	}

	public Coordinate getCentroidCoord() {
		return this.geom.getCentroid().getCoordinate();
	}

	public Point getCentroidPoint() {
		return this.geom.getCentroid();
	}

	/**
	 * Returns the internal array, so changes made by the caller alter containsWord and distance
	 * results.
	 */
	public String[] getWords() {
		return arrayOfStrings;

	}

	/**
	 * Returns the geometry's cached envelope rather than a copy.
	 */
	public Envelope getEnvelope() {
		return this.geom.getEnvelopeInternal();
	}

	public Geometry getGeom() {
		return this.geom;
	}

	@Override
	public String toString() {
		String result = "";
		for (String word : this.arrayOfStrings) {
			// Each word gets a leading space, so a point with words a and b prints as "POINT (1
			// 2)", a tab, then " a b".
			result += " " + word; // convert to strings
		}
		return geom.toText() + "\t" + result;
	}

	/**
	 * Geometric distance to the other object if it contains all of this
	 * object's words, otherwise Double.MAX_VALUE.
	 */
	public double distance(SpatialWebObject other) {
		// Checks only this object's words against the other's. If this has {cafe, wifi} and other
		// has {cafe}, the result is Double.MAX_VALUE, but the reverse call returns the geometric
		// distance. An empty word array always passes.
		boolean[] isContains = new boolean[this.arrayOfStrings.length];
		Arrays.fill(isContains, false);
		boolean result = true;
		for (int i = 0; i < this.arrayOfStrings.length; i++) {
			if (other.containsWord(this.arrayOfStrings[i])) {
				isContains[i] = true;
			}
		}
		for (boolean bool : isContains) {
			if (bool == false)
				result = false;
		}
		// JTS distance is the minimum Euclidean distance in coordinate units, 0 when the
		// geometries touch.
		if (result)
			return this.geom.distance(other.geom);
		else
			return Double.MAX_VALUE;
	}

}
