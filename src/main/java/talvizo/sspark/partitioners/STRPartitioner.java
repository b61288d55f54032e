/*
 * Builds a grid of about numGeoPartitions by numGeoPartitions cells from a sample, STR style:
 * objects are sorted by x and cut into equal-count columns, then each column is sorted by y and
 * cut into equal-count rows. Boundaries lie midway between centroids of neighbouring slice ends,
 * with the outer edges pinned to maxMBR.
 */
package talvizo.sspark.partitioners;

import talvizo.spatialkeywordspark.Utils.SpatialWebXComparator;
import talvizo.spatialkeywordspark.Utils.SpatialWebYComparator;
import talvizo.spatialkeywordspark.geometryObjects.Cell;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class STRPartitioner implements SPartitioner{
	ArrayList<SpatialWebObject> soList=null; // original input
	Envelope maxMBR = null;
	int	numGeoPartitions = 0;
	
	public STRPartitioner(List<SpatialWebObject> soList, Envelope maxMBR, int numGeoPartitions) {
		this.soList = new ArrayList<SpatialWebObject>();
		this.soList.addAll(soList);
		this.maxMBR = maxMBR;
		this.numGeoPartitions = numGeoPartitions;
	}

	@Override
	public ArrayList<Cell> genPartitions() {
		int numObjects = soList.size();
		ArrayList<Cell> grid = new ArrayList<Cell>();
		
		
		Comparator<SpatialWebObject> comparator = new SpatialWebXComparator();
		// The first and last sample entries are replaced by objects at the lower-left and
		// upper-right corners of maxMBR, so those corners sort to the ends of the x order.
		this.soList.set(0, new SpatialWebObject(maxMBR.getMinX(), maxMBR.getMinY()));
		this.soList.set(numObjects-1, new SpatialWebObject(maxMBR.getMaxX(), maxMBR.getMaxY()));
		Collections.sort(this.soList, comparator);
		
		int stepInXAxis = this.soList.size() / numGeoPartitions;
		// With 100 objects and 4 partitions, columns hold 25 objects and rows 6; fewer than
		// numGeoPartitions squared objects make the row step 0 and raise the exception below.
		int stepInYAxis = stepInXAxis / numGeoPartitions;
		int index =0;
		
		if (stepInYAxis== 0|| stepInXAxis==0)
		{
			throw new IllegalArgumentException("[Error]" + numObjects + "The number of partitions you provided is too large. I'm unable to build"
					+ "that Grid by sampling 1 percent of total record");		
		}		
			
		ArrayList<Double> xAxisMidPointList = new ArrayList<Double>();
		ArrayList<SpatialWebObject> xAxisSubList = new ArrayList<SpatialWebObject>(); //boundary of xAxis
		
		// Each column is represented by its last object: with step 25 these are indices 24, 49, 74
		// and 99; objects past the last full step join no column's y slicing.
		for (int i = 0; i + stepInXAxis <= numObjects; i = i + stepInXAxis) {
			xAxisSubList.add(this.soList.get(i + stepInXAxis - 1));
		}
		
		xAxisMidPointList.add(maxMBR.getMinX());
		for (int j = 0; j < xAxisSubList.size() - 1; j++) {
			Double mid = (xAxisSubList.get(j).getCentroidX() + xAxisSubList.get(j + 1).getCentroidX())/2;
			xAxisMidPointList.add(mid);
		}
		xAxisMidPointList.add(maxMBR.getMaxX());
		
		for (int j = 0 ; j < xAxisSubList.size(); j ++) {

			ArrayList<SpatialWebObject> xAxisBar = new ArrayList<SpatialWebObject>(this.soList.subList(j * stepInXAxis, (j+1) * stepInXAxis));
			
			Collections.sort(xAxisBar, new SpatialWebYComparator());
			ArrayList<SpatialWebObject> yAxisSubList= new ArrayList<SpatialWebObject>();
			// Rows end every stepInYAxis objects: 25 objects with step 6 give row ends at 5, 11,
			// 17 and 23, and the leftover object falls in the top row because its upper edge is
			// maxY.
			for (int k =0 ; k + stepInYAxis <= xAxisBar.size(); k=k+stepInYAxis) {
				yAxisSubList.add(xAxisBar.get(k + stepInYAxis -1));
			}
						
			ArrayList<Double> yAxisMidPointList = new ArrayList<Double>(yAxisSubList.size()-1);
			yAxisMidPointList.add(maxMBR.getMinY());
			
			for (int k = 0; k < yAxisSubList.size() -1 ; k++) {
				Double mid = (yAxisSubList.get(k).getCentroidY() + yAxisSubList.get(k+1).getCentroidY())/2; // boundary of yAxis
				yAxisMidPointList.add(mid);
			}
			
			yAxisMidPointList.add(maxMBR.getMaxY());
		
			for (int k = 0 ; k <yAxisMidPointList.size() -1; k++) {
				
				grid.add(new Cell(xAxisMidPointList.get(j), xAxisMidPointList.get(j + 1), yAxisMidPointList.get(k),yAxisMidPointList.get(k + 1), index));
				// Cell ids start at 0, as in the other grids, and go column by column, bottom to top.
				index++;
			}
						
			yAxisMidPointList = null;
		}
		// Clearing the sample means genPartitions can run only once per instance.
		this.soList=null;
		xAxisMidPointList=null;
		xAxisSubList=null;
		return grid;
	}		

}
