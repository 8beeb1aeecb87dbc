/*
 * Checks how member names on g resolve: bean getters and setters reached by other spellings,
 * overload choice, and members that are refused or unknown.
 */
package zenroren.nexp.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zenroren.nexp.core.Expressions.error;
import static zenroren.nexp.core.Expressions.eval;

class ApiMembersTest {

    @Test
    void fallsBackToBeanForms() {
        assertEquals(2.0, eval("g.size()"));
        assertEquals(true, eval("g.on()"));
        assertEquals(2.0, eval("g.getSize"));
        // Called with an argument, size reaches the setter, so the later read gives 7.
        assertEquals(7.0, eval("g.size(7); g.size"));
    }

    @Test
    void choosesTheCheapestOverload() {
        assertEquals("double 1.0", eval("g.describe(1)"));
        // No overload takes a boolean, so true goes to describe(Object).
        assertEquals("Object true", eval("g.describe(true)"));
        assertEquals("'describe' takes 1 arguments, not 2 at 3", error("g.describe(1, 2)"));
        assertEquals("'scale' can't take (String) at 3", error("g.scale('s')"));
    }

    @Test
    void neverResolvesReflectiveOrForeignMembers() {
        assertEquals("'class' is not allowed at 3", error("g.class"));
        assertEquals("'wait' is not allowed at 3", error("g.wait()"));
        // Members declared by Object, such as hashCode, are not found at all, unlike the refused
        // getClass and wait.
        assertEquals("unknown member 'hashCode' on Gadget at 3", error("g.hashCode()"));
        assertEquals("unknown member 'getBytes' on String at 5", error("'a'.getBytes()"));
    }
}
