/*
 * Builds a grid-partitioned Spark RDD of SpatialWebObjects and answers rectangular range queries
 * over it. In the eight-argument constructor, getGrid counts the lines, samples parsed objects and
 * computes the data bounds through boundary. It then cuts the sample into x columns and each
 * column into y cells. The cells are broadcast, each object is keyed by the id of a cell
 * containing its centroid, and the pairs are hash-partitioned. getContainGrids and
 * SpatialRangeQueryJoinPersist read grids and gridSpatialWebRDD, which only that constructor sets.
 */
package talvizo.spatialkeywordspark.swrdd;

import talvizo.spatialkeywordspark.Utils.RDDSampleUtils;
import talvizo.spatialkeywordspark.Utils.SpatialWebXComparator;
import talvizo.spatialkeywordspark.Utils.SpatialWebYComparator;
import talvizo.spatialkeywordspark.geometryObjects.Cell;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.strtree.STRtree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.spark.HashPartitioner;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.storage.StorageLevel;
import org.apache.spark.util.SizeEstimator;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.wololo.jts2geojson.GeoJSONWriter;

import scala.Tuple2;

public class SpatialWebRDD_Fixedboundary implements Serializable {

    static Logger log = Logger.getLogger(SpatialWebObjectMapper.class.getName());
    /**
     * Filled by boundary(); boundaryEnvelope holds the same bounds in JTS constructor order (minX,
     * maxX, minY, maxY).
     */
    public Double[] boundary = new Double[4];//minx,miny,maxx,maxy
    public Envelope boundaryEnvelope;
    public JavaPairRDD<Integer, SpatialWebObject> gridSpatialWebRDD;
    public JavaPairRDD<Integer, Iterable<SpatialWebObject>> groupSpatialWebRDD;
    public JavaRDD<SpatialWebObject> rawSpatialWebRDD;
    public JavaPairRDD<Integer,STRtree> indexedRDD;
    public ArrayList<Cell> grids;
    /**
     * objectSize is the mean estimated bytes per sampled object, and totalNumberOfRecords is the
     * line count; getGrid sets both, and estimateNumPartitions reads them.
     */
    long objectSize;
    int numofPartitions;
    long totalNumberOfRecords;
    int offset;
    public SpatialWebRDD_Fixedboundary(JavaRDD<SpatialWebObject> rawSpatialWebRDD){
        setRawSpatialWebRDD(rawSpatialWebRDD);
    }

    public SpatialWebRDD_Fixedboundary(JavaSparkContext spark, String InputLocation, Integer Offset, String Splitter,Integer partitions) {
        // Only the raw RDD is built here; grids and gridSpatialWebRDD stay null, so the grid-based
        // methods need the eight-argument constructor.
        rawSpatialWebRDD = spark.textFile(InputLocation,partitions).map(new SpatialWebObjectMapper(Offset, Splitter));
    }

    public int estimateNumPartitions(){
        // Bytes divided by 256 MiB, truncated. Example: 10,000,000 records × 100 bytes = 1e9
        // bytes, which gives 3. A smaller input still gets one partition, as Spark rejects zero.
        return Math.max(1, (int)(totalNumberOfRecords * objectSize / 1024 / 1024 / 256));
    }
    /**
     * The int cast truncates and one is always added: 1,000 records × 100 bytes / 64,000 gives 1 +
     * 1 = 2, and an exact multiple such as 128,000 / 64,000 still gets the extra one, giving 3.
     */
    public int estimateNumPartitions(long numTotalRecord,int avgObjectSize,int blockSize){
        return (int)(numTotalRecord*avgObjectSize/blockSize)+1;
    }
    /**
     * Returns the integer mean of SizeEstimator's deep-size estimates; an empty list gives 0,
     * which sends estimateNumPartitions() to its floor of one partition.
     */
    public int calcAverageSize(List<SpatialWebObject> swObjectList){
        int sum = 0;
        int numSW = 0;
        assert swObjectList != null;
        if ((numSW = swObjectList.size()) == 0) return 0;
        for(SpatialWebObject swo:swObjectList){
            sum += SizeEstimator.estimate(swo);
        }
        return sum/numSW;
    }

