/*
 * Benchmarks grid-based range queries over a SpatialRDD indexed as "STRTREE" and writes one
 * tab-separated row per query to appName.txt. main passes the command line to init, which stores
 * the settings, opens the result file and builds a SpatialWebSparkQueryTest helper.
 * testSpatialRangeQuery then loads the RDD through that helper and builds its index. For each
 * query size it runs repeat_count queries around fixed centres. init must run first, since it
 * creates both file and swt.
 */
package talvizo.spatialkeywordspark.test;

import talvizo.spatialkeywordspark.SpatialWebSparkQueryTest;
import talvizo.spatialkeywordspark.TestResult;
import talvizo.spatialkeywordspark.geometryObjects.Cell;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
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
import java.util.Random;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;

public class SpatialRDD_BSPRangeQueryTest {
	
	public static JavaSparkContext sc;
	
	/**
	 * Static, so every instance shares it; init sets it, and it names both the result file and the
	 * application handed to the helper.
	 */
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
	
	/**
	 * Owns the Spark context and the loaded data; this class gets the RDD, each query envelope and
	 * the context for each query from it.
	 */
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
	String storage;

	//set parameter
	public void init(String appname,String inputfilelocation, int offset,String splitter,
			   	     String gridType,int numpartition,float multiple_partition,int repeat_count, int blockSize, float sampleRatio, String storage, String outputPath){
		 
		// The settings are stored before spatialContextInit runs, because that call reads them
		// back from these fields.
		SpatialRDD_BSPRangeQueryTest.appName = appname;
		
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
		
		this.storage = storage;
		
		// If the result file cannot be opened, init stops with the error.
		try {
			file = new TestResult(appName + ".txt");
			file.openFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
		// Runs only after the file has opened, so a failure to open means no Spark helper is
		// built.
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
        
        // Header row: formatted start, formatted end and their difference in ms, all taken before
        // any query runs.
        file.newLine();
        file.write(startString + "\t");
        file.write(endString + "\t");
        file.write(end_time - start_time + "\n");
        
		// Paired by index with ranges_string, so both arrays must keep the same length; 0.0001/10
		// is 0.00001, labelled 0.001%.
		double[] ranges = new double[]{ 0.0001/10,0.0001/10,0.0001,0.001,0.01,0.1};
		
		String[] ranges_string = new String[]{"0.001%","0.001%","0.01%","0.1%","1%","10%"};
		
        System.out.println(inputfilelocation);
        
		SpatialRDD swRDD = swt.getSpatialRDD(); 
		
		Envelope maxEnvelope = swRDD.getEnvelope(); //原始数据范围
		// The index must exist before the loop, because every query below reads swRDD through it.
		swRDD.setIndexedRDD("STRTREE",storage);
		
		List<SpatialWebObject> sample = swRDD.getSample();
		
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
 
		for (int i = 0; i <ranges.length ; i++) {
				
			System.out.println(ranges_string[i]);
			
				// points holds ten entries, so a repeat_count above 10 starts again at the first.
				for (int k = 0; k < repeat_count ; k++) {
					
					Random r = new Random();
					// sample must be non-empty: nextInt throws IllegalArgumentException for a
					// bound of zero.
					r.nextInt(sample.size());
					
					long query_starttime = System.currentTimeMillis();
					
					// The last argument is the square root of the range, so 0.01 (1%) passes 0.1
					// and 0.1 (10%) about 0.316.
					queryEnvelope = swt.getQueryEnvelope(maxEnvelope, points[k % points.length].getX(), points[k % points.length].getY(), Math.sqrt(ranges[i]));
					ArrayList<Cell> cell_list = swRDD.grids;
					int contains_cells = 0;
					// Counts the grid cells of swRDD whose bounds intersect the box; the count is
					// only logged and written and does not feed the query.
					for (int l = 0; l < cell_list.size(); l++) {
						if (cell_list.get(l).intersects(queryEnvelope)) {
							contains_cells ++;
						}
					}	
					System.out.println("contains cell : " + contains_cells);
					System.out.println("queryEnvelope : " + queryEnvelope.toString());
				
				
					
					JavaRDD<SpatialWebObject> result = SpatialWebObjectQuerys.SpatialRangeQueryUsingGrid(swt.getSparkContext(), swRDD, queryEnvelope);
					// The RDD is lazy, so the query runs only at count(), and the end stamp
					// follows it so that the timing covers that work.
					long filteruse = result.count();
					
					System.out.println("result : " +  filteruse);
					
					long query_endtime = System.currentTimeMillis();
					long save_end_time = System.currentTimeMillis();
					
					System.out.println(ranges_string[i] + "\tresult : " +  filteruse);
					
					// Row: label, result count, intersecting cells, start ms, end ms, query ms, ms
					// to save_end_time, numpartition.
					file.write(ranges_string[i] + "\t");
					file.write(filteruse + "\t");
					file.write(contains_cells + "\t");
					file.write(query_starttime + "\t");
					file.write(query_endtime + "\t");
					file.write(query_endtime - query_starttime + "\t");
					file.write(save_end_time - query_starttime + "\t");
					file.write(numpartition + "\t");
					file.newLine();
			}
		}
	
		// Cached data is released while the context is still open, and the file is closed only
		// after every row is written.
		swRDD.unpersist();
		swRDD = null;
		swt.closeSparkContext();
		System.gc();
		file.fileClose();
		
	}
	
	
	public static void main(String[] args) {
		
		SpatialRDD_BSPRangeQueryTest main = new SpatialRDD_BSPRangeQueryTest();
		
		// With 11 arguments outputPath is empty and with 12 it is args[11]. A bad number throws
		// NumberFormatException out of main, because only the test call sits inside try.
		if(args.length == 11){
			System.out.println("args = 11");
			
			main.init(args[0], args[1], Integer.parseInt(args[2]), args[3], 
					args[4], Integer.parseInt(args[5]), Float.parseFloat(args[6]), Integer.parseInt(args[7]),Integer.parseInt(args[8]),Float.parseFloat(args[9]),args[10],"");		
			try {
				main.testSpatialRangeQuery();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}else if(args.length == 12){
			System.out.println("args = 12");
			
			main.init(args[0], args[1], Integer.parseInt(args[2]), args[3], 
					args[4], Integer.parseInt(args[5]), Float.parseFloat(args[6]), Integer.parseInt(args[7]),Integer.parseInt(args[8]),Float.parseFloat(args[9]),args[10],args[11]);		

			try {
				main.testSpatialRangeQuery();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}else{
			// Any other argument count prints this line and runs nothing.
			System.out.println("please input parameter :appName, inputfilelocation, offset, splitter, gridType, numpartition, multiple_partition, blockSize, sampleRatio, outputPath" );
		}
		
		
	}
	
}
