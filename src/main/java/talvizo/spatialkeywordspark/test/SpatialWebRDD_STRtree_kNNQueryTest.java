/*
 * Benchmarks k-nearest-neighbour keyword queries on a Spark spatial RDD indexed with an STR-tree
 * and writes timings to a text result file. main parses the arguments into init, which stores them
 * in fields, opens the result file and builds the SpatialWebSparkQueryTest context.
 * testSpatialKnnQuery needs both, so it must run after init. It indexes the RDD and logs
 * per-partition index size statistics. Then, for every word, k value and fixed centre point, it
 * runs Rtree_BkQ, collects the results into a distance-ordered priority queue and logs k, the
 * result count and the elapsed time, before releasing the RDD, the Spark context and the file.
 */
package talvizo.spatialkeywordspark.test;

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
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;

import scala.Tuple2;

public class SpatialWebRDD_STRtree_kNNQueryTest {

    /**
     * Static, so every instance shares the last name given to init, even though init assigns it
     * through this.
     */
    static String appName;//name of the application
    public static JavaSparkContext sc;
    boolean isinput = false;
    double distance;
    TestResult file;
    long start_time;
    long end_time;
    int repeat_count;

    SpatialWebSparkQueryTest swt;//spark and geometry context
    int numpartition;//partition number
    float multiple_partition;
    String inputfilelocation;//input data set location
    int offset;//location of geometry objects in the input data set
    String splitter;//splitter between attributes in the input data set
    String gridType;
    String outputPath;
    float sampleRatio;//sample ratio of the input data set
    int blockSize;
    String queryword;
    String storagelevel;//storage level of the index

