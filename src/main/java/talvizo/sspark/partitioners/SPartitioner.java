/*
 * Contract for partitioners that split space into a list of Cells.
 */
package talvizo.sspark.partitioners;

import talvizo.spatialkeywordspark.geometryObjects.Cell;

import java.util.ArrayList;

public interface SPartitioner {
	public ArrayList<Cell> genPartitions();
}
