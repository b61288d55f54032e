/*
 * Benchmarks keyword-plus-range queries on a SpatialRDD indexed as "QPTREE" and writes
 * comma-separated lines to appName.txt. init stores the settings, including the query word and
 * storage level, opens the file and builds the SpatialWebSparkQueryTest helper.
 * testSpatialRangeQuery builds the index, writes the sum, average, minimum and maximum of the
 * index sizes, and then runs queries. For each range and each of ten fixed centres it counts the
 * intersecting grid cells and times one word range query. It ends by unpersisting the RDD, closing
 * the context and closing the file.
 */
package talvizo.spatialkeywordspark.test;

import talvizo.qptree.patriciatrie.WordPoint;
import talvizo.spatialkeywordspark.SpatialWebSparkQueryTest;
import talvizo.spatialkeywordspark.TestResult;
import talvizo.spatialkeywordspark.geometryObjects.Cell;
import talvizo.spatialkeywordspark.spatialOperator.SpatialWebObjectQuerys;
import talvizo.sspark.srdd.SpatialRDD;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;

import scala.Tuple2;

public class SpatialWebRDD_QPtreeRangeQueryTest {
	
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
	/**
	 * Passed with the index type to setIndexedRDD.
	 */
	String storagelevel;
	/**
	 * The one keyword queried; it becomes testwords[0].
	 */
	String queryword;

