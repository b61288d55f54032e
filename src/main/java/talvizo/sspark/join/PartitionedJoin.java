/*
 * Declares an empty serializable class with no members or join logic.
 */
package talvizo.sspark.join;

import java.io.Serializable;

public class PartitionedJoin implements Serializable{
}
