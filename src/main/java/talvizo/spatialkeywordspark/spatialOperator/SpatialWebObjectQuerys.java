/*
 * Answers range, keyword and k-nearest queries over spatial-web objects held in Spark RDDs, each
 * as an independent static method with no shared state. Grid-based variants ask the dataset on the
 * driver for the cell ids tied to the envelope. They then restrict the cell-keyed pair RDD to
 * those cells by filter, join, subtractByKey or lookup, and keep objects whose centroid lies in
 * the envelope. Index-based variants run mapPartitions over the indexed RDD and cast each
 * partition's index to the type they query. Top-k variants take up to k candidates per index, then
 * takeOrdered brings the global k to the driver and parallelize turns them back into an RDD.
 */
package talvizo.spatialkeywordspark.spatialOperator;

import talvizo.qptree.QPtree.QPtree;
import talvizo.qptree.patriciatrie.WordPoint;
import talvizo.spatialkeywordspark.Utils.WordPointComparator;
import talvizo.spatialkeywordspark.filter.SpatialWebObjectKeywordRangeFilter;
import talvizo.spatialkeywordspark.filter.SpatialWebObjectRangeFilter;
import talvizo.spatialkeywordspark.filter.SpatialWebObjectWordFilter;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.spatialkeywordspark.swrdd.SpatialWebRDD_Fixedboundary;
import talvizo.spatialkeywordspark.swrdd.SpatialWebRDD_Fixedboundary2;
import talvizo.sspark.srdd.SpatialRDD;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.SpatialIndex;
import com.vividsolutions.jts.index.strtree.STRtree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

public class SpatialWebObjectQuerys{


	@SuppressWarnings("serial")
	public static JavaRDD<SpatialWebObject> SpatialRangeQuery(SpatialWebRDD_Fixedboundary swRDD, Envelope envelope){
		// The filter is lazy: which objects pass is decided by SpatialWebObjectRangeFilter, and
		// nothing runs until an action is called on the returned RDD.
		JavaRDD<SpatialWebObject> result = swRDD.getRawSpatialWebRDD();
		JavaRDD<SpatialWebObject> result2 = result.filter(new SpatialWebObjectRangeFilter(envelope));
		return result2;
	}

	@SuppressWarnings("serial")
	public static JavaRDD<SpatialWebObject> SpatialRangeQueryFilter(SpatialWebRDD_Fixedboundary swRDD, final Envelope envelope){
		// Cell ids are computed once on the driver. The list is captured by the filter closure and
		// shipped with every task, and grids.contains is a linear scan for each record, so its
		// cost grows with the number of cells.
		final ArrayList<Integer> grids = swRDD.getContainGrids(envelope);
		System.out.println("grids size : " +grids.size());

		JavaPairRDD<Integer, SpatialWebObject> result0 = swRDD.gridSpatialWebRDD
				.filter(new Function<Tuple2<Integer,SpatialWebObject>, Boolean>() {
					@Override
					public Boolean call(Tuple2<Integer, SpatialWebObject> tuple) throws Exception {
						// Two-stage test: the cell key prunes cheaply, then the centroid decides.
						// JTS Envelope.contains(Coordinate) includes the border, so a centroid
						// exactly on an edge is kept. An object is judged by its own cell key, so
						// one whose key is not in grids is dropped even if its centroid is inside.
						if(grids.contains(tuple._1)) {
							if(envelope.contains(tuple._2.getCentroidCoord()))
								return true;
							else
								return false;
						}
						return false;
					}
				} );

		JavaRDD<SpatialWebObject> result = result0.values();

		return result;
	}

