/*
 * Stores one normalized minimum/maximum box per element and builds a bounding-volume tree over
 * them in flat parallel arrays. Node i's bounds sit at nodeBoxes[i*4] to nodeBoxes[i*4+3], and its
 * elements are the slice of order starting at nodeStart[i] with nodeLength[i] entries. The two
 * factories validate and normalize input, then the constructor sizes the node arrays and calls
 * build once. build splits each range larger than LEAF_SIZE at the median centre along its wider
 * axis, using selectMedian (with heapSort as a fallback) to permute order in place. After
 * construction nothing changes, and query walks the tree with an explicit stack to collect the
 * indices of intersecting elements.
 */
package com.daldevia.cgsapp;

import java.util.Arrays;

/**
 * Read-only axis-aligned bounding-volume tree for local drawing-space bounds.
 * Every element contributes exactly one minimum-x, minimum-y, maximum-x and
 * maximum-y value. The tree is built through in-place box partitions rather than
 * pointer-allocated nodes, so construction uses no temporary lists or
 * boxed collections.
 */
final class DwgSpatialIndex {
    /**
     * Ranges of at most 64 elements stay unsplit and are scanned one by one in query; the
     * constructor also uses this value to size the node arrays.
     */
    private static final int LEAF_SIZE = 64;

    /**
     * Four values per element in minX, minY, maxX, maxY order; element e occupies indices e*4 to
     * e*4+3.
     */
    private final double[] boxes;
    /**
     * Permutation of element indices; build rearranges it so each node's elements form one
     * contiguous slice.
     */
    private final int[] order;
    private final double[] nodeBoxes;
    private final int[] nodeStart;
    private final int[] nodeLength;
    /**
     * Child node indices, or -1 for a leaf; query treats a negative leftChild as the leaf test.
     */
    private final int[] leftChild;
    private final int[] rightChild;
    /**
     * Next free node slot; build hands out slots in preorder, so the root is node 0.
     */
    private int builtNodes;

    /** Builds a read-only index from world-coordinate line segments. */
    static DwgSpatialIndex forSegments(double[] world) {
        // Each four-value group is read as two endpoints (x1, y1, x2, y2), and the per-axis min
        // and max give the segment's box, e.g. (5, 2, 1, 7) becomes (1, 2, 5, 7).
        validateArray(world);
        double[] boxes = new double[world.length];
        for (int index = 0; index < world.length; index += 4) {
            boxes[index] = Math.min(world[index], world[index + 2]);
            boxes[index + 1] = Math.min(world[index + 1], world[index + 3]);
            boxes[index + 2] = Math.max(world[index], world[index + 2]);
            boxes[index + 3] = Math.max(world[index + 1], world[index + 3]);
        }
        return new DwgSpatialIndex(boxes);
    }

    /** Builds a read-only index from local drawing-space bounds. */
    static DwgSpatialIndex forBounds(double[] source) {
        // Corners may arrive in either order; the same per-axis min/max normalizes them so every
        // stored box has min <= max, which intersects relies on.
        validateArray(source);
        double[] boxes = new double[source.length];
        for (int index = 0; index < source.length; index += 4) {
            boxes[index] = Math.min(source[index], source[index + 2]);
            boxes[index + 1] = Math.min(source[index + 1], source[index + 3]);
            boxes[index + 2] = Math.max(source[index], source[index + 2]);
            boxes[index + 3] = Math.max(source[index + 1], source[index + 3]);
        }
        return new DwgSpatialIndex(boxes);
    }

