/*
 * Exercises a PatriciaTrie that maps String keys to WordPoint values and can hold several values
 * under one key. It prints results from select, selectValues, getPrefixedBy and getSubMap, then
 * walks all values through ValueIterator and calls getKeyValues. TrieEntry and ValueIterator give
 * access to the grouped values, so the code casts to them.
 */
package talvizo.qptree.patriciatrie;

import talvizo.sspark.index.patricia.CharSequenceKeyAnalyzer;

import java.util.Iterator;
import java.util.Map;

public class PatriciaTest {

    public static void main(String args[]) {
        // CharSequenceKeyAnalyzer is what the trie uses to handle its String keys.
        PatriciaTrie<String, WordPoint> trie = new PatriciaTrie<String, WordPoint>(new CharSequenceKeyAnalyzer());

        String[] first = {"a", "b", "c", "d", "e"};
        String[] second = {"1", "2", "3", "4", "5"};

        for(int i = 0; i < first.length; i++) {
            for (int j = 0; j < second.length; j ++) {
            }
        }

        System.out.println("\ufffd\ufffd\ufffd");

        // selectValues gives an Iterator over WordPoint values, drained by the loop further down,
        // while select returns a single value printed directly.
        Iterator<WordPoint> itr = trie.selectValues("aa");
        System.out.println("trie.select(\"aaa\")");
        System.out.println(trie.select("aaa"));
        System.out.println();
        System.out.println("trie.selectValues(\"aaa\")");
        while(itr.hasNext()) {
            WordPoint value = itr.next();
            System.out.println(value.toString());
        }
        System.out.println("trie.getPrefixedBy(\"aaa\")");
        // Each entry is cast to TrieEntry so all values under one key can be read.
        PatriciaTrie.SubMap test1 = trie.getPrefixedBy("aaa");
        Iterator<Map.Entry<String, WordPoint>> iter = test1.getValues();
        while (iter.hasNext()) {
            PatriciaTrie.TrieEntry<String, WordPoint> en = (PatriciaTrie.TrieEntry<String, WordPoint>) iter.next();
            System.out.print("key : " + en.getKey());
            // Each value of the current key is printed on its own line after the key.
            Iterator<WordPoint> va = en.getValues();
            System.out.print("\tvalue :");
            while (va.hasNext()) {
                System.out.println(" " + va.next().toString());
            }
            System.out.println();
        }

        System.out.println();
        System.out.println("trie.getSubMap(\"a\", \"c\"+\"a\")");
        // Two iterators are taken from the same sub map, one over values() and one over
        // getValues(). Both are drained in turn, so each value is printed twice: first grouped
        // under its key, then as one flat line.
        PatriciaTrie.SubMap sub = trie.getSubMap("a", "ca");
        Iterator<WordPoint> value = sub.values().iterator();
        Iterator<Map.Entry<String, WordPoint>> entry = sub.getValues();
        while (entry.hasNext()) {

            PatriciaTrie.TrieEntry<String, WordPoint> en = (PatriciaTrie.TrieEntry<String, WordPoint>) entry.next();
            System.out.print("key : " + en.getKey());
            Iterator<WordPoint> val = en.getValues();
            System.out.print("\tvalue");
            while (val.hasNext()) {
                // Values of one key stay on a single line, separated by " : ".
                System.out.print(" : " + val.next().toString());
            }
            System.out.println();
        }
        while(value.hasNext()) {
            System.out.print(value.next().toString() + "  ");

        }

        System.out.println();
        System.out.println("\ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd");

        Iterator v = trie.values().iterator();
        // The instanceof check guards the cast; if values() returns another kind of iterator the
        // block is skipped. The inner loop drains the same iterator through nextValues, one key's
        // group at a time, so the outer loop ends after a single pass.
        if (v instanceof PatriciaTrie.ValueIterator) {
            while(v.hasNext()) {
                PatriciaTrie.ValueIterator va = (PatriciaTrie.ValueIterator) v;
                while(va.hasNext()) {
                    Iterator<WordPoint> arr = va.nextValues();
                    while (arr.hasNext()) {
                        System.out.println(arr.next().toString() + "  ");
                    }
                }
            }
        }

        System.out.println();
        System.out.println("\ufffd\ufffd\ufffd\ufffd");
        System.out.println("\ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd");
        // A new iterator from values() starts again at the first entry instead of continuing from
        // the exhausted one.
        Iterator v2 = trie.values().iterator();
        if (v instanceof PatriciaTrie.ValueIterator) {
            while(v2.hasNext()) {
                PatriciaTrie.ValueIterator va = (PatriciaTrie.ValueIterator) v2;
                while(va.hasNext()) {
                    Iterator<WordPoint> arr = va.nextValues();
                    while (arr.hasNext()) {
                        System.out.println(arr.next().toString() + "  ");
                    }
                }
            }
        }

        System.out.println("\ufffd\ufffd\u00fc \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \u0170\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd");

        trie.getKeyValues();

        System.out.println();
    }
}
