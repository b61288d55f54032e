/*
 * Holds the settings for the spatial-web benchmarks and builds Spark contexts, RDDs and query
 * rectangles from them. init only stores the values, most of them in static fields, so every
 * instance shares the values from the last call. initSpark or initSpark2 creates the shared static
 * context. The getSpatialRDD variants create the context themselves, while the SpatialWebRDD
 * getters use whatever sc holds at the time, so one of the init methods must run before those
 * getters. TearDown stops that shared context.
 */
package talvizo.spatialkeywordspark;

import talvizo.qptree.patriciatrie.PatriciaTrieRegistrator;
import talvizo.spatialkeywordspark.swrdd.SpatialWebRDD_Fixedboundary;
import talvizo.spatialkeywordspark.swrdd.SpatialWebRDD_Fixedboundary2;
import talvizo.sspark.srdd.SpatialRDD;

import com.vividsolutions.jts.geom.Envelope;

import java.io.InputStream;
import java.util.Properties;
import java.util.Random;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;

public class SpatialWebSparkQueryTest {
	/**
	 * Shared by all instances and replaced on each initSpark or initSpark2 call.
	 */
	public static JavaSparkContext sc;

	static Properties prop;
	static InputStream input;
	boolean isinput = false;

	/**
	 * These static settings are written through "this" in init, so the last init call applies to
	 * every instance.
	 */
	static String InputLocation;
	static Integer offset;
	static String splitter;
	static String gridType;
	static String indexType;
	static int numPartitions;
	static float multiple_partitions;
	static String outputPath;
	
	double distance;
		
	String appName;
	float sampleRatio;
	int blockSize;

	double posx,posy;

	TestResult file;

	long start_time;
	long end_time;


	/**
	 * Only stores values and starts nothing, so a Spark init or a getSpatialRDD call must follow.
	 */
	public void init(String appname,String file,int offset,String splitter,String gridType,int numpartition,float multiple_partitions,int blockSize,float sampleRatio,String outputPath){

		appName=appname;
		InputLocation=file;
		this.offset=offset;
		this.splitter=splitter;
		this.gridType=gridType;
		this.numPartitions=numpartition;
		this.multiple_partitions=multiple_partitions;
		this.blockSize=blockSize;
		this.outputPath=outputPath;
		this.sampleRatio=sampleRatio;

	}

	public void initSpark(String appname){

		start_time = System.currentTimeMillis();

		// The parameter is ignored; the name comes from the appName field, so init has to run
		// first.
		SparkConf conf = new SparkConf().setAppName(appName);
		conf.set("spark.io.compression.codec","org.apache.spark.io.LZ4CompressionCodec");
		conf.set("spark.kryo.registrator", PatriciaTrieRegistrator.class.getName());
		sc = new JavaSparkContext(conf);
		sc.setLogLevel("WARN");


	}
	
	
	public void initSpark2(String jar){

				// The spark.master system property wins when set; otherwise a fixed standalone
				// master URL is used.
				SparkConf conf = new SparkConf().setAppName(appName).setMaster(System.getProperty("spark.master", "spark://192.168.1.100:7077"));
				conf.set("spark.shuffle.service.enabled","false");
				conf.set("spark.dynamicAllocation.enabled","false");
				conf.set("spark.io.compression.codec","org.apache.spark.io.LZ4CompressionCodec");
				conf.set("spark.rdd.compress","true");

				// Fixed resource limits and memory fractions applied to every run through this
				// path.
				conf.set("spark.cores.max", "28");
				conf.set("spark.executor.memory", "12G");
				conf.set("spark.driver.memory", "84G");
				conf.set("spark.driver.maxResultSize", "12G");
				
				conf.set("spark.shuffle.memoryFraction","0.75");
				conf.set("spark.storage.memoryFraction","0.60");

				conf.set("spark.serializer", "org.apache.spark.serializer.KryoSerializer");


				sc = new JavaSparkContext(conf);
				// The jar is registered with the context so that executors can load this job's
				// classes.
				sc.addJar(jar);
				sc.setLogLevel("WARN");
		 
	}

	

	public JavaSparkContext getSparkContext() {
		return sc;
	}

	

	/**
	 * Clearing sc means getSparkContext returns null until a Spark init method runs again.
	 */
	public void closeSparkContext() {
		sc.close();
		sc = null;
	}

