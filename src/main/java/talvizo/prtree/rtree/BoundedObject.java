package talvizo.prtree.rtree;

/**
 * Bounds come back as a DocBox, which RtreeTest itself stores as a BoundedObject.
 */
public interface BoundedObject {

	/**
     * Returns the bounding box of this {@link BoundedObject}.
     */
    public DocBox getBounds();
}