    /**
     * Example: with numGeoPartitions 4 and 1,600 samples, stepInXAxis is 400, giving 4 columns,
     * and stepInYAxis is 100, giving 4 cells per column and 16 cells in all. As side effects it
     * sets totalNumberOfRecords, objectSize, boundary and boundaryEnvelope, which the constructor
     * reads afterwards.
     */
    public ArrayList<Cell> getGrid(JavaRDD<String> fileRDD, int numGeoPartitions, int offset, String splitter,float sampleRatio) {
        JavaRDD<SpatialWebObject> sampledRDD = null;
        //cal total number of records
        totalNumberOfRecords = fileRDD.count();
        System.out.println("totlaNumberRecords : "+ totalNumberOfRecords);
        int sampleNumberOfRecords = RDDSampleUtils.getSampleNumber(numGeoPartitions, sampleRatio, totalNumberOfRecords);

        //build grid for data in sampledRDD
        System.out.println("sampleNumberOfRecords : "+ sampleNumberOfRecords);
        // This parse uses the configured splitter and offset, while boundary() always reads
        // columns 4 and 5; objects placed outside the bounds that boundary() finds fit in no cell.
        sampledRDD = fileRDD.map(new SpatialWebObjectMapper(offset, splitter));
        // takeSample without replacement returns at most sampleNumberOfRecords elements; the index
        // writes below assume it returned that many.
        ArrayList<SpatialWebObject> spatialWebSampleList = new ArrayList<SpatialWebObject>(sampledRDD.takeSample(false, sampleNumberOfRecords));
        System.out.println("sample size : "+spatialWebSampleList.size());
        sampledRDD = null;
        //calculate averageObject size in the data
        objectSize = calcAverageSize(spatialWebSampleList);

        Comparator<SpatialWebObject> comparator = new SpatialWebXComparator();
        ArrayList<Cell> grids;

        // MBR of data
        boundary(fileRDD);
        for(int i=0;i<boundary.length;i++){
            System.out.println(boundary[i]);
        }
        if (sampleNumberOfRecords > 0) {
            // The first and last samples are overwritten with the corners (minx,miny) and
            // (maxx,maxy), so after the x sort the two ends hold the true data extremes.
            spatialWebSampleList.set(0, new SpatialWebObject(boundary[0],boundary[1]));
            spatialWebSampleList.set(sampleNumberOfRecords-1, new SpatialWebObject(boundary[2],boundary[3]));
        }

        // With no sample, a single cell with id 0 covers boundaryEnvelope, so every object maps to
        // cell 0.
        if (sampleNumberOfRecords == 0) {
            System.err.println("The grid size is " + numGeoPartitions * numGeoPartitions + "for 2-dimension X-Y grid"
                    + numGeoPartitions + " for 1-dimension grid");
            System.err.println("The sample size is " + totalNumberOfRecords / 100);
            System.err.println("input size is too small, we can not guarantee one grid have at least one record in it");
            System.err.println("we will just build one grid for all input");
            grids = new ArrayList<Cell>();
            grids.add(new Cell(boundaryEnvelope, 0));
            return grids;
        } else {
            Collections.sort(spatialWebSampleList,comparator);
            int stepInXAxis = sampleNumberOfRecords / numGeoPartitions;
            int stepInYAxis = stepInXAxis / numGeoPartitions;

            //to check if we can divide the xAxis and yAxis correctly
            if (stepInYAxis == 0 || stepInXAxis == 0) {
                throw new IllegalArgumentException("[Error]" + sampleNumberOfRecords + "The number of partitions you provided is too large. I'm unable to build" +
                        "that Grid by sampling 1 percent of total record");
            }
            int index = 0;
            grids = new ArrayList<Cell>();
            ArrayList<Double> xAxisMidPointList = new ArrayList<>();
            ArrayList<SpatialWebObject> xAxisSubList = new ArrayList<>();
            // Takes the last sample of each x stride. The midpoint between it and the first sample
            // of the next stride becomes a column edge.
            for (int i = 0; i < sampleNumberOfRecords; i += stepInXAxis) {
                xAxisSubList.add(spatialWebSampleList.get(i + stepInXAxis - 1));
            }
            // The outer column edges are the data bounds, not sample values, so the columns
            // together span boundaryEnvelope.
            xAxisMidPointList.add(boundaryEnvelope.getMinX());
            for(int j=0;j<xAxisSubList.size()-1;j++){
                // Example: if column 0 ends with x 10.0 and column 1 starts with x 12.0, the edge
                // between them is 11.0.
                Double mid = (xAxisSubList.get(j).getCentroidX() + spatialWebSampleList.get((j + 1) * stepInXAxis).getCentroidX()) / 2;
                xAxisMidPointList.add(mid);
            }
            xAxisMidPointList.add(boundaryEnvelope.getMaxX());

            for (int j = 0; j < xAxisSubList.size(); j++) {//j should be the index of the xAxis we want to check
                // Each column is a copy of its slice of x-sorted samples, so its y sort leaves the
                // x order of the main list intact for the following slices.
                ArrayList<SpatialWebObject> xAxisBar = new ArrayList<>(spatialWebSampleList.subList(j * stepInXAxis, (j + 1) * stepInXAxis));
                Collections.sort(xAxisBar, new SpatialWebYComparator());
                ArrayList<SpatialWebObject> yAxisSubList = new ArrayList<>();
                for (int k = 0; k < xAxisBar.size(); k += stepInYAxis) {
                    yAxisSubList.add(xAxisBar.get(k + stepInYAxis - 1));
                }
                // The argument is only an initial capacity; the list still starts empty.
                ArrayList<Double> yAxisMidPointList = new ArrayList<>(yAxisSubList.size() - 1);
                yAxisMidPointList.add(boundaryEnvelope.getMinY());
                for (int k = 0; k < yAxisSubList.size() - 1; k++) {
                    Double mid = (yAxisSubList.get(k).getCentroidY() + xAxisBar.get((k + 1) * stepInYAxis).getCentroidY()) / 2;
                    yAxisMidPointList.add(mid);
                }
                yAxisMidPointList.add(boundaryEnvelope.getMaxY());
                for (int k = 0; k < yAxisMidPointList.size() - 1; k++) {
                    // Ids run column by column: with 4 cells per column, column j holds ids 4j to
                    // 4j+3. Each column has its own y edges, so cells need not line up across
                    // columns.
                    grids.add(new Cell(xAxisMidPointList.get(j),xAxisMidPointList.get(j+1),yAxisMidPointList.get(k),yAxisMidPointList.get(k+1),index));
                    index++;
                }
                yAxisMidPointList = null;
            }
            spatialWebSampleList = null;
            xAxisMidPointList = null;
            xAxisSubList = null;
            return grids;
        }
    }

