/*
 * Checks operator precedence and the parser's limits on nesting depth and source length.
 */
package zenroren.nexp.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zenroren.nexp.core.Expressions.error;
import static zenroren.nexp.core.Expressions.eval;

class ParserTest {

    @Test
    void bindsOperatorsByPrecedence() {
        assertEquals(7.0, eval("1 + 2 * 3"));
        // & binds tighter than |: (6 & 3) | 8 = 2 | 8 = 10. Likewise ^ comes before |, so 1 | 0 =
        // 1.
        assertEquals(10.0, eval("6 & 3 | 8"));
        assertEquals(1.0, eval("1 | 3 ^ 3"));
        assertEquals(true, eval("true or false and false"));
        assertEquals("'and' can't be used here at 1", error("and"));
    }

    @Test
    void enforcesTheNestingAndLengthLimits() {
        assertEquals(1.0, eval("(".repeat(64) + "1" + ")".repeat(64)));
        // The 65th '(' is the one too deep, reported at its position 65.
        assertEquals("nested deeper than 64 at 65", error("(".repeat(65) + "1" + ")".repeat(65)));
        assertEquals("longer than 32768 characters at 1", error(" ".repeat(32768) + "1"));
    }
}
