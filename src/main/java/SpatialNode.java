/*
 * Builds a binary tree over widgets by cutting a rectangle in half horizontally, and collects the
 * leaves whose bounds overlap a query rectangle. build fills leaves with the widgets that reach
 * into their half, and collect returns those leaf nodes, whose leafItems the caller reads.
 */
import java.util.Vector;

final class SpatialNode
{
    private int depth = 0;
    private Rect bounds;
    private SpatialNode left;
    private SpatialNode right;
    /**
     * Set only on leaves; widgets crossing a split line appear in more than one leaf.
     */
    Vector leafItems;
    private boolean leaf = false;

    public SpatialNode(int depth)
    {
        this.depth = depth;
    }

    // Splits the bounds at their vertical middle until a node has few items, is small or is deep enough
    final void build(Rect bounds, Vector items)
    {
        SpatialNode node = this;
        while (true)
        {
            node.bounds = bounds;
            // Splitting stops below 64 items, below 64 pixels of height, or past depth 8, so
            // leaves lie at most at depth 9 when the root starts at 0.
            if (items.size() < 64 || bounds.height() < 64 || node.depth > 8)
            {
                break;
            }
            node.left = new SpatialNode(node.depth + 1);
            node.right = new SpatialNode(node.depth + 1);
            Vector upperItems = new Vector();
            Vector lowerItems = new Vector();
            // The upper half ends and the lower half begins at the midpoint: bounds 0 to 200 split
            // at 100, and a widget spanning 90 to 110 goes into both lists.
            int split = bounds.top + bounds.height() / 2;
            Rect upperBounds = new Rect(bounds);
            Rect lowerBounds = new Rect(bounds);
            upperBounds.bottom = split;
            lowerBounds.top = split;
            for (int i = 0; i < items.size(); ++i)
            {
                Widget item;
                if ((item = (Widget)items.elementAt(i)).top <= split)
                {
                    upperItems.addElement(item);
                }
                if (item.bottom >= split)
                {
                    lowerItems.addElement(item);
                }
            }
            // The upper half is built by recursion and the lower half by the next loop pass, which
            // keeps the call depth to one per level.
            node.left.build(upperBounds, upperItems);
            items = lowerItems;
            bounds = lowerBounds;
            node = node.right;
        }
        node.leaf = true;
        node.leafItems = items;
        node.leafItems.trimToSize();
    }

    final void collect(Rect query, Vector result)
    {
        SpatialNode node = this;
        // A subtree is skipped when its bounds do not overlap the query; leaves are added to the
        // result as nodes, not as their items.
        while (query.overlapArea(node.bounds) != 0)
        {
            if (node.leaf)
            {
                result.addElement(node);
                return;
            }
            if (node.left != null)
            {
                node.left.collect(query, result);
            }
            if ((node = node.right) == null)
            {
                return;
            }
        }
    }
}