    /**
     * Sets grids, rawSpatialWebRDD and gridSpatialWebRDD.
     */
    public SpatialWebRDD_Fixedboundary(JavaSparkContext sc, String InputLocation, Integer offset, String splitter, String gridType, int numGeoPartitions,double multiple_partitions,float sampleRatio) {
        // This RDD is not cached, so the input is read for count, takeSample, first and aggregate
        // in getGrid, and again by the map below.
        JavaRDD<String> fileRDD=sc.textFile(InputLocation);
        // This call must come first: it sets totalNumberOfRecords and objectSize, which
        // estimateNumPartitions() reads.
        grids=getGrid(fileRDD, numGeoPartitions, offset, splitter,sampleRatio);
        rawSpatialWebRDD=fileRDD.map(new SpatialWebObjectMapper(offset, splitter));
        fileRDD=null;
        //estimate partitions
        int estimatepartition=estimateNumPartitions();

        // multiple_partitions scales the estimate: an estimate of 3 with 0.5 gives 3 + (int)1.5 =
        // 4 partitions.
        numofPartitions = estimatepartition + (int)(estimatepartition*multiple_partitions);
        System.out.println("estimatepartition : "+ estimatepartition);
        System.out.println("object size : "+ objectSize);
        System.out.println("numofPartitions : " +numofPartitions);
        // The broadcast sends the cell list once per executor instead of inside every task
        // closure.
        Broadcast<ArrayList<Cell>> gridEnvelopBroadcasted = sc.broadcast(grids);
        //trasfer the point in rawSpatialWebRDD to gridSptioalRDD
        JavaPairRDD<Integer, SpatialWebObject> unPartitionedGridSpatialWebRDD = rawSpatialWebRDD.mapToPair(new PairFunction<SpatialWebObject, Integer, SpatialWebObject>() {
            @Override
            public Tuple2<Integer, SpatialWebObject> call(SpatialWebObject point) throws Exception {
                // The scan stops at the first cell whose contains check is true; list order
                // follows cell id, so when several cells match, the lowest id wins.
                for (Cell e : gridEnvelopBroadcasted.getValue()) {
                    if (e.contains(point.getCentroidCoord())) {
                        return new Tuple2<Integer, SpatialWebObject>(e.cellId, point);
                    }
                }
                // Reached when no cell contains the centroid, for example one outside the bounds
                // from boundary(); the exception fails the Spark job.
                throw new Exception("[Error]" + point.toString() + "The grid must have errors, it should at least have one grid contain this point");
            }
        });
        // Integer keys hash to their own value, so cell 17 with 4 partitions lands in partition 1
        // and all objects of one cell share a partition.
        gridSpatialWebRDD = unPartitionedGridSpatialWebRDD.partitionBy(new HashPartitioner(numofPartitions));//partitioning the gridSptialWebRDD, point in same grid will be next to each other
        unPartitionedGridSpatialWebRDD=null;
    }