	@SuppressWarnings("serial")
	public static JavaRDD<SpatialWebObject> SpatialRangeQueryUsingGrid(JavaSparkContext sc, SpatialRDD swRDD, final Envelope envelope){
		JavaRDD<SpatialWebObject> result2 =swRDD.getIndexedRDD()
				.mapPartitions(new FlatMapFunction<Iterator<Tuple2<Integer, SpatialIndex>>, SpatialWebObject>() {
					@Override
					public Iterator<SpatialWebObject> call(Iterator<Tuple2<Integer, SpatialIndex>> tuple){

						ArrayList<SpatialWebObject> tmpresult = new ArrayList<SpatialWebObject>();
						List<SpatialWebObject> queryresult = new ArrayList<SpatialWebObject>() ;

						// Every index in the partition is searched in turn and its matches are
						// appended to one list, so the partition emits the concatenation in index
						// order.
						while(tuple.hasNext()) {
							Tuple2<Integer, SpatialIndex> tu =tuple.next();
							SpatialIndex index = tu._2;
							// A JTS Quadtree also returns items whose extents only may intersect
							// the envelope, so they are filtered; objects that only overlap its
							// edge are included here.
							queryresult = index.query(envelope);
							for(SpatialWebObject obj : queryresult) {
								if(envelope.intersects(obj.getEnvelope())) tmpresult.add(obj);
							}
						}
						return tmpresult.iterator();
					}
				});
		return result2;
	}

	@SuppressWarnings("serial")
	public static JavaRDD<SpatialWebObject> SpatialWebRangeQueryUsingGrid(JavaSparkContext sc, SpatialRDD swRDD, final Envelope envelope, final String[] words){
		JavaRDD<SpatialWebObject> result2 =swRDD.getIndexedRDD()
				.mapPartitions(new FlatMapFunction<Iterator<Tuple2<Integer, SpatialIndex>>, SpatialWebObject>() {
					@Override
					public Iterator<SpatialWebObject> call(Iterator<Tuple2<Integer, SpatialIndex>> tuple){

						ArrayList<SpatialWebObject> tmpresult = new ArrayList<SpatialWebObject>();
						List<SpatialWebObject> queryresult = new ArrayList<SpatialWebObject>() ;

						while(tuple.hasNext()) {
							Tuple2<Integer, SpatialIndex> tu =tuple.next();
							SpatialIndex index = tu._2;
							queryresult = index.query(envelope);
							List<SpatialWebObject> queryresult2 = new ArrayList<SpatialWebObject>() ;
							for(SpatialWebObject obj : queryresult) {
								boolean wordcontain = true;
								// contains[i] is set only while every word so far is present and
								// the object's envelope lies wholly inside the query envelope, so
								// the scan stops at the first missing word or failed containment.
								// The next loop keeps the object only if all flags were set.
								// Example: with words {"a","b"} and an object holding only "a",
								// contains becomes [true,false] and the object is dropped. With an
								// empty words array no flag exists, so every index match is kept
								// without the containment test.
								boolean[] contains = new boolean[words.length];
								for(int i=0;i<words.length&&obj.containsWord(words[i])&&envelope.contains(obj.getEnvelope());i++) {
									contains[i] = true;
								}
								for(int i=0;i<contains.length;i++) {
									if(contains[i] == false) {
										wordcontain = false;
										break;
									}}
								if(wordcontain) queryresult2.add(obj);
							}
							if(queryresult2.size()>0) {
								tmpresult.addAll(queryresult2);
							}
						}
						return tmpresult.iterator();
					}
				});
		return result2;
	}

