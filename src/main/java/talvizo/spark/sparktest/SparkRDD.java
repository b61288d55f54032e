package talvizo.spark.sparktest;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.sspark.srdd.SpatialObjectParser;

import com.vividsolutions.jts.geom.Envelope;

import java.io.Serializable;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.storage.StorageLevel;

/**
 * Serializable because the anonymous functions below keep a reference to this object, and Spark
 * ships them to executors.
 */
public class SparkRDD implements Serializable 
{
	JavaRDD<SpatialWebObject> rawRDD;
	
	/**
     * constructor for filePath
     * @param sc the value of JavaSparkContext
     * @param inputLocation the location of the input data file
     * @param offset number of offset
     * @param splitter - splitter of row data
     */
	public SparkRDD(JavaSparkContext sc, String inputLocation, Integer offset, String  splitter)
	{
		// Each line is parsed with the given offset and splitter. Persisting to memory and disk
		// lets repeated queries reuse the parsed objects instead of rereading the file.
		rawRDD = sc.textFile(inputLocation).map(new SpatialWebObjectMapper(offset, splitter)).persist(StorageLevel.MEMORY_AND_DISK());
	}
	
	/**
	 * constructor for JavaRDD
	 * @param rawSpatialWebRDD input SWO in JavaRDD
	 */
	public SparkRDD(JavaRDD<SpatialWebObject> rawSpatialWebRDD)
	{
		setRawRDD(rawSpatialWebRDD);
	}
	
	/**
	 * set the value of rawRDD
	 * @param rawRDD JavaRDD<SpatialWebObject> value
	 */
	public void setRawRDD(JavaRDD<SpatialWebObject> rawRDD) 
	{
		this.rawRDD = rawRDD;
	}
	
	/**
	 * return the rawRDD of JavaRDD<SpatialWebObject>
	 * @return the rawRDD
	 */
	public JavaRDD<SpatialWebObject> getRawRDD() 
	{
		return rawRDD;
	}
	
	/**
	 * Calculate the maximum boundary in loaded raw RDD
	 * @param sc spark context
	 * @param fileURI the input file
	 * @return the value of max boundary
	 */

	public Envelope calcMaxMBR(JavaSparkContext sc,String fileURI)
	{

		// The boundary is computed from the raw file, not from rawRDD.
		JavaRDD<String> fileRDD=sc.textFile(fileURI);

		SpatialObjectParser parser=new SpatialObjectParser();
		// The first record's centroid seeds a zero-size box, so the seed is already a real data
		// point.
		SpatialWebObject object=parser.parser(fileRDD.first());
		Envelope initial = new Envelope(object.getCentroidX(),object.getCentroidX(), 
				object.getCentroidY(),object.getCentroidY());
		// aggregate applies the seed once per partition and again in the final merge. Since it is
		// a real point, repeating it never widens the box.
		Envelope maxMBR = fileRDD.aggregate(initial, funcAddEnvelop, funcCombine);
		System.out.println("boundary : "+maxMBR.getMinX()+" "+maxMBR.getMaxX()+" "+maxMBR.getMinY()+" "+maxMBR.getMaxY());
		return maxMBR;
	}
	
	/**
	 * Function for calculating max boundary of RDD
	 */

	Function2<Envelope, String, Envelope> funcAddEnvelop=new Function2<Envelope,String,Envelope>(){

		@Override
		public Envelope call(Envelope env, String s) {
			SpatialObjectParser parser=new SpatialObjectParser();
			SpatialWebObject sw = parser.parser(s);
			// Records without a centroid are skipped and leave the box unchanged.
			if(sw.getCentroidPoint() == null){
				System.err.println("sw.point() null");
                return env;
            }
			// Widens each axis to take in the point, e.g. x-range 0..5 with a centroid at x = 7
			// becomes 0..7.
			double minx=env.getMinX()<sw.getCentroidX() ? env.getMinX() : sw.getCentroidX();
			double maxx=env.getMaxX()>sw.getCentroidX() ? env.getMaxX() : sw.getCentroidX();
			double miny=env.getMinY()<sw.getCentroidY() ? env.getMinY() : sw.getCentroidY();
			double maxy=env.getMaxY()>sw.getCentroidY() ? env.getMaxY() : sw.getCentroidY();
			return new Envelope(minx, maxx, miny, maxy);
		}
		
	};
	Function2<Envelope, Envelope, Envelope> funcCombine=new Function2<Envelope,Envelope,Envelope>(){

		@Override
		public Envelope call(Envelope env, Envelope env2) throws Exception {
			// Union of two boxes. Taking min and max is commutative and associative, which the
			// merge across partitions relies on.
			double minx=env.getMinX()<env2.getMinX() ? env.getMinX() : env2.getMinX();
			double maxx=env.getMaxX()>env2.getMaxX() ? env.getMaxX() : env2.getMaxX();
			double miny=env.getMinY()<env2.getMinY() ? env.getMinY() : env2.getMinY();
			double maxy=env.getMaxY()>env2.getMaxY() ? env.getMaxY() : env2.getMaxY();
			return new Envelope(minx, maxx, miny, maxy);
		}
		
	};
	
}
