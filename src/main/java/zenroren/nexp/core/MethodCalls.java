/*
 * Compiles a reflected Java method into an expression node. call resolves a public method handle,
 * adapts char returns to String, and then either picks an arity-specialized node that passes
 * primitive doubles straight into the handle or falls back to generic, which evaluates every
 * argument as an object and spreads them into the handle. The numeric builders return null for
 * shapes they don't cover, which tells call to use generic. Each built node evaluates the receiver
 * first, then the arguments left to right, and rethrows any exception from the target unwrapped.
 */
package zenroren.nexp.core;

import zenroren.nexp.api.ExpException;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.List;

/** Emits call-site nodes for Java method dispatch: arity-specialized fast paths plus a generic spreader. */
final class MethodCalls {

    /**
     * publicLookup only finds public members of public, exported classes. Any other target ends in
     * the "can't call" error.
     */
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.publicLookup();
    /**
     * Turns a char return into a one-character String, so char results are treated as strings.
     */
    private static final MethodHandle CHAR_TO_STRING = charToString();
    /**
     * Shared empty array for zero-argument generic calls, so no array is allocated per evaluation.
     */
    private static final Object[] NO_ARGS = new Object[0];

    /**
     * Emits a Java call. When every parameter and argument is numeric and the call is not null-safe,
     * a boxing-free arity-specialized path is tried; otherwise the arguments go through the spreader.
     */
    static Value call(Method m, Class<?> owner, Value recv, List<Value> args, boolean safe, int pos) {
        // Void expressions are rejected when the node is built, before any handle lookup.
        for (var a : args) {
            if (a.kind() == Type.Kind.VOID) throw Value.noValue(pos);
        }
        // The handle type must match the reflected signature exactly. The static or virtual lookup
        // is chosen by whether there is a receiver.
        var type = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
        MethodHandle mh;
        try {
            mh = (recv == null)
                    ? LOOKUP.findStatic(owner, m.getName(), type)
                    : LOOKUP.findVirtual(owner, m.getName(), type);
        } catch (ReflectiveOperationException e) {
            throw new ExpException("can't call '" + m.getName() + "' on " + owner.getSimpleName(), pos);
        }
        var ret = m.getReturnType();
        if (ret == char.class) {
            mh = MethodHandles.filterReturnValue(mh, CHAR_TO_STRING);
            ret = String.class;
        }
        var rt = Type.of(ret);
        var params = m.getParameterTypes();
        var r = (recv == null) ? null : recv.obj();
        // String methods on a receiver not typed as a string run against its toString().
        if (r != null && owner == String.class && !recv.type().isString()) {
            r = asText(r);
        }
        // args.get(k) requires one argument per parameter. With zero parameters the flag stays
        // true, so no-argument calls can take a fast path.
        boolean numericArgs = true;
        for (var k = 0; k < params.length; k++) {
            numericArgs &= ApiMembers.isNumeric(params[k]) && args.get(k).type().isNum();
        }
        // Null-safe calls skip the fast paths because those never check the receiver for null;
        // generic does.
        if (!safe && numericArgs) {
            var fast = (r == null) ? staticNumeric(mh, rt, args) : instanceNumeric(mh, rt, r, args);
            if (fast != null) return fast;
        }
        return generic(mh, rt, r, params, args, safe);
    }

    /** Converts a non-null, non-string receiver to its string form; null and strings pass through. */
    private static Program.ObjNode asText(Program.ObjNode recv) {
        // The check runs at evaluation time because the receiver's static type is not a string. A
        // String value passes through untouched.
        return f -> {
            var v = recv.eval(f);
            return (v == null || v instanceof String) ? v : v.toString();
        };
    }

    /**
     * explicitCastArguments allows narrowing and unboxing, so a double passed to an int parameter
     * is truncated like a Java cast (2.9 becomes 2). This gives the handle the exact shape that
     * invokeExact at the call site requires.
     */
    private static MethodHandle cast(MethodHandle mh, Class<?> ret, Class<?>... params) {
        return MethodHandles.explicitCastArguments(mh, MethodType.methodType(ret, params));
    }