    private static void validateArray(double[] values) {
        // A length not divisible by four would leave a partial element, and a NaN would make every
        // <= test in intersects false.
        if (values == null || values.length % 4 != 0) {
            throw new IllegalArgumentException("Drawing coordinates must contain four values per element.");
        }
        for (double value : values) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Drawing coordinates must be finite.");
            }
        }
    }

    private DwgSpatialIndex(double[] ownedBoxes) {
        boxes = ownedBoxes;
        // Element count; an empty array gives an index with no nodes, whose query returns an empty
        // array.
        int count = boxes.length / 4;
        order = new int[count];
        for (int index = 0; index < count; index++) {
            order[index] = index;
        }
        int leafCount = 0;
        if (count != 0) {
            leafCount = 1;
            // Doubles leafCount until ceil(count / leafCount) is at most LEAF_SIZE. Because build
            // splits ranges into floor and ceiling halves, ranges at depth log2(leafCount) are no
            // longer than that ceiling, so the tree needs at most 2 * leafCount - 1 nodes. For 200
            // elements the ceilings are 200 and 100 (too large), then 50, so leafCount is 4 and
            // capacity is 7.
            while (leafCount > 0 && ((count + leafCount - 1) / leafCount) > LEAF_SIZE) {
                leafCount *= 2;
            }
        }
        int capacity = leafCount == 0 ? 0 : leafCount * 2 - 1;
        nodeBoxes = new double[capacity * 4];
        nodeStart = new int[capacity];
        nodeLength = new int[capacity];
        leftChild = new int[capacity];
        rightChild = new int[capacity];
        // -1 marks a leaf until build assigns children.
        Arrays.fill(leftChild, -1);
        Arrays.fill(rightChild, -1);
        if (count > 0) {
            build(0, count);
        }
    }

    /**
     * Returns the node slot it allocated. It records the range and the union of its element boxes,
     * then, for ranges above LEAF_SIZE, reorders the range around its midpoint and recurses into
     * both halves. The left half is built first, so its whole subtree takes the slots right after
     * the parent.
     */
    private int build(int start, int length) {
        int node = builtNodes++;
        int box = node * 4;
        nodeStart[node] = start;
        nodeLength[node] = length;
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (int index = start; index < start + length; index++) {
            int source = order[index] * 4;
            minX = Math.min(minX, boxes[source]);
            minY = Math.min(minY, boxes[source + 1]);
            maxX = Math.max(maxX, boxes[source + 2]);
            maxY = Math.max(maxY, boxes[source + 3]);
        }
        nodeBoxes[box] = minX;
        nodeBoxes[box + 1] = minY;
        nodeBoxes[box + 2] = maxX;
        nodeBoxes[box + 3] = maxY;
        if (length > LEAF_SIZE) {
            // Compares half-extents instead of full widths, so maxX - minX cannot overflow to
            // infinity for very large finite coordinates; ties choose x.
            int axis = (maxX * 0.5 - minX * 0.5) >= (maxY * 0.5 - minY * 0.5) ? 0 : 1;
            // The left child gets floor(length / 2) elements and the right child the rest, e.g.
            // 129 splits into 64 and 65.
            int middle = start + length / 2;
            // After selection, elements before middle compare no greater than the one at middle,
            // and those from middle on compare no smaller, so the halves are separated by centre
            // along the axis.
            selectMedian(start, start + length, middle, axis);
            leftChild[node] = build(start, middle - start);
            rightChild[node] = build(middle, start + length - middle);
        }
        return node;
    }

    /**
     * Midpoint of the element's box on axis 0 (x) or 1 (y): offset axis is the minimum and axis +
     * 2 the matching maximum, each halved before adding to avoid overflow.
     */
    private double center(int element, int axis) {
        int index = element * 4 + axis;
        return boxes[index] * 0.5 + boxes[index + 2] * 0.5;
    }

    private int compare(int left, int right, int axis) {
        int result = Double.compare(center(left, axis), center(right, axis));
        // Ties fall back to element index, which makes the order total: two distinct elements
        // never compare equal.
        return result == 0 ? Integer.compare(left, right) : result;
    }

    private void swap(int left, int right) {
        int temporary = order[left];
        order[left] = order[right];
        order[right] = temporary;
    }

    /**
     * Quickselect over order[start, endExclusive) that puts the element of the given rank at its
     * sorted position, with smaller keys before it and larger keys after. Each pass takes a
     * median-of-three pivot, partitions from both ends and keeps only the side holding rank.
     * depthLimit, twice the bit length of the range size, caps the passes; after that the
     * remaining range is heap-sorted, which also places rank.
     */
    private void selectMedian(int start, int endExclusive, int rank, int axis) {
        int end = endExclusive;
        int depthLimit = (32 - Integer.numberOfLeadingZeros(end - start)) * 2;
        while (end - start > 1) {
            if (depthLimit-- == 0) {
                heapSort(start, end, axis);
                return;
            }
            int low = start;
            int high = end - 1;
            int middle = start + (end - start) / 2;
            // Orders low, middle and high so the median of the three sits at middle; the pivot is
            // then held as an element index, since later swaps move its slot.
            if (compare(order[low], order[middle], axis) > 0) swap(low, middle);
            if (compare(order[middle], order[high], axis) > 0) swap(middle, high);
            if (compare(order[low], order[middle], axis) > 0) swap(low, middle);
            int pivot = order[middle];
            int left = low;
            int right = high;
            // Scans inward from both ends and swaps pairs that sit on the wrong side of the pivot,
            // ending with every slot up to right no greater than the pivot and every slot from
            // left on no smaller.
            while (left <= right) {
                while (compare(order[left], pivot, axis) < 0) left++;
                while (compare(order[right], pivot, axis) > 0) right--;
                if (left <= right) {
                    swap(left, right);
                    left++;
                    right--;
                }
            }
            // Continues only in the part containing rank; if rank lies strictly between right and
            // left, that slot already holds the pivot in its final position, so selection is done.
            if (rank <= right) {
                end = right + 1;
            } else if (rank >= left) {
                start = left;
            } else {
                return;
            }
        }
    }

    /**
     * Sorts order[start, end) ascending: it builds a max-heap bottom-up, then repeatedly swaps the
     * maximum to the end and sifts the new root down within the shrunken heap.
     */
    private void heapSort(int start, int end, int axis) {
        int length = end - start;
        for (int parent = length / 2 - 1; parent >= 0; parent--) {
            siftDown(start, parent, length, axis);
        }
        for (int size = length - 1; size > 0; size--) {
            swap(start, start + size);
            siftDown(start, 0, size, axis);
        }
    }

    /**
     * Heap positions are relative to start, with the children of p at 2p+1 and 2p+2; the parent
     * moves down past its larger child until no child is bigger.
     */
    private void siftDown(int start, int parent, int size, int axis) {
        while (parent * 2 + 1 < size) {
            int child = parent * 2 + 1;
            if (child + 1 < size && compare(order[start + child], order[start + child + 1], axis) < 0) {
                child++;
            }
            if (compare(order[start + parent], order[start + child], axis) >= 0) {
                return;
            }
            swap(start + parent, start + child);
            parent = child;
        }
    }

    /** Returns ascending indices whose world bounds intersect the fixed world rectangle. */
    int[] query(double x1, double y1, double x2, double y2) {
        // Non-finite corners are rejected before any work, and the min/max calls below accept the
        // two corners in either order.
        if (!Double.isFinite(x1) || !Double.isFinite(y1)
                || !Double.isFinite(x2) || !Double.isFinite(y2)) {
            throw new IllegalArgumentException("Drawing query bounds must be finite.");
        }
        double queryMinimumX = Math.min(x1, x2);
        double queryMinimumY = Math.min(y1, y2);
        double queryMaximumX = Math.max(x1, x2);
        double queryMaximumY = Math.max(y1, y2);
        if (order.length == 0) {
            return new int[0];
        }
        // Starts with room for one leaf's worth of hits and grows on demand.
        Hits hits = new Hits(Math.min(LEAF_SIZE, order.length));
        // Explicit stack of node indices; each descent pops one node and pushes two children, so
        // it grows by at most one entry per tree level.
        int[] pending = new int[32];
        int pendingCount = 1;
        pending[0] = 0;
        while (pendingCount > 0) {
            int node = pending[--pendingCount];
            int box = node * 4;
            if (!intersects(nodeBoxes, box, queryMinimumX, queryMinimumY, queryMaximumX, queryMaximumY)) {
                continue;
            }
            // When the query contains the node's whole box, every element inside lies within the
            // query too, so the node's slice is copied without testing each element.
            if (queryMinimumX <= nodeBoxes[box] && queryMinimumY <= nodeBoxes[box + 1]
                    && queryMaximumX >= nodeBoxes[box + 2] && queryMaximumY >= nodeBoxes[box + 3]) {
                hits.addRange(order, nodeStart[node], nodeLength[node]);
            } else if (leftChild[node] < 0) {
                int last = nodeStart[node] + nodeLength[node];
                for (int index = nodeStart[node]; index < last; index++) {
                    int element = order[index];
                    if (intersects(boxes, element * 4, queryMinimumX, queryMinimumY, queryMaximumX, queryMaximumY)) {
                        hits.add(element);
                    }
                }
            } else {
                // The right child is pushed first so the left child is popped and visited first.
                pending[pendingCount++] = rightChild[node];
                pending[pendingCount++] = leftChild[node];
            }
        }
        // Each element belongs to exactly one leaf slice, so no index is reported twice; sorting
        // restores the ascending element order that the permutation in order removed.
        int[] result = Arrays.copyOf(hits.values, hits.size);
        if (result.length > 1) {
            Arrays.sort(result);
        }
        return result;
    }

    private static boolean intersects(
            double[] source,
            int offset,
            double minimumX,
            double minimumY,
            double maximumX,
            double maximumY
    ) {
        // Closed-interval overlap on both axes between the box at source[offset..offset+3] and the
        // query rectangle.
        return source[offset + 2] >= minimumX && source[offset] <= maximumX
                && source[offset + 3] >= minimumY && source[offset + 1] <= maximumY;
    }

    /**
     * Growable int list used only for query results; values may be longer than size.
     */
    private static final class Hits {
        int[] values;
        int size;

        Hits(int initialCapacity) {
            values = new int[initialCapacity];
        }

        private void reserve(int additional) {
            int required = size + additional;
            if (required > values.length) {
                // Grows to at least double the old length, or straight to the required size when a
                // large range needs more.
                values = Arrays.copyOf(values, Math.max(required, values.length * 2));
            }
        }

        void add(int value) {
            reserve(1);
            values[size++] = value;
        }

        void addRange(int[] source, int start, int length) {
            reserve(length);
            System.arraycopy(source, start, values, size, length);
            size += length;
        }
    }
}
