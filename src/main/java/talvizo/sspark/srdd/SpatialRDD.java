package talvizo.sspark.srdd;

import talvizo.qptree.QPtree.QPtree;
import talvizo.spatialkeywordspark.Utils.RDDSampleUtils;
import talvizo.spatialkeywordspark.geometryObjects.Cell;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.sspark.partitioners.BSPartitioner;
import talvizo.sspark.partitioners.SPartitioner;
import talvizo.sspark.partitioners.STRPartitioner;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.SpatialIndex;
import com.vividsolutions.jts.index.quadtree.Quadtree;
import com.vividsolutions.jts.index.strtree.STRtree;

import java.io.Serializable;
import java.util.ArrayList;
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

/**
 * SpatialRDD is grid spatialWebRDD.
 *<p>We devide the whole space into different partitions, and put data points into each partition space.</p>
 *
 */
public class SpatialRDD implements Serializable {

	/**
	 * Fields are filled by different constructors. grids, maxMBR, numofPartitions, avgObjectSize,
	 * numTotalRecords and sample are set only by the grid constructor, and indexedRDD only by
	 * setIndexedRDD. The anonymous functions below read these fields through the enclosing
	 * instance, so the whole SpatialRDD is serialized with each task.
	 */
	public JavaRDD<SpatialWebObject> rawSpatialWebRDD;
	public JavaPairRDD<Integer, SpatialWebObject> gridSpatialWebRDD;
	public JavaPairRDD<Integer, Iterable<SpatialWebObject>> groupSpatialWebRDD;
	public JavaPairRDD<Integer, SpatialIndex> indexedRDD;
	public List<SpatialWebObject> sample;
	public ArrayList<Cell> grids;
	public Envelope maxMBR;
	int offset = 4, numofPartitions, avgObjectSize;
	String splitter = "spatialwebobject";
	long numTotalRecords;
	static Logger log = Logger.getLogger(SpatialObjectMapper.class.getName());
	public SpatialRDD(JavaRDD<SpatialWebObject> rawSpatialWebRDD){
		setRawSpatialWebRDD(rawSpatialWebRDD);
	}
	
	/**
	 * build a raw swo rdd
	 * @param spark
	 * @param fileURI
	 * @param Offset
	 * @param Splitter
	 * @param numPartitions
	 */
	public SpatialRDD(JavaSparkContext spark, String fileURI, int Offset, String Splitter, int numPartitions){
		
		rawSpatialWebRDD = spark.textFile(fileURI, numPartitions)
				.map(new SpatialObjectMapper(Offset, Splitter));
	}
	
	public SpatialRDD(JavaSparkContext spark, List<SpatialWebObject> data){
		rawSpatialWebRDD = spark.parallelize(data);
	}
	
