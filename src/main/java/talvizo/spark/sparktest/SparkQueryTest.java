package talvizo.spark.sparktest;

import talvizo.spatialkeywordspark.SpatialWebSparkQueryTest;

/**
 * Starts one Spark context for the spark.sparktest drivers and reads their input into a SparkRDD.
 */
public class SparkQueryTest extends SpatialWebSparkQueryTest {

	SparkRDD sparkRDD;

	public void init(String appname,String file,int offset,String splitter,String gridType,int numpartition,int repeat_count,String outputPath){
		init(appname, file, offset, splitter, gridType, numpartition, 1, 0, 0, outputPath);
		initSpark(appname);
		sparkRDD = new SparkRDD(sc, file, offset, splitter);
	}

	public SparkRDD getSparkRDD() {
		return sparkRDD;
	}
}
