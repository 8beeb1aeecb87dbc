package zenroren.nexp.api;

/**
 * One entry returned by {@link ExpEngine#complete}: an input or constant, a
 * function, a member, or a bare keyword.
 *
 * @param label its display form
 * @param insert the text to splice in at {@code replaceFrom}
 * @param type its expression type as text
 * @param kind what sort of thing this is
 * @param replaceFrom the offset the insertion starts at
 */
public record ExpCompletion(String label, String insert, String type, Kind kind, int replaceFrom) {
    /** What a {@link ExpCompletion} names. */
    public enum Kind { INPUT, CONSTANT, FUNCTION, MEMBER, KEYWORD }
}
