/*
 * Tests the map-partition spatial RDD, together with the sibling mappers, against one shared Spark
 * context and a file of 2000 seeded points. Each point i carries the words "o<i>" and "lol". The
 * @BeforeClass method writes the file and takes its context from SpatialWebSparkQueryTest after
 * initSpark2; every test reuses sc and file, and @AfterClass stops the context. Expected values
 * come from the static x and y arrays, not from Spark. The tests cover per-cell Patricia indexing,
 * reading bounds at offset 0, rejection of an unknown grid type, csv, tsv and wtk parsing, the
 * range join, GeoJSON output and object-file output.
 */
package talvizo.sspark.srdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.IllegalClassException;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.storage.StorageLevel;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import scala.Tuple2;
import talvizo.TestData;
import talvizo.spark.sparktest.SparkRDD;
import talvizo.spatialkeywordspark.SpatialWebSparkQueryTest;
import talvizo.spatialkeywordspark.geometryObjects.Cell;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.spatialkeywordspark.swrdd.SpatialWebRDD_Fixedboundary;
import talvizo.sspark.index.patricia.IndexMetaTable;
import talvizo.sspark.index.patricia.PatriciaTrie;

public class SpatialRDDmapPartitionTest {
	static JavaSparkContext sc;
	static String file;
	/**
	 * These arrays keep each written coordinate, so tests can compute expectations directly
	 * without Spark.
	 */
	static double[] x = new double[2000], y = new double[2000];

