/*
 * Declares an empty public class in the trie package, with no members.
 */
package talvizo.prtree.patriciatrie;

public class PatriciaTest {

}