	//set parameter
	public void init(String appname,String inputfilelocation, int offset,String splitter,
			   	     String gridType,int numpartition,float multiple_partition,int repeat_count, int blockSize, float sampleRatio, String word,String storagelevel, String outputPath){
		 
		// Stored before spatialContextInit, which reads these fields.
		SpatialWebRDD_QPtreeRangeQueryTest.appName = appname;
		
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
		
		this.queryword = word;
		
		this.storagelevel = storagelevel;
		
		// If the result file cannot be opened, init stops with the error.
		try {
			file = new TestResult(appName + ".txt");
			file.openFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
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
		
		//queryEnvelope 代表查询Rectangle（0.01%、 0.1%、 1%、 10%）
		Envelope queryEnvelope = null;		
		now = new Date();  
		end_time = System.currentTimeMillis(); 
       
        String endString = formatter.format(now);
        
        file.newLine();
        file.write(startString + ",");
        file.write(endString + ",");
        file.write(end_time - start_time + "\n");
        
		// Paired by index with ranges_string; 0.0001/10 is 0.00001, labelled 0.001%.
		double[] ranges = new double[]{ 0.0001/10,0.0001/10,0.0001,0.001,0.01,0.1};
		
		String[] ranges_string = new String[]{"0.001%","0.001%","0.01%","0.1%","1%","10%"};
		
		SpatialRDD swRDD = swt.getSpatialRDD(); 
		
		Envelope maxEnvelope = swRDD.getEnvelope(); //原始数据范围
		// The index must be built before getIndexedSize and before any query reads swRDD.
		swRDD.setIndexedRDD("QPTREE",storagelevel);
		

		JavaPairRDD<Integer, Long> indexSize =  swRDD.getIndexedSize();
		// All pairs are brought to the driver. min starts at Long.MAX_VALUE and max at
		// Long.MIN_VALUE, so the first value replaces both.
		List<Tuple2<Integer, Long>> tu = indexSize.collect();
		long grid_size_average = 0;
		long grid_size_sum = 0;
		long grid_size_min = Long.MAX_VALUE;
		long grid_size_max = Long.MIN_VALUE;
		
		for (int i = 0; i < tu.size(); i++) {
			Tuple2<Integer, Long> size = tu.get(i);
			long value = size._2;
			grid_size_sum += value;
			if (value < grid_size_min) {
				grid_size_min = value;
			}
			if (value > grid_size_max) {
				grid_size_max = value;
			}
		}
		// Integer division, and tu must be non-empty. For example, sizes 3, 4 and 6 give sum 13,
		// average 4, min 3 and max 6.
		grid_size_average = grid_size_sum / tu.size();
		file.write("grid value, value\n");
		file.write("sum," + grid_size_sum + "\n");
		file.write("average," + grid_size_average + "\n");
		file.write("min," + grid_size_min + "\n");
		file.write("max," + grid_size_max + "\n");
		
		GeometryFactory geomFact = new GeometryFactory();
		Point[] points = new Point[10];
		points[0] = geomFact.createPoint(new Coordinate(-100.45317879,31.43130808));
		points[1] = geomFact.createPoint(new Coordinate(-76.89855204,39.21039391));
		points[2] = geomFact.createPoint(new Coordinate(-95.91308959,36.12070368));
		points[3] = geomFact.createPoint(new Coordinate(-92.28858208,30.72186931));
		points[4] = geomFact.createPoint(new Coordinate(-61.724476,16.0023041));
		points[5] = geomFact.createPoint(new Coordinate(-92.49511823,43.96933587));
		points[6] = geomFact.createPoint(new Coordinate(-75.3119066,39.92954215));
		points[7] = geomFact.createPoint(new Coordinate(-81.59851972,41.00628721));
		points[8] = geomFact.createPoint(new Coordinate(-89.39030066,43.07462855));
		points[9] = geomFact.createPoint(new Coordinate(-85.18344611,41.58284977));
		
		// Each row below writes label, result count, intersecting cells and elapsed ms, each
		// followed by a comma.
		file.write("%, result, contains cell, time, numpartition\n");
		
		// A one-element array, so the outer loop runs once: 6 ranges × 10 centres give 60 rows.
		String[] testwords = new String[1];
		testwords[0] = queryword;
		
		for (int m = 0; m < testwords.length; m++) {
			
			file.write( "word = " + testwords[m] + "\n" );
	
			for (int i = 0; i <ranges.length ; i++) {
					
				System.out.println(ranges_string[i]);
					
					for (int k = 0; k < points.length ; k++) {
						
						// Passes the square root of the range, so 0.01 (1%) gives 0.1.
						queryEnvelope = swt.getQueryEnvelope(maxEnvelope, points[k].getX(), points[k].getY(), Math.sqrt(ranges[i]));
						ArrayList<Cell> cell_list = swRDD.grids;
						int contains_cells = 0;
						// Cell counting happens before query_starttime, so it is kept out of the
						// recorded time.
						for (int l = 0; l < cell_list.size(); l++) {
							if (cell_list.get(l).intersects(queryEnvelope)) {
								contains_cells ++;
							}
						}	
					
						String[] words = new String[1];
						words[0] = testwords[m];
						
						long query_starttime = System.currentTimeMillis();
						// The query takes an array of words, here holding one.
						JavaRDD<WordPoint> result = SpatialWebObjectQuerys.SpatialWordRangeQueryUsingQPtreeIndex(swt.getSparkContext(), swRDD, queryEnvelope, words);
						// count() forces the lazy query, so the end stamp follows the actual work.
						long filteruse = result.count();
						
						long query_endtime = System.currentTimeMillis();

						file.write(ranges_string[i] + ",");
						file.write(filteruse + ",");
						file.write(contains_cells + ",");
						file.write(query_endtime - query_starttime + ",");
						file.newLine();

				}
			}
		}
		
		// Cached data is released while the context is still open, and the file is closed only
		// after all rows are written.
		swRDD.unpersist();
		swRDD = null;
		swt.closeSparkContext();
		System.gc();
		file.fileClose();
		
	}
	
	
	public static void main(String[] args) {
		
		SpatialWebRDD_QPtreeRangeQueryTest main = new SpatialWebRDD_QPtreeRangeQueryTest();
		
		// The arguments run from appName to sampleRatio as in init, followed by word at args[10]
		// and storagelevel at args[11]. outputPath is args[12] when there are 13 arguments and
		// empty when there are 12.
		if(args.length == 12){
			System.out.println("args = 12");
			
			main.init(args[0], args[1], Integer.parseInt(args[2]), args[3], 
					args[4], Integer.parseInt(args[5]), Float.parseFloat(args[6]), Integer.parseInt(args[7]),Integer.parseInt(args[8]),Float.parseFloat(args[9]),args[10],args[11],"");		
			try {
				main.testSpatialRangeQuery();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}else if(args.length == 13){
			System.out.println("args = 13");
			
			main.init(args[0], args[1], Integer.parseInt(args[2]), args[3], 
					args[4], Integer.parseInt(args[5]), Float.parseFloat(args[6]), Integer.parseInt(args[7]),Integer.parseInt(args[8]),Float.parseFloat(args[9]),args[10],args[11],args[12]);		

			try {
				main.testSpatialRangeQuery();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}else{
			// Any other argument count only prints this line.
			System.out.println("please input parameter :appName, inputfilelocation, offset, splitter, gridType, numpartition, multiple_partition, blockSize, sampleRatio, outputPath" );
		}
		
		
	}
	
}
