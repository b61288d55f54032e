/*
 * Indexes word occurrences with positions by storing each occurrence as a DocBox under its word in
 * a PatriciaTrie, which keeps an RTree per key. Queries run by exact word, by word prefix, or by
 * an alphabetical word range, and can filter by a latitude/longitude rectangle. Results are
 * printed rather than returned.
 */
package talvizo.prtree.prtree;

import talvizo.sspark.index.patricia.CharSequenceKeyAnalyzer;
import talvizo.prtree.patriciatrie.PatriciaTrie;
import talvizo.prtree.rtree.BoundedObject;
import talvizo.prtree.rtree.DocBox;
import talvizo.prtree.rtree.RTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class PRtree {

	PatriciaTrie<String, DocBox> patricia;
	
	public PRtree(int m, int M){
		// m and M are passed straight to the trie; keys are compared as character sequences.
		patricia = new PatriciaTrie<String,DocBox>(new CharSequenceKeyAnalyzer(), m, M);
	}
	
	public int insert(int id, String word, int pos, float latitude, float longitude){
		DocBox data = new DocBox(id, pos, latitude, longitude);
		patricia.put(word, data);
		// The result is always 0, whatever the trie did with the entry.
		return 0;
	}
	
	public void select(String word){
		// word* : prefix
		if(word.charAt(word.length()-1 ) == '*'){
			word = word.substring(0,word.length() - 1);
            PatriciaTrie.SubMap submap = patricia.getPrefixSubMap(word);
            Iterator<String> keyitr =  submap.keySet().iterator();

            while(keyitr.hasNext()){
            	String key = keyitr.next();
            	System.out.println(key);
            	RTree rt = submap.getRtree(key);
                Iterator<BoundedObject> itr = rt.getLeafs();
                while(itr.hasNext()){
                    DocBox data = (DocBox) itr.next();
                    System.out.println(data.toString());
                }
            }
		}
		else{
			// Without '*', the word's own RTree is looked up and all its leaves are printed.
			RTree result = patricia.select(word);
            Iterator<BoundedObject> itr = result.getLeafs();
            while(itr.hasNext()){
                DocBox data = (DocBox) itr.next();
                System.out.println(data.toString());
            }
		}
	}
	
	public void select(String word, float minx, float miny, float maxx, float maxy){
		// Only the trie lookup is timed, so the printed milliseconds leave out iterating and
		// printing the results.
		long starttime = System.currentTimeMillis();
		Iterator<BoundedObject> itr = patricia.select(word, minx, miny, maxx, maxy);
		long endtime = System.currentTimeMillis();
		
		int count = 0;
		while(itr.hasNext()){
			DocBox result = (DocBox) itr.next();
			System.out.println("\ufffd\ufffd\ufffd : " + result.toString());
			count ++;
		}
		System.out.println("\ufffd\ufffd\ufffd count : " + count);
		System.out.println("\ufffd\u02fb\ufffd \ufffd\u00f0\ufffd : " + (endtime-starttime));
		
	}
	public void select(String startWord, String endWord){
        // Appending "a" raises the upper bound past endWord itself. For example, ("cat", "dog")
        // queries up to "doga", so "dog" sorts below the bound.
        PatriciaTrie.SubMap sub = patricia.getSubMap(startWord, endWord+"a");
        Iterator<String> itr  = sub.keySet().iterator();
        int count = 0;
        while(itr.hasNext()){
            String keyword = itr.next();
            RTree rt = sub.getRtree(keyword);
            // Keys with no RTree print "null" and add nothing to the count.
            if(rt == null){
            	System.out.println("null");
            	continue;
            }
            System.out.println(keyword + " : "+ rt.count());
            Iterator<BoundedObject> rtitr =  rt.getLeafs();
            while(rtitr.hasNext()){
            	// count sums the leaves printed across every key in the range.
            	count++;
                DocBox data = (DocBox)rtitr.next();
                System.out.println(data.toString());
            }
        }
        System.out.println("\ufffd\ufffd \ufffd\u07f0\ufffd \ufffd\ufffd\ufffd\ufffd : " + count);
	}
	
	// 사전순으로 word1 ~ word2 사이의 키워드 중 (minx, miny) ~ (maxx, maxy) 영역 안에 있는 데이터 찾기
	public void select(String word1, String word2, float minx, float miny, float maxx, float maxy){
		
		// The query rectangle reuses DocBox, with corners set directly instead of from a single
		// point.
		DocBox dbox = new DocBox();
		dbox.setMinCorner(minx, miny);
		dbox.setMaxCorner(maxx, maxy);
		
		// One shared collection gathers matches from every keyword's RTree, so results from all
		// keys end up in one list.
		Collection<BoundedObject> result  = new ArrayList<BoundedObject>();
		
        PatriciaTrie.SubMap sub = patricia.getSubMap(word1, word2+"a");
        Iterator<String> itr  = sub.keySet().iterator();
        while(itr.hasNext()){
            String keyword = itr.next();
            RTree rt = sub.getRtree(keyword);
            if(rt == null){
            	System.out.println("null");
            	continue;
            }
            // Each call adds this tree's leaves that match dbox to result.
            rt.query(result, dbox);
        }
        Iterator<BoundedObject> re = result.iterator();
        System.out.println(dbox.toString());
        while(re.hasNext()){
        	DocBox data = (DocBox) re.next();
        	System.out.println(data.toString());
        }
        
	}
	
	public void delete(int id, String word, int pos, float latitude, float longitude){
		// The value to remove is rebuilt from the same four fields that insert used, so it has to
		// match the stored occurrence field for field.
		DocBox data = new DocBox(id, pos, latitude, longitude);
		delete(word, data);
	}
	
	public void delete(String word, DocBox data){
		patricia.remove(word, data);
	}
	
	public void delete(String word){
		// Removes the word's key itself, not a single occurrence under it.
		patricia.remove(word);
	}
	
	public void update(int old_id, String oldword, int old_pos, float old_latitude, float old_longitude, 
			int new_id, String newWord, int new_pos, float new_latitude, float new_longitude){
		// The old occurrence is removed before the new one is added, so an update that keeps the
		// same word and fields ends with that entry present.
		delete(old_id, oldword, old_pos, old_latitude, old_longitude);
		insert(new_id, newWord, new_pos, new_latitude, new_longitude);
	}

}
