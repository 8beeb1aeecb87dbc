package zenroren.nexp.core;

import zenroren.nexp.api.ExpException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Resolves names against the whitelisted API an expression may touch: getters,
 * setters, instance methods and imported static functions, including bean
 * forms and overload choice. Reflective and plumbing names are never resolved.
 */
final class ApiMembers {
    /** Names never resolvable: reflection, class loading, process, system and monitor methods. */
    private static final Set<String> NEVER = Set.of(
            "getClass", "class", "forName", "getClassLoader", "classLoader", "loadClass", "defineClass",
            "getMethod", "getMethods", "getDeclaredMethod", "getDeclaredMethods",
            "getField", "getFields", "getDeclaredField", "getDeclaredFields",
            "getConstructor", "getConstructors", "getDeclaredConstructor", "getDeclaredConstructors",
            "newInstance", "invoke", "setAccessible", "getResource", "getResourceAsStream",
            "getRuntime", "exec", "exit", "halt", "load", "loadLibrary",
            "getenv", "getProperty", "setProperty", "getProperties",
            "getSystemClassLoader", "getContextClassLoader", "setContextClassLoader",
            "lookup", "findVirtual", "findStatic", "findClass", "unreflect",
            "wait", "notify", "notifyAll",
            "finalize");

    /** The {@link String} members an expression may call. */
    private static final Set<String> STRING_METHODS = Set.of(
            "length", "isEmpty", "isBlank", "contains", "startsWith", "endsWith",
            "indexOf", "substring", "toLowerCase", "toUpperCase", "trim",
            "equals", "equalsIgnoreCase", "charAt", "matches", "replace", "toString", "hashCode");

    private final Host host;

    ApiMembers(Host host) {
        this.host = host;
    }

    /** Class owning {@code member} on the receiver, or ExpException. */
    Class<?> ownerOf(Type receiver, String member, int pos) {
        if (NEVER.contains(member))
            throw new ExpException("'" + member + "' is not allowed", pos);
        if (receiver.isObj() && !receiver.isNull()) {
            // An untyped receiver is treated as a String, so only the listed String members apply
            // to it.
            if (receiver.isAny() || receiver.isString()) return String.class;
            if (host.isApiClass(receiver.cls())) return receiver.cls();
        }
        throw new ExpException("can't use '." + member + "' on " + receiver.describe(), pos);
    }

    /** Zero-arg reading member on {@code owner}, or ExpException. */
    Method getter(Class<?> owner, String name, int pos) {
        String cap = capitalize(name);
        // Tried in order: the exact name, then getX, then isX, then the property name of a
        // bean-form name; the first non-void zero-arg match wins. For "getSize" this tries
        // getSize, getGetSize, isGetSize, then size.
        for (String candidate : new String[]{name, "get" + cap, "is" + cap, beanPlainName(name)})
            for (Method m : candidates(owner, candidate, 0, false))
                if (m.getReturnType() != void.class) return m;
        throw new ExpException("unknown member '" + name + "' on " + owner.getSimpleName(), pos);
    }

    /** One-arg writing member on {@code owner}, or ExpException. */
    Method setter(Class<?> owner, String name, Value value, int pos) {
        // A one-arg method with the exact name wins; otherwise "size" looks for setSize.
        String setterName = candidates(owner, name, 1, false).isEmpty() ? "set" + capitalize(name) : name;
        // Strings are never written to, even when a one-arg method matches.
        if (owner != String.class && !candidates(owner, setterName, 1, false).isEmpty())
            return resolve(List.of(owner), setterName, List.of(value), false, pos);
        throw new ExpException("'" + name + "' can't be set on " + owner.getSimpleName(), pos);
    }

    /** Instance method on {@code owner} with the given arguments, or ExpException. */
    Method method(Class<?> owner, String name, List<Value> args, int pos) {
        return resolve(List.of(owner), name, args, false, pos);
    }

    /** Imported static function, or ExpException. */
    Method function(String name, List<Value> args, int pos) {
        return resolve(host.imports(), name, args, true, pos);
    }

