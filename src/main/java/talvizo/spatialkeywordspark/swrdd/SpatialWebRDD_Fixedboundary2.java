/*
 * Splits a text file of spatial-web objects into a grid of cells whose cuts come from a sample. It
 * then keys every object by the id of the cell holding its centroid and hash-partitions the result
 * by that id. The grid constructor drives the flow: getGrid counts the records, samples them,
 * measures the average object size and calls boundary to fix the bounding box. getGrid then cuts
 * the X-sorted sample into strips and each strip into Y bands. The state those steps leave behind
 * (grids, boundaryEnvelope, objectSize, totalNumberOfRecords) is read later by
 * estimateNumPartitions, getContainGrids and SpatialRangeQueryJoinPersist, so those give useful
 * answers only after the grid constructor has run.
 */
package talvizo.spatialkeywordspark.swrdd;

import talvizo.spatialkeywordspark.Utils.RDDSampleUtils;
import talvizo.spatialkeywordspark.Utils.SpatialWebXComparator;
import talvizo.spatialkeywordspark.Utils.SpatialWebYComparator;
import talvizo.spatialkeywordspark.geometryObjects.Cell;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.strtree.STRtree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.HashPartitioner;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.storage.StorageLevel;
import org.apache.spark.util.SizeEstimator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.wololo.jts2geojson.GeoJSONWriter;

import scala.Tuple2;

public class SpatialWebRDD_Fixedboundary2 implements Serializable {
	static Logger log = Logger.getLogger(SpatialWebObjectMapper.class
			.getName());

	public JavaPairRDD<Integer, STRtree> indexedRDD;
	public JavaPairRDD<Integer, SpatialWebObject> gridSpatialWebRDD;
	public JavaPairRDD<Integer, Iterable<SpatialWebObject>> groupSpatialWebRDD;

	public JavaRDD<SpatialWebObject> rawSpatialWebRDD;
	/**
	 * Cells in id order: getGrid assigns ids 0, 1, 2 and so on as it adds cells, so the cell with
	 * id i sits at index i.
	 */
	public ArrayList<Cell> grids;
	long totalNumberOfRecords;
	/**
	 * boundary fills this as minX, minY, maxX, maxY, which is not the argument order of the
	 * Envelope constructor (minX, maxX, minY, maxY).
	 */
	public Double boundary[] = new Double[4];
	public Envelope boundaryEnvelope;
	long objectSize;
	int numofPartitions;
	int offset;

	public SpatialWebRDD_Fixedboundary2(JavaRDD<SpatialWebObject> rawSpatialWebRDD) {
		this.setRawSpatialWebRDD(rawSpatialWebRDD);
	}

	/**
	 * Only maps lines to objects; no boundary, grid or keyed RDD is built, so the grid-based
	 * methods need the grid constructor instead.
	 */
	public SpatialWebRDD_Fixedboundary2(JavaSparkContext spark, String InputLocation, Integer Offset, String Splitter, Integer partitions) {
		this.rawSpatialWebRDD = spark.textFile(InputLocation, partitions).map(new SpatialWebObjectMapper(Offset, Splitter));
	}

	/**
	 * Reads totalNumberOfRecords and objectSize, which only getGrid sets; before that both are 0
	 * and the result is 1.
	 */
	public int estimateNumPartitions() {
		long rddSize = totalNumberOfRecords * objectSize;
		// Targets 256 MB per partition, with integer division that truncates. For example,
		// 10,000,000 records × 100 bytes ≈ 1e9 bytes gives 3. A smaller input still gets one
		// partition, as Spark rejects zero.
		return Math.max(1, (int) (rddSize / (256 * 1024 * 1024)));
	}

	// 计算SWO的平均大小
	public long getObjectSize(List<SpatialWebObject> spatialWebSampleList, int numOfSample) {
		Iterator<SpatialWebObject> iterator = spatialWebSampleList.iterator();
		int sum = 0;
		while (iterator.hasNext()) {
			SpatialWebObject swo = iterator.next();
			sum += SizeEstimator.estimate(swo);
		}
		// Divides by the requested sample count, not by the list size, so the caller must pass the
		// same number it sampled. No sample gives an average of 0 instead of dividing by zero.
		if (numOfSample == 0) return 0;
		return (sum / numOfSample);
	}

