/*
 * Carries SpatialWebObject records through Spark from text input to grid-keyed RDDs and per-cell
 * keyword tries. The grid-building constructor does the main work in order. It counts and samples
 * the file and computes the bounding rectangle of all centroids. It then builds cells with a BSP
 * or STR partitioner and sizes the partition count from the sampled average object size. Finally
 * it keys each object by the cell holding its centroid and hash-partitions by cell id.
 * setIndexedRDD and the range query read the shared fields grids and gridSpatialWebRDD, which only
 * that constructor fills.
 */
package talvizo.sspark.srdd;

import talvizo.spatialkeywordspark.Utils.RDDSampleUtils;
import talvizo.spatialkeywordspark.geometryObjects.Cell;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.sspark.index.patricia.CharSequenceKeyAnalyzer;
import talvizo.sspark.index.patricia.IndexMetaTable;
import talvizo.sspark.index.patricia.PatriciaTrie;
import talvizo.sspark.partitioners.BSPartitioner;
import talvizo.sspark.partitioners.SPartitioner;
import talvizo.sspark.partitioners.STRPartitioner;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.IllegalClassException;
import org.apache.log4j.Logger;
import org.apache.spark.HashPartitioner;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.storage.StorageLevel;
import org.apache.spark.util.SizeEstimator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.wololo.jts2geojson.GeoJSONWriter;

import scala.Tuple2;

public class SpatialRDDmapPartition  implements Serializable {
	static Logger log = Logger.getLogger(SpatialObjectMapper.class.getName());
	/**
	 * Bounding rectangle of every parsed centroid, set by genGridAndMeta; it stays null after the
	 * other constructors.
	 */
	public Envelope maxMBR;
	/**
	 * Pairs of cell id and object, hash-partitioned by cell id; setIndexedRDD, the range query and
	 * persist all require it to be set.
	 */
	public JavaPairRDD<Integer, SpatialWebObject> gridSpatialWebRDD;
	public JavaPairRDD<Integer, Iterable<SpatialWebObject>> groupSpatialWebRDD;
	public JavaPairRDD<Integer, PatriciaTrie> indexedRDD;
	public JavaRDD<SpatialWebObject> rawSpatialWebRDD;

	/**
	 * Cells produced by genGridAndMeta; they are broadcast for keying and scanned by
	 * getContainGrids.
	 */
	public ArrayList<Cell> grids;
	int avgObjectSize;
	int numofPartitions;
	long numTotalRecords;
	/**
	 * Read when funcAddEnvelop runs, so genGridAndMeta overwrites these defaults before the
	 * bounding-rectangle pass parses any line.
	 */
	int offset = 4;
	String splitter = "spatialwebobject";

	/**
	 * Only rawSpatialWebRDD is set here and in the next two constructors, so grids and
	 * gridSpatialWebRDD stay null.
	 */
	public SpatialRDDmapPartition(JavaRDD<SpatialWebObject> rawSpatialWebRDD) {
		this.setRawSpatialWebRDD(rawSpatialWebRDD);
	}
	
	// read file, and transform to a rdd with spatial object
	public SpatialRDDmapPartition(JavaSparkContext spark, String fileURI, int Offset, String Splitter, int numPartitions) {
		// numPartitions is passed as the minimum number of input partitions for the text file.
		this.rawSpatialWebRDD = spark.textFile(fileURI, numPartitions).map(new SpatialObjectMapper(Offset, Splitter));
	}

	// List<SpatialWebObject> data local List to transform to a rdd
	 public SpatialRDDmapPartition(JavaSparkContext spark,List<SpatialWebObject> data) {
		this.rawSpatialWebRDD = spark.parallelize(data); 
	}

