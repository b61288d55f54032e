/*
 * Splits a bounding rectangle into grid cells by recursive binary space partitioning over a sample
 * of objects. Each call sorts its objects along the longer side of its rectangle, cuts halfway
 * between the two middle centroids and recurses on both halves with a smaller level, until a part
 * holds few enough objects or the level reaches zero. genPartitions then numbers the leaf cells in
 * the order the recursion produced them.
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

public class BSPartitioner implements SPartitioner {
	ArrayList<SpatialWebObject> soList = null;
	Envelope maxMBR = null;
	int objectPerPartition = 0;
	/**
	 * Depth budget: recursion stops at 0; an x split halves it and a y split subtracts 1.
	 */
	int level = 0;

	public BSPartitioner(List<SpatialWebObject> soList, Envelope maxMBR,
			int objectPerPartition, int level) {
		// Copying into a new list means the sorts below never reorder the caller's list.
		this.soList = new ArrayList<SpatialWebObject>();
		this.soList.addAll(soList);
		this.maxMBR = maxMBR;
		this.objectPerPartition = objectPerPartition;
		this.level = level;
	}

	private ArrayList<Cell> calculatePartitions() {
		int numPoint = this.soList.size();
		// Index of the last object of the lower half: 8 objects give 3 (halves of 4 and 4), 7 give
		// 3 (halves of 4 and 3). Reading index halfNumPoints + 1 needs at least two objects, which
		// the size test ensures when objectPerPartition is at least 1.
		int halfNumPoints = (numPoint - 1) / 2;
		ArrayList<Cell> grid = new ArrayList<Cell>();
		if (numPoint > this.objectPerPartition && this.level != 0) {
			Comparator<SpatialWebObject> comparator = null;
			// A wider-than-tall rectangle is cut along x; a taller or square one is cut along y.
			if (this.maxMBR.getMaxX() - this.maxMBR.getMinX() > this.maxMBR
					.getMaxY() - this.maxMBR.getMinY()) {
				// partition by x
				comparator = new SpatialWebXComparator();
				Collections.sort(soList, comparator);

				SpatialWebObject middle = soList.get(halfNumPoints);
				SpatialWebObject middle2 = soList.get(halfNumPoints + 1);
				// The cut lies midway between the two centroids around it; x = 4 and x = 6 give a
				// cut at 5.
				double middlex = middle.getCentroidX()
						+ (middle2.getCentroidX() - middle.getCentroidX()) / 2;
				ArrayList<SpatialWebObject> first = new ArrayList<SpatialWebObject>();

				ArrayList<SpatialWebObject> second = new ArrayList<SpatialWebObject>();
				Envelope firstMBR = new Envelope(maxMBR.getMinX(), middlex,
						maxMBR.getMinY(), maxMBR.getMaxY());
				Envelope secondMBR = new Envelope(middlex, maxMBR.getMaxX(),
						maxMBR.getMinY(), maxMBR.getMaxY());

				// The lower half keeps indices 0 through halfNumPoints, matching the rectangle
				// below the cut value.
				first.addAll(soList.subList(0, halfNumPoints + 1));
				second.addAll(soList.subList(halfNumPoints + 1,
						soList.size()));
				grid.addAll(new BSPartitioner(first, firstMBR,
						objectPerPartition, this.level / 2)
						.calculatePartitions());
				grid.addAll(new BSPartitioner(second, secondMBR,
						objectPerPartition, this.level / 2)
						.calculatePartitions());
			} else {
				// partition by y
				comparator = new SpatialWebYComparator();
				Collections.sort(soList, comparator);
				SpatialWebObject middle = soList.get(halfNumPoints);
				SpatialWebObject middle2 = soList.get(halfNumPoints + 1);
				double middley = middle.getCentroidY()
						+ (middle2.getCentroidY() - middle.getCentroidY()) / 2;
				ArrayList<SpatialWebObject> first = new ArrayList<SpatialWebObject>();
				ArrayList<SpatialWebObject> second = new ArrayList<SpatialWebObject>();
				Envelope firstMBR = new Envelope(maxMBR.getMinX(),
						maxMBR.getMaxX(), maxMBR.getMinY(), middley);
				Envelope secondMBR = new Envelope(maxMBR.getMinX(),
						maxMBR.getMaxX(), middley, maxMBR.getMaxY());

				first.addAll(soList.subList(0, halfNumPoints + 1));
				second.addAll(soList.subList(halfNumPoints + 1,
						soList.size()));
				grid.addAll(new BSPartitioner(first, firstMBR,
						objectPerPartition, this.level - 1)
						.calculatePartitions());
				grid.addAll(new BSPartitioner(second, secondMBR,
						objectPerPartition, this.level - 1)
						.calculatePartitions());
			}

		} else {
			// The whole rectangle becomes one cell; its id 1 is temporary because genPartitions
			// renumbers every cell.
			Cell cell = new Cell(this.maxMBR, 1);
			grid.add(cell);
		}
		return grid;
	}

	@Override
	public ArrayList<Cell> genPartitions() {

		// Ids run 0, 1, 2, ... in the order leaves were added, lower half first at every split.
		ArrayList<Cell> grids = calculatePartitions();
		for (int i = 0; i < grids.size(); ++i) {
			grids.get(i).setCellId(i);
		}
		return grids;
	}

	public static void main(String[] args) {
		ArrayList<SpatialWebObject> sampleData = new ArrayList<SpatialWebObject>();
		Envelope env = new Envelope(0, 20, 0, 20);
		double x, y;
		for (int i = 0; i < 50; i++) {
			if (i < 30) {
				x = Math.random() * 100 % 10;
				y = Math.random() * 100 % 10;
			} else {
				x = Math.random() * 100 % 10 + 10;
				y = Math.random() * 100 % 10 + 10;
			}

			sampleData.add(new SpatialWebObject(x, y, "test"));
			System.out.print("x : " + x + "\ty : " + y + "\t\t");
			if (i % 3 == 0)
				System.out.println();
		}

		// The sample holds 30 random points in [0,10)x[0,10) and 20 in [10,20)x[10,20) inside a 20
		// by 20 box, split with at most 7 objects per cell and level 10.
		BSPartitioner bspartition = new BSPartitioner(sampleData, env, 7, 10);
		ArrayList<Cell> result = bspartition.genPartitions();
		for (Cell cell : result) {
			System.out.println(cell.toString());
		}
	}

}
