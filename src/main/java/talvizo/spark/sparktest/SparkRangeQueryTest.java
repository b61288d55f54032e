/*
 * Runs a timed benchmark of spatial range queries on Spark and writes the timings to a text file.
 * init passes every setting to a SparkQueryTest helper, which owns the context, the RDD and the
 * query-envelope maths, and then opens the result file. testSpatialRangeQuery first records the
 * setup time, then runs repeat_count queries for each of six area fractions, writing one row per
 * query, and ends by releasing the RDD, closing the file and tearing down the helper. init must
 * run before testSpatialRangeQuery, because the helper and the file are only created there.
 */
package talvizo.spark.sparktest;

import talvizo.spatialkeywordspark.TestResult;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.spatialkeywordspark.sparkOperator.SparkQuerys;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;

public class SparkRangeQueryTest {
	public static JavaSparkContext sc;
	static InputStream input;
	boolean isinput = false;

		
	String appName;


	/**
	 * Result sink: opened in init, written by testSpatialRangeQuery and closed at its end, so a
	 * second test run on the same instance would write to a closed file.
	 */
	TestResult file;

	long start_time;
	long end_time;
	/**
	 * Number of queries per range; k also picks the query centre, so it controls which of the
	 * fixed points are used.
	 */
	int repeat_count;

	String fileLocation;
	
	/**
	 * Helper that supplies the Spark context, the loaded RDD and the query envelopes; it stays
	 * null until init runs.
	 */
	SparkQueryTest sqt;



	/**
	 * Setup is delegated to SparkQueryTest. If the result file cannot be opened, init throws.
	 */
	public void init(String appname,String inputfilelocation,int offset,String splitter,String gridType,int numpartition,int repeat_count,String outputPath) {

		appName=appname;
		
		fileLocation=inputfilelocation;
		
		sqt=new SparkQueryTest();
		// The helper is set up before the result file is opened, so a failure here leaves no file
		// open.
		sqt.init(appname, inputfilelocation, offset, splitter, gridType, numpartition, repeat_count, outputPath);
		
		this.repeat_count=repeat_count;
		try {
			// The file name comes only from the app name, for example "rq" gives "rq.txt";
			// outputPath reaches only the helper.
			file=new TestResult(appName+".txt");
			file.openFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	

	public void testSpatialRangeQuery() throws Exception {

		// The span timed here covers the envelope computation only and is written as the first row
		// of the file.
		start_time = System.currentTimeMillis();
		Date now=new Date();
		SimpleDateFormat formatter= new SimpleDateFormat ("yyyyMMdd_HH_mm_ss");    
		String startString=formatter.format(now);
    
		
		
		// This envelope is only printed; the queries below are clipped to the fixed maxBoundary
		// instead.
		Envelope env=sqt.getSparkRDD().calcMaxMBR(sqt.getSparkContext(), fileLocation);
		System.out.println(env.toString());
		SparkRDD srdd = sqt.getSparkRDD();
		// Spatial range query
		Envelope queryEnvelope=null;
		end_time = System.currentTimeMillis();

		 now=new Date();
		 String endString=formatter.format(now);
		// Header row: start stamp, end stamp and elapsed milliseconds, separated by tabs.
		file.write(startString+"\t");
		file.write(endString+"\t");
		file.write((end_time - start_time)+"\n");
		System.out.println(start_time);
		System.out.println(end_time);
		System.out.println(end_time - start_time);
		
		
		// JTS Envelope takes (x1, x2, y1, y2), so x runs from -146.25 to -51.70 and y from 14.53
		// to 85.42.
		Envelope maxBoundary=new Envelope(-146.2532118,-51.701781,14.53204332,85.421786);
		// ranges and ranges_string pair by index, for example 0.01 with "1%"; the first two
		// entries are equal, so the smallest range is measured twice.
		double[] ranges={0.00001,0.00001,0.0001,0.001,0.01,0.1};
		String[] ranges_string={"0.001%","0.001%","0.01%","0.1%","1%","10%"};
		GeometryFactory geomFact = new GeometryFactory();
		// fixed query centers, one per repetition; beyond ten repetitions they are reused in turn
		Point[] points=new Point[10];
		points[0]=geomFact.createPoint(new Coordinate(-100.45317879, 31.43130808));
		points[1]=geomFact.createPoint(new Coordinate(-74.05562091, 40.86284175));
		points[2]=geomFact.createPoint(new Coordinate(-95.91308959, 36.12070368));
		points[3]=geomFact.createPoint(new Coordinate(-92.28858208, 30.72186931));
		points[4]=geomFact.createPoint(new Coordinate(-61.724476, 16.0023041));
		points[5]=geomFact.createPoint(new Coordinate(-92.49511823, 43.96933587));
		points[6]=geomFact.createPoint(new Coordinate(-75.3119066, 39.92954215));
		points[7]=geomFact.createPoint(new Coordinate(-81.59851972, 41.00628721));
		points[8]=geomFact.createPoint(new Coordinate(-89.39030066, 43.07462855));
		points[9]=geomFact.createPoint(new Coordinate(-85.18344611, 41.58284977));
		
		//each range
		for (int i = 0; i < ranges.length; i++) {

			// Centres cycle with k % 10, so for example k = 12 reuses points[2].
			for (int k = 0; k < repeat_count; k++) {
				// initQueryEnvelope
				queryEnvelope = sqt.getQueryEnvelope(maxBoundary,points[k % points.length].getX(),points[k % points.length].getY(), Math.sqrt(ranges[i]));
				// The timer spans both the query and count(), because the RDD is lazy and count()
				// is what runs the Spark job.
				long query_starttime = System.currentTimeMillis();
				System.out.println("query range : "+queryEnvelope.toString());
				JavaRDD<SpatialWebObject> result = SparkQuerys.SpatialRangeQuery(srdd, queryEnvelope);
				
				// The count is written as a whole number, for example 1234.
				long query_result = result.count();
				long query_endtime = System.currentTimeMillis();

				System.out.println("range : "+ranges_string[i]+"\nresult size : " + query_result);

				// One row per query: range label, result count and elapsed milliseconds, each
				// followed by a tab before the line break.
				file.write(ranges_string[i] + "\t");
				file.write(query_result + "\t");
				file.write((query_endtime - query_starttime)+"\t");
				file.newLine();

			}
		}

		// The cached data is released before the helper's teardown stops the context.
		srdd.getRawRDD().unpersist();
		srdd = null;
		
		file.fileClose();
		sqt.TearDown();


	}



	/**
	 * Seven arguments leave outputPath empty and eight pass args[7]; any other count echoes the
	 * arguments and prints the usage. init runs outside the try, so a bad number throws
	 * NumberFormatException out of main, while failures inside the test are only printed.
	 */
	public static void main(String[] args) {
		SparkRangeQueryTest main = new SparkRangeQueryTest();

		if (args.length == 7) {
			System.out.println("args = 7");
			main.init(args[0], args[1], Integer.parseInt(args[2]), args[3], args[4], Integer.parseInt(args[5]), Integer.parseInt(args[6]),"");
			try {
				main.testSpatialRangeQuery();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if(args.length == 8){
				System.out.println("args = 8");
				main.init(args[0], args[1], Integer.parseInt(args[2]), args[3], args[4], Integer.parseInt(args[5]), Integer.parseInt(args[6]),args[7]);
				try {
					main.testSpatialRangeQuery();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				for(int i=0;i<args.length;i++){
					System.out.println(args[i]);
				}
				System.out.println("AppName please input parameter : AppName file(location and filename) offset  splitter  gridtype  numpartition  repeat_count  outputfilepath");
			}
				
		}
	}



}
