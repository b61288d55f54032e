/*
 * Benchmarks a spatial-only range query on one fixed window, comparing a filter over the raw
 * persisted RDD with a grid query over an STR-tree-indexed SpatialRDD. init stores every
 * parameter, opens "<appName>.txt" for appending and calls spatialContextInit, which builds swt
 * and starts Spark; the test needs all of this to have happened. Each repetition runs three raw
 * counts and ten grid counts and prints each one. Only a single row per repetition, holding the
 * window and the total elapsed time, reaches the file. Afterwards the file is closed and Spark is
 * torn down.
 */
package talvizo.spatialkeywordspark;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.spatialkeywordspark.spatialOperator.SpatialWebObjectQuerys;
import talvizo.spatialkeywordspark.swrdd.SpatialWebRDD_Fixedboundary;
import talvizo.sspark.srdd.SpatialRDD;

import com.vividsolutions.jts.geom.Envelope;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;

public class SpatialWebSpark_Fixed_RangeQueryTest{

	public static JavaSparkContext sc;
	static String appName;
	boolean isinput = false;
	double distance;
	TestResult file;
	long start_time;
	long end_time;
	int repeat_count;
	SpatialWebSparkQueryTest swt;
	int numpartition;
	/**
	 * This value is a float, parsed from args[6] and passed straight to swt.init.
	 */
	float multiple_partition;
	String inputfilelocation;
	int offset;
	String splitter;
	String gridType;
	int blockSize;
	String outputPath;
	float sampleRatio;
	
