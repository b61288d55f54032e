/*
 * Converts each raw text line into a SpatialWebObject inside a Spark map, picking the parser from
 * the splitter string fixed at construction. Delimited formats read x and y from fields offset and
 * offset+1. The pipe-delimited "spatialwebobject" format also reads a JSON array of words from
 * field offset+3. The instance is Serializable so Spark can ship it to executors, and each call
 * builds its own factory and readers, so lines share only the two configuration fields.
 */
package talvizo.spatialkeywordspark.swrdd;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.api.java.function.Function;
import org.wololo.jts2geojson.GeoJSONReader;

/**
 * Spark Function that turns one text line into a SpatialWebObject. Field positions are shifted by
 * offset. Only the "spatialwebobject" format reads words; csv, tsv and wtk give objects without
 * words. A geojson line, and a line that fails to parse, is logged and maps to null.
 */
class SpatialWebObjectMapper implements Serializable,  Function<String, SpatialWebObject> {
    /**
     * Both constructors overwrite these defaults.
     */
    Integer offset = 4;
    String splitter="spatialwebobject";

    public SpatialWebObjectMapper(Integer Offset, String Splitter){
        offset = Offset;
        splitter=Splitter;
    }
    /**
     * Fields start at column 0, so a line "12.5|40.1|..." gives x=12.5 and y=40.1.
     */
    public SpatialWebObjectMapper(String Splitter){
        offset = 0;
        splitter=Splitter;
    }

    @Override
    public SpatialWebObject call(String line) throws Exception {
        SpatialWebObject swo = null;
        GeometryFactory fact = new GeometryFactory();
        Coordinate coordinate;
        Point point;
        List<String> lineSplitList = null;
        // A switch on a String matches with equals, so the splitter is case-sensitive, and a null
        // splitter throws NullPointerException.
        switch (splitter) {
            case "csv":
                // The csv case splits on the pipe character, as the spatialwebobject case does; a
                // missing field or a bad number here propagates to Spark.
                lineSplitList = Arrays.asList(line.split("\\|"));
                // With offset 4, the line "a|b|c|d|3.5|7.25" gives Coordinate(3.5, 7.25).
                coordinate = new Coordinate(Double.parseDouble(lineSplitList.get(0 + offset)), Double.parseDouble(lineSplitList.get(1 + offset)));
                point = fact.createPoint(coordinate);
                swo = new SpatialWebObject(point, new String[0]);
                break;
            case "tsv":
                lineSplitList = Arrays.asList(line.split("\t"));
                coordinate = new Coordinate(Double.parseDouble(lineSplitList.get(0 + offset)), Double.parseDouble(lineSplitList.get(1 + offset)));
                point = fact.createPoint(coordinate);
                swo = new SpatialWebObject(point, new String[0]);
                break;
            case "geojson":
                GeoJSONReader reader = new GeoJSONReader();
                point = (Point) reader.read(line);
                break;
            case "wtk":
                WKTReader wktReader = new WKTReader();
                try {
                    // Only ParseException is caught; WKT of another geometry type fails the cast
                    // with ClassCastException, which propagates.
                    point = (Point) wktReader.read(line);
                    swo = new SpatialWebObject(point, new String[0]);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                break;
            case "spatialwebobject"://pipe delimiter
                lineSplitList = Arrays.asList(line.split("\\|"));

                try {
                    coordinate = new Coordinate(Double.parseDouble(lineSplitList.get(0 + offset)), Double.parseDouble(lineSplitList.get(1 + offset)));
                    point = fact.createPoint(coordinate);
                    // Field offset+2 is skipped; field offset+3 must hold a JSON string array such
                    // as ["cafe","wifi"], which becomes a two-element word array.
                    String words=lineSplitList.get(3+offset);
                    Gson converter=new Gson();
                    Type type=new TypeToken<List<String>>(){}.getType();
                    List<String> list=converter.fromJson(words,type);
                    if( list.toArray()==null ){
                        System.out.println("point null or list "+line );
                    }
                    String[] arrayword=new String[list.size()];
                    list.toArray(arrayword);
                    swo=new SpatialWebObject(point,arrayword);
                }catch (Exception e){
                    System.out.println(e.getMessage());
                    System.out.println(line+" \t"+e.getStackTrace());
                    break;
                }
                break;
            default:
                // Unknown splitters are detected per line, so the task fails on the first line it
                // maps.
                throw new Exception("Input type not recognized, ");
        }
        // Reached with swo null for geojson and for caught failures.
        if(swo==null){
            System.out.println("swo error "+ line);
        }
        return swo;
    }
}