	// read file, and partitioned by calculted grids with type gridType
	public SpatialRDDmapPartition(JavaSparkContext sc, String fileURI, int spatialAttrOffset, String spatialFileType,
			String gridType, int numGeoPartitions, float ratioPartitionMargin, float ratioSampling) {

		JavaRDD<String> fileRDD = sc.textFile(fileURI);
		grids = genGridAndMeta(fileRDD, numGeoPartitions, spatialAttrOffset, spatialFileType, ratioSampling, gridType);
		rawSpatialWebRDD = fileRDD.map(new SpatialObjectMapper(spatialAttrOffset, spatialFileType));
		fileRDD = null;
		int estimatepartition = estimateNumPartitions();
		// The cast truncates the margin: an estimate of 4 with ratio 0.5 gives 4 + 2 = 6, while
		// ratio 0.2 gives 4 + 0 = 4.
		numofPartitions = estimatepartition + (int) (estimatepartition * ratioPartitionMargin);
		System.out.println("object size : " + avgObjectSize);
		System.out.println("numofPartitions : " + numofPartitions);
		rawSpatialWebRDD = rawSpatialWebRDD.repartition(numofPartitions);
		System.out.println("repartiton complete");
		System.out.println("cell numbers : " + grids.size());
		System.out.println("mapToPair start");
		
	    // Broadcasting ships the cell list once per executor instead of inside every task closure.
	    final Broadcast<ArrayList<Cell>> gridEnvelopBroadcasted = sc.broadcast(grids); 
		
		JavaPairRDD<Integer, SpatialWebObject> UnPartitionedGridSpatialWebRDD = rawSpatialWebRDD.mapToPair(
				new PairFunction<SpatialWebObject, Integer, SpatialWebObject>() {
					@Override
					public Tuple2<Integer, SpatialWebObject> call(SpatialWebObject swo) throws Exception {
						Coordinate coord = swo.getCentroidCoord();
						ArrayList<Cell> grid = gridEnvelopBroadcasted.getValue();
						// When more than one cell contains the centroid, the first in list order
						// gets the object.
						for (Cell e : grid) {
							if (e.contains(coord)) {
								return new Tuple2<Integer, SpatialWebObject>(e.cellId, swo);
							}
						}
						// A centroid outside every cell fails the task rather than dropping the
						// object.
						throw new Exception("[Error]" + swo.toString()
								+ "The grid must have errors, it should at least have one grid contain this point");
					}
				});
		
		// An Integer key hashes to its own value, so with 6 partitions cell 7 lands in partition
		// 1; several cells can therefore share one partition.
		gridSpatialWebRDD = UnPartitionedGridSpatialWebRDD.partitionBy(new HashPartitioner(numofPartitions));
		UnPartitionedGridSpatialWebRDD=null;
		// After this line getRawSpatialWebRDD returns null, and saveAsGeoJSON or rawRDDPersist
		// need setRawSpatialWebRDD first.
		rawSpatialWebRDD=null;
	}

	public int estimateNumPartitions() {
		// Integer division by 256 MiB truncates. For example, 1,000,000 records of 512 bytes give
		// 512,000,000 / 268,435,456 = 1. The product is computed as a long. A smaller input still
		// gets one partition, as Spark rejects zero.
		return Math.max(1, (int) (this.numTotalRecords * this.avgObjectSize / (256 * 1024 * 1024)));
	}

	/**
	 * Adds one instead of clamping, so an exact multiple also gets an extra partition: 10 records
	 * of 100 bytes with a 1000-byte block give 1 + 1 = 2.
	 */
	public int estimateNumPartitions(long numTotalRecords, int avgObjectSize, int blockSize) {
		return (int) (numTotalRecords * avgObjectSize / blockSize) + 1;
	}

	/**
	 * Integer mean of SizeEstimator's in-memory estimates over the sample; an empty sample yields
	 * 0, which drives estimateNumPartitions down to its minimum of 1.
	 */
	public int calcAverageSize(List<SpatialWebObject> swObjectList)

	{
		int sum = 0;
		int numSW = 0;
		assert (swObjectList != null);
		if ((numSW = swObjectList.size()) == 0)
			return 0;
		for (SpatialWebObject swo : swObjectList) {
			sum += SizeEstimator.estimate(swo);
		}
		return sum / numSW;
	}