	// 完成grid的划分
	public ArrayList<Cell> getGrid(JavaRDD<String> fileRDD, int numGeoPartitions, int offset, String splitter, float sampleRatio) {
		JavaRDD<SpatialWebObject> sampledRDD = null;
		// count is a full pass over the file; the total sizes the sample here and feeds the
		// partition estimate later.
		this.totalNumberOfRecords = fileRDD.count();
		System.out.println("totlaNumberRecords : " + totalNumberOfRecords);
		//获取能够产生numGeoPartitions个grid的文档条数，如果grid越多，需要的条数越多
		int sampleNumberOfRecords = RDDSampleUtils.getSampleNumber(numGeoPartitions, sampleRatio, totalNumberOfRecords);
		System.out.println("sampleNumberOfRecords : " + sampleNumberOfRecords);
 
		// --先将每条记录通过SpatialWebObjectMapper变成SpatialWebObject(offset,
		// splitter)，然后随机取出sampleNumberOfRecords条记录作为sample
		// 返回的sampledRDD中每一个元素都是一个SpatialWebObject
		sampledRDD = fileRDD.map(new SpatialWebObjectMapper(offset, splitter));
		// 使用takeSample方法时，由于所有的采样数据将被加载到 driver 的内存中，所以取出的数据总大小不应该太大
		ArrayList<SpatialWebObject> spatialWebSampleList = new ArrayList<SpatialWebObject>(
				sampledRDD.takeSample(false, sampleNumberOfRecords));
		System.out.println("sample size : " + spatialWebSampleList.size());
		sampledRDD = null;

		// Sets objectSize, which the grid constructor uses through estimateNumPartitions.
		objectSize = getObjectSize(spatialWebSampleList, sampleNumberOfRecords);
		Comparator<SpatialWebObject> comparator = new SpatialWebXComparator();
		 
			// A second full pass over the file that sets boundary and boundaryEnvelope; the outer
			// cuts and the one-cell fallback below both depend on it.
			boundary(fileRDD);	
			for (int i = 0; i < boundary.length; i++) {
				System.out.println(boundary[i]);
			}
			// Replacing the first and last sample with objects at the two corners of the bounding
			// box puts the extreme X values into the sample before it is sorted. The guard keeps
			// set away from an empty sample.
			if (sampleNumberOfRecords > 0) {
				spatialWebSampleList.set(0, new SpatialWebObject(boundary[0], boundary[1]));
				spatialWebSampleList.set(sampleNumberOfRecords - 1, new SpatialWebObject(boundary[2], boundary[3]));
			}

		// With no sample, one cell with id 0 covers the whole bounding box, so every object maps
		// to it.
		if (0 == sampleNumberOfRecords) {
			System.err.println("The grid size is "
					+ (numGeoPartitions * numGeoPartitions)
					+ "for 2-dimension X-Y grid"
					+ (numGeoPartitions)
					+ " for 1-dimension grid");
			System.err.println("The sample size is "
					+ (totalNumberOfRecords / 100));
			System.err
					.println("input size is too small, we can not guarantee one grid have at least one record in it");
			System.err.println("we will just build one grid for all input");
			grids = new ArrayList<Cell>();
			grids.add(new Cell(boundaryEnvelope,0));
		} else {
			// After sorting by X, each run of stepInXAxis consecutive objects forms one vertical
			// strip.
			java.util.Collections.sort(spatialWebSampleList, comparator);
			// 先按照X轴划分grid
			// 确定能分成的grid的number
			int stepInXAxis = sampleNumberOfRecords / (numGeoPartitions);
			// 每个X轴条带内再按Y轴划分grid的步长
			int stepInYAxis = stepInXAxis / (numGeoPartitions);
			// 确定能分成的grid的number
			if ((0 == stepInYAxis) || (0 == stepInXAxis)) {
				// Because of integer division, stepInYAxis is floor(sample / n²), so it is zero
				// whenever fewer than numGeoPartitions² objects were sampled. For example, 10
				// partitions need at least 100 samples.
				throw new IllegalArgumentException(
						"[Error]"
								+ sampleNumberOfRecords
								+ "The number of partitions you provided is too large. I'm unable to build"
								+ "that Grid by sampling 1 percent of total record");
			}

			// Worked example: 1000 samples with numGeoPartitions 10 give stepInXAxis 100 and
			// stepInYAxis 10. That makes 10 strips of 100 objects, each cut into 10 bands, for 100
			// cells with ids 0 to 99.
			int i, j, k;
			int index = 0; // 用于记录cell的cellID
			grids = new ArrayList<Cell>();
			// xAxisMidPointList保存x轴的分割点
			ArrayList<Double> xAxisMidPointList = new ArrayList<Double>();
			ArrayList<SpatialWebObject> xAxisSubList = new ArrayList<SpatialWebObject>();

			// Takes the last object of each strip (indices stepInXAxis-1, 2*stepInXAxis-1, …),
			// which marks the upper X end of that strip.
			for (i = 0; i < sampleNumberOfRecords; i += stepInXAxis) {
				xAxisSubList.add(spatialWebSampleList.get(i + stepInXAxis - 1));
			}
			// The outer cuts are the bounding-box edges, so the strips cover every object. Each
			// inner cut is the midpoint between a strip's end centroid and the next strip's first,
			// so x=3 and x=5 give a cut at 4.
			xAxisMidPointList.add(boundaryEnvelope.getMinX());
			for (j = 0; j < xAxisSubList.size() - 1; j++) {
				Double mid = (xAxisSubList.get(j).getCentroidX() + spatialWebSampleList
						.get((j + 1) * stepInXAxis).getCentroidX()) / 2;
				xAxisMidPointList.add(mid);
			}

			xAxisMidPointList.add(boundaryEnvelope.getMaxX());

			// 在X上切分的过度
			// yAxisMidPointList保存y轴的分割点
			ArrayList<Double> yAxisMidPointList = null;
			ArrayList<SpatialWebObject> xAxisBar = null;
			// Each strip is the next stepInXAxis objects of the X-sorted sample. It is re-sorted
			// by Y and cut the same way as the X axis, with the box's minY and maxY as outer
			// edges. Because each strip gets its own Y cuts, bands in neighbouring strips need not
			// line up.
			for (j = 0; j < xAxisSubList.size(); j++) {
				xAxisBar = new ArrayList<SpatialWebObject>(
						spatialWebSampleList.subList(j * stepInXAxis, (j + 1)
								* stepInXAxis));
				java.util.Collections.sort(xAxisBar,
						new SpatialWebYComparator());
				ArrayList<SpatialWebObject> yAxisSubList = new ArrayList<SpatialWebObject>();

				// Takes the last object of each band within the strip, just as the X pass does for
				// strips.
				for (k = 0; k < xAxisBar.size(); k += stepInYAxis) {
					yAxisSubList.add(xAxisBar.get(k + stepInYAxis - 1));
				}
				yAxisMidPointList = new ArrayList<Double>(
						yAxisSubList.size() - 1);
				yAxisMidPointList.add(boundaryEnvelope.getMinY());
				for (k = 0; k < yAxisSubList.size() - 1; k++) {
					Double mid = (yAxisSubList.get(k).getCentroidY() + xAxisBar
							.get((k + 1) * stepInYAxis).getCentroidY()) / 2;
					yAxisMidPointList.add(mid);
				}
				yAxisMidPointList.add(boundaryEnvelope.getMaxY());
				// Every strip has stepInXAxis objects and so the same number of bands, so the id
				// is j times the band count plus k. With 10 bands, strip 2 and band 3 get id 23.
				for (k = 0; k < yAxisMidPointList.size() - 1; k++) {
					grids.add(new Cell(xAxisMidPointList.get(j),
							xAxisMidPointList.get(j + 1), yAxisMidPointList
									.get(k), yAxisMidPointList.get(k + 1), index));
					index++;
				}
				yAxisMidPointList=null;
			}

			spatialWebSampleList = null;
			xAxisMidPointList = null;
			xAxisSubList = null;
		}
		return grids;
	}