	/**
	 *  Construct a SWO RDD from a file, partitioned by grid cell.
	 * @param sc
	 * @param fileURI
	 * @param spatialAttrOffset spatialAttrOffset is the beginning position of spatial attribute in the txt file. 
	 * @param spatialFileType
	 * @param gridType BSP or STR
	 * @param numGeoPartitions
	 * @param blockSize
	 * @param ratioPartitionMargin
	 * @param ratioSampling
	 */
	public SpatialRDD(JavaSparkContext sc, String fileURI, int spatialAttrOffset, String spatialFileType, 
    		String gridType, int numGeoPartitions,int blockSize, float ratioPartitionMargin, float ratioSampling) {
		System.out.println(fileURI);
		JavaRDD<String> fileRDD = sc.textFile(fileURI);
		// genGridAndMeta must run first because it sets numofPartitions, maxMBR and grids, which
		// are used below. fileRDD is not cached, so it is read once per action: count, two
		// samples, first, aggregate and the final map.
		grids = genGridAndMeta(fileRDD, blockSize, spatialAttrOffset, spatialFileType, ratioSampling, ratioPartitionMargin, gridType);
		rawSpatialWebRDD = fileRDD.map(new SpatialObjectMapper(spatialAttrOffset, spatialFileType));
    	fileRDD = null;
    	
    	System.out.println("object size : "+avgObjectSize);
		System.out.println("numofPartitions : "+numofPartitions);
		System.out.println("repartiton complete");
		System.out.println("cell numbers : " + grids.size());
		System.out.println("partitions count : "+rawSpatialWebRDD.getNumPartitions());
		
		// Broadcasting sends one copy of the cell list to each executor instead of one per task
		// closure.
		Broadcast<ArrayList<Cell>> gridEnvelopBroadcasted = sc.broadcast(grids);
		JavaPairRDD<Integer,SpatialWebObject> unPartitionedGridSpatialWebRDD = rawSpatialWebRDD.mapToPair(new PairFunction<SpatialWebObject,Integer,SpatialWebObject>(){

			@Override
			public Tuple2<Integer, SpatialWebObject> call(SpatialWebObject swo) throws Exception {
				Coordinate coord = swo.getCentroidCoord();
				ArrayList<Cell> grid = gridEnvelopBroadcasted.getValue();
				// If more than one cell contains the point, the earliest cell in list order wins.
				for(Cell e : grid){
        			if(e.contains(coord)){
        				return new Tuple2<Integer, SpatialWebObject>(e.cellId,swo);
        			}
				}
				// Every centroid must lie in some cell, so the cells have to cover maxMBR. One
				// uncovered point fails the job.
				throw new Exception("[Error]"+swo.toString()+"The grid must have errors, it should at least have one grid contain this point");
			}
        });
		/*
		 * Partition the RDD according to its grid ID
		 */
		gridSpatialWebRDD = unPartitionedGridSpatialWebRDD.partitionBy(new HashPartitioner(numofPartitions));
		System.out.println("partition count : " + gridSpatialWebRDD.getNumPartitions());
		// Only the driver references are dropped, since the lineage of gridSpatialWebRDD still
		// holds them. Afterwards getRawSpatialWebRDD returns null.
		unPartitionedGridSpatialWebRDD = null;
		rawSpatialWebRDD = null;
	}


	/**
	 * Estimate how many partitions should be created based upon a block size
	 * specified by the user.
	 * 
	 * @param blockSize
	 *            The user defined block size.
	 * @return The number of partitions to be created.
	 */
	public int estimateNumPartitions(int blockSize) {

		// This divides bytes by blockSize megabytes and truncates. For example, 10,000,000 records
		// × 200 B / 67,108,864 gives 29. Data smaller than one block still gets one partition, as
		// Spark rejects zero. blockSize × 1024 × 1024 is computed in int, so blockSize must stay
		// below 2048.
		return Math.max(1, (int) ((numTotalRecords * avgObjectSize) / (blockSize * 1024 * 1024)));
	}

	/**
	 * Estimate how many partitions should be created base upon a extimation
	 * size.
	 * 
	 * @param numTotalRecordes
	 *            The number of records in the entire dataset
	 * @param avgObjectSize
	 *            The average size taken up by each record in memory (Bytes)
	 * @param blockSize
	 *            The size of each partition
	 * @return The number of partitions to be created
	 */
	public int estimateNumPartitions(long numTotalRecordes, int avgObjectSize, int blockSize) {

		// Here blockSize is in bytes. The +1 keeps the result at least 1. For example, 1000 × 100
		// / 4096 = 24, plus 1 gives 25.
		return (int) ((numTotalRecordes * avgObjectSize) / (blockSize)) + 1;
	}

	/**
	 * Calculate the average size taken up by an object in memory. This estimate
	 * will be used to estimate the number of partitions that should be used
	 * based upon user specifies value.
	 * 
	 * @param swObjectList
	 *            A list of sample objects from the dataset to be used to record
	 *            the size
	 * @return Average size of each record in memory
	 */
	public int  calcAverageSize(List<SpatialWebObject> swObjectList) {
		// The sum is an int, so the total estimated size of the sample must stay below
		// Integer.MAX_VALUE bytes. An empty list yields 0, which later makes the partition
		// estimate 0.
		int sum = 0;
		int numSW = 0;

		assert swObjectList != null;

		if ((numSW = swObjectList.size()) == 0) {
			return 0;
		}

		for (SpatialWebObject swo : swObjectList) {
			sum += SizeEstimator.estimate(swo);
		}

		return sum / numSW;
	}
	