	/**
	 * Order matters: the count sets numTotalRecords for the sample size and the later partition
	 * estimate. Because fileRDD is not cached, count, takeSample, first and aggregate each read
	 * the file again.
	 */
	public ArrayList<Cell> genGridAndMeta(JavaRDD<String> fileRDD, int numGeoPartitions, int offset, String splitter,
			float ratioSampling, String gridType) {

		int numSamplingRecords;
		JavaRDD<SpatialWebObject> swRDD = null;
		this.numTotalRecords = fileRDD.count();
		System.out.println("totlaNumberRecords : " + numTotalRecords);
		numSamplingRecords = RDDSampleUtils.getSampleNumber(numGeoPartitions, ratioSampling, numTotalRecords);
		System.out.println("sampleNumberOfRecords : " + numSamplingRecords);

		swRDD = fileRDD.map(new SpatialObjectMapper(offset, splitter));
		// Sampling without replacement returns at most numSamplingRecords objects.
		List<SpatialWebObject> spatialWebSampleList = swRDD.takeSample(false, numSamplingRecords);
		System.out.println("sample size : " + spatialWebSampleList.size());
		swRDD = null;
		avgObjectSize = calcAverageSize(spatialWebSampleList);
		// The bounding rectangle is read with the same offset and splitter as the sample.
		this.offset = offset;
		this.splitter = splitter;
		maxMBR = calcMaxMBR(fileRDD);
		 System.out.println(" MAX MBR is " + maxMBR.toString());
		
		ArrayList<Cell> grid = new ArrayList<>();
		// With no sample, one cell with id 0 spans the whole bounding rectangle.
		if (numSamplingRecords == 0) {
			System.err.println("The grid size is " + numGeoPartitions * numGeoPartitions + "for 2-dimension X-Y grid"
					+ numGeoPartitions + " for 1-dimension grid");
			System.err.println("The sample size is " + numTotalRecords / 100);

			System.err.println("input size is too small, we can not guarantee one grid have at least one record in it");
			System.err.println("we will just build one grid for all input");
			grid.add(new Cell(maxMBR, 0));
		} else if (gridType.toUpperCase().equals("BSP")) {
			BSPartitioner partitioner = new BSPartitioner(spatialWebSampleList, maxMBR,
					(int) (numSamplingRecords * ratioSampling), numGeoPartitions);
			grid = partitioner.genPartitions();
		} else if (gridType.toUpperCase().equals("STR")) {
			SPartitioner partitioner = new STRPartitioner(spatialWebSampleList, maxMBR, numGeoPartitions);
			grid = partitioner.genPartitions();
		} else {
			// Any other grid type fails the construction.
			throw new IllegalArgumentException("grid type wrong : " + gridType);
		}
		return grid;
	}

	public SpatialRDDmapPartition(JavaSparkContext spark, String InputLocation, Integer Offset, String Splitter) {
		this.setRawSpatialWebRDD(spark.textFile(InputLocation).map(new SpatialObjectMapper(Offset, Splitter)));
	}

	/**
	 * Collects ids of cells whose rectangles merely intersect env, not only those containing it;
	 * the list is empty if none overlap, and grids must be set.
	 */
	public ArrayList<Integer> getContainGrids(Envelope env) {
		ArrayList<Integer> data_grids = new ArrayList<Integer>();
		for (int i = 0; i < grids.size(); i++) {
			if (grids.get(i).intersects(env)) {
				data_grids.add(grids.get(i).getCellId());
			}
		}
		return data_grids;
	}

	public JavaRDD<SpatialWebObject> getRawSpatialWebRDD() {
		return this.rawSpatialWebRDD;
	}

	public JavaPairRDD<Integer, SpatialWebObject> getGridSpatialWebRDD() {
		return this.gridSpatialWebRDD;
	}

	public void setRawSpatialWebRDD(JavaRDD<SpatialWebObject> rawSpatialWebRDD) {
		this.rawSpatialWebRDD = rawSpatialWebRDD;
	}

	// The following is for Calculate the Bounding rectangle for a series of points
	// on Spark.
	Function2<Envelope, String, Envelope> funcAddEnvelop = new Function2<Envelope, String, Envelope>() {
		@Override
		public Envelope call(Envelope env, String s) throws Exception {
			double minx;
			double maxx;
			double miny;
			double maxy;
			SpatialWebObject sw = new SpatialObjectMapper(offset, splitter).call(s);
			if (sw.getCentroidPoint() == null) {
				System.err.println("sw.point() null");
				return env;
			}
			minx = env.getMinX() < sw.getCentroidX() ? env.getMinX() : sw.getCentroidX();
			maxx = env.getMaxX() > sw.getCentroidX() ? env.getMaxX() : sw.getCentroidX();
			miny = env.getMinY() < sw.getCentroidY() ? env.getMinY() : sw.getCentroidY();
			maxy = env.getMaxY() > sw.getCentroidY() ? env.getMaxY() : sw.getCentroidY();
			return new Envelope(minx, maxx, miny, maxy);
		}
	};
	/**
	 * Merges the envelopes of two partitions by taking the outer bounds on each axis.
	 */
	Function2<Envelope, Envelope, Envelope> funcCombine = new Function2<Envelope, Envelope, Envelope>() {
		@Override
		public Envelope call(Envelope env, Envelope env2) throws Exception {
			double minx, maxx, miny, maxy;
			minx = env.getMinX() < env2.getMinX() ? env.getMinX() : env2.getMinX();
			maxx = env.getMaxX() > env2.getMaxX() ? env.getMaxX() : env2.getMaxX();
			miny = env.getMinY() < env2.getMinY() ? env.getMinY() : env2.getMinY();
			maxy = env.getMaxY() > env2.getMaxY() ? env.getMaxY() : env2.getMaxY();
			return new Envelope(minx, maxx, miny, maxy);
		}
	};