	@SuppressWarnings("serial")
	public static JavaRDD<SpatialWebObject> Rtree_BkQ(JavaSparkContext sc, SpatialRDD swRDD, final SpatialWebObject swo, final int k){
		JavaRDD<SpatialWebObject> result2 =swRDD.getIndexedRDD()
				.mapPartitions(new FlatMapFunction<Iterator<Tuple2<Integer, SpatialIndex>>, SpatialWebObject>() {
					@Override
					public Iterator<SpatialWebObject> call(Iterator<Tuple2<Integer, SpatialIndex>> tuple){

						List<SpatialWebObject> queryresult = new ArrayList<SpatialWebObject>() ;

						while(tuple.hasNext()) {
							Tuple2<Integer, SpatialIndex> tu =tuple.next();
							// Every index in this RDD must be an STRtree or the cast fails.
							// kNearestNeighbour runs per index and gives up to k objects per
							// index; they are merged into the k nearest in total below.
							STRtree index = (STRtree) tu._2;
							Object[] result = index.kNearestNeighbour(swo.getEnvelope(), swo, new SpatialWebObjectItemDistance(), k);
							// Each returned item is cast to SpatialWebObject, so every item stored
							// in the STRtree must be of that type.
							for(Object obj : result) {
								queryresult.add((SpatialWebObject) obj);
							}
						}
						return queryresult.iterator();
					}
				});
		// Same distance as SpatialWebObjectItemDistance: swo's words must all be in the candidate.
		class BkQCmp implements Comparator<SpatialWebObject>, Serializable{
			@Override
			public int compare(SpatialWebObject swo1, SpatialWebObject swo2) {
				return Double.compare(swo.distance(swo1), swo.distance(swo2));
			}
		}
		// takeOrdered is an action: it runs the job now and keeps the k smallest by swo.distance
		// on the driver. parallelize then redistributes that list, and with fewer than k
		// candidates overall all are returned. BkQCmp is Serializable because the comparator is
		// sent to executors.
		return sc.parallelize(result2.takeOrdered(k, new BkQCmp()));
	}
	@SuppressWarnings("serial")
	public static JavaRDD<WordPoint> SpatialWordRangeQueryUsingQPtreeIndex(JavaSparkContext sc, SpatialRDD swRDD, final Envelope envelope, final String[] words){
		JavaRDD<WordPoint> result2 =swRDD.getIndexedRDD()
				.mapPartitions(new FlatMapFunction<Iterator<Tuple2<Integer, SpatialIndex>>, WordPoint>() {
					@Override
					public Iterator<WordPoint> call(Iterator<Tuple2<Integer, SpatialIndex>> tuple){

						ArrayList<WordPoint> tmpresult = new ArrayList<WordPoint>();
						List<WordPoint> queryresult = new ArrayList<WordPoint>() ;

						while(tuple.hasNext()) {
							Tuple2<Integer, SpatialIndex> tu =tuple.next();
							// The cast requires each index in the RDD to be a QPtree. select
							// receives the envelope as minX, minY, maxX, maxY plus the words, and
							// matches from all indexes are concatenated with no merge or dedup
							// step.
							QPtree index = (QPtree) tu._2;
							queryresult = index.select(envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY(), words);
							tmpresult.addAll(queryresult);
						}
						return tmpresult.iterator();
					}
				});
		return result2;
	}

	@SuppressWarnings("serial")
	public static JavaRDD<WordPoint> QPtree_BkQ(JavaSparkContext sc, SpatialRDD swRDD, final SpatialWebObject swo, final int k){
		JavaRDD<WordPoint> result2 =swRDD.getIndexedRDD()
				.mapPartitions(new FlatMapFunction<Iterator<Tuple2<Integer, SpatialIndex>>, WordPoint>() {
					@Override
					public Iterator<WordPoint> call(Iterator<Tuple2<Integer, SpatialIndex>> tuple){

						ArrayList<WordPoint> tmpresult = new ArrayList<WordPoint>();
						List<WordPoint> queryresult = new ArrayList<WordPoint>() ;

						while(tuple.hasNext()) {
							Tuple2<Integer, SpatialIndex> tu =tuple.next();
							QPtree index = (QPtree) tu._2;


							// These prints run on executors, so they go to executor output rather
							// than the driver console. The WordPoint built from the query
							// centroid, with -1 as its first two arguments, is used only to print
							// each result's distance.
							System.out.println("x : "+ swo.getCentroidX() + "\ty : "+swo.getCentroidY());
							// bkq runs per index, so up to k results per index come back here; the
							// k nearest of them are kept below.
							queryresult = index.bkq(swo.getCentroidX(), swo.getCentroidY(), k, swo.getWords());

							for (WordPoint wp:queryresult) System.out.println(wp.toString()+"\t"+wp.distance(new WordPoint(-1, -1, swo.getCentroidX(), swo.getCentroidY(), swo.getStringWords()))	);

							tmpresult.addAll(queryresult);
						}
						return tmpresult.iterator();
					}
				});
		// The same centroid-based WordPoint is the reference for WordPointComparator, so the
		// global k are chosen by its ordering against the query. takeOrdered runs the job
		// immediately, and parallelize returns the driver-side list as an RDD.
		return sc.parallelize(result2.takeOrdered(k, new WordPointComparator(new WordPoint(-1, -1, swo.getCentroidX(), swo.getCentroidY(), swo.getStringWords()), true)));
	}
	@SuppressWarnings("serial")
	public static JavaRDD<WordPoint> QPtree_BkQ(JavaSparkContext sc, SpatialRDD swRDD, final Envelope envelope, final String[] words, final int k){
		JavaRDD<WordPoint> result2 =swRDD.getIndexedRDD()
				.mapPartitions(new FlatMapFunction<Iterator<Tuple2<Integer, SpatialIndex>>, WordPoint>() {
					@Override
					public Iterator<WordPoint> call(Iterator<Tuple2<Integer, SpatialIndex>> tuple){

						ArrayList<WordPoint> tmpresult = new ArrayList<WordPoint>();
						List<WordPoint> queryresult = new ArrayList<WordPoint>() ;

						while(tuple.hasNext()) {
							Tuple2<Integer, SpatialIndex> tu =tuple.next();
							QPtree index = (QPtree) tu._2;
							// Only the envelope's centre reaches bkq, so its extent plays no part.
							// JTS Envelope.centre() returns null for a null envelope, and the .x
							// access would then throw.
							queryresult = index.bkq(envelope.centre().x, envelope.centre().y, k, words);
							tmpresult.addAll(queryresult);
						}
						return tmpresult.iterator();
					}
				});
		// The reference WordPoint is built from the envelope centre with null words, unlike the
		// other QPtree_BkQ, which passes the query object's words.
		return sc.parallelize(result2.takeOrdered(k, new WordPointComparator(new WordPoint(-1, -1, envelope.centre().x, envelope.centre().y, null), true)));
	}