    public SpatialWebRDD_Fixedboundary(JavaSparkContext spark, String InputLocation, Integer Offset, String Splitter){
        // Caching keeps later actions from reading and parsing the input again.
        setRawSpatialWebRDD(spark.textFile(InputLocation).map(new SpatialWebObjectMapper(Offset, Splitter)).cache());
    }

    /**
     * Needs grids from the eight-argument constructor; returns the ids of cells that intersect
     * env, in list order, and an empty list when none do.
     */
    public ArrayList<Integer> getContainGrids(Envelope env){
        ArrayList<Integer> data_grids=new ArrayList<>();
        for (int i=0;i<grids.size();i++)
            if (grids.get(i).intersects(env)){
                data_grids.add(grids.get(i).getCellId());
            }
        return data_grids;
    }



    public JavaRDD<SpatialWebObject> getRawSpatialWebRDD() {
        return rawSpatialWebRDD;
    }

    public JavaPairRDD<Integer, SpatialWebObject>  getGridSpatialWebRDD() {
        return gridSpatialWebRDD;
    }

    public void setRawSpatialWebRDD(JavaRDD<SpatialWebObject> rawSpatialWebRDD) {
        this.rawSpatialWebRDD = rawSpatialWebRDD;
    }

    /**
     * Sequence function for the aggregate in boundary(): it widens the running envelope to cover
     * one line's centroid, always parsed from columns 4 and 5. Example: an envelope with x 1..5
     * and a centroid at x 7 gives x 1..7. A line that fails to parse fails the job.
     */
    Function2<Envelope, String, Envelope> addEnvelope= new Function2<Envelope, String, Envelope>() {
        @Override
        public Envelope call(Envelope env, String s) {
            SpatialWebObjectParser parser= new SpatialWebObjectParser();
            SpatialWebObject sw=parser.parser(s);
            if(env==null){
                System.err.println("env null");
            }
            if( sw.getCentroidPoint()==null){
                System.err.println("sw.poing() null");
            }
            double minx;
            if (env.getMinX()<sw.getCentroidX()){
                minx=env.getMinX();
            }
            else {
                minx=sw.getCentroidX();
            }
            double maxx;
            if (env.getMaxX()>sw.getCentroidX()){
                maxx=env.getMaxX();
            }
            else {
                maxx=sw.getCentroidX();
            }
            double miny;
            if (env.getMinY()<sw.getCentroidY()){
                miny=env.getMinY();
            }
            else {
                miny=sw.getCentroidY();
            }
            double maxy;
            if (env.getMaxY()>sw.getCentroidY()){
                maxy=env.getMaxY();
            }
            else {
                maxy=sw.getCentroidY();
            }
            return new Envelope(minx,maxx,miny,maxy);
        }
    };

