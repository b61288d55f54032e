/*
 * Splits one pipe-delimited line into an id, two coordinates and a JSON word list; parse must run
 * before the getters, which return what it stored.
 */
package talvizo.spatialkeywordspark.swrdd;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StringtoSWOParser {
	String oid;
	String latitude;
	String longitude;
	ArrayList<String> words = new ArrayList<String>();
	
	public void parse(String s){
		List<String> lineSplitList = Arrays.asList(s.split("\\|"));
		
		oid = lineSplitList.get(0);
		// Field 4 is latitude and field 3 is longitude; a line with fewer than eight fields throws
		// IndexOutOfBoundsException.
		latitude = lineSplitList.get(4);
		longitude = lineSplitList.get(3);
		
		String wordString = lineSplitList.get(7);
		Gson converter = new Gson();
		Type type = new TypeToken<List<String>>(){}.getType();
		words = (ArrayList<String>)converter.fromJson(wordString, type);
	}
	
 public String getID(){
	 return oid;
 }
 
 public String getLatitude(){
	 return latitude;
 }
 
 public String getLongitude(){
	 return longitude;
 }
 
 public Iterator<String> getWords(){
	return words.iterator();
 }
 
 /**
  * Each word is followed by a space, so ["a","b"] gives "a b ".
  */
 public String getStringWords(){
	 String string = "";
	 for(int i=0;i<words.size();i++){
		 string = string + words.get(i) +" ";
	 }
	 return string;
 }
}
