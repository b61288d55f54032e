/*
 * Indexes located text mentions in a quadtree whose leaf nodes each keep a list of distinct
 * locations and a Patricia trie mapping every word to its word points. put walks down by
 * coordinates through getChild; a leaf stores the location, indexes the words with wordPut, and
 * when it already holds maxSize other locations it calls divide, which builds four quadrants and
 * re-puts each word point from its trie into the matching child. Queries descend only into
 * children whose boxes meet the search area or distance bound: nearest and radius search, box
 * search by word, prefix or all-of keys, word counting, and an executor walk. bkq and tkq run a
 * best-first search over one priority queue holding both nodes and word points, and firstLeaf and
 * nextLeaf step through leaf lists in SW, NW, SE, NE order.
 */
package talvizo.qptree.quadtree;

import talvizo.sspark.index.patricia.CharSequenceKeyAnalyzer;
import talvizo.qptree.patriciatrie.PatriciaTrie;
import talvizo.qptree.patriciatrie.WordPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.StringTokenizer;

import org.javatuples.Pair;

/**
 * A quad tree node. Nodes have four children called north-east, north-west, south-east, and south-west.
 * Leaf nodes have null children. Visiting child nodes visits all leafs under the child node.
 */
public class QuadNode implements Serializable {
    /**
     * Distinct locations stored while this node is a leaf; put adds a location only if no entry
     * has the same coordinates, and lets the list reach maxSize (at least one) before dividing.
     * divide and clear set it to null, and the searches treat a null list as holding nothing.
     */
    private ArrayList<QuadLeaf> leafs = null;
    /**
     * Switches the node from leaf to inner node: divide sets it after creating all four children,
     * clear resets it after dropping them, and put, remove and the searches test it first to
     * decide whether to recurse.
     */
    private boolean hasChildren = false;
    private QuadNode NW = null;
    private QuadNode NE = null;
    private QuadNode SE = null;
    private QuadNode SW = null;
    private final Box bounds;
    /**
     * Maps each word to the word points that carry it; one key can hold several values, read
     * through the getValues and selectValues iterators. Only a leaf's trie is searched, and clear
     * sets it to null together with leafs.
     */
    PatriciaTrie<String, WordPoint> trie;
    
    /**
     * Largest number of distinct locations a leaf keeps before put divides it; divide passes it on
     * to the four children.
     */
    int maxSize;
    int nodecount;
    /**
     * divide gives its children 1 for NW, 2 for NE, 3 for SW and 4 for SE; the root gets whatever
     * its creator passes.
     */
    public int nodekind;

    /**
     * Create a new quad node with the specified bounds.
     */
    public QuadNode (double minX, double minY, double maxX, double maxY, int maxSize,int nodekind) {
    	
        bounds = new Box(minX, minY, maxX, maxY);
        // Every node starts as an empty leaf with its own empty trie.
        leafs = new ArrayList<QuadLeaf>();
        this.maxSize = maxSize;
        trie=new PatriciaTrie(new CharSequenceKeyAnalyzer());        
        nodecount=0;
        this.nodekind=nodekind;
        
    }
    
    
    public int getMaxSize() {
    	
    	return maxSize;
    }
    
    /**
     * Changes only this node; children take maxSize when divide builds them, so existing children
     * keep the value they were built with.
     */
    public void setMaxSize(int size) {
    	
    	this.maxSize=size;
    }
    
    
    /**
     * Index every word of the mention in this node's trie at the leaf's location.
     */
    
    public void wordPut (QuadLeaf leaf, int id, String mention) {
    	    	     	
    	// StringTokenizer splits on whitespace only, so punctuation stays part of a word. For
    	// mention "red car" at (2,3), "red" gets position 0 and "car" position 4, each stored
    	// under its own key with the leaf's coordinates and the mention id.
    	StringTokenizer st=new StringTokenizer(mention);
    	int currentPosition=0;

    	while (st.hasMoreTokens()) {
    		String token=st.nextToken();
    		// indexOf starts at the previous word's position, so the offset found is never before
    		// it.
    		int position=mention.indexOf(token, currentPosition);

    		WordPoint word=new WordPoint(id, position, leaf.getX(), leaf.getY(), token);
    		trie.put(token, word);
    		currentPosition=position;
    		
    	} 
    	    	 
    }
    
    /**
     * Linear scan comparing coordinates through locationEquals; it keeps going after a match and
     * returns true if any stored location equals the new leaf's.
     */
    private boolean isSameLocation(QuadLeaf leaf) {
    	boolean isSame=false;
    	
    	for (int i=0; i<leafs.size();i++) {
    		if (leafs.get(i).locationEquals(leaf.getX(), leaf.getY())) {
    			isSame=true;
    		}
    		
    	}
  
    	return isSame;
    } 
   
