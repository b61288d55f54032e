/*
 * Orders WordPoint values by the distance that queryCenter reports to each one: ascending when
 * normalOrder is true, descending otherwise. Equal distances compare as 0.
 */
package talvizo.spatialkeywordspark.Utils;

import talvizo.qptree.patriciatrie.WordPoint;

import java.io.Serializable;
import java.util.Comparator;

public class WordPointComparator implements Comparator<WordPoint>, Serializable {
	private static final long serialVersionUID = -552980254082157477L;
	boolean normalOrder = true;
	WordPoint queryCenter;

	public WordPointComparator(WordPoint queryCenter, boolean normalOrder) {
		this.queryCenter = queryCenter;
		this.normalOrder = normalOrder;
	}

	@Override
	public int compare(WordPoint wp1, WordPoint wp2) {
		// The query center's own distance method is called with each point, so that method decides
		// the metric.
		double distance1 = queryCenter.distance(wp1);
		double distance2 = queryCenter.distance(wp2);

		if (normalOrder) {
			if (distance1 > distance2)
				return 1;
			else if (distance1 == distance2)
				return 0;
			else
				return -1;
		} else {
			// Same tests with the signs swapped, so the farthest point sorts first.
			if (distance1 > distance2)
				return -1;
			else if (distance1 == distance2)
				return 0;
			else
				return 1;
		}
	}
}