	@SuppressWarnings("serial")
	public static JavaRDD<SpatialWebObject> SpatialRangeQueryUsingRawFilter(JavaSparkContext sc, SpatialRDD swRDD, final Envelope envelope){
		JavaRDD<SpatialWebObject> result0 = swRDD.getRawSpatialWebRDD().
				filter(new Function<SpatialWebObject, Boolean>() {
					@Override
					public Boolean call(SpatialWebObject swo) throws Exception {
						// Full containment of the object's envelope is required, so an object
						// crossing the border is dropped. Every object in the raw RDD is tested,
						// since no grid or index prunes the scan.
						if(envelope.contains(swo.getEnvelope())) {
							return true;
						}else {
							return false;
						}
					}
				});
		return result0;
	}

	@SuppressWarnings("serial")
	public static JavaRDD<SpatialWebObject> SpatialRangeQueryFilter(SpatialWebRDD_Fixedboundary2 swRDD, final Envelope envelope){
		// Same two-stage cell-then-centroid filter as the SpatialWebRDD_Fixedboundary overload,
		// here applied to a SpatialWebRDD_Fixedboundary2 dataset, whose getContainGrids supplies
		// the cell ids on the driver.
		final ArrayList<Integer> grids = swRDD.getContainGrids(envelope);
		System.out.println("grids size : " +grids.size());

		JavaPairRDD<Integer, SpatialWebObject> result0 = swRDD.gridSpatialWebRDD
				.filter(new Function<Tuple2<Integer,SpatialWebObject>, Boolean>() {
					@Override
					public Boolean call(Tuple2<Integer, SpatialWebObject> tuple) throws Exception {
						if(grids.contains(tuple._1)) {
							if(envelope.contains(tuple._2.getCentroidCoord()))
								return true;
							else
								return false;
						}
						return false;
					}
				} );

		JavaRDD<SpatialWebObject> result = result0.values();

		return result;
	}

	public static JavaPairRDD<Integer, Tuple2<SpatialWebObject, Integer>> SpatialRangeQueryJoin(JavaSparkContext sc, final SpatialWebRDD_Fixedboundary swRDD, final Envelope envelope){
		final ArrayList<Integer> grids_number = swRDD.getContainGrids(envelope);
		System.out.println("grid size : "+grids_number.size());
		// Each wanted cell id becomes an (id, 0) pair, because join needs pair records. The 0 ends
		// up as the second element of each result value.
		JavaRDD<Integer> grids =sc.parallelize(grids_number);
		JavaPairRDD<Integer, Integer> left= grids.mapToPair(new PairFunction<Integer, Integer, Integer>() {

			@Override
			public Tuple2<Integer, Integer> call(Integer arg0) throws Exception {
				return new Tuple2<Integer, Integer>(arg0,0);
			}
		});
		// The inner join keeps only objects whose cell key appears in grids_number and shuffles
		// both sides into 1000 partitions. A cell id listed twice would emit each of its objects
		// twice. Result values are (object, 0).
		JavaPairRDD<Integer, Tuple2<SpatialWebObject, Integer>> result = swRDD.gridSpatialWebRDD.join(left,1000);
		JavaPairRDD<Integer, Tuple2<SpatialWebObject, Integer>> result2 = result.filter(new Function<Tuple2<Integer,Tuple2<SpatialWebObject,Integer>>, Boolean>() {
			@Override
			public Boolean call(Tuple2<Integer, Tuple2<SpatialWebObject, Integer>> arg0) throws Exception {
				// Exact centroid test after the join, border inclusive as with
				// Envelope.contains(Coordinate).
				if( envelope.contains(arg0._2._1.getCentroidCoord())) {
					return true;
				}else
					return false;
			}
		});
		return result2;
	}