	// get query envelope by random
	public Envelope getQueryEnvelope(Envelope envelope,double distance) {
		// Each side is the boundary side times distance, so the area fraction is distance squared;
		// a 100 by 50 boundary with distance 0.1 gives a 10 by 5 rectangle at a uniformly random
		// centre. The clamps shift the rectangle back inside without shrinking it; if distance is
		// above 1, the max-side check runs last and the rectangle sticks out past the min edge.
		this.distance=distance;
		// The Random is new and unseeded on each call, so the rectangles differ from run to run.
		Random random=new Random();
		double query_range_x, query_range_y;
		query_range_x = (envelope.getMaxX() - envelope.getMinX())
				* distance;
		query_range_y = (envelope.getMaxY() - envelope.getMinY())
				* distance;

		// initQueryEnvelope
		// x form [envelope.getMinX() , envelope.getMaxX()]
		// y form [envelope.getMinY() , envelope.getMaxY()]
		double posx = envelope.getMinX()+(envelope.getMaxX() - envelope.getMinX())*random.nextDouble();
		double posy = envelope.getMinY()+(envelope.getMaxY() - envelope.getMinY())*random.nextDouble();
		// rectangle(mbr of query object)
		// x form [minx , maxx]
		// y form [miny , maxy]
		double minx = posx - query_range_x / 2;
		double maxx = posx + query_range_x / 2;
		double miny = posy - query_range_y / 2;
		double maxy = posy + query_range_y / 2;
		// make sure rectangle in boundary
		if (minx < envelope.getMinX()) {
			minx = envelope.getMinX();
			maxx = envelope.getMinX() + query_range_x;
		}
		if (maxx > envelope.getMaxX()) {
			minx = envelope.getMaxX() - query_range_x;
			maxx = envelope.getMaxX();
		}
		if (miny < envelope.getMinY()) {
			miny = envelope.getMinY();
			maxy = envelope.getMinY() + query_range_y;
		}
		if (maxy > envelope.getMaxY()) {
			miny = envelope.getMaxY() - query_range_y;
			maxy = envelope.getMaxY();
		}

		Envelope queryEnvelope = new Envelope(minx,maxx,miny,maxy);
		
		return queryEnvelope;
	}
	
	// get query envelope around the given position
		public Envelope getQueryEnvelope(Envelope envelope,double posx,double posy,double distance) {
			// Same sizing and clamping as the random version, but centred on the given point; only
			// the distance field is updated, and posx and posy here shadow the fields.
			this.distance=distance;
			double query_range_x, query_range_y;
			query_range_x = (envelope.getMaxX() - envelope.getMinX())
					* distance;
			query_range_y = (envelope.getMaxY() - envelope.getMinY())
					* distance;

			// rectangle(mbr of query object)
			// x form [minx , maxx]
			// y form [miny , maxy]
			double minx = posx - query_range_x / 2;
			double maxx = posx + query_range_x / 2;
			double miny = posy - query_range_y / 2;
			double maxy = posy + query_range_y / 2;
			// make sure rectangle in boundary
			if (minx < envelope.getMinX()) {
				minx = envelope.getMinX();
				maxx = envelope.getMinX() + query_range_x;
			}
			if (maxx > envelope.getMaxX()) {
				minx = envelope.getMaxX() - query_range_x;
				maxx = envelope.getMaxX();
			}
			if (miny < envelope.getMinY()) {
				miny = envelope.getMinY();
				maxy = envelope.getMinY() + query_range_y;
			}
			if (maxy > envelope.getMaxY()) {
				miny = envelope.getMaxY() - query_range_y;
				maxy = envelope.getMaxY();
			}

			Envelope queryEnvelope = new Envelope(minx,maxx,miny,maxy);
			
			return queryEnvelope;
		}
	
	
	/**
	 * These getters use the current sc without creating one, so a Spark init must have run first.
	 */
	public SpatialWebRDD_Fixedboundary getSpatialWebFixedRDD() {

		return new SpatialWebRDD_Fixedboundary(sc, InputLocation, offset,
				splitter, gridType, numPartitions, multiple_partitions,sampleRatio);
	}
	
	public SpatialWebRDD_Fixedboundary2 getSpatialWebFixedRDD2() {

		return new SpatialWebRDD_Fixedboundary2(sc, InputLocation, offset,
				splitter, gridType, numPartitions, multiple_partitions,sampleRatio);
	}

	public SpatialWebRDD_Fixedboundary getRawSpatialWebRDD() {

		return new SpatialWebRDD_Fixedboundary(sc, InputLocation, offset,
				splitter,numPartitions);
	}

	public double getDistance() {
		return distance;
	}

	/**
	 * Each call builds a fresh context through initSpark before constructing the RDD.
	 */
	public SpatialRDD getSpatialRDD(){
		initSpark(appName);
		return new SpatialRDD(sc, InputLocation, offset,
	       splitter, gridType, numPartitions, blockSize,multiple_partitions,sampleRatio);

	}
	
	public SpatialRDD getSpatialRDD2(String jar){
		initSpark2(jar);
		return new SpatialRDD(sc, InputLocation, offset,
	       splitter, gridType, numPartitions, blockSize,multiple_partitions,sampleRatio);

	}
	public SpatialRDD getRawSpatialRDD(){
		initSpark(appName);
		return new SpatialRDD(sc, InputLocation, offset,
	       splitter);
	}

	/**
	 * Stops the shared context but leaves sc set.
	 */
	public static void TearDown() {
		sc.stop();
	}

}