	public List<SpatialWebObject> getSample() {
		return this.sample;
	}

	public int getNumberOfPartitions() {
		return this.numofPartitions;
	}

	public Envelope getMaxMBR() {
		return this.maxMBR;
	}
	

	/**
	 * 
	 * @param fileRDD  the original data
	 * @param blockSize block size per grid in megabytes
	 * @param offset  the beginning position of the spatial attributes in each line
	 * @param splitter the input file format
	 * @param ratioSampling 
	 * @return
	 */
	public ArrayList<Cell> genGridAndMeta(JavaRDD<String> fileRDD,int blockSize,int offset, String splitter,
			float ratioSampling, float ratioPartitionMargin,String gridType){
		
		JavaRDD<SpatialWebObject> swRDD = null;
		this.numTotalRecords = fileRDD.count();
		System.out.println("totlaNumberRecords : " + this.numTotalRecords);
				
		System.out.println("blockSize : " + blockSize + " \tratioSampling : " + ratioSampling);
		int numGeoPartitions =0;
		
		swRDD = fileRDD.map(new SpatialObjectMapper(offset, splitter));
			
		// The size sample holds numTotalRecords × ratioSampling records, truncated. For example,
		// 1,000,000 × 0.01 gives 10,000.
		this.avgObjectSize = calcAverageSize(swRDD.takeSample(false, (int) (numTotalRecords * ratioSampling)));
		
		int estimatepartition = this.estimateNumPartitions(blockSize);

		// The margin adds a fraction of the estimate. For example, 29 + (int)(29 × 0.2) gives 34.
		this.numofPartitions = estimatepartition + (int)(estimatepartition * ratioPartitionMargin);
		
		System.out.println("numofPartitions : " + this.numofPartitions);

		int numSamplingRecords = RDDSampleUtils.getSampleNumber(this.numofPartitions, ratioSampling, numTotalRecords);
		System.out.println("sampleNumberOfRecords : " + numSamplingRecords);

		// Only this second sample is passed to the partitioners, and getSample returns it.
		List<SpatialWebObject> spatialWebSampleList = this.sample = swRDD.takeSample(false, numSamplingRecords);
		System.out.println("sample size : " + spatialWebSampleList.size());
		swRDD = null;
		// calcMaxMBR parses each line with the same offset and splitter as the mapper above.
		this.offset = offset;
		this.splitter = splitter;
		this.maxMBR = calcMaxMBR(fileRDD);
		
		System.out.println(" MAX MBR is " + this.maxMBR.toString());
		
		ArrayList<Cell> grid = new ArrayList<>();
		/**
		 * for NULL SAMPLE SIZE
		 */
		if (numSamplingRecords == 0) {
			System.err.println("The grid size is " + numGeoPartitions * numGeoPartitions + "for 2-dimension X-Y grid"
					+ numGeoPartitions + " for 1-dimension grid");
			System.err.println("The sample size is " + numTotalRecords / 100);
			System.err.println(
					"input size is too small, we can not guarantee one grid have at least one record in it");
			System.err.println("we will just build one grid for all input");

			grid.add(new Cell(this.maxMBR, 0));
		} else if (gridType.toUpperCase().equals("BSP")) {
			// avgObjectSize cancels, leaving the expected sample records per partition. For
			// example, 200,000,000 / 6,800 gives 29,411, and × 0.01 gives 294. An avgObjectSize of
			// 0 throws ArithmeticException here.
			int numperPartition = (int) (numTotalRecords * avgObjectSize / (avgObjectSize * numofPartitions) * ratioSampling);
			System.out.println("BSP Partitionner");
			BSPartitioner partitioner = new BSPartitioner(spatialWebSampleList, this.maxMBR, numperPartition,this.numofPartitions/2);
			grid = partitioner.genPartitions();
			System.out.println("count of gird : " + grid.size());
		} else if (gridType.toUpperCase().equals("STR")) {
			SPartitioner partitioner = new STRPartitioner(spatialWebSampleList, this.maxMBR,
					(int) Math.sqrt(numofPartitions));
			grid = partitioner.genPartitions();
		} else {
			// An unrecognised gridType fails the construction.
			throw new IllegalArgumentException("grid type wrong : " + gridType);
		}
		return grid;
		
	}
	
