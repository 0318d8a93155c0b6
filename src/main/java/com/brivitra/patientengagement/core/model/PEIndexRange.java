/*
 * Immutable start and length that list listeners use to report changed positions.
 */
package com.brivitra.patientengagement.core.model;

/**
 * A range of list positions, from a start index over a number of items.
 */
public class PEIndexRange {
    private final int start;
    private final int length;

    public PEIndexRange(int start, int length) {
        this.start = start;
        this.length = length;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    /**
     * The index just past the last item of the range.
     */
    public int getEnd() {
        // For example, start 3 and length 2 give 5, and length 0 gives the start itself.
        return start + length;
    }
}
