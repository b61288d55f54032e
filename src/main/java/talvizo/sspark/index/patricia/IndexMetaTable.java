package talvizo.sspark.index.patricia;

import talvizo.spatialkeywordspark.geometryObjects.Cell;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import com.esotericsoftware.kryo.DefaultSerializer;
import com.esotericsoftware.kryo.serializers.FieldSerializer;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.SpatialIndex;
import com.vividsolutions.jts.index.strtree.STRtree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps objects in a hash table under generated keys and keeps grid cells in an STR-tree for
 * envelope lookups. Kryo does not inherit PatriciaTrie's DefaultSerializer, so it is named again.
 */
@DefaultSerializer(FieldSerializer.class)
public class IndexMetaTable extends PatriciaTrie{
	HashMap<Long, SpatialWebObject> dataTable; // table for store actual data
	SpatialIndex index = new STRtree(); // index table for search grid
	long id;

	public IndexMetaTable(KeyAnalyzer keyAnalyzer) {
		super(keyAnalyzer);
		dataTable  = new HashMap<Long, SpatialWebObject>();
		id = 1;
	}
	
	public Iterator<SpatialWebObject> getSpatialWebObject(ArrayList<Integer> ids)
	{
		ArrayList<SpatialWebObject> result = new ArrayList<SpatialWebObject>();
		for(int number:ids)
		{
			// An id with no stored object adds a null to the result rather than being skipped.
			result.add(this.dataTable.get((long) number));
		}
		
		return result.iterator();
	}
	
	/**
	 * Call this before the first getContainsGrid, because an STRtree builds on its first query and
	 * rejects any insert after that.
	 */
	public void addIndexMeta(ArrayList<Cell> cell)
	{
		for(Cell obj:cell)
		{
			// The cell serves as its own bounds, and its id is the item that queries return.
			index.insert(obj,obj.getCellId());
		}

	}
	
	public Iterator<Integer> getContainsGrid(Envelope env)
	{
		List gridIds = index.query(env);
		return gridIds.iterator();
	}
	
	public long setSpatialWebObject(SpatialWebObject swo)
	{
		// The counter starts at 1 and is incremented before storing, so the first key handed out
		// is 2.
		id +=1;
		dataTable.put(id, swo);
		return  id;
	}
	
	public SpatialWebObject getSpatialWebObject(long key){
		return dataTable.get(key);
	}
	
	
	
	

	
}