    /**
     * Combine function for the same aggregate: it merges two partial envelopes component-wise, so
     * x 1..5 and x 3..9 give x 1..9. Min and max are associative and commutative, as aggregate
     * requires.
     */
    Function2<Envelope,Envelope,Envelope> combine=new Function2<Envelope, Envelope, Envelope>() {
        @Override
        public Envelope call(Envelope env1, Envelope env2) throws Exception {
            double minx;
            if (env1.getMinX()<env2.getMinX()){
                minx=env1.getMinX();
            }
            else {
                minx=env2.getMinX();
            }
            double maxx;
            if (env1.getMaxX()>env2.getMaxX()){
                maxx=env1.getMaxX();
            }
            else {
                maxx=env2.getMaxX();
            }
            double miny;
            if (env1.getMinY()<env2.getMinY()){
                miny=env1.getMinY();
            }
            else {
                miny=env2.getMinY();
            }
            double maxy;
            if (env1.getMaxY()>env2.getMaxY()){
                maxy=env1.getMaxY();
            }
            else {
                maxy=env2.getMaxY();
            }
            return new Envelope(minx,maxx,miny,maxy);
        }
    };

    /**
     * The first line seeds the zero value, because an empty JTS Envelope reports min 0 and max -1,
     * which the min/max comparisons would fold into the result. aggregate applies this seed once
     * per partition, but counting the same point again does not change a min or max. An empty
     * input makes first() throw.
     */
    public void boundary(JavaRDD<String> fileRDD){
        SpatialWebObjectParser parser= new SpatialWebObjectParser();
        SpatialWebObject object=parser.parser(fileRDD.first());
        Envelope initial=new Envelope(object.getCentroidX(),object.getCentroidX(),object.getCentroidY(),object.getCentroidY());
        Envelope result = fileRDD.aggregate(initial,addEnvelope,combine);
        System.out.println("boundary : "+result.getMinX() + " "+result.getMaxX()+" " + result.getMinY()+ " "+result.getMaxY());
        boundary[0]=result.getMinX();
        boundary[1]=result.getMinY();
        boundary[2]=result.getMaxX();
        boundary[3]=result.getMaxY();
        // boundary is stored as minx,miny,maxx,maxy, but the Envelope constructor takes
        // x1,x2,y1,y2, hence the reordering.
        boundaryEnvelope =new Envelope(boundary[0],boundary[2],boundary[1],boundary[3]);
    }

    public Envelope getEnvelope(){
        return boundaryEnvelope;
    }

