/*
 * Holds an axis-aligned double rectangle with an id and a position, and gives the geometry the
 * index needs: point containment, overlap tests, an overlap measure, expansion cost, in-place
 * merging and area.
 */
package talvizo.sspark.index.crtree;

public class MBR{

	protected double minx;
	protected double miny;
	protected double maxx;
	protected double maxy;
	int id;
	int pos;
	
	public MBR() {
		miny = 0.0;
		minx = 0.0;
		maxy = 0.0;
		maxx = 0.0;
	}
	
	/**
	 * Corners are normalised, so swapped inputs still give minx <= maxx and miny <= maxy.
	 */
	public MBR(int id, int pos, double minx, double miny, double maxx, double maxy){
		this.id = id;
		this.pos = pos;
		this.minx = java.lang.Math.min(minx, maxx);
		this.miny = java.lang.Math.min(miny, maxy);
		this.maxx = java.lang.Math.max(minx, maxx);
		this.maxy = java.lang.Math.max(miny, maxy);
	}
	
	/**
	 * Builds a point box, with longitude as x and latitude as y.
	 */
	public MBR(int id, int pos, double latitude, double longitude){
		this.id = id;
		this.pos = pos;
		this.maxx = longitude;
		this.minx = longitude;
		this.maxy = latitude;
		this.miny = latitude;
	}
	
	/**
	 * Unlike the six-argument form, corners are stored as given and pos stays 0.
	 */
	public MBR(double minx, double miny, double maxx, double maxy){
		this.id = 0;
		this.minx = minx;
		this.miny = miny;
		this.maxx = maxx;
		this.maxy = maxy;
	}


	public void setMinCorner(double px, double py) {
		this.minx = px;
		this.miny = py;
	}

	public void setMaxCorner(double px, double py){
		this.maxx = px;
		this.maxy = py;
	}

	public void setID(int id){
		this.id = id;
	}
	
	public int getID(){
		return id;
	}
	
	public int getPosition(){
		return pos;
	}
	
	public void setPosition(int pos){
		this.pos = pos;
	}
	
	public boolean contains(double px, double py) {
		return (px >= minx && px <= maxx && py >= miny && py <= maxy);
	}


	/**
	 * Comparisons are strict, so boxes that only share an edge or corner count as overlapping;
	 * each rejecting test prints a digit to standard output.
	 */
	public boolean overlaps(MBR other){
		if(minx > other.maxx){
			System.out.println("1");
			return false;
		}
		if(maxx < other.minx){
			System.out.println("2");
			return false;
		}
		if(miny > other.maxy){
			System.out.println("3");
			return false;
		}
		if(maxy < other.miny){
			System.out.println("4");
			return false;
		}
		return true;		
	}
	
	public double getOverlap(final MBR other){
		
		// Per axis this is the sum of widths minus the distance between doubled centres: [0,4] and
		// [2,6] give 8 - 4 = 4, twice the shared length, while disjoint [0,1] and [3,4] give -4.
		// The larger axis value is returned, not a product.
		double overlapx = (maxx - minx) + (other.maxx - other.minx) - Math.abs((minx+maxx) - (other.minx + other.maxx));
		double overlapy = (maxy - miny) + (other.maxy - other.miny) - Math.abs((miny+maxy) - (other.miny + other.maxy));
		
		return Math.max(overlapx, overlapy);
	}
	
	/**
	 * Sums how far other sticks out past each edge: this [0,10]x[0,10] and other [-2,5]x[3,12]
	 * give 2 + 2 = 4, and 0 when other lies inside.
	 */
	public double expansionNeeded(final MBR other){
		double total = 0;
		
		if(other.minx < minx)
			total += minx - other.minx;
		if(other.maxx > maxx)
			total += other.maxx - maxx;
		if(other.miny < miny)
			total += miny - other.miny;
		if(other.maxy > maxy)
			total += other.maxy - maxy;
		
		return total;
	}
	
	/*
	 * merge MBR
	 */
	public MBR merge(MBR other){
		// Grows this box in place; the returned value is this same object.
		minx = Math.min(minx, other.minx);
		maxx = Math.max(maxx, other.maxx);
		miny = Math.min(miny, other.miny);
		maxy = Math.max(maxy, other.maxy);
		
		return this;
	}
	/*
	 * volume of the MBR
	 */
	public double getVolume(){
		return (maxx - minx) * (maxy - miny);
	}
	
	@Override
	public MBR clone(){
		MBR clone = new MBR();
		
		clone.minx = this.minx;
		clone.miny = this.miny;
		clone.maxx = this.maxx;
		clone.maxy = this.maxy;
		clone.setID(this.id);
		clone.setPosition(this.pos);
		
		return clone;
	}
	
	public void cloneInto(MBR target){
		target.minx = this.minx;
		target.miny = this.miny;
		target.maxx = this.maxx;
		target.maxy = this.maxy;
		target.setID(this.id);
		target.setPosition(this.pos);
	}
	
	/**
	 * Compares corners and id but not pos; taking an MBR rather than Object, it overloads equals,
	 * so collections do not call it.
	 */
	public boolean equals(MBR other){
		return this.minx == other.minx && this.maxx == other.maxx
				&& this.miny == other.miny && this.maxy == other.maxy && this.id == other.id;
	}
	
	/**
	 * Returns this object itself, so changes made through the result change this box.
	 */
	public MBR getBounds() {
		return this;
	}

	@Override
	public String toString() {
		String tostring = null;
		
		// A zero-size box prints as a point with its position; others print all four corners.
		if(minx == maxx && miny == maxy)
			tostring = "id : " + id + "\tposition : " + pos + "\tlati : " + minx + "\tlongi : " + miny;
		else
			tostring = "id : " + id + "\tminx : " + minx + "\tminy : " + miny + "\tmaxx : " + maxx + "\tmaxy : " + maxy;
		
		return tostring;
	}
}
