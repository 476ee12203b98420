/*
 * Pins down FormulaBreakScanner.findBreakPositions, which returns the string index just past an
 * operator at the top level, and only where an operand follows it; the second case shows how
 * braces, brackets and commands change which breaks are kept.
 */
package com.MelvaLor.Apollo.text;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class FormulaBreakScannerTest {

    @Test
    public void breaksAfterTopLevelOperatorsOnceAnOperandFollows() {
        assertEquals(Arrays.asList(2), FormulaBreakScanner.findBreakPositions("a+b"));
        // Only index 2, just past the '=', is a break; no break comes after the '-' that directly
        // follows it.
        assertEquals(Arrays.asList(2), FormulaBreakScanner.findBreakPositions("a=-b"));
        // The Java literal holds a\times b, so 7 is the index just past the whole \times command,
        // where the space begins.
        assertEquals(Arrays.asList(7), FormulaBreakScanner.findBreakPositions("a\\times b"));
        assertEquals(Collections.emptyList(), FormulaBreakScanner.findBreakPositions("a+"));
        assertEquals(Collections.emptyList(), FormulaBreakScanner.findBreakPositions("(a+)"));
    }

    @Test
    public void groupsAndBracketsRuleTheBreaks() {
        assertEquals(Collections.emptyList(), FormulaBreakScanner.findBreakPositions("{a+b}"));
        assertEquals(Arrays.asList(2), FormulaBreakScanner.findBreakPositions("a+{b}"));
        assertEquals(Collections.emptyList(), FormulaBreakScanner.findBreakPositions("a+\\foo{b}"));
        assertEquals(Arrays.asList(2), FormulaBreakScanner.findBreakPositions("a+\\left( b \\right)"));
        // A bracket group later in the formula leaves the list empty, even for the break after the
        // first '+'.
        assertEquals(Collections.emptyList(), FormulaBreakScanner.findBreakPositions("a+b+[c]"));
    }
}
