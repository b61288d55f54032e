/*
 * Answers spatial and keyword queries over the raw RDD held by a SparkRDD, each as a static
 * operator that builds its work from Spark transformations. The range, word and keyword-range
 * queries each apply one filter object to every element. The kNN query first trims each partition
 * to a bounded candidate set using a comparator that reads the broadcast query point, then merges
 * the candidates on the driver.
 */
package talvizo.spatialkeywordspark.sparkOperator;

import talvizo.spark.sparktest.SparkRDD;
import talvizo.spatialkeywordspark.filter.SpatialWebObjectKeywordRangeFilter;
import talvizo.spatialkeywordspark.filter.SpatialWebObjectRangeFilter;
import talvizo.spatialkeywordspark.filter.SpatialWebObjectWordFilter;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import com.vividsolutions.jts.geom.Envelope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.broadcast.Broadcast;

public class SparkQuerys {

    /**
     * Returns the filtered JavaRDD itself rather than a SparkRDD, and because filter is lazy no
     * work runs until an action is called on it.
     */
    public static JavaRDD<SpatialWebObject> SpatialRangeQuery(SparkRDD swRDD, Envelope envelope){
        JavaRDD<SpatialWebObject> result=swRDD.getRawRDD().filter(new SpatialWebObjectRangeFilter(envelope));
        return result;
    }

    /**
     * Each partition keeps at most k candidates, then takeOrdered merges them with the reversed
     * comparator, nearest first. k must be at least 1, because the queue constructor rejects a
     * smaller capacity.
     */
    public static List<SpatialWebObject> KnnQuery(SparkRDD swRDD, Broadcast<SpatialWebObject> p, Integer k){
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
                final SpatialWebCmp swmp=new SpatialWebCmp();
        JavaRDD<SpatialWebObject> tmp=swRDD.getRawRDD().mapPartitions(new FlatMapFunction<Iterator<SpatialWebObject>, SpatialWebObject>() {
            @Override
            public Iterator<SpatialWebObject> call(Iterator<SpatialWebObject> input) throws Exception {
                // With the descending comparator, peek always gives the farthest kept object,
                // which is the one to evict.
                PriorityQueue<SpatialWebObject> pq = new PriorityQueue<SpatialWebObject>(k, swmp);
                while (input.hasNext()) {
                    // The first k elements enter unconditionally, and after that the queue size
                    // stays at k.
                    if (pq.size() < k) {
                        pq.offer(input.next());
                        continue;
                    }
                    SpatialWebObject curpoint = input.next();
                    double distance = curpoint.getCentroidPoint().getCoordinate().distance(p.getValue().getCentroidCoord());
                    // Example with k=2, kept distances 5 and 3, and a new object at 4: the head is
                    // 5, and since 5>4 it is replaced, leaving 4 and 3. An object at exactly 5 is
                    // not taken, because the test is strict.
                    double largestDistanceInPriQueue = pq.peek().getCentroidCoord().distance(p.value().getCentroidCoord());
                    if (largestDistanceInPriQueue > distance) {
                        pq.poll();
                        pq.offer(curpoint);}
                }
                ArrayList<SpatialWebObject> res = new ArrayList<SpatialWebObject>();
                // Polling drains the queue farthest first, and a partition smaller than k yields
                // all of its objects.
                for (int i = 0; i < k && !pq.isEmpty(); i++) {
                    System.out.println(pq.peek().toString());
                    res.add(pq.poll());}
                return res.iterator();}});
        // count() is an action, so it runs the per-partition pass here, giving at most k
        // candidates per partition.
        System.out.println("tmp size : "+tmp.count());
        // Each partition kept its own k nearest, so every global k-nearest object is among the
        // candidates being merged.
        return tmp.takeOrdered(k,Collections.reverseOrder(swmp));
    }

    /**
     * Wraps the filtered RDD in a new SparkRDD so the result can be passed to the other queries
     * here.
     */
    public static SparkRDD WordQuery(SparkRDD swRDD, String[] words){
        JavaRDD<SpatialWebObject> result=swRDD.getRawRDD().filter(new SpatialWebObjectWordFilter(words));
        return new SparkRDD(result);
    }

    public static SparkRDD KeywordRangeQuery(SparkRDD swRDD, Envelope envelope, String[] words){
        JavaRDD<SpatialWebObject> result=swRDD.getRawRDD().filter(new SpatialWebObjectKeywordRangeFilter(envelope,words));
        return new SparkRDD(result);
    }

}