    /**
     * Stores the test parameters, opens the result file and initialises the spatial context.
     */
    public void init(String appname, String inputfilelocation, int offset, String splitter,
                     String gridType, int numpartition, float multiple_partition, int repeat_count, int blockSize,
                     float sampleRatio, String word, String storagelevel, String outputPath) {

        this.appName = appname;//name of the application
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

        // An IOException here ends init before the spatial context is set up.
        try {
            // The result file is named after the application plus .txt, and openFile has to
            // succeed before the test method writes to it.
            this.file = new TestResult(this.appName + ".txt");
            this.file.openFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // Runs last so the context is built from every field assigned above.
        spatialContextInit();

    }

    public void spatialContextInit() {
        this.swt = new SpatialWebSparkQueryTest();
        // storagelevel, queryword and repeat_count are not handed to the context; this class keeps
        // them.
        this.swt.init(this.appName, this.inputfilelocation, this.offset, this.splitter, this.gridType, this.numpartition, this.multiple_partition, this.blockSize, this.sampleRatio, this.outputPath);

    }


    /**
     * Test kNN query
     * @throws Exception
     */
    public void testSpatialKnnQuery() throws Exception {
        start_time = System.currentTimeMillis();

        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
        //start time
        String startString = formatter.format(now);


        // No work runs between the two stamps, so the first logged line shows nearly the same time
        // twice and an elapsed time near zero milliseconds.
        now = new Date();
        end_time = System.currentTimeMillis();
        //end time
        String endString = formatter.format(now);


        file.newLine();
        file.write(startString + '\t');
        file.write(endString + '\t');
        file.write(end_time - start_time + "\n");



        System.out.println(this.inputfilelocation);

        SpatialRDD swRDD = swt.getSpatialRDD();

        // Must come before getIndexedSize, which reads the indexed RDD that this call builds.
        swRDD.setIndexedRDD("STRTREE", this.storagelevel);//build the STR-tree index
        JavaPairRDD<Integer, Long> indexSize = swRDD.getIndexedSize();

        //compute the summary of partitions (statics)
        List<Tuple2<Integer, Long>> tu = indexSize.collect();
        long grid_size_average = 0;
        long grid_size_sum = 0;
        // Min starts at Long.MAX_VALUE and max at Long.MIN_VALUE, so the first size replaces both.
        long grid_size_min = Long.MAX_VALUE;
        long grid_size_max = Long.MIN_VALUE;

        for (int i = 0; i < tu.size(); i++) {
            Tuple2<Integer, Long> size = tu.get(i);
            long value = size._2();
            grid_size_sum = grid_size_sum + value;

            if (value < grid_size_min) {
                grid_size_min = value;
            }

            if (value > grid_size_max) {
                grid_size_max = value;
            }
        }
        // Integer division truncates: sizes 5, 6 and 6 give sum 17 and average 5. An empty tu
        // throws ArithmeticException here, before any statistic is written.
        grid_size_average = grid_size_sum / tu.size();

        file.write("grid value, value" + '\n');
        file.write("sum," + grid_size_sum + '\n');
        file.write("average," + grid_size_average + '\n');
        file.write("min," + grid_size_min + '\n');
        file.write("max," + grid_size_max + '\n');


        //search center points for the test
        GeometryFactory geomFact = new GeometryFactory();
        Point p1 = geomFact.createPoint(new Coordinate(-100.45317879, 31.43130808));
        Point p2 = geomFact.createPoint(new Coordinate(-76.89855204, 39.21039391));
        Point p3 = geomFact.createPoint(new Coordinate(-95.91308959, 36.12070368));
        Point p4 = geomFact.createPoint(new Coordinate(-92.28858208, 30.72186931));
        Point p5 = geomFact.createPoint(new Coordinate(-61.724476, 16.0023041));

        Point p6 = geomFact.createPoint(new Coordinate(-92.49511823, 43.96933587));
        Point p7 = geomFact.createPoint(new Coordinate(-75.3119066, 39.92954215));
        Point p8 = geomFact.createPoint(new Coordinate(-81.59851972, 41.00628721));
        Point p9 = geomFact.createPoint(new Coordinate(-89.39030066, 43.07462855));

        Point p10 = geomFact.createPoint(new Coordinate(-85.18344611, 41.58284977));

        // Ten centres times six k values gives 60 query rows for each word.
        Point[] points = new Point[]{p1, p2, p3, p4, p5, p6, p7, p8, p9, p10};

        file.write("%, result_no, cantains_cells, time, numpartition" + '\n');

        String[] testwords = new String[1];
        testwords[0] = queryword;

        // 10 appears twice, so the smallest k gets two full passes over the ten points.
        int[] valueofK = new int[]{10, 10, 20, 30, 40, 50};

        for (int m = 0; m < testwords.length; m++) {
            file.write("word = " + testwords[m] + '\n');
            for (int k = 0; k < valueofK.length; k++) {
                for (int i = 0; i < points.length; i++) {
                    // The timer covers building the query object, printing it, the query, count,
                    // collect and filling the queue, so all of that lands in the logged time.
                    long query_starttime = System.currentTimeMillis();
                    // The query object pairs the centre point with the current word, and that pair
                    // is what Rtree_BkQ searches with.
                    SpatialWebObject swo = new SpatialWebObject(points[i], testwords[m]);
                    System.out.println(swo.toString());
                    JavaRDD<SpatialWebObject> result = SpatialWebObjectQuerys.Rtree_BkQ(swt.getSparkContext(), swRDD, swo, valueofK[k]);

                    // count and collect are two separate Spark actions on the same RDD, so the
                    // query lineage runs for each unless the RDD is cached.
                    long filteruse = result.count();
                    List<SpatialWebObject> result2 = result.collect();

                    //calculate Distance of result and swo
                    class WeightedSpatialWebObject implements Comparable<WeightedSpatialWebObject> {
                        public SpatialWebObject swo;
                        double weight;

                        public WeightedSpatialWebObject(SpatialWebObject swo, double distance) {
                            this.swo = swo;
                            this.weight = distance;
                        }

                        @Override
                        public int compareTo(WeightedSpatialWebObject o) {
                            return (this.weight > o.weight ? 1 : (this.weight < o.weight ? -1 : 0));
                        }
                    }

                    PriorityQueue<WeightedSpatialWebObject> queue = new PriorityQueue<WeightedSpatialWebObject>();
                    Iterator<SpatialWebObject> iterator = result2.iterator();

                    while (iterator.hasNext()) {
                        SpatialWebObject resultswo = iterator.next();
                        // Distance is measured from each result's geometry to the query point's
                        // geometry. This local variable shadows the field of the same name.
                        double distance = resultswo.getGeom().distance(swo.getGeom());
                        WeightedSpatialWebObject weightswo = new WeightedSpatialWebObject(resultswo, distance);
                        queue.offer(weightswo);
                    }

                    long query_endtime = System.currentTimeMillis();

                    // Each row holds k, the result count and the elapsed milliseconds, one row for
                    // each centre point.
                    file.write(valueofK[k] + ", ");
                    file.write(filteruse + ", ");
                    file.write((query_endtime - query_starttime) + ", ");
                    file.newLine();
                }
            }
        }

        // The RDD is unpersisted before the Spark context is closed, and the result file is closed
        // last.
        swRDD.unpersist();
        swRDD = null;

        swt.closeSparkContext();

        System.gc();

        file.fileClose();


    }


    public static void main(String[] args) {

        SpatialWebRDD_STRtree_kNNQueryTest main = new SpatialWebRDD_STRtree_kNNQueryTest();

        // With twelve arguments outputPath is empty, and with thirteen it comes from args[12].
        // Positions 7 to 11 are repeat_count, blockSize, sampleRatio, the query word and the
        // storage level.
        if (args.length == 12) {
            System.out.println("args = 12");
            main.init(args[0], args[1], Integer.parseInt(args[2]), args[3], args[4], Integer.parseInt(args[5]), Float.parseFloat(args[6]), Integer.parseInt(args[7]), Integer.parseInt(args[8]), Float.parseFloat(args[9]), args[10], args[11], "");
            try {
                main.testSpatialKnnQuery();
            } catch (Exception e) {
                // Failures inside the test are printed and main returns normally. Failures in
                // init, such as a NumberFormatException while parsing an argument, are not caught
                // here.
                e.printStackTrace();
            }

        } else if (args.length == 13) {
            System.out.println("args = 13");
            main.init(args[0], args[1], Integer.parseInt(args[2]), args[3], args[4], Integer.parseInt(args[5]), Float.parseFloat(args[6]), Integer.parseInt(args[7]), Integer.parseInt(args[8]), Float.parseFloat(args[9]), args[10], args[11], args[12]);
            try {
                main.testSpatialKnnQuery();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            System.out.println("please input parameter :appName, inputfilelocation, offset, splitter, gridType, numpartition, multiple_partition, blockSize, sampleRatio, outputPath");
        }


    }

}
