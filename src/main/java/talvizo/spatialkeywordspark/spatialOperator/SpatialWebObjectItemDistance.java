package talvizo.spatialkeywordspark.spatialOperator;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import com.vividsolutions.jts.index.strtree.ItemBoundable;
import com.vividsolutions.jts.index.strtree.ItemDistance;

public class SpatialWebObjectItemDistance implements ItemDistance {
    /**
     * Computes the distance between the spatial objects held by two index items
     * @param item1 A given spatial object
     * @param item2 A given spatial object
     * @return The distance between the two objects
     */
    @Override
    public double distance(ItemBoundable item1, ItemBoundable item2) {
        // Both items must hold SpatialWebObject instances, or these casts throw
        // ClassCastException.
        SpatialWebObject swo1=(SpatialWebObject)item1.getItem();
        SpatialWebObject swo2=(SpatialWebObject)item2.getItem();
        return swo2.distance(swo1);
    }
}