	@SuppressWarnings("serial")
	public static JavaPairRDD<Integer, SpatialWebObject> SpatialRangeQuerySubtractByKey(JavaSparkContext sc, final SpatialWebRDD_Fixedboundary swRDD, final Envelope envelope){
		final ArrayList<Integer> grids_number = swRDD.getContainGrids(envelope);
		System.out.println("grid size : "+grids_number.size());
		// Builds the complement on the driver: every cellId in swRDD.grids that is not among
		// grids_number, using a linear contains per cell. Example: cells {1,2,3,4} with
		// grids_number {2,3} give {1,4}.
		JavaRDD<Integer> grids =sc.parallelize(swRDD.grids.stream().map(c -> c.cellId).filter(id -> !grids_number.contains(id)).collect(java.util.stream.Collectors.toList()));
		JavaPairRDD<Integer, Integer> left= grids.mapToPair(new PairFunction<Integer, Integer, Integer>() {

			@Override
			public Tuple2<Integer, Integer> call(Integer arg0) throws Exception {
				return new Tuple2<Integer, Integer>(arg0,0);
			}
		});
		// subtractByKey drops the objects of the cells that miss the envelope; the centroid filter
		// then runs on the objects of the cells in grids_number.
		JavaPairRDD<Integer, SpatialWebObject> result = swRDD.gridSpatialWebRDD.subtractByKey(left);
		// Records whose key matches no cellId in swRDD.grids also survive subtractByKey, so this
		// centroid test is what removes them when they lie outside.
		JavaPairRDD<Integer, SpatialWebObject> result2 = result.filter(new Function<Tuple2<Integer,SpatialWebObject>, Boolean>() {

			@Override
			public Boolean call(Tuple2<Integer, SpatialWebObject> arg0) throws Exception {
				if( envelope.contains(arg0._2.getCentroidCoord())) {
					return true;
				}else
					return false;
			}
		});
		return result2;
	}

	public static ArrayList<SpatialWebObject> SpatialRangeQueryLookup(JavaSparkContext sc, final SpatialWebRDD_Fixedboundary swRDD, final Envelope envelope){
		final ArrayList<Integer> grids_number = swRDD.getContainGrids(envelope);
		System.out.println("grid size : "+grids_number.size());
		ArrayList<SpatialWebObject> lookupresult = new ArrayList<SpatialWebObject>();
		// Each lookup is its own Spark job. With a known partitioner Spark scans only the key's
		// partition, otherwise every partition, so cost grows with the number of cells. All
		// objects of these cells are gathered on the driver before the centroid filter below.
		for(int i : grids_number) lookupresult.addAll(swRDD.gridSpatialWebRDD.lookup(i));
		ArrayList<SpatialWebObject> result = new ArrayList<SpatialWebObject>();
		for(SpatialWebObject obj :lookupresult) {
			if( envelope.contains(obj.getCentroidCoord())) {
				result.add(obj);
			}
		}
		return result;
	}

	public static void SpatialRangeQueryObjectFileLookup(JavaSparkContext sc, SpatialWebRDD_Fixedboundary swRDD, final Envelope envelope){
		ArrayList<Integer> grids_number = swRDD.getContainGrids(envelope);
		for (int i : grids_number) {
			// The base path comes from the objectdata system property, falling back to the
			// built-in HDFS path, and the cell id is appended directly, so the base needs its
			// trailing slash. Example: a base ending "/objectdata/" and cell 7 give
			// "/objectdata/7".
			sc.objectFile(System.getProperty("objectdata", "hdfs://cluster-master.example:9000:/spark/objectdata/")+i);
		}
	}

