/*
 * Benchmarks keyword-only queries on Spark. init builds a SparkQueryTest and opens a result file.
 * testSpatialKeywordQuery then times loading the shared RDD and runs WordQuery with one to five
 * keywords, writing one comma-separated row per query. init must be called before the test,
 * because the test reads the sqt and file fields that init sets. At the end the test closes the
 * file and tears down the SparkQueryTest.
 */
package talvizo.spark.sparktest;

import talvizo.spatialkeywordspark.TestResult;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.spatialkeywordspark.sparkOperator.SparkQuerys;

import com.vividsolutions.jts.geom.Envelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.spark.api.java.JavaSparkContext;

public class SparkKeywordQueryTest {
	public static JavaSparkContext sc;
	static InputStream input;
	boolean isinput = false;
	String appName;
	TestResult file;
	long start_time;
	long end_time;
	int repeat_count;
	SparkQueryTest sqt;
	
	/**
	 * Builds the shared SparkQueryTest and opens the result file named appName plus ".txt". An
	 * IOException is rethrown unchecked.
	 */
	public void init(String appname, String inputfilelocation, int offset, String splitter, String gridType, int numpartition, int repeat_count, String outputPath){
		this.appName = appname;
		this.sqt = new SparkQueryTest();
		this.sqt.init(appname, inputfilelocation, offset, splitter, gridType, numpartition, repeat_count, outputPath);
		this.repeat_count = repeat_count;

		try {
			file=new TestResult(appName+".txt");
			file.openFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	public void testSpatialKeywordQuery() throws Exception
	{
		// The timed span holds only fetching the RDD from sqt; its start, end and elapsed
		// milliseconds form the file's first line.
		start_time = System.currentTimeMillis();
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");// 设置日期格式
		String startString = formatter.format(now);
		//----------------------------  Do anything between start_time and end_time ---------------------------------------------------------------
		SparkRDD srdd=this.sqt.getSparkRDD();
		Envelope queryEnvelope=null;

		now = new Date();
		end_time = System.currentTimeMillis();
		String endString = formatter.format(now);
		//----------------------------------------------------------------
		file.write(startString+",");
		file.write(endString+",");
		file.write(end_time-start_time+"\n");
		System.out.println(start_time);
		System.out.println(end_time);
		System.out.println(end_time-start_time);
		// JTS Envelope takes x1, x2, y1, y2, so this box spans x from -166 to 175 and y from -40
		// to 80.
		Envelope maxBoundary=new Envelope(-166,175,-40,80);
		String[] keys={"lol", "love", "good", "time", "day"};
		// Pass i uses the first i keywords, e.g. i=3 queries lol, love, good; only the copy below
		// belongs to the inner loop, and the rest runs once per pass.
		for(int i=1;i<=keys.length;i++)
		{
			String[] words=new String[i];
			for(int k=0;k<words.length;k++)
				words[k]=keys[k];
				// WordQuery takes only the words; this envelope fills the row's first four fields.
				queryEnvelope=this.sqt.getQueryEnvelope(maxBoundary, 0.1);
				long query_starttime = System.currentTimeMillis();
				// collect pulls every match to the driver, so the timed span covers the whole
				// Spark job plus the transfer.
				List<SpatialWebObject> result= SparkQuerys.WordQuery(srdd, words).getRawRDD().collect();
				long query_endtime = System.currentTimeMillis();
				System.out.println("result size : "+result.size());
				file.write(queryEnvelope.getMinX()+",");
				file.write(queryEnvelope.getMinY()+",");
				file.write(queryEnvelope.getMaxX()+",");
				file.write(queryEnvelope.getMaxY()+",");
				file.write(words.length+",");
				file.write(result.size()+",");
				file.write(query_starttime+",");
				file.write(query_endtime+",");
				file.write((query_endtime-query_starttime)+",");
				// Each row ends with a trailing comma before the line break.
				file.newLine();
		}
		file.fileClose();
		sqt.TearDown();
	}
	
	/**
	 * actual function entry
	 * @param args argument list
	 */

	public static void main(String[] args) {
		SparkKeywordQueryTest main = new SparkKeywordQueryTest();
		// Seven arguments leave the output path empty, and an eighth supplies it. Integer.parseInt
		// runs outside the try, so a non-numeric offset, partition count or repeat count ends main
		// with a NumberFormatException.
		if (args.length == 7) {
			System.out.println("args = 7");
			main.init(args[0], args[1], Integer.parseInt(args[2]), args[3],
					args[4], Integer.parseInt(args[5]),
					Integer.parseInt(args[6]),"");
			try {
				main.testSpatialKeywordQuery();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (args.length == 8) {
			System.out.println("args = 8");
			main.init(args[0], args[1], Integer.parseInt(args[2]), args[3],
					args[4], Integer.parseInt(args[5]),
					Integer.parseInt(args[6]), args[7]);
			try {
				main.testSpatialKeywordQuery();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out
					.println("AppName please input parameter : file(location and filename) offset  splitter  gridtype  numpartition  repeat_count  outputfilepath");
		}
	}

	
}
