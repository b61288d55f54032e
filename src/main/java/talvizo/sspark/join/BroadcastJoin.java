/*
 * Joins two SpatialRDDs by collecting the left side to the driver, indexing its distance-expanded
 * envelopes in a JTS STRtree and broadcasting that tree, so each right-side object queries it on
 * the executors. A right object with candidates yields a pair of itself and those candidates; the
 * driver collects and prints the pairs and the total candidate count. main runs this locally on
 * four threads.
 */
package talvizo.sspark.join;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.sspark.srdd.SpatialRDD;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.strtree.STRtree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

public class BroadcastJoin implements Serializable{
	public void joinQueryUsingIndex(JavaSparkContext sc,SpatialRDD leftrdd,SpatialRDD rightrdd,double distance){
		List<SpatialWebObject> left = leftrdd.getRawSpatialWebRDD().collect();
		STRtree strtree = new STRtree();
		for(SpatialWebObject swo:left){
			Envelope env = swo.getEnvelope();
			// Growing each left envelope by distance turns the intersection test into a
			// within-distance window: with 0.05, a left point at (1,1) covers [0.95,1.05] on both
			// axes, so a right point at (1.03,0.98) matches. The window is square, not circular.
			env.expandBy(distance);
			strtree.insert(env, swo);
		}
		final Broadcast<STRtree> broadcast = sc.broadcast(strtree);
		JavaPairRDD<SpatialWebObject,Iterable<SpatialWebObject>> result = rightrdd.rawSpatialWebRDD.flatMapToPair(new PairFlatMapFunction<SpatialWebObject, SpatialWebObject, Iterable<SpatialWebObject>>(){
			@Override
			public Iterator<Tuple2<SpatialWebObject, Iterable<SpatialWebObject>>> call(SpatialWebObject swo) throws Exception {
				STRtree tree = broadcast.getValue();
				List<SpatialWebObject> queryresult = tree.query(swo.getEnvelope());
				ArrayList<Tuple2<SpatialWebObject, Iterable<SpatialWebObject>>> resultArray = new ArrayList<Tuple2<SpatialWebObject,Iterable<SpatialWebObject>>>();
				// Right objects without any candidate emit nothing, so they are absent from the
				// result.
				if(queryresult.size()>0){
					Tuple2<SpatialWebObject, Iterable<SpatialWebObject>> result = new Tuple2<SpatialWebObject, Iterable<SpatialWebObject>>(swo, queryresult);
					resultArray.add(result);
				}
				return resultArray.iterator();
			}
		});
		List<Tuple2<SpatialWebObject, Iterable<SpatialWebObject>>> collect = result.collect();
		int count = 0;
		for(Tuple2<SpatialWebObject, Iterable<SpatialWebObject>> obj:collect)
		{
			System.out.println("key : "+obj._1().toString());
			Iterator<SpatialWebObject> itr = obj._2().iterator();
			while(itr.hasNext())
			{
				System.out.println(itr.next().toString());
				count ++;
			}
		}
		System.out.println(count);
		
	}
	
	public static void main(String[] args) {
		SparkConf conf = new SparkConf().setAppName("org.jointest").setMaster("local[4]");
		JavaSparkContext context = new JavaSparkContext(conf);
		SpatialRDD right = new SpatialRDD(context,args[0],4,"spatialwebobject",10);
		SpatialRDD left_origin = new SpatialRDD(context,args[0],4,"spatialwebobject",10);
		List<SpatialWebObject> testData = left_origin.getRawSpatialWebRDD().take(3);
		for (SpatialWebObject swo:testData){
			System.out.println(swo.toString());
		}
		SpatialRDD left = new SpatialRDD(context, testData);
		BroadcastJoin bsjoin = new BroadcastJoin();
		// The full dataset is passed as leftrdd and goes into the tree, while the three-object
		// sample is the side that queries it.
		bsjoin.joinQueryUsingIndex(context, right, left, 0.05);
	}
}
