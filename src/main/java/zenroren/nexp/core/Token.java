package zenroren.nexp.core;

/**
 * One lexed token. {@code num} and {@code isInt} are set only for {@link Kind#NUM} tokens; {@code pos}
 * is the 0-based offset of its first character.
 */
record Token(Kind kind, String text, double num, boolean isInt, int pos) {

    /** What a token is; operators and punctuation alike are {@link #OP}. */
    enum Kind { IDENT, NUM, STR, OP, EOF }

    /** @return true if this is the operator or punctuation {@code s}. */
    boolean is(String s) {
        // Only OP tokens match, so a string literal with the same text never does.
        return kind == Kind.OP && text.equals(s);
    }

    /** @return true if this is the identifier {@code w}, as the keywords and word operators are lexed. */
    boolean isWord(String w) {
        // Keywords are plain identifiers here, so callers decide where a word acts as a keyword.
        return kind == Kind.IDENT && text.equals(w);
    }
}