	@BeforeClass
	public static void start() throws Exception {
		Random random = new Random(7);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < x.length; i++) {
			// x falls in [-146, -52) and y in [15, 85).
			x[i] = -146 + 94 * random.nextDouble();
			y[i] = 15 + 70 * random.nextDouble();
			lines.add(TestData.line(i, x[i], y[i], "o" + i, "lol"));
		}
		file = TestData.write(lines);
		SpatialWebSparkQueryTest query = new SpatialWebSparkQueryTest();
		query.init("srdd", file, 4, "spatialwebobject", "BSP", 4, 0, 64, 0.1f, null);
		query.initSpark2(""); // the caller's context that serializes with Kryo
		sc = query.getSparkContext();
	}

	@AfterClass
	public static void stop() {
		sc.stop();
	}

	@Test
	public void gridConstructorAndSetIndexedRDDIndexEachCellsWords() {
		for (String gridType : new String[] { "BSP", "STR" }) {
			SpatialRDDmapPartition rdd = new SpatialRDDmapPartition(sc, file, 4, "spatialwebobject", gridType, 4, 2f, 0.1f);
			Map<Integer, Set<String>> expected = new HashMap<Integer, Set<String>>();
			for (int i = 0; i < x.length; i++) {
				// The loop breaks at the first containing cell, so a point on a shared border is
				// counted in only one cell.
				for (Cell cell : rdd.grids) {
					if (cell.contains(x[i], y[i])) {
						expected.computeIfAbsent(cell.cellId, k -> new TreeSet<String>()).addAll(Arrays.asList("o" + i, "lol"));
						break;
					}
				}
			}
			Map<Integer, Set<String>> actual = new HashMap<Integer, Set<String>>();
			int resolved = 0;
			// In each partition, the entry keyed 0 is cast to IndexMetaTable; assertNotNull
			// demands that every partition has one.
			JavaPairRDD<Integer, PatriciaTrie> indexed = rdd.setIndexedRDD(rdd, "patricia");
			for (List<Tuple2<Integer, PatriciaTrie>> partition : indexed.glom().collect()) {
				IndexMetaTable meta = null;
				for (Tuple2<Integer, PatriciaTrie> cell : partition) {
					if (cell._1() == 0)
						meta = (IndexMetaTable) cell._2();
				}
				assertNotNull(gridType, meta);
				for (Tuple2<Integer, PatriciaTrie> cell : partition) {
					// Each trie is read as a map from word to (object id, geometry).
					Map<String, Tuple2<Integer, Geometry>> trie = cell._2();
					if (!trie.isEmpty())
						actual.computeIfAbsent(cell._1(), k -> new TreeSet<String>()).addAll(trie.keySet());
					// Ids are collected in values() order, and the returned iterator is then
					// consumed in entrySet() order, so the lookup must return objects in the order
					// the ids were given.
					ArrayList<Integer> ids = new ArrayList<Integer>();
					for (Tuple2<Integer, Geometry> value : trie.values())
						ids.add(value._1());
					Iterator<SpatialWebObject> objects = meta.getSpatialWebObject(ids);
					for (Map.Entry<String, Tuple2<Integer, Geometry>> word : trie.entrySet()) {
						SpatialWebObject swo = objects.next();
						assertTrue(word.getKey(), Arrays.asList(swo.getWords()).contains(word.getKey()));
						assertTrue(swo.getGeom().equalsExact(word.getValue()._2()));
						// Every object carries "lol", so only its unique "o<i>" word is counted;
						// with 2000 points the total must reach 2000.
						resolved += word.getKey().equals("lol") ? 0 : 1;
					}
				}
			}
			assertEquals(gridType, expected, actual);
			assertEquals(x.length, resolved);
			rdd.unpersistIndexedRDD();
			// Unpersisting through the RDD must reset the storage level of the indexed pair RDD it
			// returned to NONE.
			assertEquals(StorageLevel.NONE(), indexed.getStorageLevel());
		}
	}

	/** Both grid constructors read the bounds with the offset and splitter they are given. */
	@Test
	public void gridConstructorsReadTheBoundsAtTheGivenOffset() throws Exception {
		List<String> lines = new ArrayList<String>();
		Envelope bounds = new Envelope();
		for (int i = 0; i < x.length; i++) {
			// x and y are the first two pipe-separated fields, which is why both constructors
			// below are given offset 0.
			lines.add(x[i] + "|" + y[i] + "|time|[\"o" + i + "\"]");
			bounds.expandToInclude(x[i], y[i]);
		}
		String offset0 = TestData.write(lines);
		SpatialRDD grid = new SpatialRDD(sc, offset0, 0, "spatialwebobject", "BSP", 4, 64, 0f, 0.1f);
		// The envelope must equal the exact minimum and maximum of the written points.
		assertEquals(bounds, grid.getEnvelope());
		assertEquals(x.length, grid.getGridSpatialWebRDD().count());
		SpatialRDDmapPartition mapPartition = new SpatialRDDmapPartition(sc, offset0, 0, "spatialwebobject", "STR", 4, 0f, 0.1f);
		assertEquals(bounds, mapPartition.getEnvelope());
		assertEquals(x.length, mapPartition.getGridSpatialWebRDD().count());
	}

	/** An unknown grid type reaches the caller as an exception. */
	@Test
	public void unknownGridTypeThrowsToTheCaller() {
		for (Runnable build : new Runnable[] { () -> new SpatialRDD(sc, file, 4, "spatialwebobject", "KD", 4, 64, 0f, 0.1f),
				() -> new SpatialRDDmapPartition(sc, file, 4, "spatialwebobject", "KD", 4, 0f, 0.1f) }) {
			try {
				build.run();
				// fail() throws AssertionError, which the IllegalArgumentException catch does not
				// intercept, so a silent build still fails the test.
				fail("no exception");
			} catch (IllegalArgumentException e) {
				// Besides the exception type, the message must name the rejected grid type.
				assertTrue(e.getMessage(), e.getMessage().contains("KD"));
			}
		}
	}

	/** The three line mappers (sspark.srdd, swrdd, sparktest) read a point from csv, tsv and wtk lines. */
	@Test
	public void mappersReadCsvTsvAndWktLines() throws Exception {
		// The same point, (-99.09, 19.4), is written in all three formats; in the csv and tsv
		// lines it sits in the fifth and sixth fields.
		String[][] inputs = { { "csv", "17|u|t|p|-99.09|19.4|en" }, { "tsv", "17\tu\tt\tp\t-99.09\t19.4\ten" },
				{ "wtk", "POINT (-99.09 19.4)" } };
		for (String[] input : inputs) {
			String path = TestData.write(Arrays.asList(input[1]));
			List<JavaRDD<SpatialWebObject>> raws = Arrays.asList(new SpatialRDD(sc, path, 4, input[0]).getRawSpatialWebRDD(),
					new SpatialWebRDD_Fixedboundary(sc, path, 4, input[0]).getRawSpatialWebRDD(),
					new SparkRDD(sc, path, 4, input[0]).getRawRDD());
			for (JavaRDD<SpatialWebObject> raw : raws) {
				SpatialWebObject swo = raw.first();
				assertNotNull(input[0], swo);
				assertEquals(input[0], new Coordinate(-99.09, 19.4), swo.getCentroidCoord());
				// None of these lines carries words, so each mapper must yield an empty word
				// array.
				assertEquals(input[0], 0, swo.getWords().length);
			}
		}
	}

	@Test
	public void rangeQueryJoinReturnsTheObjectsInsideTheEnvelope() {
		SpatialRDDmapPartition rdd = new SpatialRDDmapPartition(sc, file, 4, "spatialwebobject", "BSP", 4, 0f, 0.1f);
		Envelope envelope = new Envelope(-120, -90, 30, 50);
		Set<String> expected = new TreeSet<String>();
		for (int i = 0; i < x.length; i++) {
			if (envelope.contains(x[i], y[i]))
				expected.add("o" + i);
		}
		Set<String> actual = new TreeSet<String>();
		for (Tuple2<SpatialWebObject, Integer> row : rdd.SpatialRangeQueryJoinPersist(sc, envelope).collect())
			actual.add(row._1().getWords()[0]);
		assertEquals(expected, actual);
	}

	@Test
	public void saveAsGeoJSONWritesEachObject() throws Exception {
		// A subfolder that does not yet exist is named inside a fresh temp directory to receive
		// the output.
		String out = Files.createTempDirectory("geojson").resolve("out").toString();
		new SpatialRDDmapPartition(sc, file, 4, "spatialwebobject", 2).saveAsGeoJSON(out);
		List<String> lines = sc.textFile(out).collect();
		assertEquals(x.length, lines.size());
		JSONParser parser = new JSONParser();
		for (String line : lines) {
			JSONObject json = (JSONObject) parser.parse(line);
			// The Words field holds a JSON array stored as a string, so it is parsed a second
			// time.
			JSONArray words = (JSONArray) parser.parse((String) json.get("Words"));
			// Stripping the leading 'o' from a word such as "o17" gives index 17, used to look up
			// that point's coordinates.
			int i = Integer.parseInt(((String) words.get(0)).substring(1));
			assertEquals(Arrays.asList("o" + i, "lol"), words);
			// Position is compared with the WKT that JTS prints for a point.
			assertEquals(new GeometryFactory().createPoint(new Coordinate(x[i], y[i])).toString(), json.get("Position"));
		}
	}

	@Test
	public void gridRDDSaveObjectFileWritesTheCellsOfATooSmallInputForOneCell() throws Exception {
		// Three widely spread points; every saved row is expected to carry key 0.
		String small = TestData.write(Arrays.asList(TestData.line(1, -100, 20, "a"), TestData.line(2, -60, 80, "b"),
				TestData.line(3, -80, 50, "c")));
		SpatialRDDmapPartition rdd = new SpatialRDDmapPartition(sc, small, 4, "spatialwebobject", "BSP", 4, 0f, 0.1f);
		String folder = "file:" + Files.createTempDirectory("objectdata").resolve("objects");
		// The output folder reaches the save through the "objectdata" system property, which is
		// cleared in finally so other tests do not see it.
		System.setProperty("objectdata", folder);
		try {
			rdd.gridRDDSaveObjectFile();
		} finally {
			System.clearProperty("objectdata");
		}
		JavaRDD<Tuple2<Integer, SpatialWebObject>> saved = sc.objectFile(folder);
		Set<String> rows = new TreeSet<String>();
		for (Tuple2<Integer, SpatialWebObject> row : saved.collect())
			rows.add(row._1() + " " + row._2());
		// Expected rows follow the object's string form, its point WKT, then a tab and the words.
		assertEquals(new TreeSet<String>(Arrays.asList("0 POINT (-100 20)\t a", "0 POINT (-60 80)\t b",
				"0 POINT (-80 50)\t c")), rows);
	}

	@Test(expected = IllegalClassException.class)
	public void setIndexedRDDWithoutAGriddedRDDFails() {
		// An RDD built from null has no gridded data, and indexing it must raise
		// IllegalClassException.
		SpatialRDDmapPartition rdd = new SpatialRDDmapPartition((JavaRDD<SpatialWebObject>) null);
		rdd.setIndexedRDD(rdd, "patricia");
	}
}
