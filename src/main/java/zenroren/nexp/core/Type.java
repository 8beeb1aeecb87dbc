package zenroren.nexp.core;

import java.lang.invoke.MethodType;

/**
 * An expression's static type: its kind, and the Java class it stands for. A number keeps its
 * primitive class, so int-ness and the boxed form of a call's result stay known. {@link #NULL}
 * is the object type with no class, the type of the {@code null} literal.
 */
record Type(Kind kind, Class<?> cls) {

    /** How a value is held: numbers and booleans unboxed, everything else as an object. */
    enum Kind { NUM, BOOL, OBJ, VOID }

    static final Type STRING = new Type(Kind.OBJ, String.class);
    static final Type NULL = new Type(Kind.OBJ, null);
    /** An object whose class is known only at run time. */
    static final Type ANY = new Type(Kind.OBJ, Object.class);
    static final Type VOID = new Type(Kind.VOID, void.class);

    /** The type of a Java value of class {@code c}; String and Object give {@link #STRING} and {@link #ANY}. */
    static Type of(Class<?> c) {
        // Only primitive boolean is BOOL; a boxed Boolean falls through to an OBJ type.
        if (c == boolean.class) return new Type(Kind.BOOL, c);
        if (c == void.class) return VOID;
        return new Type(ApiMembers.isNumeric(c) ? Kind.NUM : Kind.OBJ, c);
    }

    boolean isObj() {
        return kind == Kind.OBJ;
    }

    boolean isNum() {
        return kind == Kind.NUM;
    }

    /** @return true for a number of an integral class. */
    boolean isInt() {
        // Only primitive classes count, so a boxed Integer is not an int here.
        return cls == int.class || cls == long.class || cls == short.class || cls == byte.class;
    }

    boolean isNull() {
        return isObj() && cls == null;
    }

    boolean isAny() {
        return isObj() && cls == Object.class;
    }

    boolean isString() {
        return isObj() && cls == String.class;
    }

    /** The type's name in diagnostics: the Java class's simple name, or "null". */
    String describe() {
        return isNull() ? "null" : cls.getSimpleName();
    }

    /**
     * Whether a slot of this type can hold a value of type {@code t}. An int slot takes only ints, an
     * object slot null or a subclass, and {@link #ANY} every value, boxing numbers and booleans.
     */
    boolean accepts(Type t) {
        // ANY takes every value but a void call's.
        if (isAny()) return t.kind != Kind.VOID;
        if (kind != t.kind) return false;
        return switch (kind) {
            // A double slot takes an int, but an int slot refuses a double. So union(int, double)
            // is double.
            case NUM -> !isInt() || t.isInt();
            // An ANY value may hold anything, so only ANY itself may take it.
            case OBJ -> t.isNull() || (cls != null && !t.isAny() && cls.isAssignableFrom(t.cls));
            case BOOL, VOID -> true;
        };
    }

    /** The narrowest type that holds values of both types, or {@link #ANY} where they don't fit together. */
    static Type union(Type a, Type b) {
        // For example, union(NULL, String) is String, because String accepts null, and
        // union(String, Gadget) is ANY.
        return a.accepts(b) ? a : b.accepts(a) ? b : ANY;
    }

    /** The object type for this type's values once boxed, as a null-safe call yields them. */
    Type boxed() {
        // For example, double boxes to Double and boolean to Boolean.
        return kind == Kind.NUM || kind == Kind.BOOL
                ? new Type(Kind.OBJ, MethodType.methodType(cls).wrap().returnType()) : this;
    }
}
