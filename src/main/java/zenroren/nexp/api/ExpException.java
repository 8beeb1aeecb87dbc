package zenroren.nexp.api;

/**
 * A compile-time diagnostic, built from a 0-based character offset. The
 * message reads with a 1-based "at N" suffix; see {@link #position}.
 */
public final class ExpException extends RuntimeException {
    private final int position;

    public ExpException(String message, int pos) {
        // Positions arrive 0-based and are shown 1-based: a fault at offset 0 reads "at 1", and
        // position() also returns 1.
        super(message + " at " + (pos + 1));
        this.position = pos + 1;
    }

    /** 1-based position the message points at. */
    public int position() {
        return position;
    }
}
