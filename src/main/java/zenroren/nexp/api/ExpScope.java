package zenroren.nexp.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

/**
 * What the engine may see: which names map to {@code eval} argument positions
 * (inputs), which map to zero-arg object suppliers, and which map to number
 * suppliers. A binding may have several names ({@link #namesOf aliases}).
 */
public final class ExpScope {
    /**
     * {@code argIndex >= 0} for inputs, else a supplier; check
     * {@link #isInput}/{@link #isNumber} before touching either source.
     */
    public record Binding(Class<?> type, int argIndex, Supplier<?> objSource, DoubleSupplier numSource) {
        /** @return True if this names a positional input (has an arg index). */
        public boolean isInput() {
            return argIndex >= 0;
        }

        /** @return True if this names a host number (a DoubleSupplier slot). */
        public boolean isNumber() {
            return numSource != null;
        }
    }

    private final Map<String, Binding> bindings = new LinkedHashMap<>();
    private int inputCount;

    /**
     * Declares an input: inputs are numbered in declaration order and the
     * compiled program receives them positionally in that same order. @return this scope (for chaining).
     */
    public ExpScope input(Class<?> type, String name, String... aliases) {
        // The index is taken before the counter advances, so the first input gets 0 and inputCount
        // ends equal to the number of inputs.
        return add(new Binding(type, inputCount++, null, null), name, aliases);
    }

    /** Declares an object supplied by the host. @return this scope (for chaining). */
    public ExpScope supplied(Class<?> type, Supplier<?> source, String name, String... aliases) {
        // An argIndex of -1 marks a non-input, so isInput is false and objSource carries the
        // value.
        return add(new Binding(type, -1, source, null), name, aliases);
    }

    /** A host number read through a supplier. @return this scope (for chaining). */
    public ExpScope number(String name, DoubleSupplier source) {
        // Number bindings take no aliases and are always typed double.
        return add(new Binding(double.class, -1, null, source), name);
    }

    private ExpScope add(Binding b, String name, String... aliases) {
        // Names are registered one at a time, so a duplicate alias throws after the earlier names
        // are already bound; the scope is then left partly updated.
        put(name, b);
        for (String alias : aliases) put(alias, b);
        return this;
    }

    private void put(String name, Binding b) {
        // putIfAbsent keeps the first binding; redeclaring a name, even with the same binding, is
        // an error.
        if (bindings.putIfAbsent(name, b) != null)
            throw new IllegalArgumentException("'" + name + "' is declared twice");
    }

    /** An independent copy (same bindings, separate map). */
    public ExpScope copy() {
        ExpScope s = new ExpScope();
        // Binding records are shared, not duplicated, so namesOf identity checks still work across
        // the copy.
        s.bindings.putAll(bindings);
        // Carried over so inputs declared on the copy continue the numbering instead of restarting
        // at 0.
        s.inputCount = inputCount;
        return s;
    }

    /** @return the binding declared for {@code name}, or null. */
    public Binding binding(String name) {
        return bindings.get(name);
    }

    /** @return all declared names, in declaration order. */
    public List<String> names() {
        return new ArrayList<>(bindings.keySet());
    }

    /**
     * Every name bound to this exact binding (aliases included), in
     * declaration order. @return the binding's names.
     */
    public List<String> namesOf(Binding b) {
        List<String> out = new ArrayList<>();
        // Compared by identity: two equal-valued bindings declared separately are different
        // bindings.
        for (var e : bindings.entrySet()) if (e.getValue() == b) out.add(e.getKey());
        return out;
    }

    /** @return an unmodifiable view of all declared bindings. */
    public Map<String, Binding> bindings() {
        return Collections.unmodifiableMap(bindings);
    }

    /** @return how many inputs the program expects. */
    public int inputCount() {
        return inputCount;
    }
}