    private Method resolve(List<Class<?>> owners, String name, List<Value> args, boolean statics, int pos) {
        // A getter/setter-style instance name also resolves by its plain
        // property name when nothing declares the name itself.
        List<Method> found = new ArrayList<>();
        // Statics skip the bean fallback, so an imported getX is found only by its exact name.
        String plain = statics ? null : beanPlainName(name);
        for (Class<?> owner : owners) found.addAll(candidates(owner, name, args.size(), statics));
        // Each pass runs only while nothing has been found, so an exact declaration always beats
        // the bean forms; the first owner that yields any match stops the search.
        for (Class<?> owner : owners) if (found.isEmpty()) found = candidates(owner, plain, args.size(), false);
        // A plain property name falls back to its getX/isX accessor or setX
        // mutator matching the arity; a real declaration always wins.
        for (Class<?> owner : owners) if (found.isEmpty() && !statics) found = beanCandidates(owner, name, args.size());
        if (found.isEmpty())
            throw unknownMethod(owners, name, plain, args.size(), statics, pos);
        Method best = null;
        int bestCost = Integer.MAX_VALUE;
        for (Method m : found) {
            int cost = cost(m.getParameterTypes(), args);
            // Strictly lower cost only, so on a tie the first applicable overload in getMethods
            // order wins, and that order is not specified.
            if (cost >= 0 && cost < bestCost) { best = m; bestCost = cost; }
        }
        if (best == null) {
            StringJoiner types = new StringJoiner(", ");
            for (Value a : args) types.add(a.type().describe());
            throw new ExpException("'" + name + "' can't take (" + types + ")", pos);
        }
        return best;
    }

    /** A diagnostic for a call that resolved no overloads: say which arities would work. */
    private ExpException unknownMethod(List<Class<?>> owners, String name, String plain, int arity, boolean statics, int pos) {
        StringJoiner arities = new StringJoiner(" or ");
        // Only arities 0 through 8 are reported; an overload with more parameters is not
        // mentioned.
        for (int k = 0; k <= 8; k++)
            for (Class<?> owner : owners)
                if (!candidates(owner, name, k, statics).isEmpty()
                        || !candidates(owner, plain, k, false).isEmpty()) {
                    arities.add(String.valueOf(k)); break;
                }
        if (arities.length() > 0)
            return new ExpException("'" + name + "' takes " + arities + " arguments, not " + arity, pos);
        if (statics) return new ExpException("unknown function '" + name + "'", pos);
        // Only the first owner is named; callers with statics false always pass exactly one owner.
        return new ExpException("unknown member '" + name + "' on " + owners.getFirst().getSimpleName(), pos);
    }

    /** JavaBean getX/isX (arity 0) and setX (arity 1) matches for {@code name}. */
    private List<Method> beanCandidates(Class<?> owner, String name, int arity) {
        String cap = capitalize(name);
        if (arity == 0) {
            List<Method> found = candidates(owner, "get" + cap, 0, false);
            // getX takes precedence over isX when both exist.
            return found.isEmpty() ? candidates(owner, "is" + cap, 0, false) : found;
        }
        if (arity == 1) return candidates(owner, "set" + cap, 1, false);
        return List.of();
    }

    /**
     * Allowed methods with this name and arity, statics or not. A null or
     * never-listed name finds nothing.
     */
    private List<Method> candidates(Class<?> owner, String name, int arity, boolean statics) {
        List<Method> out = new ArrayList<>();
        if (name == null || NEVER.contains(name)) return out;
        for (Method m : owner.getMethods())
            if (m.getParameterCount() == arity && m.getName().equals(name) && (m = callable(owner, m, statics)) != null) out.add(m);
        return out;
    }

    /** Every allowed method reachable from {@code owner}, statics or not. */
    List<Method> reachable(Class<?> owner, boolean statics) {
        List<Method> out = new ArrayList<>();
        for (Method m : owner.getMethods()) {
            if (NEVER.contains(m.getName())) continue;
            if ((m = callable(owner, m, statics)) != null) out.add(m);
        }
        return out;
    }