    /** Receiver captured, args specialized 0–1 (arity 2+ falls to generic): no boxing at the call site. */
    private static Value instanceNumeric(MethodHandle mh, Type rt, Program.ObjNode r, List<Value> args) {
        // With no arguments there is one node per return kind, with the receiver typed as Object.
        if (args.isEmpty()) {
            return switch (rt.kind()) {
                case NUM -> {
                    var h = cast(mh, double.class, Object.class);
                    yield Value.ofNum(rt.isInt(), f -> {
                        try {
                            return (double) h.invokeExact(r.eval(f));
                        } catch (Throwable t) {
                            throw rethrow(t);
                        }
                    });
                }
                case BOOL -> {
                    var h = cast(mh, boolean.class, Object.class);
                    yield Value.ofBool(f -> {
                        try {
                            return (boolean) h.invokeExact(r.eval(f));
                        } catch (Throwable t) {
                            throw rethrow(t);
                        }
                    });
                }
                case OBJ -> {
                    var h = cast(mh, Object.class, Object.class);
                    yield Value.ofObj(rt, f -> {
                        try {
                            return (Object) h.invokeExact(r.eval(f));
                        } catch (Throwable t) {
                            throw rethrow(t);
                        }
                    });
                }
                case VOID -> {
                    var h = cast(mh, void.class, Object.class);
                    yield Value.ofObj(Type.VOID, f -> {
                        try {
                            h.invokeExact(r.eval(f));
                            return null;
                        } catch (Throwable t) {
                            throw rethrow(t);
                        }
                    });
                }
            };
        }
        // Instance calls are specialized only up to one argument. Null sends call to generic.
        if (args.size() != 1) return null;
        // The argument node is fetched once when the node is built and evaluated on every call.
        var a = args.getFirst().num();
        return switch (rt.kind()) {
            case NUM -> {
                var h = cast(mh, double.class, Object.class, double.class);
                yield Value.ofNum(rt.isInt(), f -> {
                    try {
                        return (double) h.invokeExact(r.eval(f), a.eval(f));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            case BOOL -> {
                var h = cast(mh, boolean.class, Object.class, double.class);
                yield Value.ofBool(f -> {
                    try {
                        return (boolean) h.invokeExact(r.eval(f), a.eval(f));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            case OBJ -> {
                var h = cast(mh, Object.class, Object.class, double.class);
                yield Value.ofObj(rt, f -> {
                    try {
                        return (Object) h.invokeExact(r.eval(f), a.eval(f));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            case VOID -> {
                var h = cast(mh, void.class, Object.class, double.class);
                yield Value.ofObj(Type.VOID, f -> {
                    try {
                        h.invokeExact(r.eval(f), a.eval(f));
                        return null;
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
        };
    }

    /** Static numeric call, arity 0–4; 5+ (or a non-numeric return) falls to generic. */
    private static Value staticNumeric(MethodHandle mh, Type rt, List<Value> args) {
        // Unlike the instance path, static calls are specialized only for numeric returns.
        if (!rt.isNum()) return null;
        boolean isInt = rt.isInt();
        return switch (args.size()) {
            case 0 -> {
                var h = cast(mh, double.class);
                yield Value.ofNum(isInt, f -> {
                    try {
                        return (double) h.invokeExact();
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            case 1 -> {
                var h = cast(mh, double.class, double.class);
                var a = args.getFirst().num();
                yield Value.ofNum(isInt, f -> {
                    try {
                        return (double) h.invokeExact(a.eval(f));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            case 2 -> {
                var h = cast(mh, double.class, double.class, double.class);
                var a = args.get(0).num();
                var b = args.get(1).num();
                yield Value.ofNum(isInt, f -> {
                    try {
                        return (double) h.invokeExact(a.eval(f), b.eval(f));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            case 3 -> {
                var h = cast(mh, double.class, double.class, double.class, double.class);
                var a = args.get(0).num();
                var b = args.get(1).num();
                var c = args.get(2).num();
                yield Value.ofNum(isInt, f -> {
                    try {
                        return (double) h.invokeExact(a.eval(f), b.eval(f), c.eval(f));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            case 4 -> {
                var h = cast(mh, double.class, double.class, double.class, double.class, double.class);
                var a = args.get(0).num();
                var b = args.get(1).num();
                var c = args.get(2).num();
                var d = args.get(3).num();
                yield Value.ofNum(isInt, f -> {
                    try {
                        return (double) h.invokeExact(a.eval(f), b.eval(f), c.eval(f), d.eval(f));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            // Five or more arguments fall to generic.
            default -> null;
        };
    }

    /** Any types, instance or static. Arguments are evaluated as objects and spread into the handle;
     * a null-safe call yields null when the receiver is null. */
    private static Value generic(MethodHandle mh, Type rt, Program.ObjNode recv, Class<?>[] params,
                                 List<Value> args, boolean safe) {
        int n = args.size();
        var a = new Program.ObjNode[n];
        for (var k = 0; k < n; k++) {
            var arg = args.get(k);
            var num = arg.num();
            // Numbers box as Double, which an Integer parameter can't take: such a number is
            // narrowed to int first, as explicitCastArguments does for an int parameter.
            a[k] = params[k] == Integer.class && arg.type().isNum() ? f -> (int) num.eval(f) : arg.asObj();
        }

        // genericMethodType makes every parameter, including the receiver slot of a virtual
        // handle, and the return into Object. asSpreader then gathers the last n into an Object[].
        // For a virtual method with two arguments, (Object,Object,Object)Object becomes
        // (Object,Object[])Object.
        var spread = MethodHandles.explicitCastArguments(mh, MethodType.genericMethodType(mh.type().parameterCount()))
                .asSpreader(Object[].class, n);

        Program.ObjNode call;
        if (recv == null) {
            call = f -> {
                var values = evalAll(a, f);
                try {
                    return (Object) spread.invokeExact(values);
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            };
        } else {
            call = f -> {
                var self = recv.eval(f);
                // In null-safe mode a null receiver returns null before any argument is evaluated,
                // so arguments are skipped entirely.
                if (safe && self == null) return null;
                var values = evalAll(a, f);
                try {
                    return (Object) spread.invokeExact(self, values);
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            };
        }
        // A null-safe result may be null, so it is typed with the boxed return type instead of as
        // a primitive number or boolean.
        if (safe) return Value.ofObj(rt.boxed(), call);
        return switch (rt.kind()) {
            // The spread handle returns a boxed result, which is unboxed here to match the return
            // kind.
            case NUM -> Value.ofNum(rt.isInt(), f -> ((Number) call.eval(f)).doubleValue());
            case BOOL -> Value.ofBool(f -> (Boolean) call.eval(f));
            case OBJ -> Value.ofObj(rt, call);
            case VOID -> Value.ofObj(Type.VOID, call);
        };
    }

    private static Object[] evalAll(Program.ObjNode[] a, Program.Frame f) {
        if (a.length == 0) return NO_ARGS;
        var values = new Object[a.length];
        for (var k = 0; k < a.length; k++) values[k] = a[k].eval(f);
        return values;
    }

    private static MethodHandle charToString() {
        try {
            return LOOKUP.findStatic(String.class, "valueOf", MethodType.methodType(String.class, char.class));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    private static RuntimeException rethrow(Throwable t) {
        // Declared to return RuntimeException so callers can write "throw rethrow(t)" and the
        // compiler treats that branch as ending.
        throw sneaky(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        // The cast to T is erased, so no ClassCastException occurs and checked exceptions
        // propagate unchanged.
        throw (T) t;
    }
}