	public SpatialWebRDD_Fixedboundary2(JavaSparkContext sc,
			String InputLocation, Integer offset, String splitter,
			String gridType, int numGeoPartitions,
			double multiple_partitions, float sampleRatio) {

		// count, takeSample, boundary and the map below each run as a separate Spark job that
		// reads this file again.
		JavaRDD<String> fileRDD = sc.textFile(InputLocation);

		// 获得grid
			grids = getGrid(fileRDD, numGeoPartitions, offset, splitter,
					sampleRatio);
		
		rawSpatialWebRDD = fileRDD.map(new SpatialWebObjectMapper(offset,
				splitter));

		fileRDD = null;
	
		// 确定分区的个数：在估计值的基础上再按multiple_partitions比例增加
		int estimatepartition = estimateNumPartitions();
		// Example: an estimate of 3 with multiple_partitions 0.5 gives 3 + (int)1.5 = 4. The cast
		// truncates, so a small multiple can add nothing.
		numofPartitions = estimatepartition + (int)(estimatepartition * multiple_partitions);
		
		System.out.println("object size : " + objectSize);
		System.out.println("numofPartitions : " + numofPartitions);

		
				
		System.out.println("grids.size : " + grids.size());
		// Broadcasting sends the cell list to each executor once rather than inside every task
		// closure.
		final Broadcast<ArrayList<Cell>> gridEnvelopBroadcasted = sc
				.broadcast(grids);
		JavaPairRDD<Integer, SpatialWebObject> unPartitionedGridSpatialWebRDD = rawSpatialWebRDD.mapToPair(new PairFunction<SpatialWebObject, Integer, SpatialWebObject>() {
							@Override
							public Tuple2<Integer, SpatialWebObject> call(SpatialWebObject point) throws Exception {
						ArrayList<Cell> grid = gridEnvelopBroadcasted.getValue();
						Coordinate coord = point.getCentroidCoord();
						// A linear scan where the first cell in id order whose contains accepts
						// the centroid wins, so a point accepted by several cells goes to the
						// lowest id. A point no cell accepts fails the job with the exception
						// below.
						for (Cell e : grid) {
							if (e.contains(coord)) {
								return new Tuple2<Integer, SpatialWebObject>(
										e.cellId, point);
							}
						}
						throw new Exception("[Error]" + point.toString()
								+ "The grid must have errors, it should at least have one grid contain this point");
							}
						});
		// HashPartitioner picks a partition from the key's hash, so all objects of one cell share
		// a partition, and one partition can hold several cells.
		this.gridSpatialWebRDD = unPartitionedGridSpatialWebRDD
				.partitionBy(new HashPartitioner(numofPartitions));
		
		unPartitionedGridSpatialWebRDD = null;
		// From here on only the keyed RDD is kept, so saveAsGeoJSON and rawRDDPersist need
		// setRawSpatialWebRDD to be called first.
		rawSpatialWebRDD = null;
	} 