    public boolean put(QuadLeaf leaf, int id, String mention) {
    	
    	// An inner node stores nothing new itself; getChild picks the quadrant by comparing with
    	// the centre, and that child's result is returned unchanged.
    	if (hasChildren) {
                return getChild(leaf.getX(), leaf.getY()).put(leaf, id, mention);
        }
        
        // leafs and trie are null after clear, so put recreates them here.
        if (leafs==null) {
        	leafs = new ArrayList<QuadLeaf>();
        	trie=new PatriciaTrie(new CharSequenceKeyAnalyzer());
        }
        // A point outside this node's box is refused with false, so a root put outside the tree's
        // bounds stores nothing.
        if (bounds.contains(leaf.getX(), leaf.getY())) {
            // If the array isn't yet full then extend it
            if (leafs.size()==0) {
                    // The first location in an empty leaf is accepted whatever maxSize is.
                    leafs.add(leaf);
                    wordPut(leaf, id, mention);
                    
                    return true;
            }else if (leafs.size()<maxSize || isSameLocation(leaf)) {
                    // A mention at an already stored location adds no list entry and never causes
                    // a division, so any number of mentions may share one point; only their words
                    // go into the trie.
                    if (!isSameLocation(leaf)) {
                    	leafs.add(leaf);
                        
                    }
                    wordPut(leaf, id, mention);
                    return true;
           // They must want us to divide up!
                        
            }else {
            	// The leaf is full and the location is new: divide moves the content into four
            	// children, and the return below then routes this leaf to the matching child,
            	// which may divide again.
            	divide();
            }
         }else {
        	 return false;
         }
          // Add to one of the sub leafs
         return getChild(leaf.getX(), leaf.getY()).put(leaf, id, mention);
    }
    
    
    /**
     * Wraps the coordinates in a new QuadLeaf; divide uses this form to re-put each word point.
     */
    public boolean put (double x, double y, int id, String mention) {
            return put(new QuadLeaf(x, y), id, mention);
    }   

    /**
     * Descends by location only to the one leaf whose quadrant contains (x, y) and there removes
     * every word point with this id, whatever its exact coordinates inside that leaf.
     */
    public boolean remove(double x, double y, int id) {
    	if (hasChildren) {
            return getChild(x, y).remove(x, y, id);
    	}else {
    		// Returns true only if a word point in the leaf had the id. The leafs list itself is
    		// left as it was.
    		if (leafs!=null&&leafs.size()>0&&bounds.contains(x, y)) {
    			int result=0;
    	    	// Every key and value of the trie is scanned, because word points are looked for
    	    	// by id, which the trie is not keyed by.
    	    	PatriciaTrie.SubMap submap=trie.getKeyValues();
    	    	Iterator<Map.Entry<String,WordPoint>> entry=submap.getValues();
    	    	ArrayList<Pair<String,WordPoint>> removeData=new ArrayList<Pair<String,WordPoint>>();
    	    	
    	    	
				while (entry.hasNext()) {
					PatriciaTrie.TrieEntry<String, WordPoint> en=(PatriciaTrie.TrieEntry)entry.next();
					Iterator<WordPoint> val = en.getValues();
					
					while (val.hasNext()) {
						WordPoint wordpoint=val.next();
						if (wordpoint.getId()==id) {
							Pair<String,WordPoint> pair=new Pair<String,WordPoint>(en.getKey(),wordpoint);
							removeData.add(pair);							
						}
 
					}
					 
				}

				// 지울 데이터만 따로 모은 다음에 for문 for -> remove
				for (int i=0; i<removeData.size();i++) {
					// Removals run only after the scan has finished, so the trie is not changed
					// while its iterators are still being read. result keeps only the return value
					// of the last removal.
					Pair<String,WordPoint> pair=removeData.get(i);
					result=trie.remove(pair.getValue0(), pair.getValue1());
				}
					
				if (result==2) this.nodecount--;
				// Reports whether any word point had the id, independent of result.
				return !removeData.isEmpty();
    		}
    	}
    	return false;	
    }
  
    /**
     * Get the bounds of this quad node.
     */
    public Box getBounds () {
            return bounds;
    }

    /**
     * Remove the child quads AND values for this node.
     */
    public void clear() {
    	// Children are cleared before their references are dropped, so the whole subtree's lists
    	// and tries are emptied; this node becomes a leaf with a null list, which put recreates on
    	// the next insertion.
    	if (this.hasChildren) {
        	this.NW.clear();
        	this.NE.clear();
        	this.SE.clear();
        	this.SW.clear();
            NW = null;
            NE = null;
            SE = null;
            SW = null;
            hasChildren = false;
        }else {
			if (leafs!=null) {
				leafs.clear();
				trie.clear();
				
				// With leafs null, the keyword and box searches skip this node, and put recreates
				// the leafs list.
				trie=null;
				leafs=null;
			}
        }
    }

