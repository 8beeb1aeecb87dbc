package zenroren.nexp.core;

import zenroren.nexp.api.ExpException;
import zenroren.nexp.core.Program.BoolNode;
import zenroren.nexp.core.Program.NumNode;
import zenroren.nexp.core.Program.ObjNode;

import static zenroren.nexp.core.Program.toBool;
import static zenroren.nexp.core.Program.toDouble;

/**
 * A compiled expression: its static type and the one node that computes it, unboxed for numbers
 * and booleans. The {@code as} methods convert it to the node a caller needs.
 */
final class Value {
    private static final Type INT = Type.of(int.class);
    private static final Type DOUBLE = Type.of(double.class);
    private static final Type BOOL = Type.of(boolean.class);

    private final Type type;
    private final NumNode num;
    private final BoolNode bool;
    private final ObjNode obj;

    private Value(Type type, NumNode num, BoolNode bool, ObjNode obj) {
        this.type = type;
        this.num = num;
        this.bool = bool;
        this.obj = obj;
    }

    /**
     * The flag only picks the static type; the node always yields a double.
     */
    static Value ofNum(boolean isInt, NumNode n) {
        return new Value(isInt ? INT : DOUBLE, n, null, null);
    }

    static Value ofBool(BoolNode b) {
        return new Value(BOOL, null, b, null);
    }

    /** An object value; a void call is one too, typed {@link Type#VOID}. */
    static Value ofObj(Type type, ObjNode o) {
        return new Value(type, null, null, o);
    }

    Type type() {
        return type;
    }

    Type.Kind kind() {
        return type.kind();
    }

    boolean isInt() {
        return type.isInt();
    }

    /** @return the number node, or null if this is not a number. */
    NumNode num() {
        return num;
    }

    /** @return the boolean node, or null if this is not a boolean. */
    BoolNode bool() {
        return bool;
    }

    /** @return the object node, or null for a number or boolean. */
    ObjNode obj() {
        return obj;
    }

    /** This value as an object: numbers box as Double, booleans as Boolean, and a void call stays as it is. */
    ObjNode asObj() {
        return switch (kind()) {
            // An int value boxes as a Double too, so 3 becomes 3.0.
            case NUM -> f -> num.eval(f);
            case BOOL -> f -> bool.eval(f);
            case OBJ, VOID -> obj;
        };
    }

    /** This value as a number; an object that may hold one is converted at run time. */
    NumNode asNum(int pos) {
        // A BOOL value has no obj node and fails in convertible, so a boolean is never taken as 1
        // or 0 here.
        if (num != null) return num;
        ObjNode o = convertible("a number", pos);
        return f -> toDouble(o.eval(f));
    }

    /** This value as a boolean; an object that may hold one is converted at run time. */
    BoolNode asBool(int pos) {
        if (bool != null) return bool;
        ObjNode o = convertible("a boolean", pos);
        return f -> toBool(o.eval(f));
    }

    /**
     * The object node, if its type may hold a number or boolean at run time: ANY, or a boxed
     * Number or Boolean. Anything else is an error at {@code pos}.
     */
    private ObjNode convertible(String wanted, int pos) {
        // Void is checked first, so its message is noValue rather than "found void".
        if (kind() == Type.Kind.VOID) throw noValue(pos);
        Class<?> c = type.cls();
        // The null check comes first because NULL has no class. The null literal is therefore
        // refused at compile time.
        boolean boxed = !type.isNull() && (Number.class.isAssignableFrom(c) || c == Boolean.class);
        if (type.isObj() && (type.isAny() || boxed)) return obj;
        throw new ExpException("expected " + wanted + " but found " + type.describe(), pos);
    }

    /** Runs the node for its side effects and drops the result. */
    Program.Stmt asStmt() {
        // Booleans and numbers are evaluated too, so any side effects in their nodes still happen.
        return switch (kind()) {
            case NUM -> f -> num.eval(f);
            case BOOL -> f -> bool.eval(f);
            case OBJ, VOID -> f -> obj.eval(f);
        };
    }

    /** The error for a call that returns nothing, used where a value is needed. */
    static ExpException noValue(int pos) {
        return new ExpException("a call that returns nothing has no value", pos);
    }
}
