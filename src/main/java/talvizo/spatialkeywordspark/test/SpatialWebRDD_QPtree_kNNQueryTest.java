/*
 * Benchmarks a keyword-aware k-nearest-neighbour query on Spark over a spatial RDD indexed with
 * QPTREE, and writes its timings to a text file named after the application. main parses 12 or 13
 * arguments into init. init stores the settings, opens the log and builds a
 * SpatialWebSparkQueryTest that supplies the Spark context and the spatial RDD.
 * testSpatialKnnQuery indexes the RDD and logs the sum, average, min and max of the index sizes.
 * It then runs QPtree_BkQ for each K value and each of ten fixed points, and writes K, the result
 * count and the elapsed milliseconds for each query; init must run before it, and it closes the
 * Spark context and the log when it ends.
 */
package talvizo.spatialkeywordspark.test;

import talvizo.qptree.patriciatrie.WordPoint;
import talvizo.spatialkeywordspark.SpatialWebSparkQueryTest;
import talvizo.spatialkeywordspark.TestResult;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.spatialkeywordspark.spatialOperator.SpatialWebObjectQuerys;
import talvizo.sspark.srdd.SpatialRDD;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;

import scala.Tuple2;

public class SpatialWebRDD_QPtree_kNNQueryTest  {
    public static JavaSparkContext sc;
    static String appName; 
    boolean isinput =false;
    double distance;
    
    /**
     * Result log opened in init and closed at the end of testSpatialKnnQuery; every write in
     * between goes to appName plus ".txt".
     */
    TestResult file ;
    
    long start_time;
    long end_time;
    
    int repeat_count;
    
    /**
     * Owns the Spark context and the loaded spatial RDD; it is built by spatialContextInit from
     * the fields set in init, so those fields must be assigned first.
     */
    SpatialWebSparkQueryTest swt;
    
    
    int numpartition;
    float multiple_partition;
    String inputfilelocation;
    int offset ;
    String splitter;
    String gridType;
    String outputPath;
    
    float sampleRatio ;
    int blockSize ;
    
    String queryword;
    
