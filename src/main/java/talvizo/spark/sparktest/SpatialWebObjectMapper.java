/*
 * Turns one text line into a point object according to the chosen splitter format, with offset
 * shifting which fields hold x and y. Spark calls call once per line on the executors, and a
 * missing or unparsable field either propagates as an exception or leaves the result null,
 * depending on the format.
 */
package talvizo.spark.sparktest;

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
 * Spark map function from one text line to a SpatialWebObject. It is Serializable because Spark
 * ships it to executors. Only the "spatialwebobject" format reads words; csv, tsv and wtk give
 * objects without words. Geojson lines, and lines that fail to parse, map to null.
 */
class SpatialWebObjectMapper implements Serializable, Function<String, SpatialWebObject> {
	/**
	 * Both constructors overwrite these defaults, so neither default takes effect through them.
	 */
	Integer offset = 4;
	String splitter = "spatialwebobject";

	public SpatialWebObjectMapper(Integer Offset, String Splitter) {
		offset = Offset;
		splitter = Splitter;
	}

	/**
	 * With offset 0, x and y are read from the first two fields.
	 */
	public SpatialWebObjectMapper(String Splitter){
		offset=0;
		splitter=Splitter;
	}

	@Override
	public SpatialWebObject call(String line) throws Exception {
		SpatialWebObject swo = null;
		GeometryFactory fact = new GeometryFactory();

		switch (splitter) {
		case "csv":
			// split takes a regex, so the pipe has to be escaped; "a|-73.9|40.7" with offset 1
			// gives x -73.9 and y 40.7. Missing fields or bad numbers throw here, and that error
			// is not caught.
			List<String> lineSplitList = Arrays.asList(line.split("\\|"));
			Coordinate coordinate = new Coordinate(
					Double.parseDouble(lineSplitList.get(0 + offset)),
					Double.parseDouble(lineSplitList.get(1 + offset)));
			Point pointCSV = fact.createPoint(coordinate);
			swo = new SpatialWebObject(pointCSV, new String[0]);

			break;
		case "tsv":
			List<String> lineSplitList2 = Arrays.asList(line.split("\t"));
			Coordinate coordinate2 = new Coordinate(
					Double.parseDouble(lineSplitList2.get(0 + offset)),
					Double.parseDouble(lineSplitList2.get(1 + offset)));
			Point pointTSV = fact.createPoint(coordinate2);
			swo = new SpatialWebObject(pointTSV, new String[0]);
			break;
		case "geojson":
			GeoJSONReader reader = new GeoJSONReader();
			// A non-point geometry throws ClassCastException; the point that is read is never
			// stored, so swo stays null.
			Point pointGeojson = (Point) reader.read(line);
			break;
		case "wtk":
			WKTReader wktReader = new WKTReader();
			
			Point pointWKT;
			try {
				// ParseException is caught and printed, which leaves swo null, but a
				// ClassCastException from the cast propagates.
				pointWKT = (Point) wktReader.read(line);
				swo = new SpatialWebObject(pointWKT, new String[0]);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			break;
		case "spatialwebobject":			
			// Layout: x at offset, y at offset+1 and a JSON string array at offset+3, while
			// offset+2 is skipped; with offset 0, "1.5|2.5|id|[\"a\",\"b\"]" gives point (1.5,
			// 2.5) with words a and b.
			List<String> lineSplitList3 = Arrays.asList(line.split("\\|"));
			
			try {
				Coordinate coordinate3 = new Coordinate(
						Double.parseDouble(lineSplitList3.get(0 + offset)),
						Double.parseDouble(lineSplitList3.get(1 + offset)));
				Point pointSWO = fact.createPoint(coordinate3);
				String words = lineSplitList3.get(3 + offset);
				Gson converter = new Gson();
				Type type = new TypeToken<List<String>>() {
				}.getType();
				List<String> list = converter.fromJson(words, type);
				if(pointSWO==null){
					System.out.println("point null : "+line);
				}
				String[] array = list.toArray(new String[list.size()]);
				swo = new SpatialWebObject(pointSWO, array);
			} catch (Exception e) {
				System.out.println(e.getMessage()+"                 error");
				System.out.println(line+" \t"+e.getStackTrace());
			}		
	
			break;
		default:
			// An unknown splitter fails every line, and so the Spark task.
			throw new Exception("Input type not recognized, ");
		}


		// Callers receive null for any line that was skipped or failed, so downstream code must
		// tolerate nulls.
		return swo;
	}

}
