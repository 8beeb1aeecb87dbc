/*
 * Offers editor completions for the identifier fragment ending at the caret, matched
 * case-insensitively by prefix. After a . or ?. the text before the dot is typed with
 * Compiler.tailType, first the whole prefix and then only the trailing member chain, and the
 * reachable non-void methods of the resulting class are listed. Anywhere else, the scope's
 * bindings, the host constants, the imported functions and the keywords are offered. The results
 * are sorted by kind and then by label, and each one carries the fragment's start as the place
 * where its insert text goes.
 */
package zenroren.nexp.core;

import zenroren.nexp.api.ExpCompletion;
import zenroren.nexp.api.ExpException;
import zenroren.nexp.api.ExpScope;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Editor completions at a caret. Member completion types the receiver expression by
 * compiling it.
 */
public final class Completer {

    public static List<ExpCompletion> complete(Host host, String src, int caret, ExpScope scope) {
        // Clamps the caret into 0..length; for example, a caret of 99 in a 10-character source
        // becomes 10.
        caret = Math.max(0, Math.min(caret, src.length()));
        int from = caret;
        while (from > 0 && isIdentPart(src.charAt(from - 1))) from--;
        // Lowercased here and in add, so the match ignores case; an empty fragment matches every
        // candidate.
        String partial = src.substring(from, caret).toLowerCase();

        // Skip whitespace backwards: `foo .` is still a member context after `foo`.
        int before = from;
        while (before > 0 && Character.isWhitespace(src.charAt(before - 1))) before--;

        List<ExpCompletion> out = new ArrayList<>();
        if (before > 0 && src.charAt(before - 1) == '.') {
            int dot = before - 1;
            // For ?. the dot index moves back onto the ?, so the receiver text excludes both
            // characters.
            if (dot > 0 && src.charAt(dot - 1) == '?') dot--;  // `?.` counts as a member access too
            Class<?> owner = receiverClass(host, src, dot, scope);
            if (owner != null) members(host, owner, partial, from, out);
        } else {
            for (Map.Entry<String, ExpScope.Binding> e : scope.bindings().entrySet()) {
                // Inputs insert their plain name, and a number binding is shown as double whatever
                // its class.
                add(out, e.getKey(), e.getKey(), typeName(e.getValue()),
                        ExpCompletion.Kind.INPUT, partial, from);
            }
            for (String c : host.constants().keySet()) {
                add(out, c, c, "double", ExpCompletion.Kind.CONSTANT, partial, from);
            }
            ApiMembers members = new ApiMembers(host);
            for (Class<?> fc : host.imports()) {
                for (Method m : members.reachable(fc, true)) {
                    // A function inserts its name plus an opening parenthesis, and its label shows
                    // the full parameter list.
                    add(out, signature(m), m.getName() + "(", typeName(m.getReturnType()),
                            ExpCompletion.Kind.FUNCTION, partial, from);
                }
            }
            for (String k : KEYWORDS) {
                add(out, k, k, "", ExpCompletion.Kind.KEYWORD, partial, from);
            }
        }
        // Orders first by the declaration order of the Kind constants and then by label.
        out.sort(Comparator.comparing(ExpCompletion::kind).thenComparing(ExpCompletion::label));
        return out;
    }

    /** Every constant the host imported, sorted. */
    public static List<String> constantNames(Host host) {
        return host.constants().keySet().stream().sorted().toList();
    }

    /** The signature of every function a bare call can reach, sorted. */
    public static List<String> functionLabels(Host host) {
        List<String> out = new ArrayList<>();
        ApiMembers members = new ApiMembers(host);
        for (Class<?> fc : host.imports()) {
            for (Method m : members.reachable(fc, true)) out.add(signature(m));
        }
        // A null comparator sorts the signatures by natural String order.
        out.sort(null);
        return out;
    }

