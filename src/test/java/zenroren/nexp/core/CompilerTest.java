/*
 * Checks compiler rules for names that change type, an if without else, and return from nested
 * blocks.
 */
package zenroren.nexp.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static zenroren.nexp.core.Expressions.eval;

class CompilerTest {

    @Test
    void widensANameReassignedBetweenTypes() {
        assertEquals("a", eval("var v = 1; v = 'a'; v"));
        assertEquals(2.5, eval("var n = 1; n = n + 1.5; n"));
        // The Gadget input g can take a String once reassigned, widening like a local.
        assertEquals("s", eval("g = 's'; g"));
    }

    @Test
    void yieldsNullFromAnIfWithoutElse() {
        assertNull(eval("1; if (false) 2"));
        assertEquals(2.0, eval("1; if (true) 2"));
    }

    @Test
    void returnsThroughNestedBlocks() {
        assertEquals(1.0, eval("if (true) { if (o == null) { if (true) { return 1 } } 3 } 2"));
        // A bare return yields null and skips the rest.
        assertNull(eval("return; 1"));
    }
}
