package zenroren.nexp.api;

import zenroren.nexp.core.Compiler;
import zenroren.nexp.core.Completer;
import zenroren.nexp.core.Host;

import java.util.List;

/**
 * Front door of the interpreter: the whitelist host plus
 * {@link #complete completion} and {@link #compile compilation}.
 */
public final class ExpEngine {
    private final Host host;
    /**
     * Set by the first compile or complete; once set, importStatic refuses further imports, so the
     * whitelist stays fixed for everything that engine has already compiled or completed.
     */
    private boolean used;

    /** An engine over the given whitelisted API packages. */
    public ExpEngine(String... apiPackages) {
        host = new Host(apiPackages);
    }

    /**
     * Also allow the public static constants/functions of specific classes.
     * Must be called before any {@link #complete} / {@link #compile}.
     * @return this engine, for chaining.
     */
    public ExpEngine importStatic(Class<?>... classes) {
        if (used) throw new IllegalStateException("imports must be added before the engine compiles anything");
        for (Class<?> c : classes) host.importStatic(c);
        return this;
    }

    /** Compile {@code source} for the given input scope; throws {@link ExpException}. */
    public ExpProgram compile(String source, ExpScope scope) {
        // Marked before compiling, so imports are locked even when compilation throws.
        used = true;
        return Compiler.compile(host, source, scope);
    }

    /** Completion candidates at {@code caret} in {@code source}, in the given scope. */
    public List<ExpCompletion> complete(String source, int caret, ExpScope scope) {
        used = true;
        return Completer.complete(host, source, caret, scope);
    }

    /** Whitelisted function labels. */
    public List<String> functions() {
        // Unlike compile and complete, this does not lock imports, so it may be called while
        // classes are still being imported.
        return Completer.functionLabels(host);
    }

    /** Whitelisted named constants. */
    public List<String> constants() {
        return Completer.constantNames(host);
    }
}