	/**
	 * The first record's centroid seeds a zero-area envelope so comparisons start from a real
	 * point. Points (1,2) and (3,0) give x from 1 to 3 and y from 0 to 2. An empty file makes
	 * first() throw.
	 */
	public Envelope calcMaxMBR(JavaRDD<String> fileRDD) {
		SpatialWebObject object = fileRDD.map(new SpatialObjectMapper(offset, splitter)).first();
		Envelope initial = new Envelope(object.getCentroidX(), object.getCentroidX(), object.getCentroidY(),
				object.getCentroidY());
		Envelope maxMBR = fileRDD.aggregate(initial, funcAddEnvelop, funcCombine);
		System.out.println("boundary : " + maxMBR.getMinX() + " " + maxMBR.getMaxX() + " " + maxMBR.getMinY() + " "
				+ maxMBR.getMaxY());
		return maxMBR;
	}

	public Envelope getEnvelope() {
		return this.maxMBR;
	}

	// construct index
	public JavaPairRDD<Integer, PatriciaTrie> setIndexedRDD(SpatialRDDmapPartition rdd, String index) {
		// Reads the keyed RDD of the passed instance, but stores the result in this instance's
		// indexedRDD.
		if (rdd.getGridSpatialWebRDD() == null)
			throw new IllegalClassException("gridRDD null");
		// for webobject with different key value
		indexedRDD = rdd.getGridSpatialWebRDD().mapPartitionsToPair(
				new PairFlatMapFunction<Iterator<Tuple2<Integer, SpatialWebObject>>, Integer, PatriciaTrie>() {
					@Override
					public Iterator<Tuple2<Integer, PatriciaTrie>> call(
							Iterator<Tuple2<Integer, SpatialWebObject>> itr) throws Exception {
						// Key 0 holds the partition's IndexMetaTable in the same map as the tries,
						// so objects keyed by cell 0 have their words added to that table.
						HashMap<Integer, PatriciaTrie> table = new HashMap<Integer, PatriciaTrie>();
						ArrayList<Tuple2<Integer, PatriciaTrie>> value = new ArrayList<Tuple2<Integer, PatriciaTrie>>();
						int key;
						long doc_id;
						IndexMetaTable indexmetatable = new IndexMetaTable(new CharSequenceKeyAnalyzer());
						table.put(0, indexmetatable);
						while (itr.hasNext()) {
							Tuple2<Integer, SpatialWebObject> tuple = itr.next();
							key = tuple._1();
							SpatialWebObject swo = tuple._2();
							// The meta table hands out a long id, narrowed to int in each trie
							// entry; every word of the object maps to that id paired with its
							// geometry.
							doc_id = indexmetatable.setSpatialWebObject(swo);
							if (table.containsKey(key)) {
								PatriciaTrie<String, Tuple2<Integer, Geometry>> trie = table.get(key);
								for (String word : swo.getWords()) {
									trie.put(word, new Tuple2((int) doc_id, swo.getGeom()));
								}
							} else {
								PatriciaTrie<String, Tuple2<Integer, Geometry>> trie = new PatriciaTrie<String, Tuple2<Integer, Geometry>>(
										new CharSequenceKeyAnalyzer());
								for (String word : swo.getWords()) {
									trie.put(word, new Tuple2((int) doc_id, swo.getGeom()));
								}
								table.put(key, trie);
							}
						}
						// Emits one pair per map entry, including the meta table under key 0 even
						// for an empty partition, so the result can hold several records with key
						// 0.
						Iterator<Integer> keys = table.keySet().iterator();
						while (keys.hasNext()) {
							Integer key2 = keys.next();
							value.add(new Tuple2(key2, table.get(key2)));
						}
						return value.iterator();
					}
				});
		// Persisting keeps built tries across queries; nothing is built until the first action
		// runs.
		indexedRDD.persist(StorageLevel.MEMORY_AND_DISK());
		return indexedRDD;
	}

