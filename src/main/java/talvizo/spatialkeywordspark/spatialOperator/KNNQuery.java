package talvizo.spatialkeywordspark.spatialOperator;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.spatialkeywordspark.swrdd.SpatialWebRDD_Fixedboundary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.broadcast.Broadcast;

/**
 * k-Nearest-Neighbor (kNN) query to retrieve k nearest spatial objects to a given query point
 */

public class KNNQuery {
    /**
     * Keeps the k nearest objects of every partition and merges them
     * @param swRDD The given rawSWBRDD
     * @param p Center query point
     * @param k Number of nearest neighbors
     * @return The objects selected by the query
     */
    public static List<SpatialWebObject> SpatialKnnQuery(SpatialWebRDD_Fixedboundary swRDD, Broadcast<SpatialWebObject> p, Integer k){
        // Orders by descending distance to the query point, so the queue head is the farthest object
        class SpatialWebCmp implements Comparator<SpatialWebObject>, Serializable {

            @Override
            public int compare(SpatialWebObject swo1, SpatialWebObject swo2) {
                double distance1 = swo1.getCentroidPoint().getCoordinate().distance(p.value().getCentroidCoord());
                double distance2 = swo2.getCentroidPoint().getCoordinate().distance(p.value().getCentroidCoord());
                if(distance1>distance2)
                    return -1;
                else if(distance1==distance2)
                    return 0;
                else
                    return 1;}}
        // Serializable so Spark can ship it to executors with the partition function and to
        // takeOrdered.
        final SpatialWebCmp swmp=new SpatialWebCmp();
        JavaRDD<SpatialWebObject> tmp=swRDD.getRawSpatialWebRDD().mapPartitions(new FlatMapFunction<Iterator<SpatialWebObject>, SpatialWebObject>() {
            @Override
            public Iterator<SpatialWebObject> call(Iterator<SpatialWebObject> input) throws Exception {
                // The capacity is k, so k below 1 makes this constructor throw.
                PriorityQueue<SpatialWebObject> pq = new PriorityQueue<SpatialWebObject>(k, swmp);
                while (input.hasNext()) {
                    // The first k inputs of a partition enter the queue without any distance
                    // check.
                    if (pq.size() < k) {
                        pq.offer(input.next());
                        continue;
                    }
                    SpatialWebObject curpoint = input.next();
                    double distance = curpoint.getCentroidPoint().getCoordinate().distance(p.getValue().getCentroidCoord());
                    double largestDistanceInPriQueue = pq.peek().getCentroidCoord().distance(p.value().getCentroidCoord());
                    // A tie with the head keeps the queued object, because the test is strict.
                    if (largestDistanceInPriQueue > distance) {
                        pq.poll();
                        pq.offer(curpoint);}
                }
                ArrayList<SpatialWebObject> res = new ArrayList<SpatialWebObject>();
                // Polling gives farthest first. A partition with fewer than k objects emits all of
                // them, and an empty one emits nothing.
                for (int i = 0; i < k && !pq.isEmpty(); i++) {
                    System.out.println(pq.peek().toString());
                    res.add(pq.poll());}
                return res.iterator();}});
        // Each partition contributes at most k candidates to this merge.
        return tmp.takeOrdered(k,java.util.Collections.reverseOrder(swmp));
    }
}
