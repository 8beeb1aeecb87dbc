/*
 * Checks how the lexer reads number forms, string escapes and the two null-safe spellings, and the
 * errors it reports.
 */
package zenroren.nexp.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static zenroren.nexp.core.Expressions.error;
import static zenroren.nexp.core.Expressions.eval;

class LexerTest {

    @Test
    void readsHexForms() {
        // Eight hex digits read as a 32-bit pattern, giving -1; nine need a wider value, and
        // seventeen, more than 64 bits hold, are rejected.
        assertEquals(-1.0, eval("0xFFFFFFFF"));
        assertEquals(4294967296.0, eval("0x100000000"));
        assertEquals("malformed number at 1", error("0x"));
        assertEquals("malformed number at 1", error("0x11112222333344445"));
    }

    @Test
    void readsSuffixesExponentsAndLeadingDots() {
        // 2L keeps int-ness and prints with no fraction, while the d and f suffixes make doubles.
        assertEquals("2|2.0|2.0|1000.0|0.5", eval("'' + 2L + '|' + 2d + '|' + 2f + '|' + 1e3 + '|' + .5"));
    }

    @Test
    void rejectsMalformedNumbers() {
        assertEquals("malformed number at 1", error("12ab"));
        assertEquals("malformed number at 1", error("1.2.3"));
        assertEquals("malformed number at 1", error("1e"));
    }

    @Test
    void readsStringEscapes() {
        assertEquals("a\nb\t'\"\\A", eval("'a\\nb\\t\\'\"\\\\\\u0041'"));
        assertEquals("bad \\u escape at 2", error("'\\u+041'"));
        assertEquals("bad \\u escape at 2", error("'\\u12'"));
        assertEquals("unterminated string at 1", error("'abc"));
    }

    @Test
    void readsBothNullSafeFormsOnlyBeforeAName() {
        assertEquals(2.0, eval("g.?size"));
        assertEquals(2.0, eval("g?.size"));
        // Before a digit, ?. is not null-safe: this reads o ? .5 : 1, and a true o picks 0.5.
        assertEquals(0.5, eval("o?.5:1", true));
    }
}