	public SpatialRDD(JavaSparkContext spark, String InputLocation, Integer Offset, String Splitter) {
		setRawSpatialWebRDD(spark.textFile(InputLocation)
		.map(new SpatialObjectMapper(Offset, Splitter)));
	}
	
	
	/**
	 * Returns the ids of cells whose envelope intersects env. It needs grids, which only the grid
	 * constructor sets.
	 */
	public ArrayList<Integer> getContainGrids(Envelope env){
		ArrayList<Integer> data_grids = new ArrayList<Integer>();
		for( int i =0; i<grids.size();i++ ){
			if(grids.get(i).intersects(env))
				data_grids.add(grids.get(i).getCellId());
		}
		return data_grids;
	}

	/**
	 * Get the raw spatialWebRDD.
	 * 
	 * @return JavaRDD<SpatialWebObject>
	 */
	public JavaRDD<SpatialWebObject> getRawSpatialWebRDD() {
		return this.rawSpatialWebRDD;
	}
	
	public JavaPairRDD<Integer, SpatialWebObject> getGridSpatialWebRDD(){
		return this.gridSpatialWebRDD;
	}

	/**
	 * Set the raw spatialWebRDD.
	 */
	
	public void setRawSpatialWebRDD(JavaRDD<SpatialWebObject> rawSpatialWebRDD) {
		this.rawSpatialWebRDD = rawSpatialWebRDD;
	}
	
	/**
	 * Fold step for aggregate that widens the envelope to include each line's centroid. A
	 * malformed line throws and fails the whole aggregate.
	 */
	Function2<Envelope,String,Envelope> funcAddEnvelop = new Function2<Envelope,String,Envelope>(){

		@Override
		public Envelope call(Envelope env, String s) throws Exception {
			SpatialWebObject sw = new SpatialObjectMapper(offset, splitter).call(s);
			
			if(sw.getCentroidPoint() == null){
				System.err.println("sw.point() null");
				return env;
			}
			double minx = env.getMinX()<sw.getCentroidX() ? env.getMinX():sw.getCentroidX();
			double maxx = env.getMaxX()>sw.getCentroidX() ? env.getMaxX():sw.getCentroidX();
			double miny = env.getMinY()<sw.getCentroidY() ? env.getMinY():sw.getCentroidY();
			double maxy = env.getMaxY()>sw.getCentroidY() ? env.getMaxY():sw.getCentroidY();
			
			return new Envelope(minx,maxx,miny,maxy);
		}
		
	};
	
	/**
	 * Merge step for per-partition envelopes. It is associative and commutative, as aggregate
	 * requires.
	 */
	Function2<Envelope,Envelope,Envelope> funcCombine = new Function2<Envelope,Envelope,Envelope>(){

		@Override
		public Envelope call(Envelope env, Envelope env2) throws Exception {
			double minx = env.getMinX()<env2.getMinX() ? env.getMinX():env2.getMinX();
			double maxx = env.getMaxX()>env2.getMaxX() ? env.getMaxX():env2.getMaxX();
			double miny = env.getMinY()<env2.getMinY() ? env.getMinY():env2.getMinY();
			double maxy = env.getMaxY()>env2.getMaxY() ? env.getMaxY():env2.getMaxY();
			
			return new Envelope(minx,maxx,miny,maxy);
		}
		
	};
	
	public Envelope calcMaxMBR(JavaRDD<String> fileRDD){

		// bounding box of all centroids, seeded with the first record
		// The seed is a real centroid because an empty Envelope's min and max values would skew
		// the comparisons. An empty file fails at first().
		SpatialWebObject object = fileRDD.map(new SpatialObjectMapper(offset, splitter)).first();
		Envelope initial = new Envelope(object.getCentroidX(),object.getCentroidX(),object.getCentroidY(),object.getCentroidY());
		Envelope maxMBR = fileRDD.aggregate(initial,funcAddEnvelop,funcCombine);
		System.out.println("boundary : "+maxMBR.getMinX()+" "+maxMBR.getMaxX()+" "+maxMBR.getMinY()+" "+maxMBR.getMaxY());
		
		return maxMBR;
	}
	
