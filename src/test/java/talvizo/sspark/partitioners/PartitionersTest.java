/*
 * Runs the BSP partitioner on six objects in a row, once along x and once along y, and requires
 * six cells, each holding exactly one sample centroid.
 */
package talvizo.sspark.partitioners;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.vividsolutions.jts.geom.Envelope;

import talvizo.spatialkeywordspark.geometryObjects.Cell;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

public class PartitionersTest {

	/** One object a part: every sample object, down to a part of two, lands in a cell of its own. */
	@Test
	public void bspKeepsEverySampleObjectAcrossXAndYSplits() {
		for (boolean alongX : new boolean[] { true, false }) {
			List<SpatialWebObject> sample = new ArrayList<SpatialWebObject>();
			for (int i = 1; i <= 6; i++) {
				sample.add(alongX ? new SpatialWebObject(i, 0.5, "w") : new SpatialWebObject(0.5, i, "w"));
			}
			Envelope box = alongX ? new Envelope(0, 10, 0, 1) : new Envelope(0, 1, 0, 10);
			ArrayList<Cell> grid = new BSPartitioner(sample, box, 1, 10).genPartitions();
			assertEquals(6, grid.size());
			for (Cell cell : grid) {
				assertEquals(cell.toString(), 1, sample.stream().filter(o -> cell.contains(o.getCentroidCoord())).count());
			}
		}
	}
}
