/*
 * Builds a table from five words whose values are their lengths, two objects stored under the ids
 * setSpatialWebObject returns, and three cells. check asserts lookup by id, grid search by
 * envelope, and trie order and prefix queries. The second test runs the same checks on a Kryo
 * round-trip copy.
 */
package talvizo.sspark.index.patricia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.spark.SparkConf;
import org.apache.spark.serializer.KryoSerializer;
import org.apache.spark.serializer.SerializerInstance;
import org.junit.Test;

import com.vividsolutions.jts.geom.Envelope;

import scala.reflect.ClassTag$;
import talvizo.spatialkeywordspark.geometryObjects.Cell;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

public class IndexMetaTableTest {

	static IndexMetaTable table() {
		IndexMetaTable table = new IndexMetaTable(new CharSequenceKeyAnalyzer());
		for (String word : new String[] { "love", "lol", "l", "lo", "time" })
			table.put(word, word.length());
		// The returned ids are 2 and then 3, and check looks the objects up by these ids.
		assertEquals(2, table.setSpatialWebObject(new SpatialWebObject(1, 1, "a")));
		assertEquals(3, table.setSpatialWebObject(new SpatialWebObject(2, 2, "b")));
		// Cells 1 and 2 share the edge x = 10, and cell 3 lies above both, from y 10 to 20.
		table.addIndexMeta(new ArrayList<Cell>(Arrays.asList(new Cell(0, 10, 0, 10, 1), new Cell(10, 20, 0, 10, 2),
				new Cell(0, 20, 10, 20, 3))));
		return table;
	}

	static void check(IndexMetaTable table) {
		assertEquals("b", table.getSpatialWebObject(3L).getStringWords().trim());
		Iterator<SpatialWebObject> objects = table.getSpatialWebObject(new ArrayList<Integer>(Arrays.asList(2, 9, 3)));
		assertEquals("POINT (1 1)", objects.next().getGeom().toText());
		// The iterator yields one entry per requested id in order, with null for the unknown id 9.
		assertNull(objects.next());
		assertEquals("POINT (2 2)", objects.next().getGeom().toText());
		TreeSet<Object> grids = new TreeSet<Object>();
		table.getContainsGrid(new Envelope(5, 8, 2, 4)).forEachRemaining(grids::add);
		assertEquals(new TreeSet<Object>(Arrays.asList(1)), grids);
		grids.clear();
		// This box crosses both shared edges, so it touches all three cells.
		table.getContainsGrid(new Envelope(9, 11, 9, 11)).forEachRemaining(grids::add);
		assertEquals(new TreeSet<Object>(Arrays.asList(1, 2, 3)), grids);
		// The keys come back in string order, with l before lo.
		assertEquals(Arrays.asList("l", "lo", "lol", "love", "time"), new ArrayList<Object>(table.keySet()));
		assertEquals(Arrays.asList("lo", "lol", "love"), new ArrayList<Object>(table.getPrefixedBy("lo").keySet()));
		assertEquals(3, table.get("lol"));
	}

	@Test
	public void resolvesIdsFindsGridsAndKeepsWordsAsATrie() {
		check(table());
	}

	@Test
	public void kryoCopyKeepsObjectsGridIndexAndKeyAnalyzer() {
		SerializerInstance kryo = new KryoSerializer(new SparkConf()).newInstance();
		IndexMetaTable table = table();
		table.getContainsGrid(new Envelope(0, 1, 0, 1)); // builds the STR-tree, as a query before shipping does
		check(kryo.deserialize(kryo.serialize(table, ClassTag$.MODULE$.apply(IndexMetaTable.class)),
				ClassTag$.MODULE$.apply(IndexMetaTable.class)));
	}
}
