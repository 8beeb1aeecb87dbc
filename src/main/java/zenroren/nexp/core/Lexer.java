/*
 * Turns expression text into a list of tokens in one left-to-right scan. lex builds a private
 * instance, and run skips whitespace and comments and hands each remaining character to string,
 * number or the operator tables, all of which append to the shared tokens list. Each token records
 * its start offset, and a returned list ends with an EOF token placed at the text length.
 * lastIsValue reads that same list to decide whether a leading dot starts a number, so tokens must
 * be appended in source order. Bad input raises ExpException carrying the offending offset.
 */
package zenroren.nexp.core;

import zenroren.nexp.api.ExpException;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

/** Classifies expression text into a token stream. */
final class Lexer {

    /**
     * Looked up before ONE_CHAR_OPS, so "<=" becomes one token rather than "<" followed by "=".
     */
    private static final Set<String> TWO_CHAR_OPS = Set.of(
            "==", "!=", "<=", ">=", "&&", "||", "++", "--", "+=", "-=", "*=", "/=", "%=", "?:");
    private static final String ONE_CHAR_OPS = "(){},;.?:+-*/%<>=!&|^";

    private final String src;
    private final List<Token> tokens = new ArrayList<>();

    private Lexer(String src) {
        this.src = src;
    }

    static List<Token> lex(String src) {
        Lexer lexer = new Lexer(src);
        lexer.run();
        return lexer.tokens;
    }