	public void init(String appname, String inputfilelocation, int offset, String splitter,
					 String gridType, int numpartition, float multiple_partition, int repeat_count,
					 int blockSize, float sampleRatio, String outputPath)
	{

		appName = appname;
		this.repeat_count = repeat_count;
		this.numpartition = numpartition;
		this.multiple_partition = multiple_partition;
		this.inputfilelocation = inputfilelocation;
		this.offset = offset;
		this.splitter = splitter;
		this.gridType = gridType;
		this.outputPath = outputPath;
		this.sampleRatio = sampleRatio;
		this.blockSize = blockSize;
		try {
			file = new TestResult(appName+".txt");
			file.openFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		spatialContextInit();
	}

	/**
	 * Replaces swt with a fresh instance built from the stored fields, so the fields must be set
	 * before this is called.
	 */
	public void spatialContextInit()
	{
		swt = new SpatialWebSparkQueryTest();
		swt.init(appName, inputfilelocation, offset, splitter, gridType, numpartition, multiple_partition, blockSize, sampleRatio, outputPath);
		swt.initSpark(appName);
	}
	

	public void testSpatialRangeQuery() throws Exception
	{
		// Only the Date and formatter setup lie between the two timestamps, so the first row's
		// elapsed value measures almost nothing.
		start_time = System.currentTimeMillis();
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
		String startString = formatter.format(now);
		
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
		

		
		
		// With a single entry, the loop runs once, and only ranges_string[0], "0.1%", is ever
		// written; labels are paired by index and are not computed from the value.
		double [] ranges = 
			{
				0.1 
			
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
		
		for(int i = 0; i < ranges.length; i++)
		{
			// A repeat_count of zero or less produces no query rows, only the initial timing row.
			for(int k = 0; k < repeat_count; k++)
			{
				System.out.println(ranges_string[i]);
				// The window is fixed and does not come from ranges. JTS Envelope takes (x1, x2,
				// y1, y2) and orders each pair, giving minX -99.1, maxX -99.08, minY 19.3 and maxY
				// 19.5.
				queryEnvelope = new Envelope(-99.08 , -99.1  , 19.3 , 19.5);

				// Timing starts before the RDD is fetched, so the logged span covers persisting,
				// three raw counts, switching contexts, indexing, ten grid counts and cleanup.
				long query_starttime = System.currentTimeMillis();

				System.out.println("filteronly, RawRDD use");
				SpatialWebRDD_Fixedboundary swRDD = swt.getRawSpatialWebRDD();
				
				// Persisting before the repeated counts lets Spark reuse the partitions computed
				// by the first count instead of recomputing them for the second and third.
				swRDD.rawRDDPersist(StorageLevel.MEMORY_ONLY());
				long filteruse = SpatialWebObjectQuerys.SpatialRangeQuery(swRDD, queryEnvelope).count();
				System.out.println("result : " + filteruse);
				
				JavaRDD<SpatialWebObject> filteruse1 = SpatialWebObjectQuerys.SpatialRangeQuery(swRDD, queryEnvelope);
				filteruse = filteruse1.count();
				System.out.println("result : " + filteruse);
				
				filteruse1 = SpatialWebObjectQuerys.SpatialRangeQuery(swRDD, queryEnvelope);
				filteruse = filteruse1.count();
				System.out.println("result : " + filteruse);
				
				// The raw RDD's cache is released before the grid phase starts.
				swRDD.rawRDDUnpersist();
				
				// The grid phase takes its SpatialRDD and its Spark context from swt after this
				// call.
				swt.closeSparkContext();
				SpatialRDD srdd = swt.getSpatialRDD();
				// Unlike the raw RDD, this one and its STR-tree index may spill to disk.
				srdd.persist(StorageLevel.MEMORY_AND_DISK());
				srdd.setIndexedRDD("STRTREE", "MEMORY_AND_DISK");
				
				// The ten identical grid queries only print their counts; their individual times
				// are not recorded.
				filteruse = SpatialWebObjectQuerys.SpatialRangeQueryUsingGrid(swt.getSparkContext(), srdd, queryEnvelope).count();
				System.out.println("result : " + filteruse);

				filteruse = SpatialWebObjectQuerys.SpatialRangeQueryUsingGrid(swt.getSparkContext(), srdd, queryEnvelope).count();
				System.out.println("result : " + filteruse);

				filteruse = SpatialWebObjectQuerys.SpatialRangeQueryUsingGrid(swt.getSparkContext(), srdd, queryEnvelope).count();
				System.out.println("result : " + filteruse);

				filteruse = SpatialWebObjectQuerys.SpatialRangeQueryUsingGrid(swt.getSparkContext(), srdd, queryEnvelope).count();
				System.out.println("result : " + filteruse);

				filteruse = SpatialWebObjectQuerys.SpatialRangeQueryUsingGrid(swt.getSparkContext(), srdd, queryEnvelope).count();
				System.out.println("result : " + filteruse);

				filteruse = SpatialWebObjectQuerys.SpatialRangeQueryUsingGrid(swt.getSparkContext(), srdd, queryEnvelope).count();
				System.out.println("result : " + filteruse);

				filteruse = SpatialWebObjectQuerys.SpatialRangeQueryUsingGrid(swt.getSparkContext(), srdd, queryEnvelope).count();
				System.out.println("result : " + filteruse);

				filteruse = SpatialWebObjectQuerys.SpatialRangeQueryUsingGrid(swt.getSparkContext(), srdd, queryEnvelope).count();
				System.out.println("result : " + filteruse);

				filteruse = SpatialWebObjectQuerys.SpatialRangeQueryUsingGrid(swt.getSparkContext(), srdd, queryEnvelope).count();
				System.out.println("result : " + filteruse);

				filteruse = SpatialWebObjectQuerys.SpatialRangeQueryUsingGrid(swt.getSparkContext(), srdd, queryEnvelope).count();
				System.out.println("result : " + filteruse);
				// The cache and the grid data are released so that the next repetition starts
				// without them.
				srdd.unpersist();
				srdd.freeGridedRDD();
				
				// The end time is taken after cleanup, so release time is part of the logged span.
				long query_endtime = System.currentTimeMillis();
				file.write(queryEnvelope.getMinX()+"\t");
				file.write(queryEnvelope.getMinY()+"\t");
				file.write(queryEnvelope.getMaxX()+"\t");
				file.write(queryEnvelope.getMaxY()+"\t");
				file.write(ranges_string[i]+"\t");
				file.write(query_starttime+"\t");

				file.write(query_endtime+"\t");
				file.write((query_endtime - query_starttime)+"\t");
				// numpartition is the last column, and each row ends with a tab before the line
				// break.
				file.write(numpartition+"\t");

				file.newLine();				
			}
			
		}
		// Requests a collection once all repetitions are done and before the file is closed.
		System.gc();
		
		file.fileClose();
		SpatialWebSparkQueryTest.TearDown();		
	}


    public static void main(String[] args)
	{
		
		SpatialWebSpark_Fixed_RangeQueryTest main = new SpatialWebSpark_Fixed_RangeQueryTest();
		// args[6] is parsed as a float here; the argument-count handling is otherwise the same as
		// in the keyword test.
		if (args.length == 10)
		{
			System.out.println("args = 10");
			main.init(args[0],args[1], Integer.parseInt(args[2]), args[3], args[4], Integer.parseInt(args[5]), Float.parseFloat(args[6]),
					Integer.parseInt(args[7]), Integer.parseInt(args[8]), Float.parseFloat(args[9]), "");

			try
			{
				main.testSpatialRangeQuery();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (args.length == 11)
		{
			System.out.println("args = 11");
			main.init(args[0],args[1], Integer.parseInt(args[2]), args[3], args[4], Integer.parseInt(args[5]), Float.parseFloat(args[6]),
					Integer.parseInt(args[7]), Integer.parseInt(args[8]), Float.parseFloat(args[9]), args[10]);

			try
			{
				main.testSpatialRangeQuery();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			System.out.println("please input parameter : AppName  file(location and filename) offset  splitter  gridtype  numpartition  blockSize sampleRatio  repeatcount  outputfilepath");
			return;
		}
	}
}