    /** Non-void methods of the owner; zero-arg ones are listed by their plain bean name. */
    private static void members(Host host, Class<?> owner, String partial, int from,
            List<ExpCompletion> out) {
        Set<String> seen = new HashSet<>();
        for (Method m : new ApiMembers(host).reachable(owner, false)) {
            // Void methods are never listed as members.
            if (m.getReturnType() == void.class) continue;
            String label;
            String insert;
            if (m.getParameterCount() == 0) {
                // A zero-argument method is offered by the plain name from beanPlainName, and by
                // its own method name when that returns null.
                String plain = ApiMembers.beanPlainName(m.getName());
                label = insert = plain != null ? plain : m.getName();
            } else {
                label = signature(m);
                insert = m.getName() + "(";
            }
            // The first method producing a given label wins, and later ones with the same label
            // are dropped.
            if (seen.add(label)) {
                add(out, label, insert, typeName(m.getReturnType()),
                        ExpCompletion.Kind.MEMBER, partial, from);
            }
        }
    }

    /** The class of the expression ending at {@code dot}, or null if unknown. */
    private static Class<?> receiverClass(Host host, String src, int dot, ExpScope scope) {
        // Trying the whole prefix first lets variables assigned by earlier statements type the
        // receiver. When that fails to compile, for example inside an unclosed if, only the chain
        // found by chainStart is tried.
        Type t = tailType(host, src.substring(0, dot), scope);
        if (t == null) t = tailType(host, src.substring(chainStart(src, dot), dot), scope);
        if (t == null || !t.isObj() || t.isNull()) return null;
        // An ANY or string receiver completes as String. Any other class is offered only if it
        // lies in a host API package.
        return t.isAny() || t.isString() ? String.class
                : host.isApiClass(t.cls()) ? t.cls() : null;
    }

    private static Type tailType(Host host, String src, ExpScope scope) {
        if (src.isBlank()) return null;
        try {
            return Compiler.tailType(host, src, scope);
        } catch (ExpException e) {
            // Any compile error in the receiver text yields null, which leads to no member
            // completions.
            return null;  // the receiver is broken; members can't be offered
        }
    }

    /**
     * Where the member chain ending just before {@code end} begins: the longest suffix of
     * the span that is lexically a chain, calls included, never crossing another operator
     * or quote.
     */
    private static int chainStart(String src, int end) {
        // For example, with "x + a.b(c)" and end at 10: the ) raises depth to 1, then c is passed,
        // the ( lowers depth to 0, and b, ., a are passed. The space stops the scan at 4, giving
        // "a.b(c)". An unmatched ( stops the scan just after it.
        int p = end;
        int depth = 0;
        while (p > 0) {
            char c = src.charAt(p - 1);
            if (c == ')') depth++;
            else if (c == '(') {
                if (depth == 0) return p;
                depth--;
            } else if (depth == 0 && !isIdentPart(c) && c != '.' && c != '?') return p;
            p--;
        }
        return p;
    }

    private static void add(List<ExpCompletion> out, String label, String insert, String type,
            ExpCompletion.Kind kind, String partial, int from) {
        if (label.toLowerCase().startsWith(partial)) {
            out.add(new ExpCompletion(label, insert, type, kind, from));
        }
    }

    private static String signature(Method m) {
        StringJoiner params = new StringJoiner(", ", m.getName() + "(", ")");
        for (Parameter p : m.getParameters()) {
            // Parameter names appear only when the class file keeps them; otherwise each parameter
            // is shown by its simple type name.
            params.add(p.isNamePresent() ? p.getName() : typeName(p.getType()));
        }
        return params.toString();
    }

    private static String typeName(ExpScope.Binding b) {
        return b.isNumber() ? "double" : typeName(b.type());
    }

    private static String typeName(Class<?> c) {
        return c.getSimpleName();
    }

    private static boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    private static final List<String> KEYWORDS = List.of(
            "if", "else", "return", "var",
            "true", "false", "null", "and", "or");
}