    /**
     * Get the nearest neighbour to the specified co-ordinates.
     * @return The nearest value in the quad tree or null if there are no results.
     */
    //이웃 최근접 문서
    public QuadLeaf get (double x, double y, AbstractDouble bestDistance) {
            // Branch-and-bound search: bestDistance is shared by the whole recursion and lowered
            // whenever a closer location is found, so quadrants tested later are entered only if
            // their box is closer than the best so far. Only locations closer than its starting
            // value can be returned, so the caller should start it above any possible distance,
            // such as Double.MAX_VALUE.
            if (hasChildren) {
                    QuadLeaf closest = null;
                    // closestNode is the quadrant containing the query point, searched first so
                    // bestDistance is already small when the other three are tested.
                    QuadNode closestNode = getChild(x, y);
                    if (closestNode!= null)
                            closest = closestNode.get(x, y, bestDistance);

                    // Check the "closest" first.
                    // This improves the chance of early pruning
                    if (closestNode != NW && NW.bounds.calcDist(x, y)<bestDistance.value) {
                            QuadLeaf value = NW.get(x, y, bestDistance);
                            if (value != null)
                                    closest = value;
                    }
                    if (closestNode != NE && NE.bounds.calcDist(x, y)<bestDistance.value) {
                            QuadLeaf value = NE.get(x, y, bestDistance);
                            if (value != null)
                                    closest = value;
                    }
                    if (closestNode != SE && SE.bounds.calcDist(x, y)<bestDistance.value) {
                            QuadLeaf value = SE.get(x, y, bestDistance);
                            if (value != null)
                                    closest = value;
                    }
                    if (closestNode != SW && SW.bounds.calcDist(x, y)<bestDistance.value) {
                            QuadLeaf value = SW.get(x, y, bestDistance);
                            if (value != null)
                                    closest = value;
                    }
                    // A later sibling's hit replaces the earlier one because it could only be
                    // found below the lowered bestDistance; null means nothing in this subtree
                    // beat the incoming bestDistance.
                    return closest;
            } else {
                    if (leafs != null && leafs.size()>0) {
                            QuadLeaf closest = null;
                            for (int i = 0; i < leafs.size(); i++) {
                                    QuadLeaf value = leafs.get(i);
                            
                                    // Euclidean distance; for a location at (3,4) and query (0,0)
                                    // it is 5.
                                    double distance = Math.sqrt((value.getX() - x) * (value.getX() - x) + (value.getY() - y) * (value.getY() - y));
                                    
                                    // Strict comparison: a location at the same distance as the
                                    // current best does not replace it, so the earlier one is
                                    // kept.
                                    if (distance<bestDistance.value) {
                                            bestDistance.value = distance;
                                            closest = value;
                                    }
                            }
                            // closest is null if no location here beat the incoming bestDistance.
                            return closest;
                    }
            }

            // No values.
            return null;
    }

    /**
     * Get a list of the values that are withing a circle around the specified co-ordinates.
     * The values array list should be in the form that get expects.
     */
    public ArrayList<QuadLeaf> get (double x, double y, double maxDistance, ArrayList<QuadLeaf> values) {
            // Unlike the nearest search, the bound is fixed and inclusive: a quadrant is visited
            // when its box distance is at most maxDistance, and matches are appended to the
            // caller's list, which is also returned.
            if (hasChildren) {
                    if (NW.bounds.calcDist(x, y)<=maxDistance)
                            NW.get(x, y, maxDistance, values);
                    if (NE.bounds.calcDist(x, y)<=maxDistance)
                            NE.get(x, y, maxDistance, values);
                    if (SE.bounds.calcDist(x, y)<=maxDistance)
                            SE.get(x, y, maxDistance, values);
                    if (SW.bounds.calcDist(x, y)<=maxDistance)
                            SW.get(x, y, maxDistance, values);

                    return values;
            } else {
                    if (leafs != null && leafs.size()>0) {
                            for (int i=0; i<leafs.size(); i++) {
                                    double distance = Math.sqrt((leafs.get(i).getX() - x) * (leafs.get(i).getX() - x) + (leafs.get(i).getY() - y) * (leafs.get(i).getY() - y));
                                    // Inclusive test, so a point exactly maxDistance away, such as
                                    // (3,4) for query (0,0) and radius 5, is included.
                                    if (distance<=maxDistance) {
                                            values.add(leafs.get(i));

                                    }
                            }
                    }

                    return values;
            }
    }
    
    
    public double pointDist(double x1, double y1, double x2, double y2) {
    
    	// Euclidean distance between two points; (0,0) to (3,4) gives 5. bkq and tkq weigh word
    	// points with it, and tkq takes this node's diagonal from it.
    	return Math.sqrt(Math.pow((x2-x1), 2)+Math.pow((y2-y1), 2));
    }
    
    
    
    /*----------------------------------------------- BKQ --------------------------------------------------------*/

