package zenroren.nexp.api;

import java.util.Map;
import java.util.Set;

/**
 * A compiled expression, evaluated with its inputs either positionally or by
 * name. Typed entry points return primitive results.
 */
public interface ExpProgram {
    /**
     * Positional inputs follow the order in which the scope declared them with ExpScope.input.
     */
    Object eval(Object... inputs);

    double evalDouble(Object... inputs);

    boolean evalBool(Object... inputs);

    /** Named-argument overloads: each key names an input the scope declared. */
    Object eval(Map<String, Object> inputs);

    /**
     * Keys are declared input names; an alias names the same input as its primary name.
     */
    double evalDouble(Map<String, Object> inputs);

    boolean evalBool(Map<String, Object> inputs);

    /** @return the member names this program uses. */
    Set<String> usedMembers();
}