    String storagelevel;
    
    
    
    
    /**
     * Copies the arguments into fields, then opens the log and builds the query context;
     * spatialContextInit reads these fields, so they must be assigned before it is called.
     */
    public void init(String appname, String inputfilelocation,int offset,String splitter,String gridType, int numpartition,float multiple_partition, int repeat_count,int blockSize,float sampleRatio,String word,String storagelevel,String outputPath){
        
        this.appName=appname;
        this.repeat_count = repeat_count;
        this.numpartition=numpartition;
        this.multiple_partition=multiple_partition;
        this.inputfilelocation =inputfilelocation;
        this.offset = offset;
        this.splitter =splitter;
        this.gridType = gridType;
        this.outputPath = outputPath;
        this.sampleRatio = sampleRatio;
        this.blockSize = blockSize;
        this.queryword = word;
        this.storagelevel = storagelevel;
       
        // An IOException here ends init before the spatial context is set up.
        try {
            file = new TestResult(appName+".txt");
			file.openFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
                
        spatialContextInit();
        
    }
    
      
    /**
     * Creates a new SpatialWebSparkQueryTest from the stored settings; outputPath is the empty
     * string when main received 12 arguments.
     */
    public void spatialContextInit() {
        
        swt =  new SpatialWebSparkQueryTest();
        
        swt.init(appName,inputfilelocation,offset,splitter,gridType,numpartition,multiple_partition,blockSize,sampleRatio,outputPath);
    }
   
    
    public void testSpatialKnnQuery() throws Exception {
        
        start_time = System.currentTimeMillis();
        
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        String startString = formatter.format(now);
        
        //init end
        
        now = new Date();
        end_time = System.currentTimeMillis();
         
        String endString = formatter.format(now);
         
        // Each run begins with a line holding a start timestamp, an end timestamp in
        // yyyyMMdd_HH_mm_ss form and their difference in milliseconds, separated by tabs.
        file.newLine();
        file.write(startString+"\t");
        file.write(endString+"\t");
        file.write((end_time -start_time)+"\n");
        
        System.out.println(inputfilelocation);
        
       
        SpatialRDD swRDD = swt.getSpatialRDD();
        // Indexes the RDD with QPTREE at the named storage level before its index sizes are read
        // below.
        swRDD.setIndexedRDD("QPTREE",storagelevel);
         //指标统计
        JavaPairRDD<Integer, Long> indexSize = swRDD.getIndexedSize();
        List<Tuple2<Integer,Long>> tu = indexSize.collect();
        long grid_size_average =0;
        long grid_size_sum =0;
        // Sentinel starting values, so the first size read replaces both; with sizes 3, 5 and 7
        // the loop ends with sum 15, min 3 and max 7.
        long grid_size_min = Long.MAX_VALUE;
        long grid_size_max = Long.MIN_VALUE;
        for(int i=0;i<tu.size();i++){
            Tuple2<Integer,Long> size = tu.get(i);
            long value = size._2();
            grid_size_sum+= value;
            if (value < grid_size_min)
                grid_size_min=value;
            if (value > grid_size_max)
                grid_size_max=value;
        }
        // Integer division truncates, so sizes 3 and 4 give average 3, and an empty list throws
        // ArithmeticException here.
        grid_size_average = grid_size_sum/tu.size();
        file.write("grid value, value\n");
        file.write("sum,"+grid_size_sum+"\n");
        file.write("average,"+grid_size_average+"\n");
        file.write("min,"+grid_size_min+"\n");
        file.write("max,"+grid_size_max+"\n");
        
        
        GeometryFactory geomFact = new GeometryFactory();
        
        // Ten fixed query points; every K value below is run against each of them in this order.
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
        
        
        file.write("%, result_no, cantains_cells, time, numpartition\n");
        
        String[] testwords =new String[1];
        testwords[0] = queryword;
        
        
        // K values tried in order; 10 appears twice, so that K makes two full passes over the
        // points.
        int[] valueofK = new int[6];
        valueofK[0] = 10;
        valueofK[1] = 10;
        valueofK[2] = 20;
        valueofK[3] = 30;
        valueofK[4] = 40;
        valueofK[5] = 50;
        
        
        // Only one word is tested, so six K values and ten points give 60 queries, each logged as
        // one row.
        for(int m=0; m<testwords.length; m++){
        
        	file.write("word = "+testwords[m]+"\n");
            
        	for(int k=0; k<valueofK.length;k++){
        		
        		for(int i=0;i<points.length;i++){
        	    	
                    
                    // The timed span for a row covers the QPtree_BkQ call, both Spark actions and
                    // the filling of the queue, but not the index statistics above.
                    long query_starttime = System.currentTimeMillis();
                    
                    SpatialWebObject swo = new SpatialWebObject(points[i], testwords[m]);
                    System.out.println(swo.toString());
                    JavaRDD<WordPoint> result = SpatialWebObjectQuerys.QPtree_BkQ(swt.getSparkContext(),swRDD,swo,valueofK[k]);
                    // count and collect are separate Spark actions on the same RDD, and both fall
                    // inside the timed span.
                    long filteruse = result.count();
                    List<WordPoint> result2 = result.collect();
                    
                    // 将检索到的结果排序
                    WordPoint queryData = new WordPoint(-1,-1,swo.getCentroidX(),swo.getCentroidY(),swo.getStringWords());
                    // Orders results by weight in ascending order, so a PriorityQueue of them has
                    // the smallest distance to queryData at its head; NaN weights compare as
                    // equal.
                    class WeightedWordPoint implements Comparable<WeightedWordPoint> {
                        public WordPoint swo;
                        double weight;
                        public WeightedWordPoint(WordPoint swo, double distance) {
                            this.swo = swo;
                            this.weight = distance;
                        }
                        @Override
                        public int compareTo(WeightedWordPoint o) {
                            if (weight > o.weight)
                                return 1;
                            if (weight < o.weight)
                                return -1;
                            return 0;
                        }
                    }
                    PriorityQueue<WeightedWordPoint> queue = new PriorityQueue<>();
                    for (WordPoint resultswo:result2) {
                        // Weights each collected point by WordPoint.distance against queryData,
                        // which carries the query's centroid and words.
                        queue.offer(new WeightedWordPoint(resultswo, resultswo.distance(queryData)));
                    }
                    
                    long query_endtime = System.currentTimeMillis();
                    
                    // Row fields are K, the result count and the elapsed milliseconds, each
                    // followed by a comma.
                    file.write(valueofK[k]+", ");
                    file.write(filteruse+", ");
                    file.write((query_endtime -query_starttime)+", ");
                    
                    file.newLine();
                 
        		}
            }
            
        }
        
        
        
        // Releases the RDD before the Spark context is stopped; the log is closed last, after
        // every row has been written.
        swRDD.unpersist();
        swRDD = null;
        swt.closeSparkContext();
        
        System.gc();
        file.fileClose();
        
    }

    
    
    
    /**
     * Exactly 12 or 13 arguments run the test, in this order: appName, input location, offset,
     * splitter, grid type, partition count, partition multiple, repeat count, block size, sample
     * ratio, query word, storage level, and with 13 the output path. 12 arguments pass an empty
     * output path, and any other count only prints a usage line. Number parse errors escape main,
     * while exceptions from the test are printed.
     */
    public static void main(String[] args) {
        
        SpatialWebRDD_QPtree_kNNQueryTest main= new SpatialWebRDD_QPtree_kNNQueryTest();
        if(args.length==12){
            System.out.println("args = 12");
            main.init(args[0], args[1], Integer.parseInt(args[2]),args[3],args[4],Integer.parseInt(args[5]),Float.parseFloat(args[6]),Integer.parseInt(args[7]),Integer.parseInt(args[8]),Float.parseFloat(args[9]),args[10],args[11],"");
             try {
	            main.testSpatialKnnQuery();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
        }else if(args.length==13){
            System.out.println("args = 13");
            main.init(args[0], args[1], Integer.parseInt(args[2]),args[3],args[4],Integer.parseInt(args[5]),Float.parseFloat(args[6]),Integer.parseInt(args[7]),Integer.parseInt(args[8]),Float.parseFloat(args[9]),args[10],args[11],args[12]);
            try {
                main.testSpatialKnnQuery();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            System.out.println("please input parameter :appName, inputfilelocation, offset, splitter, gridType, numpartition, multiple_partition, blockSize, sampleRatio, outputPath");
            
        }
      
    }
}