    public ArrayList<WordPoint> bkq(double x, double y, int k, String[] keys) {

    	 // Best-first search for up to k word points holding all keys, ranked by distance to (x,
    	 // y). The queue mixes quadrants and word points; a quadrant weighs 0 when it contains the
    	 // query point, else its box distance, and a word point weighs its distance. keys should
    	 // not be empty, since getWordPoints reads keys[0] for any leaf whose list exists.
    	 PriorityQueue<QueueData> queue=new PriorityQueue<QueueData>();
    	 
         // The start node gets weight 0 whatever its distance, as it is the only entry.
         QueueData data = new QueueData(this, 0);//this 현재 QUADNODE 객체
         
         queue.add(data);

         ArrayList<WordPoint> result = new ArrayList<WordPoint>();

         while (!queue.isEmpty()) {

        	 	 QueueData first = queue.poll();

                 if (first.getObject() instanceof QuadNode) {

                         QuadNode node = (QuadNode) first.getObject();

                         if (node.hasChildren) {//QuadNode가 leaf가 아닌 node일 경우
         
                        	double weight;
                         	QueueData newData;
                            
                            // All four children are queued even when far away; their weights only
                            // order the search, nothing is pruned.
                            if (node.NE.getBounds().contains(x, y)) weight=0;
                            else weight=node.NE.getBounds().calcDist(x, y);
                            newData=new QueueData(node.NE, weight);
                          	queue.add(newData);
                          	 
                          if (node.NW.getBounds().contains(x, y)) weight=0;
                          else weight=node.NW.getBounds().calcDist(x, y);
                          newData=new QueueData(node.NW, weight);
                          queue.add(newData);

                          if (node.SE.getBounds().contains(x, y)) weight=0;
                          else weight=node.SE.getBounds().calcDist(x, y);
                          newData=new QueueData(node.SE, weight);
                          queue.add(newData);
                          
         				  if (node.SW.getBounds().contains(x, y)) weight=0;
         				  else weight=node.SW.getBounds().calcDist(x, y);
         				  newData=new QueueData(node.SW, weight);
                          queue.add(newData);
                          
                         } else {
                      
                          // Leaf: only word points matching every key are queued, each weighed by
                          // its distance from the query point.
                          ArrayList<WordPoint> values = getWordPoints(node, keys);
                          
                          
                          for (int i=0; i<values.size();i++) {
                        	  WordPoint wp=values.get(i);
                        	  double weight=pointDist(x,y,wp.getX(), wp.getY());
                        	  data=new QueueData(wp, weight);
                        	  queue.add(data);
                            
                          }
        				
        				}
                    }else if (first.getObject() instanceof WordPoint) {
                			double weight;
                    		WordPoint wp=(WordPoint)first.getObject();

                    		// The distance is computed again rather than read from the entry; it
                    		// equals the weight the word point was queued with.
                    		weight=pointDist(x,y,wp.getX(),wp.getY());

                    	// A word point is accepted when its weight is no greater than that of the
                    	// entry at the queue's head; otherwise it goes back into the queue to be
                    	// compared again after that entry has been expanded.
                    	if (queue.isEmpty()||weight<=queue.peek().getWeight()) {
                    		
                    		result.add(wp);
                    		
            				if (result.size()>=k) {
            				                                    
            					return result;
            					
            				}
                    	} else { // best가 아니면 다시 큐 삽입
                    		data = new QueueData(wp, weight);
                    		queue.add(data);
                    		
                    	}
        			 }          
         }
                            	
		// Fewer than k results come back when the queue runs out, for example when fewer word
		// points match all keys.
		return result;
    } 


    
    /*----------------------------------------------- TKQ --------------------------------------------------------*/
    
    
    /**
     * Ranks mentions holding any key by alpha times their distance plus (1-alpha) times the share
     * of keys they lack, scaled to this node's diagonal. A quadrant weighs alpha times its distance.
     */
    public ArrayList<WordPoint> tkq(double x, double y, int k, String[] keys, double alpha) {

    	 // diag is the length of this node's diagonal, 100 for bounds (0,0)-(60,80); it scales the
    	 // missing-keys term so that it is measured in the same units as distance.
    	 double diag=pointDist(bounds.minX, bounds.minY, bounds.maxX, bounds.maxY);
    	 PriorityQueue<QueueData> queue=new PriorityQueue<QueueData>();
    	 
         QueueData data = new QueueData(this, 0);//this 현재 QUADNODE 객체
         
         queue.add(data);

         ArrayList<WordPoint> result = new ArrayList<WordPoint>();        
         
         while (!queue.isEmpty()) {         
        	 	 QueueData first = queue.poll();
                 if (first.getObject() instanceof QuadNode) {
                         QuadNode node = (QuadNode) first.getObject();
                         if (node.hasChildren) {//QuadNode가 leaf가 아닌 node일 경우
                            double weight;
                         	QueueData newData;                            
                            if (node.NE.getBounds().contains(x, y)) weight=0;
                            else weight=alpha*node.NE.getBounds().calcDist(x, y);
                            newData=new QueueData(node.NE, weight);
                          	queue.add(newData);
                          	                           	 
                          if (node.NW.getBounds().contains(x, y)) weight=0;
                          else weight=alpha*node.NW.getBounds().calcDist(x, y);
                          newData=new QueueData(node.NW, weight);
                          queue.add(newData);                          
                          if (node.SE.getBounds().contains(x, y)) weight=0;
                          else weight=alpha*node.SE.getBounds().calcDist(x, y);
                          newData=new QueueData(node.SE, weight);
                          queue.add(newData);
                          
         				  if (node.SW.getBounds().contains(x, y)) weight=0;
         				  else weight=alpha*node.SW.getBounds().calcDist(x, y);
         				  newData=new QueueData(node.SW, weight);
                          queue.add(newData);
                          
                         } else {//인자값으로 들어온 query keys를 보유하고 있는지 여부 확인                        	 
                        	 // Each mention is counted once for every key it holds.
                        	 HashMap<WordPoint,Integer> values = new HashMap<WordPoint,Integer>();
                          
                          	 // Each key is looked up on its own and matches are counted in a
                          	 // HashMap keyed by WordPoint, so a word point holding any one key is
                          	 // kept, unlike bkq, which requires all keys.
                          	 for (int i=0; i<keys.length;i++)
                          		 for (WordPoint wp : getWordPoints(node, new String[] {keys[i]})) values.merge(wp, 1, Integer::sum);
                          	 
                          for (Map.Entry<WordPoint,Integer> en : values.entrySet()) {
                        	  WordPoint wp=en.getKey();
                        	  // For alpha 0.5, diag 100, distance 20 and one of two keys matched:
                        	  // 0.5*20 + 0.5*100*(1-1/2) = 10 + 25 = 35; with both keys matched it
                        	  // is 10. alpha 1 ranks by distance alone, alpha 0 by matched keys
                        	  // alone.
                        	  double weight=alpha*pointDist(x,y,wp.getX(), wp.getY())+(1-alpha)*diag*(1-(double)en.getValue()/keys.length);
                        	  data=new QueueData(wp, weight);
                        	  queue.add(data);
                            
                          }
                         }
                    }else if (first.getObject() instanceof WordPoint) {                    	
                			double weight;
                    		WordPoint wp=(WordPoint)first.getObject();

                    		// Unlike bkq, the queued weight is reused, since it includes the
                    		// keyword term and cannot be rebuilt from the distance alone.
                    		weight=first.getWeight();                    
                    	
                    	if (queue.isEmpty()||weight<=queue.peek().getWeight()) {
                    		result.add(wp);                   		
                    		
            				if (result.size()>=k) {                                    
            					return result;            					
            				}
                    	} else { // best가 아니면 다시 큐 삽입
                    		data = new QueueData(wp, weight);
                    		queue.add(data);                    		
                    	}
        			 }          
         }                            	
		return result;
    }
    
