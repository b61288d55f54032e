/*
 * Benchmarks keyword-filtered range queries on a fixed-boundary spatial web RDD and appends the
 * timings to "<appName>.txt". init opens that result file, then builds a SpatialWebSparkQueryTest
 * and starts its Spark context; testSpatialRangeKeywordQuery depends on both, so init must run
 * first. The test logs how long it takes to get the RDD and its bounding box, then runs two
 * experiments: one keyword over several window sizes, then one fixed window with a growing keyword
 * list. Each query's result is collected to the driver, and a tab-separated row of window, label,
 * keyword count, result size and timings is written.
 */
package talvizo.spatialkeywordspark;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.spatialkeywordspark.spatialOperator.SpatialWebObjectQuerys;
import talvizo.spatialkeywordspark.swrdd.SpatialWebRDD_Fixedboundary;

import com.vividsolutions.jts.geom.Envelope;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.spark.api.java.JavaSparkContext;

public class SpatialWebSpark_Fixed_RangeKeywordQueryTest{

	public static JavaSparkContext sc;
	static String appName;
	boolean isinput = false;
	double distance;
	TestResult file;
	long start_time;
	long end_time;
	int repeat_count;
	float sampleRatio;
	int blockSize;

	SpatialWebSparkQueryTest swt;




	/**
	 * If the result file fails to open, init throws before the Spark context is built.
	 */
	public void init(String appname, String inputfilelocation, int offset, String splitter,
					 String gridType, int numpartition, int multiple_partitions, int repeat_count,
					 int blockSize,float sampleRatio, String outputPath)
	{

		// appName is static, so it is shared by every instance and a later init overwrites it.
		appName = appname;
		this.repeat_count = repeat_count;
		this.blockSize = blockSize;


		try {
			// The file is opened in append mode, so rows from earlier runs with the same app name
			// are kept.
			file = new TestResult(appName+".txt");
			file.openFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		swt = new SpatialWebSparkQueryTest();
		swt.init(appName, inputfilelocation, offset, splitter, gridType, numpartition, multiple_partitions, blockSize, sampleRatio, outputPath);
		// The Spark context is started only after swt.init has stored the parameters.
		swt.initSpark(appName);
	}

	
	public void testSpatialRangeKeywordQuery() throws Exception
	{
		// Only fetching the RDD and its envelope lies between start_time and end_time, so the
		// first row times that setup step.
		start_time = System.currentTimeMillis();
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
		String startString = formatter.format(now);

		SpatialWebRDD_Fixedboundary swRDD = swt.getSpatialWebFixedRDD();

		// The data's bounding box is the base that every query window below is derived from.
		Envelope mbr = swRDD.getEnvelope();
		System.out.println("minx : " + mbr.getMinX());
		System.out.println("maxx : " + mbr.getMaxX());
		System.out.println("miny : " + mbr.getMinY());
		System.out.println("maxy : " + mbr.getMaxY());

		Envelope queryEnvelope = null;

		now = new Date();
		end_time = System.currentTimeMillis();
		String endString = formatter.format(now);
		file.newLine();
		file.write(startString+"\t");
		file.write(endString+"\t");
		file.write((end_time-start_time)+"\n");
		System.out.println(start_time);
		System.out.println(end_time);
		System.out.println(end_time-start_time);
		
		
		// Each value is passed to getQueryEnvelope together with mbr, and the label at the same
		// index in ranges_string is what gets written to the file.
		double [] ranges = 
			{
				0.01,
				0.05,
				0.07,
				0.87,
				0.1,
				0.16,
				0.23,
				0.275,
				0.32
			
			};
		
		String [] ranges_string = 
			{
				"0.1%",
				"0.25%",
				"0.5%",
				"0.7%",
				"1%",
				"2.5%",
				"5%",
				"7.5%",
				"10%"
				
			};
		
		String [] keys =
			{
				"lol",
				"love",
				"good",
				"time",
				"day"
			};

		// Starting at index 4 runs only values 0.1, 0.16, 0.23, 0.275 and 0.32, logged as "1%"
		// through "10%", which gives five rows.
		for(int i = 4; i < ranges.length; i++)
		{
		queryEnvelope = swt.getQueryEnvelope(mbr, ranges[i]);
				long query_starttime = System.currentTimeMillis();
				String[] words = {"lol"};
				// collect brings every match to the driver, so the measured time covers the filter
				// and the transfer.
				List<SpatialWebObject> result = SpatialWebObjectQuerys.KeywordRangeQuery(swRDD, queryEnvelope, words).getRawSpatialWebRDD().collect();
				long query_endtime = System.currentTimeMillis();
				System.out.println("result size : "+ result.size());
				
				// The header ends in "\n" and the row ends with a trailing tab before newLine, so
				// each query takes two lines in the file.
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
				file.write((query_endtime - query_starttime)+"\t");
				file.newLine();				
		}
		// i runs from 1 to 5 inclusive, and words holds the first i keys; for example, i = 3 gives
		// {"lol", "love", "good"}.
		for(int i = 1; i <= keys.length; i++)
		{
			String [] words = new String[i];
			for(int k = 0; k < i; k++)
			{
				words[k] = keys[k];
			}
			// The window fraction is held at 0.1, the same value as ranges[4], and the row labels
			// it "0.1".
			queryEnvelope = swt.getQueryEnvelope(mbr, 0.1	);
			long query_starttime = System.currentTimeMillis();
			List<SpatialWebObject> result = SpatialWebObjectQuerys.KeywordRangeQuery(swRDD, queryEnvelope, words).getRawSpatialWebRDD().collect();
			long query_endtime = System.currentTimeMillis();


			System.out.println("result size : "+ result.size());
			file.write("keyword variable, range hold"+"\n");
			file.write(queryEnvelope.getMinX()+"\t");
			file.write(queryEnvelope.getMinY()+"\t");
			file.write(queryEnvelope.getMaxX()+"\t");
			file.write(queryEnvelope.getMaxY()+"\t");
			file.write("0.1"+"\t");
			file.write(words.length+"\t");
			file.write((result.size())+"\t");
			file.write(query_starttime+"\t");
			file.write(query_endtime+"\t");
			file.write((query_endtime - query_starttime)+"\t");
			file.newLine();
		}


		// The file is closed before teardown; this also flushes the final newLine, which write's
		// flush does not cover.
		file.fileClose();
		SpatialWebSparkQueryTest.TearDown();	
	}


    public static void main(String[] args)
	{
		
		SpatialWebSpark_Fixed_RangeKeywordQueryTest main = new SpatialWebSpark_Fixed_RangeKeywordQueryTest();
		// With ten arguments the output path is empty, and with eleven it is args[10]. Any other
		// count prints the usage text and returns before Spark starts. Parse errors and a failed
		// file open propagate out of main, while exceptions from the test are only printed.
		if (args.length == 10)
		{
			System.out.println("args = 10");
			main.init(args[0],args[1], Integer.parseInt(args[2]), args[3], args[4], Integer.parseInt(args[5]), Integer.parseInt(args[6]),
					Integer.parseInt(args[7]), Integer.parseInt(args[8]), Float.parseFloat(args[9]), "");
			try
			{
				main.testSpatialRangeKeywordQuery();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (args.length == 11)
		{
			System.out.println("args = 11");
			main.init(args[0],args[1], Integer.parseInt(args[2]), args[3], args[4], Integer.parseInt(args[5]), Integer.parseInt(args[6]),
					Integer.parseInt(args[7]), Integer.parseInt(args[8]), Float.parseFloat(args[9]), args[10]);

			try
			{
				main.testSpatialRangeKeywordQuery();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			System.out.println("please input parameter : AppName  file(location and filename) offset  splitter  gridtype  blcokSize numpartition  repeat_count  outputfilepath");
			return;
		}
	}
}
