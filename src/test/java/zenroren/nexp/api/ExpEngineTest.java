/*
 * Drives the public engine end to end. Each test compiles source against a scope of three
 * positional inputs: a double x, also named ex, a String s and a Gadget g. It then evaluates by
 * position or by name and checks results, completions, used members, error messages and scope
 * bookkeeping. Gadget's statics are imported, so LIMIT, twice, half and sum5 are in reach.
 */
package zenroren.nexp.api;

import org.junit.jupiter.api.Test;
import zenroren.nexp.testapi.Gadget;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** One test for each job a host program asks of the engine. */
class ExpEngineTest {
    private final Gadget gadget = new Gadget();
    private final ExpEngine engine = new ExpEngine("zenroren.nexp.testapi").importStatic(Gadget.class);
    private final ExpScope scope = new ExpScope()
            .input(double.class, "x", "ex").input(String.class, "s").input(Gadget.class, "g");

    /**
     * Compiles anew on each call and passes the inputs in declaration order: x, s, then g.
     */
    private Object eval(String src, Object... inputs) {
        return engine.compile(src, scope).eval(inputs);
    }

    private static List<String> labels(List<ExpCompletion> completions) {
        return completions.stream().map(ExpCompletion::label).toList();
    }

    @Test
    void evaluatesPositionalInputs() {
        assertEquals(7.0, engine.compile("x * 2 + 1", scope).evalDouble(3.0, "ab", gadget));
        assertTrue(engine.compile("x >= 3 && !(s == 'cd') || false", scope).evalBool(3.0, "ab", gadget));
        // The int cast turns 3.7 into 3, which joins the string with no fractional part, giving
        // "ab3". Below, the empty s is falsy, so ?: falls back to 'none'.
        assertEquals("ab3", eval("s + (int) x", 3.7, "ab", gadget));
        assertEquals("big", eval("x > 2 ? 'big' : 'small'", 3.0, "ab", gadget));
        assertEquals("none", eval("s ?: 'none'", 3.0, "", gadget));
        // Passing one argument where the scope declares three fails the input count check before
        // anything runs.
        assertThrows(IllegalArgumentException.class, () -> engine.compile("x", scope).eval(1.0));
    }

    @Test
    void evaluatesNamedInputsUnderAliases() {
        ExpProgram p = engine.compile("ex + s.length()", scope);
        // Either name of the first input fills the same position; inputs missing from the map stay
        // null.
        assertEquals(4.0, p.evalDouble(Map.of("ex", 1.0, "s", "abc")));
        assertEquals(5.0, p.eval(Map.of("x", 2.0, "s", "abc")));
        assertTrue(engine.compile("s == 'a'", scope).evalBool(Map.of("s", "a")));
    }

    @Test
    void readsSuppliedObjectsAndLiveNumbersAtEachEval() {
        double[] level = {1};
        var host = new ExpScope().supplied(Gadget.class, () -> gadget, "gadget").number("level", () -> level[0]);
        ExpProgram p = engine.compile("gadget.size * level", host);
        // Both suppliers are read again at each eval: first 2 * 1, then, after the changes, 5 * 3
        // = 15.
        assertEquals(2.0, p.evalDouble());
        level[0] = 3;
        gadget.setSize(5);
        assertEquals(15.0, p.evalDouble());
    }

    @Test
    void runsStatements() {
        String src = """
                var a = 1; a = a + 1; a *= 3;
                var post = a++; var pre = ++a;
                a--; --a;
                var b = 0;
                if (a > 5) { b = a } else b = -1;
                if (b > 0) { if (true) { return post * 100 + pre * 10 + b } }
                -1""";
        // Traced: a goes 1, 2, 6; post takes 6 and a becomes 7; pre takes 8; the two decrements
        // leave 6, so b = 6. The return then yields 600 + 80 + 6 = 686 before the trailing -1 is
        // reached.
        assertEquals(686.0, eval(src, 0.0, "", gadget));
    }

