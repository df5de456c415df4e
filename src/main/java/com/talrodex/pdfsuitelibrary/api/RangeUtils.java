/*
 * Turns Guava integer ranges into inclusive page bounds and checks that a range set fits within
 * 1..pageCount. Open ends are moved inward by one, so (2,5) becomes pages 3..4. Only the set's
 * span is checked, since its minimum and maximum bound every member.
 */
package com.talrodex.pdfsuitelibrary.api;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;

public final class RangeUtils {
    public static boolean isValidRangeSet(RangeSet<Integer> rangeSet, int pageCount) throws IllegalArgumentException {
        // span() throws NoSuchElementException for an empty set, and an unbounded span throws
        // IllegalArgumentException.
        Range<Integer> span = rangeSet.span();
        if (!span.hasLowerBound() || !span.hasUpperBound())
            throw new IllegalArgumentException("Invalid Ranges");
        int min = getLowerEndPoint(span), max = getUpperEndPoint(span);
        return min >= 1 && min <= pageCount && max >= 1 && max <= pageCount;
    }

    public static int getLowerEndPoint(Range<Integer> range) throws IllegalArgumentException {
        // lowerBoundType throws for an unbounded range. BoundType has only OPEN and CLOSED, so the
        // -1 branch is not reached.
        switch (range.lowerBoundType()) {
            case OPEN:
                return range.lowerEndpoint() + 1;
            case CLOSED:
                return range.lowerEndpoint();
            default:
                return -1;
        }
    }

    /**
     * Mirrors getLowerEndPoint: an open upper end of 5 gives 4.
     */
    public static int getUpperEndPoint(Range<Integer> range) throws IllegalArgumentException {
        switch (range.upperBoundType()) {
            case OPEN:
                return range.upperEndpoint() - 1;
            case CLOSED:
                return range.upperEndpoint();
            default:
                return -1;
        }
    }
}