    /**
     * Box range search: only quadrants whose box intersects the query box are visited, and a leaf
     * appends each stored location lying in the box to values, which is also returned.
     */
    public ArrayList<QuadLeaf> get(Box bounds, ArrayList<QuadLeaf> values) {
    	
        if (hasChildren) {
                if (this.NW.bounds.intersects(bounds)) {
                        NW.get(bounds, values);
                }
                if (this.NE.bounds.intersects(bounds)) {
                	NE.get(bounds, values);
                }
                if (this.SE.bounds.intersects(bounds)) {
                    SE.get(bounds, values);
                }
                if (this.SW.bounds.intersects(bounds)) {
                   SW.get(bounds, values);
                }

                return values;
        } else if (leafs != null) {
                for (int i=0;i<leafs.size();i++) {
                		// bounds is the parameter here, hiding the field, so locations are tested
                		// against the query box, not the node's box.
                		if (bounds.contains(leafs.get(i).getX(), leafs.get(i).getY())) {
                    		values.add(leafs.get(i));
                		}
                }
        }
                return values;
       }
        
    
    /**
     * keyword must be non-empty, since its last character is checked. A trailing '*' turns the
     * rest into a prefix, so "caf*" matches "cafe" and "cafes". Both prefix and exact-word
     * matches are filtered to bounds.
     */
    public ArrayList<WordPoint> get(Box bounds, String keyword, ArrayList<WordPoint> values) {
    	
        // Same descent as the box search; each child receives the keyword unchanged, so every leaf
        // strips the '*' on its own.
        if (hasChildren) {
                if (this.NW.bounds.intersects(bounds)) {
                        NW.get(bounds, keyword, values);
                }
                if (this.NE.bounds.intersects(bounds)) {
                        NE.get(bounds, keyword, values);
                }
                if (this.SE.bounds.intersects(bounds)) {
                            SE.get(bounds, keyword, values);
                }
                if (this.SW.bounds.intersects(bounds)) {
                            SW.get(bounds, keyword, values);
                }
                return values;
        } else {
        		
        		if (leafs != null) {
        			
        			// * 와일드카드 검색
        			
        			if (keyword.charAt(keyword.length()-1)=='*') {
        				keyword=keyword.substring(0, keyword.length()-1);
        				// A prefix can match several keys and each key can hold several word
        				// points, so both the keys and each key's values are iterated.
        				PatriciaTrie.SubMap result=trie.getPrefixedBy(keyword);
        				Iterator<Map.Entry<String, WordPoint>> iter=result.getValues();
        				            	
        				while (iter.hasNext()) {
        					PatriciaTrie.TrieEntry<String, WordPoint> en=(PatriciaTrie.TrieEntry)iter.next();
        					Iterator<WordPoint> va=en.getValues();
        				
        					while (va.hasNext()) {
        						WordPoint data=va.next();
        						if (bounds.contains(data.getX(), data.getY())) {
        							values.add(data);
        						}
        					}
                		
        				}
        			}else {
        			
        				// Exact lookup of the whole word; selectValues gives null when the trie
        				// has no such key, hence the check below.
        				Iterator<WordPoint> nodes=trie.selectValues(keyword);
        				if (nodes!=null) {
        					while (nodes.hasNext()) {
        						WordPoint word=nodes.next();
        						if (bounds.contains(word.getX(), word.getY())) values.add(word);
        					}
        				}
        			}
                
        		}

        }
        return values;
    }
        
    	  
    /**
     * Like the single-word box search, but a leaf contributes only word points found by
     * getWordPoints, which requires every key, and then only those inside the query box.
     */
    public ArrayList<WordPoint> get(Box bounds, String[] keys, ArrayList<WordPoint> values) {
    	
        if (hasChildren) {
                if (this.NW.bounds.intersects(bounds)) {
                        NW.get(bounds, keys, values);
                }
                if (this.NE.bounds.intersects(bounds)) {
                        NE.get(bounds, keys, values);
                }
                if (this.SE.bounds.intersects(bounds)) {
                            SE.get(bounds, keys, values);
                }
                if (this.SW.bounds.intersects(bounds)) {
                            SW.get(bounds, keys, values);
                }
                return values;
        } else {
        		
        	//getWordPoints return list of specific word points
        	ArrayList<WordPoint> wps=getWordPoints(this, keys);
        	
        	for (int i=0;i<wps.size();i++) {
        		WordPoint wp=wps.get(i);
        		if (bounds.contains(wp.getX(), wp.getY())) {
        			values.add(wp);
        		}
        		
        	}
        	
        		}
                return values;
        }