	/**
	 * Like the other file-reading constructor, but it caches the mapped RDD and lets Spark choose
	 * the number of input partitions.
	 */
	public SpatialWebRDD_Fixedboundary2(JavaSparkContext spark, String InputLocation,
			Integer Offset, String Splitter) {
		this.setRawSpatialWebRDD(spark.textFile(InputLocation).map(
				new SpatialWebObjectMapper(Offset, Splitter))
				.cache());
	}

	/**
	 * Collects the ids of cells whose rectangles intersect env, including cells only partly inside
	 * it; the result is empty when env misses the grid.
	 */
	public ArrayList<Integer> getContainGrids(Envelope env) {
		ArrayList<Integer> data_grids = new ArrayList<Integer>();
		for (int i = 0; i < grids.size(); i++) {
			if (grids.get(i).intersects(env))
				data_grids.add(grids.get(i).getCellId());
		}
		return data_grids;
	}

	public JavaRDD<SpatialWebObject> getRawSpatialWebRDD() {
		return rawSpatialWebRDD;
	}

	public JavaPairRDD<Integer, SpatialWebObject> getGridSpatialWebRDD() {
		return gridSpatialWebRDD;
	}

	public void setRawSpatialWebRDD(JavaRDD<SpatialWebObject> rawSpatialWebRDD) {
		this.rawSpatialWebRDD = rawSpatialWebRDD;
	}

