/*
 * Benchmarks single-keyword range queries on Spark. init builds a SparkQueryTest, keeps the input
 * path and query word, and opens a result file. testSpatialRangeKeywordQuery then computes the
 * data's bounding box and runs KeywordRangeQuery for each of six range sizes around each of ten
 * fixed centers, 60 queries in all. Every query appends a header line and a tab-separated row to
 * the file. init must precede the test, which closes the file and tears down the SparkQueryTest
 * when done.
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
import java.util.List;

import org.apache.spark.api.java.JavaSparkContext;

public class SparkRangeKeywordQueryTest {
	public static JavaSparkContext sc;
	static InputStream input;
	boolean isinput = false;
	String appName;
	TestResult file;
	long start_time;
	long end_time;
	int repeat_count;
	String fileURI;
	SparkQueryTest sqt;
	String queryword;
	
	public void init(String appname, String inputfilelocation, int offset, String splitter, String gridType, 
			int numpartition, int repeat_count, String word, String outputPath){
		this.appName = appname;
		this.fileURI = inputfilelocation;
		this.queryword=word;
		this.sqt = new SparkQueryTest();
		this.sqt.init(appname, inputfilelocation, offset, splitter, gridType, numpartition, repeat_count, outputPath);
		this.repeat_count = repeat_count;

		try {
			file=new TestResult(appName+".txt");
			file.openFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	public void testSpatialRangeKeywordQuery() throws Exception
	{
		start_time = System.currentTimeMillis();
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");// 设置日期格式
		String startString = formatter.format(now);
		//----------------------------  Do anything between start_time and end_time ---------------------------------------------------------------
		SparkRDD swRDD=this.sqt.getSparkRDD();
		// The timed span includes calcMaxMBR, which reads the input file again and aggregates
		// every record's centroid into a box that is passed to every getQueryEnvelope call below.
		Envelope maxBoundary=swRDD.calcMaxMBR(sqt.getSparkContext(), fileURI);
		Envelope queryEnvelope=null;
		now = new Date();
		end_time = System.currentTimeMillis();
		String endString = formatter.format(now);
		//----------------------------------------------------------------
		file.newLine();
		file.write(startString+"\t");
		file.write(endString+"\t");
		file.write(end_time-start_time+"\n");
		System.out.println(start_time);
		System.out.println(end_time);
		System.out.println(end_time-start_time);
		// These fractions pair by index with the ranges_string labels; the smallest, 0.00001,
		// appears twice, so that size runs for two passes.
		double[] ranges={0.00001, 0.00001, 0.0001, 0.001, 0.01,  0.1};
		String[] ranges_string={"0.001%","0.001%","0.01%","0.1%","1%","10%"};
		GeometryFactory geomFact = new GeometryFactory();  
		
		Point[] points = new Point[10];  
		points[0] = geomFact.createPoint(new Coordinate(-100.45317879, 31.43130808));
		points[1] = geomFact.createPoint(new Coordinate(-76.89855204, 39.21039391));
		points[2] = geomFact.createPoint(new Coordinate(-95.91308959, 36.12070368));
		points[3] = geomFact.createPoint(new Coordinate(-92.28858208, 30.72186931));
		points[4] = geomFact.createPoint(new Coordinate(-61.72447600, 16.00230410));
		points[5] = geomFact.createPoint(new Coordinate(-92.49511823, 43.96933587));
		points[6] = geomFact.createPoint(new Coordinate(-75.31190660, 39.92954215));
		points[7] = geomFact.createPoint(new Coordinate(-81.59851972, 41.00628721));
		points[8] = geomFact.createPoint(new Coordinate(-89.39030066, 43.07462855));
		points[9] = geomFact.createPoint(new Coordinate(-85.18344611, 41.58284977));
		
		for(int i=0;i<ranges.length;i++)
		{
			for(int k=0;k<points.length;k++)
			{
				// Passes the square root of the fraction, e.g. 0.01 gives 0.1 and 0.0001 gives
				// 0.01, along with the point's x and y.
				queryEnvelope=this.sqt.getQueryEnvelope(maxBoundary, points[k].getX(),points[k].getY(),Math.sqrt(ranges[i]));
				long query_starttime = System.currentTimeMillis();
				// Each query sends a one-element keyword array holding the word from init.
				String words[] = new String[1];
				words[0]=this.queryword;
				System.out.println(words[0]);
				// collect brings every match to the driver, so the timing covers running the query
				// job and returning its results.
				List<SpatialWebObject> result= SparkQuerys.KeywordRangeQuery(swRDD,queryEnvelope,words).getRawRDD().collect();
				long query_endtime = System.currentTimeMillis();
				System.out.println(queryEnvelope.toString());
				System.out.println(ranges_string[i]+"%");
				System.out.println("result size : "+result.size());
				// The header line is repeated before every row; the row holds the envelope
				// corners, range label, keyword count, result count and the query's start, end and
				// elapsed times.
				file.write("keyword hold, range variable"+"\n");
				file.write(queryEnvelope.getMinX()+"\t");
				file.write(queryEnvelope.getMinY()+"\t");
				file.write(queryEnvelope.getMaxX()+"\t");
				file.write(queryEnvelope.getMaxY()+"\t");
				file.write(ranges_string[i]+"\t");
				file.write(words.length+"\t");
				file.write(result.size()+"\t");
				file.write(query_starttime+"\t");
				file.write(query_endtime+"\t");
				file.write((query_endtime-query_starttime)+"\t");
				file.newLine();
			}
		}
		file.fileClose();
		sqt.TearDown();
	}

	/**
	 * actual function entry
	 * @param args argument list
	 */
	public static void main(String[] args) {
		SparkRangeKeywordQueryTest main = new SparkRangeKeywordQueryTest();
		// Eight arguments take args[7] as the query word with an empty output path, and a ninth
		// supplies the path; any other count prints usage only. Integer.parseInt runs outside the
		// try, so bad numbers end main with a NumberFormatException.
		if (args.length == 8) {
			System.out.println("args = 8");
			main.init(args[0], args[1], Integer.parseInt(args[2]), args[3],
					args[4], Integer.parseInt(args[5]),
					Integer.parseInt(args[6]), args[7],"");
			try {
				main.testSpatialRangeKeywordQuery();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (args.length == 9) {
			System.out.println("args = 9");
			main.init(args[0], args[1], Integer.parseInt(args[2]), args[3],
					args[4], Integer.parseInt(args[5]),
					Integer.parseInt(args[6]), args[7], args[8]);
			try {
				main.testSpatialRangeKeywordQuery();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out
					.println("AppName please input parameter : file(location and filename) offset  splitter  gridtype  numpartition  repeat_count  outputfilepath");
		}
	}

}
