/*
 * JTS envelope tagged with an integer cell id. It prints its id and bounds, and its expandBy grows
 * it to take in a point.
 */
package talvizo.spatialkeywordspark.geometryObjects;

import com.vividsolutions.jts.geom.Envelope;

/**
 * Cell extends envelope 
 */
public class Cell extends Envelope{

	public int cellId;
	
	/**
	 * Follows Envelope's x1, x2, y1, y2 order; the super constructor sorts each pair into min and
	 * max.
	 */
	public Cell(double x1, double x2, double y1, double y2 , int id) {
		super(x1, x2, y1, y2);
		this.cellId = id;
	}
	public Cell(Envelope e , int cell){
		super(e);
		this.cellId = cell;
		
	}
	public int getCellId(){
		return cellId;
	}

	/**
	 * Grows the cell to include point (x, y), instead of Envelope's widening by distances x and y
	 * on each side.
	 */
	@Override
	public void expandBy (double x,double y){
		super.expandToInclude(x, y);
	}
	
	public void setCellId(int id){
		this.cellId = id;
	}
	@Override
	public String toString(){
		String result = "";
		result += "ID :" + this.cellId + "\tminX : " + super.getMinX()  + "\tMinY : " + super.getMinY()+ "\t";
		result += "maxX : " + super.getMaxX() + "\tMaxY : " + super.getMaxY();
		return result;
	}
}