	/**
	 * The seqOp for aggregate: it parses one line with SpatialWebObjectParser and widens env just
	 * enough to include that object's centroid. As an anonymous inner class it holds a reference
	 * to the enclosing object, which is serialized with it.
	 */
	Function2<Envelope, String, Envelope> addEnvelope = new Function2<Envelope, String, Envelope>() {

		public Envelope call(Envelope env, String s) {
			double minx, miny, maxx, maxy;
			SpatialWebObjectParser parser = new SpatialWebObjectParser();
			SpatialWebObject sw = parser.parser(s);
			if (env == null)
				System.err.println("env null");
			if (sw.getCentroidPoint() == null)
				System.err.println("sw.poing() null");
			minx = (env.getMinX() < sw.getCentroidX()) ? env.getMinX() : sw
					.getCentroidX();
			maxx = (env.getMaxX() > sw.getCentroidX()) ? env.getMaxX() : sw
					.getCentroidX();
			miny = (env.getMinY() < sw.getCentroidY()) ? env.getMinY() : sw
					.getCentroidY();
			maxy = (env.getMaxY() > sw.getCentroidY()) ? env.getMaxY() : sw
					.getCentroidY();
			return new Envelope(minx, maxx, miny, maxy);
		}
	};
	/**
	 * The combOp: it merges two partial envelopes by keeping the smaller minimum and the larger
	 * maximum on each axis.
	 */
	Function2<Envelope, Envelope, Envelope> combine = new Function2<Envelope, Envelope, Envelope>() {
		@Override
		public Envelope call(Envelope env1, Envelope env2) throws Exception {
			double minx, miny, maxx, maxy;
			minx = (env1.getMinX() < env2.getMinX()) ? env1.getMinX() : env2
					.getMinX();
			maxx = (env1.getMaxX() > env2.getMaxX()) ? env1.getMaxX() : env2
					.getMaxX();
			miny = (env1.getMinY() < env2.getMinY()) ? env1.getMinY() : env2
					.getMinY();
			maxy = (env1.getMaxY() > env2.getMaxY()) ? env1.getMaxY() : env2
					.getMaxY();
			return new Envelope(minx, maxx, miny, maxy);
		}
	};

	public void boundary(
			JavaRDD<String> fileRDD) {
		// The seed is the first line's centroid as a zero-size envelope, so aggregate never starts
		// from an empty envelope. That point is in the data, so reusing it as every partition's
		// seed leaves the result unchanged. first() throws on an empty file.
		SpatialWebObjectParser parser = new SpatialWebObjectParser();
		SpatialWebObject object = parser.parser(fileRDD.first());
		Envelope initial = new Envelope(object.getCentroidX(), object
				.getCentroidX(), object.getCentroidY(), object.getCentroidY());
		Envelope result = fileRDD.aggregate(initial, addEnvelope, combine);

		System.out.println("boundary : " + result.getMinX() + " "
				+ result.getMaxX() + " " + result.getMinY() + " "
				+ result.getMaxY());
		boundary[0] = result.getMinX();
		boundary[1] = result.getMinY();
		boundary[2] = result.getMaxX();
		boundary[3] = result.getMaxY();
		boundaryEnvelope = new Envelope(boundary[0], boundary[2], boundary[1],
				boundary[3]);
	}
	public Envelope getEnvelope() {
		return boundaryEnvelope;
	}