    @Test
    void usesTheWhitelistedApi() {
        // Property reads and getter calls agree: 2 + 2 + 1 + 1 = 6.
        assertEquals(6.0, eval("g.size + g.getSize() + (g.on ? 1 : 0) + (g.isOn() ? 1 : 0)", 0.0, "", gadget));
        assertEquals(4.0, eval("g.size = 4", 0.0, "", gadget));
        assertEquals(4.0, gadget.getSize());
        assertEquals("double 1.0|String s", eval("g.describe(1) + '|' + g.describe('s')", 0.0, "", gadget));
        // child() returns null, so the null-safe access yields null instead of failing.
        assertNull(eval("g.child()?.size", 0.0, "", gadget));
        assertEquals("AB", eval("s.toUpperCase()", 0.0, "ab", gadget));
        var e = assertThrows(ExpException.class, () -> engine.compile("g.getClass()", scope));
        // Positions are 1-based, so the member name after "g." sits at 3.
        assertEquals("'getClass' is not allowed at 3", e.getMessage());
    }

    @Test
    void callsImportedFunctionsAndConstants() {
        assertEquals(20.0, engine.compile("twice(LIMIT)", scope).evalDouble(0.0, "", gadget));
        assertTrue(engine.functions().contains("twice(double)"));
        assertEquals(List.of("LIMIT"), engine.constants());
        assertThrows(IllegalStateException.class, () -> engine.importStatic(Math.class));
    }

    @Test
    void completesAtTheCaret() {
        // Empty source lists each group sorted: inputs under all their names, constants, imported
        // functions with parameter types, then keywords.
        assertEquals(List.of("ex", "g", "s", "x", "LIMIT",
                        "half(int)", "sum5(double, double, double, double, double)", "twice(double)",
                        "and", "else", "false", "if", "null", "or", "return", "true", "var"),
                labels(engine.complete("", 0, scope)));
        List<ExpCompletion> words = engine.complete("1 + t", 5, scope);
        assertEquals(List.of("twice(double)", "true"), labels(words));
        // replaceFrom is the 0-based offset of the 't' being completed, unlike the 1-based error
        // positions.
        assertEquals(4, words.getFirst().replaceFrom());
        // The local h is typed from g, so completion after 'h.' offers Gadget's members even
        // though h is no input.
        List<String> members = labels(engine.complete("var h = g; h.", 13, scope));
        assertTrue(members.containsAll(List.of("size", "on", "describe(String)", "area(double, double)")));
        assertFalse(members.contains("getClass") || members.contains("setSize(double)"));
        assertEquals(List.of("scale(double)", "size"), labels(engine.complete("var h = g; h?.s", 15, scope)));
    }

    @Test
    void reportsUsedMembersIncludingPropertyWrites() {
        assertEquals(Set.of("size", "scale", "length"),
                engine.compile("g.size = g.scale(2); s.length()", scope).usedMembers());
    }

    @Test
    void reportsErrorsAtOneBasedPositions() {
        assertError("character '#' is not allowed at 3", 3, "1 # 2");
        // The end of input is reported one past the last character: six characters, so 7.
        assertError("expected ')' but found the end at 7", 7, "(1 + 2");
        assertError("expected a number but found String at 3", 3, "1 - 'a'");
        assertError("can only assign to a variable or a property at 2", 2, "5++");
    }

    private void assertError(String message, int position, String src) {
        var e = assertThrows(ExpException.class, () -> engine.compile(src, scope));
        assertEquals(message, e.getMessage());
        assertEquals(position, e.position());
    }

    @Test
    void declaresScopes() {
        var declared = new ExpScope().input(double.class, "a", "alpha")
                .supplied(Gadget.class, () -> gadget, "gadget").input(double.class, "b");
        // Supplied objects take no position, so b, the second input, is at 1.
        assertEquals(1, declared.binding("b").argIndex());
        assertEquals(List.of("a", "alpha"), declared.namesOf(declared.binding("alpha")));
        var copy = declared.copy().input(double.class, "c");
        assertEquals(2, declared.inputCount());
        // copy leaves the original at two inputs; the copy takes three, so 5 - 2 + 1 = 4.
        assertEquals(4.0, engine.compile("alpha - b + c", copy).evalDouble(5.0, 2.0, 1.0));
        // A name already bound, here the alias alpha, can't be bound again.
        assertThrows(IllegalArgumentException.class, () -> declared.number("alpha", () -> 1));
    }
}