    private void run() {
        var n = src.length();
        var p = 0;
        while (p < n) {
            var c = src.charAt(p);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                p++;
            } else if (c == '/' && p + 1 < n && src.charAt(p + 1) == '/') {
                while (p < n && src.charAt(p) != '\n') {
                    p++;
                }
            } else if (c == '/' && p + 1 < n && src.charAt(p + 1) == '*') {
                var end = src.indexOf("*/", p + 2);
                if (end < 0) throw new ExpException("unterminated comment", p);
                p = end + 2;
            } else {
                var start = p;
                // A dot followed by a digit starts a number such as ".5" only when the previous
                // token is not a value, so "a.5" lexes as "a", ".", 5 while "x = .5" yields the
                // number .5.
                var leadingDotNumber = c == '.' && p + 1 < n && isDigit(src.charAt(p + 1)) && !lastIsValue();
                // Both "?." and ".?" become the single operator "?." only when an identifier
                // starts right after, so "c?.5:1" still lexes as "?", .5, ":", 1.
                var safePrefix = p + 2 < n
                        && ((c == '?' && src.charAt(p + 1) == '.') || (c == '.' && src.charAt(p + 1) == '?'))
                        && isIdentStart(src.charAt(p + 2));
                if (c == '\'' || c == '"') {
                    p = string(p);
                } else if (isIdentStart(c)) {
                    while (p < n && isIdentPart(src.charAt(p))) p++;
                    add(Token.Kind.IDENT, src.substring(start, p), start);
                } else if (isDigit(c) || leadingDotNumber) {
                    p = number(p);
                } else if (safePrefix) {
                    add(Token.Kind.OP, "?.", start);
                    p += 2;
                } else if (p + 1 < n && TWO_CHAR_OPS.contains(src.substring(p, p + 2))) {
                    add(Token.Kind.OP, src.substring(p, p + 2), start);
                    p += 2;
                } else if (ONE_CHAR_OPS.indexOf(c) >= 0) {
                    add(Token.Kind.OP, String.valueOf(c), start);
                    p++;
                } else {
                    String shown = (c >= 0x20 && c < 0x7f) ? String.valueOf(c) : String.format("\\u%04x", (int) c);
                    throw new ExpException("character '" + shown + "' is not allowed", p);
                }
            }
        }
        // The EOF token sits at offset n, just past the last character.
        add(Token.Kind.EOF, "end", n);
    }

    private void add(Token.Kind kind, String text, int pos) {
        // Non-numeric tokens carry the value 0 and isInt false.
        tokens.add(new Token(kind, text, 0, false, pos));
    }

    /**
     * Reads from the opening quote at p up to the same quote character and decodes escapes,
     * returning the index just past the closing quote. The other quote character needs no escape.
     */
    private int string(int p) {
        var n = src.length();
        var quote = src.charAt(p);
        var start = p++;
        var sb = new StringBuilder();
        for (; ; ) {
            if (p >= n) throw new ExpException("unterminated string", start);
            var c = src.charAt(p++);
            if (c == quote) break;
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (p >= n) throw new ExpException("unterminated string", start);
            var e = src.charAt(p++);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'u' -> {
                    try {
                        // Takes at most four characters. A short run that hits the closing quote
                        // fails to parse as hex, and the error points at the backslash (p - 2).
                        sb.append((char) HexFormat.fromHexDigits(src.substring(p, Math.min(p + 4, n))));
                        p += 4;
                    } catch (IllegalArgumentException ex) {
                        throw new ExpException("bad \\u escape", p - 2);
                    }
                }
                // Unknown escapes keep the escaped character, so \\, \' and \" yield the character
                // itself.
                default -> sb.append(e);
            }
        }
        tokens.add(new Token(Token.Kind.STR, sb.toString(), 0, false, start));
        return p;
    }

    /**
     * Returns the index after the literal. isInt turns false on a fraction, an exponent or a d/f
     * suffix.
     */
    private int number(int p) {
        var n = src.length();
        var start = p;
        boolean isInt = true;
        boolean hex = src.charAt(p) == '0'
                && p + 1 < n && (src.charAt(p + 1) == 'x' || src.charAt(p + 1) == 'X');
        double value;
        if (hex) {
            p += 2;
            var digits = p;
            while (p < n && Character.digit(src.charAt(p), 16) >= 0) p++;
            // Zero digits, or more than 16 digits (more than 64 bits), are rejected.
            if (p == digits || p - digits > 16) throw new ExpException("malformed number", start);
            var bits = Long.parseUnsignedLong(src.substring(digits, p), 16);
            // Up to 8 digits are read as a signed int, so 0xFFFFFFFF is -1, while 9 to 16 digits
            // keep the full unsigned long bits, so a value of 2^63 or more becomes large in double
            // precision; the unsigned text is parsed, as a plain long would turn negative there.
            value = (p - digits <= 8) ? (int) bits : Double.parseDouble(Long.toUnsignedString(bits));
        } else {
            while (p < n && isDigit(src.charAt(p))) p++;
            // A dot counts as a fraction only if a digit follows. This is also how ".5" is read:
            // the integer loop consumes nothing and the fraction starts at the dot.
            if (p + 1 < n && src.charAt(p) == '.' && isDigit(src.charAt(p + 1))) {
                isInt = false;
                p++;
                while (p < n && isDigit(src.charAt(p))) p++;
            }
            // The exponent is taken only when digits follow it, so "1e" leaves p on 'e' and the
            // trailing check below rejects it.
            if (p < n && (src.charAt(p) == 'e' || src.charAt(p) == 'E')) {
                var q = p + 1;
                if (q < n && (src.charAt(q) == '+' || src.charAt(q) == '-')) q++;
                if (q < n && isDigit(src.charAt(q))) {
                    isInt = false;
                    p = q;
                    while (p < n && isDigit(src.charAt(p))) p++;
                }
            }
            // The suffix is not passed to the parser; "2.5e3" gives 2500.0.
            value = Double.parseDouble(src.substring(start, p));
        }
        // "3f" gives 3.0 with isInt false, while "3L" keeps isInt true.
        if (p < n && "dDfF".indexOf(src.charAt(p)) >= 0) {
            isInt = false;
            p++;
        } else if (p < n && (src.charAt(p) == 'l' || src.charAt(p) == 'L')) {
            p++;
        }
        // A number running into a letter, a digit or another dot is rejected, as in "12ab",
        // "1.2.3" or "1.foo".
        if (p < n && (isIdentPart(src.charAt(p)) || src.charAt(p) == '.')) {
            throw new ExpException("malformed number", start);
        }
        // The token text keeps any suffix, while value holds the parsed number.
        tokens.add(new Token(Token.Kind.NUM, src.substring(start, p), value, isInt, start));
        return p;
    }

    /**
     * A value-ending token is any non-operator token or ")".
     */
    private boolean lastIsValue() {
        if (tokens.isEmpty()) return false;
        var t = tokens.getLast();
        return t.kind() != Token.Kind.OP || t.is(")");
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isIdentStart(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == '$';
    }

    private static boolean isIdentPart(char c) {
        return isIdentStart(c) || isDigit(c);
    }
}
