/*
 * Wraps a JTS spatial index chosen by name: STRTREE, QUADTREE or QPTREE, in any letter case.
 * Record strings are parsed, inserted under point envelopes and then queried by rectangle, while a
 * table maps each record's ID to its string. With STRTREE all inserts must come before the first
 * query, because JTS builds that tree on first query and rejects later inserts.
 */
package talvizo.spatialkeywordspark.geometryObjects;

import talvizo.qptree.QPtree.QPtree;
import talvizo.spatialkeywordspark.swrdd.StringtoSWOParser;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.SpatialIndex;
import com.vividsolutions.jts.index.quadtree.Quadtree;
import com.vividsolutions.jts.index.strtree.STRtree;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SpatialIndexObject {
	SpatialIndex index;
	Hashtable<String, String> tables = new Hashtable<String, String>();
	
	/**
	 * Any other name leaves index null, so put and query then throw NullPointerException.
	 */
	public SpatialIndexObject(String index,ArrayList<Cell> grids,int cellid){
		if(index.toUpperCase().equals("STRTREE")){
			this.index = new STRtree();
		}
		else if(index.toUpperCase().equals("QUADTREE")){
			this.index = new Quadtree();
		}
		else if (index.toUpperCase().equals("QPTREE")){
			// For QPTREE the bounds come from the list entry at position cellid, not from a cell's
			// cellId field. The grids list is ignored for the other kinds.
			Cell cell = grids.get(cellid);
			this.index = new QPtree(cell.getMinX(), cell.getMinY(), cell.getMaxX(), cell.getMaxY(), 1000);
		}
		
	}
	 /**
	  * Indexes the string at longitude as x and latitude as y. A repeated ID replaces the earlier
	  * table entry, but the index keeps both strings.
	  */
	 void put(String string){
		 StringtoSWOParser parser = new StringtoSWOParser();
		 parser.parse(string);
		 // Non-numeric coordinates make parseDouble throw NumberFormatException before anything is
		 // stored.
		 Envelope env =new Envelope(Double.parseDouble(parser.getLongitude()),Double.parseDouble(parser.getLongitude()),Double.parseDouble(parser.getLatitude()),Double.parseDouble(parser.getLatitude()));
		 index.insert(env,string);
		 tables.put(parser.getID(), string);
	 }
	 /**
	  * Returns strings whose point envelopes meet env. A Quadtree may also return nearby
	  * candidates outside env.
	  */
	 public List<String> query(Envelope env){
		 return index.query(env);
	 }
}