    /**
     * Counts word points for the keys in every leaf whose box meets the query box. Unlike the
     * other box searches, the count is not limited to points inside the box, and keys are counted
     * separately and summed, not intersected.
     */
    public int get_SearchedWord(Box bounds, String[] keys) {
    	
    	int resultdata=0;
    	
        if (hasChildren) {
                if (NW.bounds.intersects(bounds)) {
                        resultdata+=NW.get_SearchedWord(bounds, keys);
                }
                if (NE.bounds.intersects(bounds)) {
                        resultdata+=NE.get_SearchedWord(bounds, keys);
                }
                if (SE.bounds.intersects(bounds)) {
                            resultdata+=SE.get_SearchedWord(bounds, keys);
                }
                if (SW.bounds.intersects(bounds)) {
                          resultdata+=SW.get_SearchedWord(bounds, keys);
                }
                return resultdata;
        } else {
        	
        	resultdata+=getSearchedWord(this, keys);
        	
        }
        return resultdata;
    }
    
    
    /**
     * Returns the word points of keys[0] that are also found, by equals, among the word points of
     * each later key, without duplicates since sets collect them. A node with a null list yields
     * an empty list. If "cafe" maps to {a, b} and "bar" to {b, c}, keys {cafe, bar} yield {b}.
     */
    ArrayList<WordPoint> getWordPoints(QuadNode node, String[] keys){
    	
    	ArrayList<WordPoint> values=new ArrayList<WordPoint>();
    	HashSet<WordPoint> result1;            
    	HashSet<WordPoint> result2;
    	 
        if (node.leafs != null) {
    	             	             		
        	// Word points of the first key, then intersected with those of each further key
        	result1 = new HashSet<WordPoint>();
        	result2 = new HashSet<WordPoint>();
        	
        	
        	Iterator<WordPoint> firstNode=node.trie.selectValues(keys[0]);
        	
        	if (firstNode!=null) {
    			while (firstNode.hasNext()) {
    				WordPoint data=firstNode.next();
    				result1.add(data);            				
    				
    				
    			}
    		}
    		
    		// With one key no intersection is needed, so result1 is returned directly; result2
    		// would still be empty here.
    		if (keys.length==1) {
    			values.addAll(result1);            			
    			return values;
    		}
    		
    		for (int i=1;i<keys.length;i++) {
    			
    			 Iterator<WordPoint> otherNodes=node.trie.selectValues(keys[i]);
    			 // A fresh set per key: only matches of this key that also survived all earlier
    			 // keys are kept.
    			 result2 = new HashSet<WordPoint>();
    			 if (otherNodes!=null) {
    				 
    				 while (otherNodes.hasNext()) {
    					 WordPoint data=otherNodes.next();
    					 Iterator<WordPoint> da=result1.iterator();
    					 // Linear scan of result1 compared with equals, so each later key costs
    					 // the product of the two set sizes.
    					 while (da.hasNext()) {            						
    						 WordPoint dat=da.next();
    						 if (dat.equals(data)) {
    							 
    							 result2.add(data);
    						 }
    						 // otherNodes중 result1에 있는 녀석만 포함 뺀 나머지는 날리
    					 }
    				 }
    				 
    			 }
    			 // Once an intersection is empty, later keys cannot add anything back.
    			 result1=result2;
    		}
    			
    		// result2 holds the last key's intersection; the loop ran at least once because
    		// keys.length is above one here.
    		values.addAll(result2);            			
        }   
        
    	return values;
    }

