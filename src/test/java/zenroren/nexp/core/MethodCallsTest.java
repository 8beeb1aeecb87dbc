/*
 * Checks calls into the Gadget API and its imported statics: results by return type, boxing into
 * wrapper parameters, char results and null-safe calls.
 */
package zenroren.nexp.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static zenroren.nexp.core.Expressions.eval;

class MethodCallsTest {

    @Test
    void numericFastPathsAgreeWithTheGenericPath() {
        // half(7) keeps int-ness and prints 3; g.scale(3) is 2 * 3, since size starts at 2.
        assertEquals("3|15.0|6.0|6.0|6.0",
                eval("'' + half(7) + '|' + sum5(1, 2, 3, 4, 5) + '|' + g.scale(3) + '|' + g.area(2, 3) + '|' + g?.scale(3)"));
    }

    @Test
    void boxesNumbersForTheirWrapperParameters() {
        assertEquals("#3", eval("g.label(3)"));
        // Passed to an Integer parameter, 2.7 arrives as 2.
        assertEquals("#2", eval("g.label(2.7)"));
        assertEquals("#null", eval("g.label(null)"));
        assertEquals("3.0 3.0", eval("g.pair(3, 3)"));
    }

    @Test
    void returnsCharsAsStringsAndRunsStringMethodsOnText() {
        assertEquals("gx", eval("g.initial() + 'x'"));
        assertEquals("b", eval("'abc'.charAt(1)"));
        assertEquals(5.0, eval("o.length()", 12345));
    }

    @Test
    void shortCircuitsANullSafeCallBeforeItsArguments() {
        // The argument n = 1 never runs because child() is null, so n stays 0.
        assertEquals(0.0, eval("var n = 0; g.child()?.scale(n = 1); n"));
        assertNull(eval("g.child()?.scale(1)"));
    }
}
