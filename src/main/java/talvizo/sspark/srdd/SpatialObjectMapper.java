/*
 * Turns one text line into a SpatialWebObject inside a Spark map, choosing the parser by the
 * format name in splitter. Delimited formats read x and y from fields offset and offset+1. The
 * "spatialwebobject" format also reads a JSON array of keywords. A line that cannot be parsed is
 * printed and returned as null, so the mapped RDD can hold nulls.
 */
package talvizo.sspark.srdd;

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

class SpatialObjectMapper implements Serializable, Function<String, SpatialWebObject> {
	
	/**
	 * Both constructors assign offset and splitter, so these defaults are always overwritten.
	 */
	int offset = 4;
	String splitter = "spatialwebobject";
	
	public SpatialObjectMapper(Integer Offset, String Splitter) {
		this.offset = Offset;
		this.splitter = Splitter;
		
	}
	
	/**
	 * Offset 0 puts the coordinates in the first two fields.
	 */
	public SpatialObjectMapper(String Splitter){
		this.offset = 0;
		this.splitter = Splitter;
	}
	
	@Override
	public SpatialWebObject call(String line) throws Exception {
		SpatialWebObject swo = null;
		GeometryFactory fact = new GeometryFactory();
		// Any format name not matched below throws at the default case.
		switch (splitter) {
		case "csv":
			// The pipe is escaped because String.split takes a regex. Example: offset 0 and
			// "3.5|7.2" gives the point (3.5, 7.2). A missing field or a non-numeric value throws
			// out of call here, since this case has no try.
			List<String> lineSplitList = Arrays.asList(line.split("\\|"));
			Coordinate coordinate =new Coordinate(Double.parseDouble(lineSplitList.get(0 + offset)), Double.parseDouble(lineSplitList.get(1 + offset)));
			swo = new SpatialWebObject(fact.createPoint(coordinate), new String[0]);
			break;
		case "tsv":
			lineSplitList = Arrays.asList(line.split("\t"));
			coordinate =new Coordinate(Double.parseDouble(lineSplitList.get(0 + offset)), Double.parseDouble(lineSplitList.get(1 + offset)));
			swo = new SpatialWebObject(fact.createPoint(coordinate), new String[0]);
			break;
		case "geojson":
			break;
		case "wtk":
			WKTReader wktReader = new WKTReader();
			try {
				// Only ParseException is caught. WKT that is not a point fails the cast with an
				// uncaught ClassCastException.
				swo = new SpatialWebObject((Point) wktReader.read(line), new String[0]);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		case "spatialwebobject":
			lineSplitList = Arrays.asList(line.split("\\|"));
			try {
				// x is at field offset and y at offset+1. The keyword JSON array is at offset+3.
				// With offset 4 that is fields 4, 5 and 7.
				coordinate =new Coordinate(Double.parseDouble(lineSplitList.get(0 + offset)), Double.parseDouble(lineSplitList.get(1 + offset)));
				Point point = fact.createPoint(coordinate);
				String words = lineSplitList.get(3 + offset);
				Gson converter = new Gson();
				Type type = new TypeToken<List<String>>() {}.getType();
				// Gson turns text such as ["cafe","wifi"] into a two-element list.
				List<String> list = converter.fromJson(words, type);
				if (list.toArray() == null) {
					System.out.println("point null or list "+line);
				}
				String[] arrayword = new String[list.size()];
				list.toArray(arrayword);
				swo = new SpatialWebObject(point, arrayword);
			}catch(Exception e){
				System.out.println(e.getMessage());
				System.out.println(line+" \t"+e.getStackTrace());
			}
			break;
		default:
			throw new Exception("Input type not recognized, : " + this.splitter);
		}
		// Null results are logged but still returned.
		if (swo == null) {
			System.out.println("swo error "+line);
		}
		return swo;
	}
}
