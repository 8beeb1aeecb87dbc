/*
 * Checks operator semantics: int-ness through arithmetic, bitwise operators on booleans, loose
 * equality, string comparison, addition on untyped values and the ?: fallback.
 */
package zenroren.nexp.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zenroren.nexp.core.Expressions.error;
import static zenroren.nexp.core.Expressions.eval;

class OperatorsTest {

    @Test
    void keepsIntnessExceptThroughDivision() {
        // Division always gives a double, so 7 / 2 is 3.5, while % and the int cast keep int
        // results that print with no fraction.
        assertEquals("3.5|1|-3|3.0|2", eval("'' + 7 / 2 + '|' + 7 % 2 + '|' + -3 + '|' + 2 * 1.5 + '|' + (int) 2.9"));
    }

    @Test
    void appliesBitwiseOperatorsToBooleansAsBooleans() {
        assertEquals(false, eval("true ^ true"));
        assertEquals(true, eval("false | true"));
        // 5.9 is cut to 5, and 5 & 3 is the int 1.
        assertEquals("1", eval("'' + (5.9 & 3)"));
    }

    @Test
    void comparesLooselyAcrossNumbersBooleansAndNumericStrings() {
        assertEquals(true, eval("o == 2", 2));
        assertEquals(true, eval("o == true", 1));
        // The numeric string is trimmed before parsing; "abc" below compares false rather than
        // failing.
        assertEquals(true, eval("o == 2", " 2.0 "));
        assertEquals(false, eval("o == 0", "abc"));
        assertEquals(false, eval("1 == null"));
    }

    @Test
    void comparesStringsOnlyWithStrings() {
        assertEquals(true, eval("'a' < 'b'"));
        assertEquals("expected a number but found String at 5", error("'a' < 1"));
    }

    @Test
    void addsUntypedValuesByTheirRunTimeKind() {
        assertEquals(3.0, eval("o + 1", 2));
        // A string o turns + into concatenation, with 1 printed as the double 1.0.
        assertEquals("a1.0", eval("o + 1", "a"));
    }

    @Test
    void fallsBackOnZeroOrFalsyValues() {
        assertEquals(5.0, eval("0 ?: 5"));
        assertEquals(3.0, eval("3 ?: 5"));
        assertEquals("x", eval("o ?: 'x'", false));
    }
}
