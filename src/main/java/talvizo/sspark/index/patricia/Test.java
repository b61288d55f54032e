/*
 * Shows that a HashMap holds references: key 0 and the local variable first name the same
 * ArrayList, so additions through either show up under key 0.
 */
package talvizo.sspark.index.patricia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Test {
	public static void main(String[] args)
	{
		HashMap<Integer, ArrayList<Integer>> test = new HashMap<Integer, ArrayList<Integer>>();
		ArrayList<Integer> first = new ArrayList<Integer>();
		test.put(0, first);
		for(int i = 1; i<100;i++)
		{
			ArrayList<Integer> list = new ArrayList<Integer>();
			test.put(i, list);
		}
		Iterator<Integer> keys = test.keySet().iterator();
		while(keys.hasNext()){
			int key = keys.next();
			System.out.print(test.get(key).size()+" ");
		}
		System.out.println();
		
		for(int i = 0;i<100;i++)
		{
			first.add(i);
			ArrayList<Integer> list2 = test.get(i);
			// At i = 0 this list is first itself, so first ends with 101 elements (100 from
			// first.add plus this one) while every other list holds 1.
			list2.add(1);
		}
		
		keys = test.keySet().iterator();
		while(keys.hasNext()){
			int key = keys.next();
			System.out.print(test.get(key).size()+" ");
		}
	
	}
}