    /**
     * Writes one JSON object per line, with Position holding the point's WKT text from toString.
     * saveAsTextFile fails if outputLocation already exists.
     */
    public void saveAsGeoJSON(String outputLocation){
        rawSpatialWebRDD.mapPartitions(new FlatMapFunction<Iterator<SpatialWebObject>, String>() {
            @Override
            public Iterator<String > call(Iterator<SpatialWebObject> spatialwebobjectIterator) throws Exception {
                ArrayList<String> result=new ArrayList<>();
                GeoJSONWriter writer= new GeoJSONWriter();
                while (spatialwebobjectIterator.hasNext()){
                    SpatialWebObject swo=spatialwebobjectIterator.next();
                    writer.write(swo.getCentroidPoint());

                    String[] words= swo.getWords();
                    JSONArray jsonarray=new JSONArray();
                    for(int i=0;i<words.length;i++){
                        jsonarray.add(words[i]);
                    }
                    JSONObject json=new JSONObject();
                    json.put("Position",swo.getCentroidPoint().toString());
                    // Words is stored as a string that holds JSON, such as ["a","b"], so it
                    // appears quoted inside the object rather than as a nested array.
                    json.put("Words",jsonarray.toString());
                    result.add(json.toString());
                }
                return result.iterator();
            }
        }).saveAsTextFile(outputLocation);
    }



    /**
     * First prunes to the cells that intersect the query, then joins gridSpatialWebRDD with those
     * ids and keeps objects whose centroid lies inside envelope. Each result pairs an object with
     * the join's placeholder 0. When no cell intersects, the result is empty. Needs the grids and
     * gridSpatialWebRDD that the eight-argument constructor sets.
     */
    public JavaRDD<Tuple2<SpatialWebObject,Integer>> SpatialRangeQueryJoinPersist(JavaSparkContext sc,Envelope envelope){

        // get contain grids
        ArrayList<Integer> grids_number=getContainGrids(envelope);

        JavaRDD<Integer> grids = sc.parallelize(grids_number);
        JavaPairRDD<Integer,Integer> left= grids.mapToPair(new PairFunction<Integer, Integer, Integer>() {
            @Override
            public Tuple2<Integer, Integer> call(Integer arg0) throws Exception {
                // The 0 is only a placeholder, because join needs a pair RDD on both sides.
                return new Tuple2<Integer, Integer>(arg0,0);
            }
        });
        JavaPairRDD<Integer, Tuple2<SpatialWebObject, Integer>> joinedRDD = gridSpatialWebRDD.join(left);//join  the RDD reference to grids spacially filtered
        JavaRDD<Tuple2<SpatialWebObject,Integer>> result3=joinedRDD.values().filter(new Function<Tuple2<SpatialWebObject, Integer>, Boolean>() {
            @Override
            public Boolean call(Tuple2<SpatialWebObject, Integer> arg0) throws Exception {
                // Cells only approximate the query, so objects in cells that cross its edge are
                // checked exactly here.
                if(envelope.contains(arg0._1().getCentroidCoord())){
                    return true;
                }
                return false;
            }
        });
        return result3;
    }


    /**
     * persist and unpersist act on the gridded RDD, and rawRDDPersist and rawRDDUnpersist act on
     * the raw one; the free methods only clear the field and do not call unpersist.
     */
    public void unpersist(){
        gridSpatialWebRDD.unpersist();
    }
    public void persist(StorageLevel level){
        gridSpatialWebRDD.persist(level);
    }

    public void rawRDDPersist(StorageLevel level){
        rawSpatialWebRDD.persist(level);
    }

    public void rawRDDUnpersist(){
        rawSpatialWebRDD.unpersist();
    }

    public void freeRawRDD(){
        rawSpatialWebRDD=null;
    }

    public void freeGridedRDD(){
        gridSpatialWebRDD=null;
    }

    /**
     * save gridRDD as objectFile in HDFS for later use
     */
    public void gridRDDSaveObjectFile(){
        gridSpatialWebRDD.groupByKey();
        // The target directory comes from the objectdata system property, with a fixed HDFS path
        // as the default.
        gridSpatialWebRDD.saveAsObjectFile(System.getProperty("objectdata", "hdfs://cluster-master.example:9000/spark/objectdata/"));
    }


}