	public Envelope getEnvelope(){
		return this.maxMBR;
	}

	/**
	 * Needs gridSpatialWebRDD, so only the grid constructor makes this usable. Each cell id gets
	 * its own index built from that cell's grouped objects.
	 */
	public void setIndexedRDD(String index, String storagelevel) {
		if(this.gridSpatialWebRDD == null){
			throw new IllegalClassException("gridRDD null");
		}
		JavaPairRDD<Integer, Iterable<SpatialWebObject>> groupRDD = gridSpatialWebRDD.groupByKey();
		this.indexedRDD = groupRDD.mapPartitionsToPair(new PairFlatMapFunction<Iterator<Tuple2<Integer, Iterable<SpatialWebObject>>>, Integer, SpatialIndex>(){

			@Override
			public Iterator<Tuple2<Integer, SpatialIndex>> call(Iterator<Tuple2<Integer, Iterable<SpatialWebObject>>> tu)
					throws Exception {
				SpatialIndex tree = null;
				ArrayList<Tuple2<Integer, SpatialIndex>> result = new ArrayList<Tuple2<Integer, SpatialIndex>>();
				while(tu.hasNext()){
					Tuple2<Integer, Iterable<SpatialWebObject>> tuple = tu.next();
					if(index.toUpperCase().equals("STRTREE")){
						tree = new STRtree();
					}else if(index.toUpperCase().equals("QUADTREE")){
						tree = new Quadtree();
					}else if(index.toUpperCase().equals("QPTREE")){
						// This assumes a cell's id equals its position in grids.
						Cell cell = grids.get(tuple._1());
						tree = new QPtree(cell.getMinX(), cell.getMinY(), cell.getMaxX(), cell.getMaxY(), 1000);
					}
					Iterator<SpatialWebObject> itr = tuple._2().iterator();
					while(itr.hasNext()){
						SpatialWebObject swo = itr.next();
						tree.insert(swo.getEnvelope(), swo);
					}
					result.add(new Tuple2<Integer, SpatialIndex>(tuple._1(),tree));
				}
				return result.iterator();
			}	
		});
		// Names are matched case-insensitively, and any other string falls back to DISK_ONLY.
		// persist is lazy, so the indexes are built at the first action.
		if(storagelevel.toUpperCase().equals("MEMORY_ONLY")){
			indexedRDD.persist(StorageLevel.MEMORY_ONLY());
			System.out.println("StorageLevel : Memory_Only");
		}else if(storagelevel.toUpperCase().equals("MEMORY_ONLY_SER")){
			indexedRDD.persist(StorageLevel.MEMORY_ONLY_SER());
			System.out.println("StorageLevel : Memory_Only_Ser");
		}else if(storagelevel.toUpperCase().equals("MEMORY_AND_DISK")){
			indexedRDD.persist(StorageLevel.MEMORY_AND_DISK());
			System.out.println("StorageLevel : Memory_and_Disk");
		}else if(storagelevel.toUpperCase().equals("MEMORY_AND_DISK_SER")){
			indexedRDD.persist(StorageLevel.MEMORY_AND_DISK_SER());
			System.out.println("StorageLevel : Memory_and_Disk_Ser");
		}else{
			indexedRDD.persist(StorageLevel.DISK_ONLY());
			System.out.println("StorageLevel : Disk_Only");
		}
	}
	/**
	 * Gives the estimated index bytes per cell id, starting from 0. setIndexedRDD must have been
	 * called first.
	 */
	public JavaPairRDD<Integer, Long> getIndexedSize(){
		return this.indexedRDD.aggregateByKey(0L, funcSumIndex, indexSizeCombine);
	}
	Function2<Long,SpatialIndex,Long> funcSumIndex = new Function2<Long,SpatialIndex,Long>(){

		@Override
		public Long call(Long size, SpatialIndex index) throws Exception {
			long indexsize = SizeEstimator.estimate(index);
			return size+indexsize;
		}
		
	};
	Function2<Long,Long,Long> indexSizeCombine = new Function2<Long,Long,Long>(){
		@Override
		public Long call(Long size1, Long size2) throws Exception {
			return size1+size2;
		}
		
	};
	public JavaPairRDD<Integer, SpatialIndex> getIndexedRDD() {
		return this.indexedRDD;
	}

