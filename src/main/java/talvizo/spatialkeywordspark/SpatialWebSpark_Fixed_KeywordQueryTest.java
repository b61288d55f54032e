/*
 * Runs a timed benchmark of keyword queries on a fixed-boundary spatial-web RDD and writes the
 * timings to a text file. init opens the result file, stores the settings in a
 * SpatialWebSparkQueryTest helper and starts its Spark context. testSpatialKeywordQuery builds the
 * RDD and records that setup time, then queries with the first one to five words of a fixed list
 * and writes one row per query. It ends by closing the file and stopping the context.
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

public class SpatialWebSpark_Fixed_KeywordQueryTest {
	public static JavaSparkContext sc;

	 static String appName;
	boolean isinput = false;

	double distance;

	TestResult file;

	long start_time;
	long end_time;
	int repeat_count;
	int blockSize;
	int multiple_partition;


	SpatialWebSparkQueryTest swt;

	/**
	 * multiple_partition is an int that widens to the helper's float parameter.
	 */
	public void init(String appname,String inputfilelocation,int offset,String splitter,String gridType,int numpartition,int multiple_partition,int repeat_count,int blockSize,float sampleRatio,String outputPath) {

		appName=appname;
		
		this.repeat_count=repeat_count;
		this.blockSize=blockSize;
		
		
		// The file opens first, then the helper stores the settings; initSpark has to follow
		// helper.init because it reads the app name stored there.
		try {
			file=new TestResult(appName+".txt");
			file.openFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
		swt=new SpatialWebSparkQueryTest();
		swt.init(appName, inputfilelocation, offset, splitter, gridType, numpartition, multiple_partition, blockSize,sampleRatio, outputPath);
		swt.initSpark(appName);
	}

	public void testSpatialKeywordQuery() throws Exception {

		start_time = System.currentTimeMillis();

		Date now=new Date();
		SimpleDateFormat formatter= new SimpleDateFormat ("yyyyMMdd_HH_mm_ss");    
		String startString=formatter.format(now);
		// Building the RDD falls inside the timed setup span that is written as the header row.
		SpatialWebRDD_Fixedboundary swRDD = swt.getSpatialWebFixedRDD();

		Envelope mbr = swRDD.getEnvelope();
		
		System.out.println("minx : "+mbr.getMinX());
		System.out.println("maxx : "+mbr.getMaxX());
		System.out.println("miny : "+mbr.getMinY());
		System.out.println("maxy : "+mbr.getMaxY());
		
		Envelope queryEnvelope = null;

		now = new Date();

		end_time = System.currentTimeMillis();

		String endString=formatter.format(now);
		
		// A line break is written before the header row.
		file.newLine();
		file.write(startString+"\t");
		file.write(endString+"\t");
		file.write((end_time - start_time)+"\n");
		
		System.out.println(start_time);
		System.out.println(end_time);
		
		System.out.println(end_time - start_time);

		// K keyword query test
		

		String[] keys={"lol","love","good","time","day"};
		// i runs from 1 to 5, giving {lol}, then {lol, love}, and so on up to all five words.
		for(int i=1;i<=keys.length;i++){
			
		String[] words=new String[i];
			for(int k=0;k<words.length;k++){
				words[k]=keys[k];
			}
				// initQueryEnvelope
				queryEnvelope = swt.getQueryEnvelope(mbr,0.1);
				
				long query_starttime = System.currentTimeMillis();
				// collect() pulls every match to the driver, so the timing includes both the Spark
				// job and the transfer.
				List<SpatialWebObject> result = SpatialWebObjectQuerys.WordQuery(swRDD, words).getRawSpatialWebRDD().collect();
				long query_endtime = System.currentTimeMillis();
				
				System.out.println("result size : " + result.size());  
				
				// Row columns: minx, miny, maxx, maxy, number of words, result size, start ms, end
				// ms and elapsed ms.
				file.write(queryEnvelope.getMinX() + "\t");
				file.write(queryEnvelope.getMinY() + "\t");
				file.write(queryEnvelope.getMaxX() + "\t");
				file.write(queryEnvelope.getMaxY() + "\t");
				file.write(words.length + "\t");
				file.write(result.size() + "\t");
				file.write(query_starttime + "\t");
				file.write(query_endtime + "\t");
				file.write((query_endtime - query_starttime)+"\t");
				file.newLine();

		}


		file.fileClose();
		// The static TearDown is called through the instance and stops the shared context.
		swt.TearDown();


	}



	/**
	 * Ten arguments leave outputPath empty and eleven pass args[10]; any other count prints the
	 * usage. Parse errors in init escape main, while test failures are only printed.
	 */
	public static void main(String[] args) {
		SpatialWebSpark_Fixed_KeywordQueryTest main = new SpatialWebSpark_Fixed_KeywordQueryTest();

		if (args.length == 10) {
			System.out.println("args = 10");
			main.init(args[0], args[1], Integer.parseInt(args[2]), args[3], args[4], Integer.parseInt(args[5]), Integer.parseInt(args[6]), Integer.parseInt(args[7]), Integer.parseInt(args[8]),Float.parseFloat(args[9]),"");
			try {
				main.testSpatialKeywordQuery();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if(args.length == 11){
				System.out.println("args = 11");
				main.init(args[0], args[1], Integer.parseInt(args[2]), args[3], args[4], Integer.parseInt(args[5]), Integer.parseInt(args[6]), Integer.parseInt(args[7]), Integer.parseInt(args[8]),Float.parseFloat(args[9]),args[10]);
				try {
					main.testSpatialKeywordQuery();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				System.out.println("please input parameter : AppName  file(location and filename) offset  splitter  gridtype  numpartition  repeat_count  outputfilepath");
			}
				
		}
	}



}