	public JavaPairRDD<Integer, PatriciaTrie> getIndexedRDD() {
		return indexedRDD;
	}

	// Save the objects as JSON text, one object per line
	public void saveAsGeoJSON(String outputLocation) {
		this.rawSpatialWebRDD.mapPartitions(new FlatMapFunction<Iterator<SpatialWebObject>, String>() {
			public Iterator<String> call(Iterator<SpatialWebObject> spatialwebobjectIterator) throws Exception {
				ArrayList<String> result = new ArrayList<String>();
				GeoJSONWriter writer = new GeoJSONWriter();
				while (spatialwebobjectIterator.hasNext()) {
					SpatialWebObject swo = spatialwebobjectIterator.next();
					writer.write(swo.getCentroidPoint());
					String[] words = swo.getWords();
					JSONArray jsonarray = new JSONArray();
					for (int i = 0; i < words.length; i++) {
						jsonarray.add(words[i]);
					}

					JSONObject json = new JSONObject();
					json.put("Position", swo.getCentroidPoint().toString());
					json.put("Words", jsonarray.toString());
					result.add(json.toString());
				}
				return result.iterator();
			}
		}).saveAsTextFile(outputLocation);
	}
	/**
	 * Cell ids overlapping the envelope become (id, 0) pairs; the join keeps only objects in those
	 * cells. Each result carries the 0 marker beside the object.
	 */
	public JavaRDD<Tuple2<SpatialWebObject, Integer>> SpatialRangeQueryJoinPersist(JavaSparkContext sc,
																				   Envelope envelope) {
		ArrayList<Integer> grids_number = getContainGrids(envelope);
		JavaRDD<Integer> grids = sc.parallelize(grids_number);
		JavaPairRDD<Integer, Integer> left = grids.mapToPair(new PairFunction<Integer, Integer, Integer>() {
			@Override
			public Tuple2<Integer, Integer> call(Integer arg0) throws Exception {
				return new Tuple2<Integer, Integer>(arg0, 0);
			}
		});
		JavaPairRDD<Integer, Tuple2<SpatialWebObject, Integer>> joinedRDD = this.gridSpatialWebRDD.join(left);

		// The filter is needed because an overlapping cell can hold objects whose centroids lie
		// outside the envelope.
		JavaRDD<Tuple2<SpatialWebObject, Integer>> result3 = joinedRDD.values()
				.filter(new Function<Tuple2<SpatialWebObject, Integer>, Boolean>() {
					@Override
					public Boolean call(Tuple2<SpatialWebObject, Integer> arg0) throws Exception {
						if (envelope.contains(arg0._1().getCentroidCoord())) {
							return true;
						}
						return false;
					}
				});
		return result3;
	}
	/**
	 * The next three methods act on RDDs set by the grid constructor and setIndexedRDD and need
	 * those fields non-null.
	 */
	public void unpersist() {
		this.gridSpatialWebRDD.unpersist();
	}

	public void unpersistIndexedRDD() {
		this.indexedRDD.unpersist();
	}

	public void persist(StorageLevel level) {
		this.gridSpatialWebRDD.persist(level);
	}
	public void rawRDDPersist(StorageLevel level) {
		this.rawSpatialWebRDD.persist(level);
	}
	public void rawRDDUnpersist() {
		this.rawSpatialWebRDD.unpersist();
	}
	/**
	 * Only clears the field; call rawRDDUnpersist first if the RDD was persisted, since its cached
	 * blocks are not released here.
	 */
	public void freeRawRDD() {
		this.rawSpatialWebRDD=null;
	}
	public void freeGridedRDD() {
		this.gridSpatialWebRDD=null;
	}
	/**
	 * The output path comes from the objectdata system property, falling back to a built-in
	 * default location.
	 */
	public void gridRDDSaveObjectFile() {
		this.gridSpatialWebRDD.groupByKey();
		this.gridSpatialWebRDD.saveAsObjectFile(System.getProperty("objectdata", "hdfs://cluster.example:9000/spark/objectdata/"));
	}
}
