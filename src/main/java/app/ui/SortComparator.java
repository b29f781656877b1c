/*
 * Provides several orderings behind one Comparator, chosen by mode at construction. Each branch
 * casts its arguments to the type that mode expects, so a list must only be sorted with a mode
 * that matches its element type.
 */
package app.ui;

import java.util.Comparator;

/**
 * Comparators selected by mode:
 * 0 = Candidate structure index descending, then order ascending;
 * 1 = order ascending;
 * 2 = F9 rank ascending, non-positive ranks last;
 * 3 = time ascending;
 * other = ScreenerItem score descending.
 */
public final class SortComparator implements Comparator {

    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (mode) {
            case 0: {
                Candidate a = (Candidate) first;
                Candidate b = (Candidate) second;
                // The arguments are swapped to sort structure indexes in descending order, so 5 and
                // 9 put 9 first; equal indexes fall back to ascending order.
                int cmp = Integer.compare(b.structureIndex, a.structureIndex);
                return cmp == 0 ? Integer.compare(a.order, b.order) : cmp;
            }
            case 1: {
                Candidate a = (Candidate) first;
                Candidate b = (Candidate) second;
                return Integer.compare(a.order, b.order);
            }
            case 2: {
                Candidate a = (Candidate) first;
                Candidate b = (Candidate) second;
                int rankA = a.f9Rank;
                // Non-positive ranks map to Integer.MAX_VALUE, so ranks 3, 0, 1 sort as 1, 3, 0,
                // and any two non-positive ranks compare as equal.
                int effectiveA = rankA <= 0 ? Integer.MAX_VALUE : rankA;
                int rankB = b.f9Rank;
                return Integer.compare(effectiveA, rankB > 0 ? rankB : Integer.MAX_VALUE);
            }
            case 3: {
                TimedEntry a = (TimedEntry) first;
                TimedEntry b = (TimedEntry) second;
                // Long.compare returns only the sign and cannot overflow the way a subtraction
                // cast to int could.
                return Long.compare(a.time, b.time);
            }
            default:
                // Double.compare with swapped arguments gives descending score; LoadTask uses this
                // branch by passing mode 4.
                return Double.compare(((ScreenerItem) second).score, ((ScreenerItem) first).score);
        }
    }
}