    /**
     * The callable form of {@code m} on {@code owner}, or null when the
     * whitelist forbids it. Bridge and synthetic methods are replaced by the
     * public declaration in the nearest superclass, or refused.
     */
    private Method callable(Class<?> owner, Method m, boolean statics) {
        // Static and instance lookups never cross: a static method is invisible to member calls
        // and the reverse.
        if (Modifier.isStatic(m.getModifiers()) != statics) return null;
        if (m.isBridge() || m.isSynthetic()) {
            m = accessBridgeTarget(owner, m);
            if (m == null) return null;
        }
        boolean allowed;
        if (owner == String.class)
            allowed = m.getDeclaringClass() == String.class && STRING_METHODS.contains(m.getName());
        else if (statics)
            allowed = host.isImported(m.getDeclaringClass());
        else
            allowed = host.isApiClass(m.getDeclaringClass());
        return allowed ? m : null;
    }

    /**
     * The public non-bridge declaration in the nearest superclass that a
     * bridge stands for, when {@code owner.getMethod} itself yields the bridge.
     * Null for anything else.
     */
    private static Method accessBridgeTarget(Class<?> owner, Method bridge) {
        try {
            // Only when the public lookup itself yields the bridge; if a real public method
            // exists, the real method is found separately and the bridge is dropped.
            if (!owner.getMethod(bridge.getName(), bridge.getParameterTypes()).isBridge())
                return null; // a real method with this signature is already public
        } catch (NoSuchMethodException e) {
            return null;
        }
        for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
            try {
                Method real = c.getDeclaredMethod(bridge.getName(), bridge.getParameterTypes());
                // Skips private or package declarations and further bridges, and keeps climbing to
                // the next superclass.
                if (!Modifier.isPublic(real.getModifiers()) || real.isBridge()) continue;
                return real;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /** Applicable-method cost, or -1 if not applicable. */
    private static int cost(Class<?>[] params, List<Value> args) {
        int total = 0;
        for (int k = 0; k < params.length; k++) {
            int c = cost(params[k], args.get(k).type());
            if (c < 0) return -1;
            total += c;
        }
        return total;
    }

    private static int cost(Class<?> p, Type a) {
        return switch (a.kind()) {
            // Cost rules: a number to a double is free, to another primitive number costs 1
            // (narrowing allowed), and to a boxed or general type costs 3; lower totals win.
            case NUM -> p == double.class ? 0
                    : isNumeric(p) ? 1
                    : p == Object.class || p == Number.class || p == Double.class || p == Integer.class ? 3 : -1;
            case BOOL -> p == boolean.class ? 0 : p == Boolean.class || p == Object.class ? 3 : -1;
            // null fits any reference type at cost 1 but no primitive type; an untyped value costs
            // 2 for any parameter, even a primitive one.
            case OBJ -> a.isNull() ? (p.isPrimitive() ? -1 : 1)
                    : a.isAny() ? 2
                    : p.isAssignableFrom(a.cls()) ? (p == a.cls() ? 0 : 1) : -1;
            case VOID -> -1;
        };
    }

    static boolean isNumeric(Class<?> p) {
        return p == double.class || p == float.class || p == int.class
                || p == long.class || p == short.class || p == byte.class;
    }

    /**
     * JavaBean name probe: {@code getAny}/{@code isAny}/{@code setAny} →
     * {@code any}.
     * @return the property name, or null if {@code name} is not in any of these forms.
     */
    static String beanPlainName(String name) {
        for (String prefix : new String[]{"get", "is", "set"})
            if (name.length() > prefix.length() && name.startsWith(prefix)
                    && Character.isUpperCase(name.charAt(prefix.length())))
                return Character.toLowerCase(name.charAt(prefix.length()))
                        + name.substring(prefix.length() + 1);
        return null;
    }

    private static String capitalize(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
