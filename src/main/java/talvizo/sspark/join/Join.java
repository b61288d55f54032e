/*
 * Joins two SpatialRDDs by brute force: the left side is collected to the driver and captured by
 * the closure, and each right-side object is compared with every left object on the executors. A
 * right object is paired with the left objects whose envelopes contain its own, and the driver
 * collects the pairs and prints them with the total match count.
 */
package talvizo.sspark.join;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.sspark.srdd.SpatialRDD;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.PairFlatMapFunction;

import scala.Tuple2;

public class Join implements Serializable{
	public void joinQuery(JavaSparkContext sc,SpatialRDD leftrdd,SpatialRDD rightrdd,double distance){
		JavaRDD<SpatialWebObject> left = leftrdd.getRawSpatialWebRDD();
		JavaRDD<SpatialWebObject> right = rightrdd.getRawSpatialWebRDD();
		
		// The whole left side must fit in driver memory, and this list travels inside the
		// serialized closure to the executors.
		final List<SpatialWebObject> left_array = left.collect();
		
		
		JavaPairRDD<SpatialWebObject,Iterable<SpatialWebObject>> result = right.flatMapToPair(new PairFlatMapFunction<SpatialWebObject, SpatialWebObject, Iterable<SpatialWebObject>>(){

			@Override
			public Iterator<Tuple2<SpatialWebObject, Iterable<SpatialWebObject>>> call(SpatialWebObject swo) throws Exception {
				ArrayList<Tuple2<SpatialWebObject, Iterable<SpatialWebObject>>> resultArray = new ArrayList<Tuple2<SpatialWebObject,Iterable<SpatialWebObject>>>();
				ArrayList<SpatialWebObject> little_result = new ArrayList<SpatialWebObject>();
				for(int i= 0;i<left_array.size();i++)
				{
					SpatialWebObject obj = left_array.get(i);
					// The left envelope must enclose the right one: a left box [0,2]x[0,2] matches
					// a right point at (1,1), but a left point never matches a larger right box.
					if(obj.getEnvelope().contains(swo.getEnvelope()))
						little_result.add(obj);
				}
				// Unlike the indexed join, every right object emits a pair, even when its match
				// list is empty.
				resultArray.add(new Tuple2<SpatialWebObject, Iterable<SpatialWebObject>>(swo, little_result));
				return resultArray.iterator();
			}
			
		});
		
		List<Tuple2<SpatialWebObject, Iterable<SpatialWebObject>>> result_list = result.collect();
		int count = 0;
		for(Tuple2<SpatialWebObject, Iterable<SpatialWebObject>> obj:result_list){
			System.out.println("key : "+obj._1().toString());
			Iterator<SpatialWebObject> obj2 = obj._2().iterator();
			while(obj2.hasNext()){
				count ++;
				System.out.println(obj2.next().toString());
			}
		}
		System.out.println(count);
		
	}
	
	public static void main(String[] args) {
		// No master is set here, so it must come from the launch configuration.
		SparkConf conf = new SparkConf().setAppName("org.jointest");
		JavaSparkContext context = new JavaSparkContext(conf);
		SpatialRDD right = new SpatialRDD(context,args[0],4,"spatialwebobject",10);
		SpatialRDD left_origin = new SpatialRDD(context,args[0],4,"spatialwebobject",10);
		List<SpatialWebObject> testData = left_origin.getRawSpatialWebRDD().take(3);
		for (SpatialWebObject swo:testData){
			System.out.println(swo.toString());
		}
		// The full dataset is passed as leftrdd and collected, while this three-object RDD is the
		// side scanned against it.
		SpatialRDD left = new SpatialRDD(context, testData);
		Join join = new Join();
		join.joinQuery(context, right, left, 0.05);
	}
	
	
	

	
}