	public static List<SpatialWebObject> SpatialKnnQuery( SpatialWebRDD_Fixedboundary swRDD, final Broadcast<SpatialWebObject> p, final Integer k){
		// Orders by descending distance to p, so a queue's head is its farthest object
		class SpatialWebCmp implements Comparator<SpatialWebObject>, Serializable{
			@Override
			public int compare(final SpatialWebObject swo1,final SpatialWebObject swo2) {
				// Distances are 2D Euclidean between centroid coordinates and are recomputed, with
				// a broadcast read, on every comparison.
				double distance1 = swo1.getCentroidPoint().getCoordinate().distance(p.value().getCentroidCoord());
				double distance2 = swo2.getCentroidPoint().getCoordinate().distance(p.value().getCentroidCoord());
				if(distance1 > distance2) return -1;
				else if(distance1 == distance2) return 0;
				else return 1;
			}
		}
		final SpatialWebCmp swmp = new SpatialWebCmp();

		JavaRDD<SpatialWebObject> tmp = swRDD.getRawSpatialWebRDD().mapPartitions(new FlatMapFunction<Iterator<SpatialWebObject>, SpatialWebObject>() {
			@Override
			public Iterator<SpatialWebObject> call( Iterator<SpatialWebObject> input) throws Exception {
				// PriorityQueue throws IllegalArgumentException for an initial capacity below 1,
				// so k must be at least 1. The queue holds the partition's k closest objects so
				// far, with the farthest at its head.
				PriorityQueue<SpatialWebObject> pq = new PriorityQueue<SpatialWebObject>(k, swmp);

				while (input.hasNext()){
					if (pq.size() < k)
						pq.offer(input.next());
					else{
						SpatialWebObject curpoint = input.next();
						double distance = curpoint.getCentroidPoint().getCoordinate().distance(p.getValue().getCentroidCoord());
						double largestDistanceInPriQueue = pq.peek().getCentroidCoord().distance(p.value().getCentroidCoord());
						// A newcomer replaces the head only when strictly closer, so among equal
						// distances the earlier object stays. Example with k=2 and distances 5, 3,
						// 8, 1: the queue holds 5 and 3, 8 is rejected, and 1 evicts 5, leaving 3
						// and 1.
						if(largestDistanceInPriQueue > distance){
							pq.poll();
							pq.offer(curpoint);
						}
					}
				}

				ArrayList<SpatialWebObject> res=new ArrayList<SpatialWebObject>();
				// Polling empties the queue farthest first, so each partition emits at most k
				// objects in descending distance. The println goes to executor output.
				for(int i=0;i<k && !pq.isEmpty();i++) {
					System.out.println(pq.peek().toString());
					res.add(pq.poll());
				}

				return res.iterator();
			}
		});

		// Reversing the descending comparator gives ascending distance, so takeOrdered returns the
		// k nearest overall, nearest first, as a driver-side list. In the example above, 3 and 1
		// come back as 1 then 3 if they are the global best.
		return tmp.takeOrdered(k,Collections.reverseOrder(swmp));
	}

	@SuppressWarnings("serial")
	public static SpatialWebRDD_Fixedboundary WordQuery(SpatialWebRDD_Fixedboundary swRDD, final String[] words){
		// Which objects pass depends on SpatialWebObjectWordFilter. The filtered RDD is wrapped
		// through the single-RDD SpatialWebRDD_Fixedboundary constructor, so the result can be
		// passed to the methods here that take that type.
		JavaRDD<SpatialWebObject> result =  swRDD.getRawSpatialWebRDD().filter(new SpatialWebObjectWordFilter(words));
		return new SpatialWebRDD_Fixedboundary(result);

	}

	@SuppressWarnings("serial")
	public static SpatialWebRDD_Fixedboundary KeywordRangeQuery(SpatialWebRDD_Fixedboundary swRDD, final Envelope envelope, final String[] words){
		// Same wrapping as WordQuery, with the combined spatial and keyword test left to
		// SpatialWebObjectKeywordRangeFilter.
		JavaRDD<SpatialWebObject> result =  swRDD.getRawSpatialWebRDD().filter(new SpatialWebObjectKeywordRangeFilter(envelope, words));
		return new SpatialWebRDD_Fixedboundary(result);

	}
}