	/**
	 * Writes one JSON object per line. Position holds the point's toString and Words holds the
	 * JSON array as a string. Needs rawSpatialWebRDD, which the grid constructor nulls.
	 */
	public void saveAsGeoJSON(String outputLocation) {
		rawSpatialWebRDD.mapPartitions(new FlatMapFunction<Iterator<SpatialWebObject>,String>(){

			@Override
			public Iterator<String> call(Iterator<SpatialWebObject> spatialwebobjectIterator) throws Exception {
				ArrayList<String> result = new ArrayList<String>();
				GeoJSONWriter writer = new GeoJSONWriter();
				while(spatialwebobjectIterator.hasNext()){
					SpatialWebObject swo = spatialwebobjectIterator.next();
					writer.write(swo.getCentroidPoint());
					String[] words = swo.getWords();
					JSONArray jsonarray = new JSONArray();
					for(int i=0;i< words.length;i++){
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
	 * grid approach persist version
	 * @param sc
	 * @param envelope
	 * @return
	 */
	public  JavaRDD<Tuple2<SpatialWebObject,Integer>> SpatialRangeQueryJoinPersist(JavaSparkContext sc, final Envelope envelope){
		ArrayList<Integer> grids_number =getContainGrids(envelope);
		
    	JavaRDD<Integer> grids = sc.parallelize(grids_number);
    	JavaPairRDD<Integer,Integer>left = grids.mapToPair(new PairFunction<Integer,Integer,Integer>(){

			@Override
			public Tuple2<Integer, Integer> call(Integer arg0) throws Exception {
				// The 0 is only a placeholder join value.
				return new Tuple2<Integer,Integer>(arg0,0);
			}
    		
    	});	
    	JavaPairRDD<Integer, Tuple2<SpatialWebObject,Integer>> joinedRDD = this.gridSpatialWebRDD.join(left);
    	JavaRDD<Tuple2<SpatialWebObject,Integer>> result3 = joinedRDD.values().filter(new Function<Tuple2<SpatialWebObject, Integer>,Boolean>(){

			@Override
			public Boolean call(Tuple2<SpatialWebObject, Integer> arg0) throws Exception {
				if(envelope.contains(arg0._1().getCentroidCoord())){
					return true;
				}
				return false;
			}
    	});
    	return result3;
	}
	
	
	
	public void unpersist(){
		// Null checks let this run whichever RDDs were built.
		if(this.gridSpatialWebRDD != null){
			this.gridSpatialWebRDD.unpersist();
		}
		if(this.indexedRDD != null){
			this.indexedRDD.unpersist();
		}
	}
	public void unpersistIndexedRDD(){
		this.indexedRDD.unpersist();
	}
	
	public void persist(StorageLevel level){
		this.gridSpatialWebRDD.persist(level);
	}
	public void rawRDDPersist(StorageLevel level){
		this.rawSpatialWebRDD.persist(level);
	}
	public void rawRDDUnpersist(){
		this.rawSpatialWebRDD.unpersist();
	}
	public void freeRawRDD(){
		// This drops the driver reference only and does not unpersist cached blocks.
		this.rawSpatialWebRDD = null;
	}
	
	public void freeGridedRDD(){
		this.gridSpatialWebRDD = null;
	}

	public void gridRDDSaveObjectFile(){
		// the grouped result is discarded; the ungrouped RDD is saved
		this.gridSpatialWebRDD.groupByKey();
		// saveAsObjectFile fails if the output directory already exists.
		this.gridSpatialWebRDD.saveAsObjectFile(System.getProperty("objectdata", "hdfs://master.example:9000/spark/objectdata/"));
	}
}
