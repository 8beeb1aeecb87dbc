package zenroren.nexp.core;

import zenroren.nexp.api.ExpEngine;
import zenroren.nexp.api.ExpException;
import zenroren.nexp.api.ExpScope;
import zenroren.nexp.testapi.Gadget;

import static org.junit.jupiter.api.Assertions.assertThrows;

/** Compiles and runs the rule tests' expressions as a host would: an untyped input {@code o}, a Gadget {@code g}. */
final class Expressions {
    private static final ExpEngine ENGINE = new ExpEngine("zenroren.nexp.testapi").importStatic(Gadget.class);
    /**
     * o is typed Object, so its value's kind is known only at run time.
     */
    private static final ExpScope SCOPE = new ExpScope().input(Object.class, "o").input(Gadget.class, "g");

    private Expressions() {
    }

    static Object eval(String src, Object o) {
        // Each eval gets a fresh Gadget of size 2.
        return ENGINE.compile(src, SCOPE).eval(o, new Gadget());
    }

    static Object eval(String src) {
        return eval(src, null);
    }

    /** The message of the ExpException that compiling {@code src} throws. */
    static String error(String src) {
        return assertThrows(ExpException.class, () -> ENGINE.compile(src, SCOPE)).getMessage();
    }
}
