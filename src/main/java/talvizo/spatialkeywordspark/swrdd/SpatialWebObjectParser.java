/*
 * Parses one pipe-delimited line with fixed columns into a SpatialWebObject: x and y come from
 * columns 4 and 5 and a JSON word array from column 7, the same layout the mapper reads with
 * offset 4. Parse failures propagate as exceptions.
 */
package talvizo.spatialkeywordspark.swrdd;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

public class SpatialWebObjectParser {

    public SpatialWebObject parser(String s) {
        GeometryFactory geofactory =new GeometryFactory();
        List<String> lineSplitList = Arrays.asList(s.split("\\|"));

        // Example: "a|b|c|d|3.5|7.25|e|["bar"]" gives point (3.5, 7.25) and the words {"bar"}.
        Coordinate coordinate = new Coordinate(Double.parseDouble(lineSplitList.get(4)), Double.parseDouble(lineSplitList.get(5)));
        Point point = geofactory.createPoint(coordinate);

        String words=lineSplitList.get(7);
        Gson converter=new Gson();
        Type type=new TypeToken<List<String >>(){}.getType();
        List<String> list=converter.fromJson(words,type);
        if( list.toArray()==null ){
            System.out.println("point null or list "+ s );
        }
        String[] arrayword=new String[list.size()];
        list.toArray(arrayword);

        SpatialWebObject swo=new SpatialWebObject(point,arrayword);

        return swo;
    }

}