    /**
     * Counts, in one node's trie, all word points of every key added together, with no
     * intersection and no location filter: a leaf with 3 points for "cafe" and 2 for "bar" gives 5
     * for keys {cafe, bar}. A null list gives 0.
     */
    public int getSearchedWord(QuadNode node, String[] keys) {
    	
    	int wordcount=0;
    	
    	 
        if (node.leafs != null) {
        	
        	Iterator<WordPoint> firstNode=node.trie.selectValues(keys[0]);
        	
        	if (firstNode!=null) {
    			while (firstNode.hasNext()) {
    				firstNode.next();
    				wordcount++;
    			}
    		}
    		
    		
    		for (int i=1;i<keys.length;i++) {    			
    			 Iterator<WordPoint> otherNodes=node.trie.selectValues(keys[i]);
    			
    			 if (otherNodes!=null) {   				 
    				 while (otherNodes.hasNext()) {
    					 otherNodes.next();
    					 wordcount++;
    				 }
    			 }
    			
    		}
    			    			            			
        }   
        
    	return wordcount;
    }

    /**
     * Run the executor on every leaf inside the given bounds and return how many were visited.
     */
    public int execute(Box globalBounds, QuadTree.Executor<QuadLeaf> executor) {
    	
    	// count includes only locations inside globalBounds, so it can be smaller than the number
    	// of locations in the visited quadrants.
    	int count=0;
    	
        if (hasChildren) {
                if (NW.bounds.intersects(globalBounds)) {
                        count+=NW.execute(globalBounds, executor);
                }
                if (NE.bounds.intersects(globalBounds)) {
                        count+=NE.execute(globalBounds, executor);
                }
                if (SE.bounds.intersects(globalBounds)) {
                        count+=SE.execute(globalBounds, executor);
                }
                if (SW.bounds.intersects(globalBounds)) {
                        count+=SW.execute(globalBounds, executor);
                }
                return count;
        }
        // The null check in the loop condition lets a cleared leaf return 0 without touching its
        // list.
        for (int i=0;leafs!=null && i<leafs.size();i++) {
        	if (globalBounds.contains(leafs.get(i).getX(), leafs.get(i).getY())) {
        		count++;
        		executor.execute(leafs.get(i));
        	}
        }
        return count;
    }
    
    /**
     * Splits the box at its centre into four children that share the centre lines, then moves this
     * leaf's content into them. Only locations carrying at least one indexed word reach the
     * children, since the trie, not leafs, is walked.
     */
    private void divide(){
        // Subdivide the node
    	
        NW = new QuadNode(bounds.minX, bounds.centreY, bounds.centreX, bounds.maxY, maxSize,1);
        NE = new QuadNode(bounds.centreX, bounds.centreY, bounds.maxX, bounds.maxY, maxSize, 2);
        SW = new QuadNode(bounds.minX, bounds.minY, bounds.centreX, bounds.centreY, maxSize, 3);
        SE = new QuadNode(bounds.centreX, bounds.minY, bounds.maxX, bounds.centreY, maxSize, 4);
        
        // hasChildren must be true before the reinsertion, since getChild returns null for a node
        // without children.
        hasChildren = true;
        // Reinsert each word point into the child node covering its location
        
        if (leafs.size()>0) {
        	
            PatriciaTrie.SubMap submap=trie.getKeyValues();
            if (submap==null) System.out.println("submap null");
            Iterator<PatriciaTrie.TrieEntry<String,WordPoint>> entrys=submap.getValues();
            
    		while (entrys.hasNext()) {
    			
    			PatriciaTrie.TrieEntry<String, WordPoint> entry=entrys.next();
    			String key=entry.getKey();
    			
    			Iterator<WordPoint> values =  entry.getValues();
    			
    			if (values==null) System.out.println("values null");
    			while (values.hasNext()) {
        			
    				WordPoint wordpoint=values.next();
    				QuadNode no=this.getChild(wordpoint.getX(), wordpoint.getY());
    				// Each word point is put again with its own word as the mention, so the child
    				// indexes that one word under the same id and coordinates; the child's put
    				// merges equal locations and may divide in turn.
    				no.put(wordpoint.getX(), wordpoint.getY(), wordpoint.getId(),	 key);
    			}
    	
    		} 	
            
            // After the move this node keeps no locations; its trie is no longer searched, since
            // every search first follows hasChildren.
            leafs=null;
        }
        
    }

    public void brq(double x, double y, String[] keys) {
    	
    }