	public void saveAsGeoJSON(String outputLocation) {

		// Each object becomes one JSON line with "Position" set to the centroid's text form and
		// "Words" set to the word array serialized as a string. For words a and b, Words is the
		// quoted string "[\"a\",\"b\"]" rather than a nested array.
		this.rawSpatialWebRDD.mapPartitions(new FlatMapFunction<Iterator<SpatialWebObject>,String>(){

			@SuppressWarnings("unchecked")
			@Override
			public Iterator<String> call(
					Iterator<SpatialWebObject> spatialwebobjectIterator)
					throws Exception {
				ArrayList<String> result = new ArrayList<String>();
				GeoJSONWriter writer = new GeoJSONWriter();
				while(spatialwebobjectIterator.hasNext()){
					SpatialWebObject swo = spatialwebobjectIterator.next();
					writer.write(swo.getCentroidPoint());
					String[] words = swo.getWords();
					JSONArray jsonarray = new JSONArray();
					for (int i=0; i<words.length;i++)
					{
						jsonarray.add(words[i]);
					}
					JSONObject json = new JSONObject();json.put("Position",swo.getCentroidPoint().toString());
					json.put("Words", jsonarray.toString());
					result.add(json.toString()) ;
				}
				return result.iterator();
			}

		}).saveAsTextFile(outputLocation);
	}
	
	/**
	 * First prunes by cell: the ids of intersecting cells become pairs (id, 0), and the join keeps
	 * only objects in those cells. The filter then drops objects whose centroid lies outside
	 * envelope, since edge cells reach past it. The Integer in each result is always that 0.
	 */
	public JavaRDD<Tuple2<SpatialWebObject, Integer>> SpatialRangeQueryJoinPersist(JavaSparkContext sc,final Envelope envelope){
		ArrayList<Integer> grids_number = this.getContainGrids(envelope);
		JavaRDD<Integer> grids = sc.parallelize(grids_number);
		JavaPairRDD<Integer, Integer> left = grids
				.mapToPair(new PairFunction<Integer, Integer, Integer>() {
					@Override
					public Tuple2<Integer, Integer> call(Integer arg0)
							throws Exception {
						return new Tuple2<Integer, Integer>(arg0, 0);
					}
				});
		JavaPairRDD<Integer, Tuple2<SpatialWebObject, Integer>> joinedRDD = gridSpatialWebRDD
				.join(left);
		JavaRDD<Tuple2<SpatialWebObject, Integer>> result3 = joinedRDD
				.values().filter(
						new Function<Tuple2<SpatialWebObject, Integer>, Boolean>() {
							@Override
							public Boolean call(
									Tuple2<SpatialWebObject, Integer> arg0)
									throws Exception {
								if (envelope.contains(arg0._1()
										.getCentroidCoord()))
									return true;
								return false;
							}
						});
		return result3;
	}
	
	/**
	 * persist and unpersist act only on gridSpatialWebRDD; the raw RDD has its own pair of methods
	 * below.
	 */
	public void unpersist(){
		this.gridSpatialWebRDD.unpersist();
	}
	
	public void persist(StorageLevel level){
		this.gridSpatialWebRDD.persist(level);
	}

	public void rawRDDPersist(StorageLevel level) {
		
		this.rawSpatialWebRDD.persist(level);
	}

	public void rawRDDUnpersist(){
		this.rawSpatialWebRDD.unpersist();
	}
	
	public void freeRawRDD(){
		this.rawSpatialWebRDD = null;
	}
	
	public void freeGridedRDD(){
		this.gridSpatialWebRDD = null;
	}
	//将经过grid以后的rdd存到hdfs上并且可以直接读取为rdd，这样就可以不浪费这一次grid的结果，
	public void gridRDDSaveObjectFile(){
		gridSpatialWebRDD.groupByKey();
		// The output directory comes from the objectdata system property, or the default when it
		// is unset. Spark's saveAsObjectFile fails if that directory already exists.
		gridSpatialWebRDD.saveAsObjectFile(System.getProperty("objectdata", "hdfs://master.example:9000/spark/objectdata/"));
	}
	
}
