package talvizo.spatialkeywordspark.test;

import talvizo.spatialkeywordspark.SpatialWebSparkQueryTest;
import talvizo.spatialkeywordspark.TestResult;

import java.io.IOException;

import org.apache.spark.api.java.JavaSparkContext;

/**
 * Sets up the same test parameters, result file and spatial context as the query tests without
 * running a query, and exposes the context through a getter.
 */
public class WebClassTest {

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

        // The IOException is only printed, so init still goes on to build the spatial context when
        // the result file could not be opened.
        try {
            this.file = new TestResult(this.appName + ".txt");
            this.file.openFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Must run after all fields above are set, because spatialContextInit reads them.
        spatialContextInit();

    }

    public void spatialContextInit() {
        this.swt = new SpatialWebSparkQueryTest();
        this.swt.init(this.appName, this.inputfilelocation, this.offset, this.splitter, this.gridType, this.numpartition, this.multiple_partition, this.blockSize, this.sampleRatio, this.outputPath);

    }


    /**
     * Returns null until init has run, because only spatialContextInit assigns swt.
     */
    public SpatialWebSparkQueryTest getSpatialWebSparkQueryTest() {

        return swt;

    }


}