    /**
     * Get the child quad that would contain the specified point.
     */
    private QuadNode getChild(double x, double y) {
		
    	// x below centreX goes west and y below centreY goes south, so a point on a centre line
    	// goes east or north. With bounds (0,0)-(10,10), point (5,3) goes to SE and (2,5) to NW.
    	if (hasChildren) {
            if (x<bounds.centreX) {
                    if (y<bounds.centreY) {
                            return SW;
                   } else {
                            return NW;
                   }
           } 
                       
            else {
                    if (y<bounds.centreY) {
                            return SE;
                   } else {
                            return NE;
              }
           }
      } 
                
            else return null;
    }
    
    
    /**
     * Quadrants are tried in the order SW, NW, SE, NE. An empty or cleared leaf returns null, so a
     * later quadrant is tried, as nextLeaf finds a list by its locations.
     */
    public ArrayList<QuadLeaf> firstLeaf() {
        if (hasChildren) {
            ArrayList<QuadLeaf> leaf = SW.firstLeaf();
            if (leaf == null) {
                leaf = NW.firstLeaf();
            }
            if (leaf == null) {
                leaf = SE.firstLeaf();
            }
            if (leaf == null) {
                leaf = NE.firstLeaf();
            }
            return leaf;
        } else {
            // A null list, after clear or divide, comes back as null too; a non-empty list is the
            // node's own list object, which nextLeaf later compares by identity.
            return leafs != null && leafs.isEmpty() ? null : leafs;
        }
    }

    /**
     * Finds the leaf whose list is the same object as currentLeaf, choosing quadrants from the
     * coordinates of its locations, and on the way back up fills nextLeaf.values with the first
     * non-empty list in a later quadrant. Returns true once the current list is found, even if no
     * later list exists; values then stays null.
     */
    public boolean nextLeaf(ArrayList<QuadLeaf> currentLeaf, AbstractLeaf nextLeaf) {
        if (hasChildren) {
            boolean found = false;
            // Go down the tree and then back up
            for (int i = 0; i < currentLeaf.size(); i++) {
                // These tests use <= and >=, so a location on a centre line matches two quadrants;
                // a wrong quadrant just returns false and the next test or location is tried.
                if (currentLeaf.get(i).getX()<=bounds.centreX && currentLeaf.get(i).getY()<=bounds.centreY) {
                    // The south west
                    found = SW.nextLeaf(currentLeaf, nextLeaf);
                    if (found) {
                        // values is still null when the current list was the last non-empty one in
                        // that child's subtree, so this node's later quadrants are tried in order;
                        // if all are empty the parent tries its own later quadrants.
                        if (nextLeaf.values == null) {
                            nextLeaf.values = NW.firstLeaf();
                        }
                        if (nextLeaf.values == null) {
                            nextLeaf.values = SE.firstLeaf();
                        }
                        if (nextLeaf.values == null) {
                            nextLeaf.values = NE.firstLeaf();
                        }
                        return true;

                    }
                }
                if (currentLeaf.get(i).getX()<=bounds.centreX && currentLeaf.get(i).getY()>=bounds.centreY) {
                    // The north west
                    found = NW.nextLeaf(currentLeaf, nextLeaf);
                    if (found) {
                        if (nextLeaf.values == null) {
                            nextLeaf.values = SE.firstLeaf();
                        }
                        if (nextLeaf.values == null) {
                            nextLeaf.values = NE.firstLeaf();
                        }
                        return true;
                    }
                }
                if (currentLeaf.get(i).getX()>=bounds.centreX && currentLeaf.get(i).getY()<=bounds.centreY) {
                    found = SE.nextLeaf(currentLeaf, nextLeaf);
                    if (found) {
                        if (nextLeaf.values == null) {
                            nextLeaf.values = NE.firstLeaf();
                        }
                        return true;
                    }
                }
                if (currentLeaf.get(i).getX()>=bounds.centreX && currentLeaf.get(i).getY()>=bounds.centreY) {
                    // NE is the last quadrant, so nothing later exists here to fill in and the
                    // child's answer is passed up as it is.
                    return NE.nextLeaf(currentLeaf, nextLeaf);
                }
            }
            // Reached when no location of currentLeaf leads to the list, including for an empty
            // list.
            return false;// leaf was not found in the quad node
        } else {
            // Identity comparison, not equals: only the list object handed out by firstLeaf or
            // nextLeaf matches.
            if (currentLeaf==leafs) {
                    // Found correct leaf
                    return true;
            } else {
                    return false;
            }
        }
    }
    
    public ArrayList<QuadLeaf> nextLeaf(ArrayList<QuadLeaf> currentLeaf) {

        // values starts null and stays null when currentLeaf is the last non-empty list or is not
        // found, which marks the end of the walk.
        AbstractLeaf nextLeaf = new AbstractLeaf(null);
        nextLeaf(currentLeaf, nextLeaf);
        return nextLeaf.values;
    }
    

	@Override
    public String toString() {
		
        return null;
       
    }
}
