/*
 * Times a plain filter range query over the raw, unindexed SpatialRDD against one fixed box and
 * writes a comma-separated row per repeat to appName.txt. main passes its arguments to init, which
 * stores the settings, opens the file and builds the SpatialWebSparkQueryTest helper.
 * testSpatialRangeQuery loops over five range labels and repeat_count repeats. Each repeat loads
 * and persists the raw RDD, then counts the filter three times. It then unpersists the RDD and
 * closes the helper's Spark context.
 */
package talvizo.spatialkeywordspark.test;

import talvizo.spatialkeywordspark.SpatialWebSparkQueryTest;
import talvizo.spatialkeywordspark.TestResult;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.spatialkeywordspark.spatialOperator.SpatialWebObjectQuerys;
import talvizo.sspark.srdd.SpatialRDD;

import com.vividsolutions.jts.geom.Envelope;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;

public class SpatialRDD_RangeQueryTest {
	
	public static JavaSparkContext sc;
	
	static String appName ;
	
	boolean isinput = false; 
	
	double distance;
	
	TestResult file;
	
	long start_time;
	long end_time;
	

	/*
	 * test value
	 */
	
	int repeat_count;
	
	SpatialWebSparkQueryTest swt;
	
	int numpartition;
	float multiple_partition;

	String inputfilelocation;
	int offset;
	String splitter;
	String gridType;
	String outputPath;
	float sampleRatio;
	int blockSize;
	
	//set parameter
	public void init(String appname,String inputfilelocation, int offset,String splitter,
			   	     String gridType,int numpartition,float multiple_partition,int repeat_count, int blockSize, float sampleRatio, String outputPath){
		 
		// Stored first, because spatialContextInit reads these fields when it builds the helper.
		SpatialRDD_RangeQueryTest.appName = appname;
		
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
			file = new TestResult(appName + ".txt");
			file.openFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
		// Reached only if the result file opened.
		spatialContextInit();
		
	}
	
	//input spark context
	public void spatialContextInit(){
		
		swt = new SpatialWebSparkQueryTest();	
		swt.init(appName,inputfilelocation, offset, splitter, gridType, numpartition, multiple_partition,blockSize,sampleRatio,outputPath);
		
	}
	
	
	public void testSpatialRangeQuery() throws Exception{
 
		start_time = System.currentTimeMillis();
		
		Date now = new Date();   
          
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
  
        String startString = formatter.format(now); 
		
		Envelope queryEnvelope = null;		
		now = new Date();  
		end_time = System.currentTimeMillis(); 
       
        String endString = formatter.format(now);
        
        // Header row: start, end and their difference in ms, all taken before any query.
        file.newLine();
        file.write(startString + "\t");
        file.write(endString + "\t");
        file.write(end_time - start_time + "\n");
        
        System.out.println(start_time);
        System.out.println(end_time);
        System.out.println(end_time - start_time);

		// Only ranges_string reaches the output; the box below does not depend on ranges[i].
		double[] ranges = new double[]{ 0.002, 0.004, 0.006, 0.008, 0.01};
		
		String[] ranges_string = new String[]{"0.2%","0.4%","0.6%","0.8%","1%"};
		
		for (int i = 0; i <ranges.length ; i++) {
			
			for (int k = 0; k < repeat_count ; k++) {
				System.out.println(ranges_string[i]);
				
				// JTS Envelope takes x1, x2, y1, y2 and orders each pair, so this box spans x from
				// -99.1 to -99.08 and y from 19.3 to 19.5.
				queryEnvelope = new Envelope(-99.08,-99.1,19.3,19.5);

				// Taken before the RDD is loaded, so the recorded time also covers loading,
				// persisting, all three counts, the unpersist and the context close.
				long query_starttime = System.currentTimeMillis();
				
				System.out.println("filteronly, RawRDD use");
				
				SpatialRDD swRDD = swt.getRawSpatialRDD();
				swRDD.rawRDDPersist(StorageLevel.MEMORY_ONLY());	

				// Each count() forces the lazy filter to run; all three results are printed, and
				// none is written to the file.
				long filteruse = SpatialWebObjectQuerys.SpatialRangeQueryUsingRawFilter(swt.getSparkContext(), swRDD, queryEnvelope).count();

				System.out.println("result : " +  filteruse);

				JavaRDD<SpatialWebObject> filteruse1 = SpatialWebObjectQuerys.SpatialRangeQueryUsingRawFilter(swt.getSparkContext(), swRDD, queryEnvelope);

				filteruse = filteruse1.count();

				System.out.println("result : " +  filteruse);

				filteruse1 = SpatialWebObjectQuerys.SpatialRangeQueryUsingRawFilter(swt.getSparkContext(), swRDD, queryEnvelope);
				
				filteruse = filteruse1.count();
				
				System.out.println("result : " +  filteruse);
				
				swRDD.rawRDDUnpersist();
				swt.closeSparkContext();
				long query_endtime = System.currentTimeMillis();
				
				// Row: minX, minY, maxX, maxY, label, start, end, elapsed, numpartition, e.g.
				// -99.1,19.3,-99.08,19.5,0.2%,….
				file.write(queryEnvelope.getMinX() + ",");
				file.write(queryEnvelope.getMinY() + ",");
				file.write(queryEnvelope.getMaxX() + ",");
				file.write(queryEnvelope.getMaxY() + ",");
				file.write(ranges_string[i] + ",");
				file.write(query_starttime + ",");
				file.write(query_endtime + ",");
				file.write(query_endtime - query_starttime + ",");
				file.write(numpartition + "");
				file.newLine();
			}
		}
	
		System.gc();
		// Closed only after both loops have written their rows.
		file.fileClose();
		
	}
	
	
	public static void main(String[] args) {
		
		SpatialRDD_RangeQueryTest main = new SpatialRDD_RangeQueryTest();
		
		// With 10 arguments outputPath is empty and with 11 it is args[10]; args[7] is
		// repeat_count, args[8] blockSize and args[9] sampleRatio.
		if(args.length == 10){
			System.out.println("args = 10");
			
			main.init(args[0], args[1], Integer.parseInt(args[2]), args[3], 
					args[4], Integer.parseInt(args[5]), Float.parseFloat(args[6]), Integer.parseInt(args[7]),Integer.parseInt(args[8]),Float.parseFloat(args[9]),"");		
			try {
				main.testSpatialRangeQuery();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}else if(args.length == 11){
			System.out.println("args = 11");
			
			main.init(args[0], args[1], Integer.parseInt(args[2]), args[3], 
					args[4], Integer.parseInt(args[5]), Float.parseFloat(args[6]), Integer.parseInt(args[7]),Integer.parseInt(args[8]),Float.parseFloat(args[9]),args[10]);		

			try {
				main.testSpatialRangeQuery();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}else{
			System.out.println("please input parameter :appName, inputfilelocation, offset, splitter, gridType, numpartition, multiple_partition, blockSize, sampleRatio, outputPath" );
		}
		
		
	}
	
}
