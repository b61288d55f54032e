/*
 * Pairs any object with a double weight so that instances sort by that weight alone.
 */
package talvizo.qptree.quadtree;

import java.io.Serializable;

public class QueueData implements Comparable, Serializable
{

	Object object;
	double weight;

	public QueueData(Object object, double weight)
	{
		this.object = object;
		this.weight = weight;
	}

	double getWeight()
	{
		return weight;
	}

	Object getObject()
	{
		return object;
	}

	void setObject(Object object)
	{
		this.object = object;
	}

	void setWeight(double weight)
	{
		this.weight = weight;
	}

	/**
	 * Orders ascending by weight alone: 1.5 against 2.0 gives -1, and equal weights give 0
	 * whatever the objects hold.
	 */
	public int compareTo(Object o)
	{
		QueueData newdata = (QueueData) o;
		if (this.weight > newdata.getWeight())
			return 1;
		else if (this.weight < newdata.getWeight())
			return -1;

		else
			return 0;

	}

}
