package zenroren.nexp.core;

import zenroren.nexp.api.ExpProgram;

import java.util.Map;
import java.util.Set;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

/**
 * A compiled program. Each eval makes a fresh {@link Frame}, copies the inputs into their slots,
 * reads every live supplier, then runs either the single expression's node or the statement body.
 */
final class Program implements ExpProgram {

    /** One evaluation's slots and result; booleans live in {@code numbers} as 1 or 0. */
    static final class Frame {
        final Object[] objects;
        final double[] numbers;
        /** The value of the last tail statement or return. */
        Object result;
        /** Set by a return, so the enclosing blocks stop. */
        boolean returned;

        /**
         * Each eval gets its own frame, so one eval's slots never carry over into the next.
         */
        Frame(int objectSlots, int numberSlots) {
            objects = new Object[objectSlots];
            numbers = new double[numberSlots];
        }
    }

    /** A compiled number-valued expression. */
    @FunctionalInterface
    interface NumNode {
        double eval(Frame f);
    }

    /** A compiled boolean-valued expression. */
    @FunctionalInterface
    interface BoolNode {
        boolean eval(Frame f);
    }

    /** A compiled object-valued expression, or a void call yielding null. */
    @FunctionalInterface
    interface ObjNode {
        Object eval(Frame f);
    }

    /** A compiled statement. */
    @FunctionalInterface
    interface Stmt {
        void run(Frame f);
    }

    /** A used input: its eval position, all its names, and the slot it is copied to. */
    record Input(int argIndex, String[] names, int slot) {}

    /** A supplied object, read into its slot at every eval. */
    record LiveObj(Supplier<?> source, int slot) {}

    /** A live number, read into its slot at every eval. */
    record LiveNum(DoubleSupplier source, int slot) {}

    /**
     * Only the inputs this program uses appear here, while inputCount counts every declared input.
     */
    private final Input[] objInputs;
    private final Input[] numInputs;
    private final LiveObj[] liveObjs;
    private final LiveNum[] liveNums;
    private final int inputCount;
    private final int objectSlots;
    private final int numberSlots;
    private final Set<String> usedMembers;
    /** A single expression's nodes: num or bool where it has that kind, obj always; else null. */
    private final NumNode num;
    private final BoolNode bool;
    private final ObjNode obj;
    /** The statements of any other program, or null. */
    private final Stmt body;

    Program(Input[] objInputs, Input[] numInputs, LiveObj[] liveObjs, LiveNum[] liveNums,
            int inputCount, int objectSlots, int numberSlots, Set<String> usedMembers,
            NumNode num, BoolNode bool, ObjNode obj, Stmt body) {
        this.objInputs = objInputs;
        this.numInputs = numInputs;
        this.liveObjs = liveObjs;
        this.liveNums = liveNums;
        this.inputCount = inputCount;
        this.objectSlots = objectSlots;
        this.numberSlots = numberSlots;
        this.usedMembers = usedMembers;
        this.num = num;
        this.bool = bool;
        this.obj = obj;
        this.body = body;
    }

    /** Numbers, booleans as 1 or 0, numeric strings (surrounding blanks ignored), and null as 0. */
    static double toDouble(Object o) {
        // A string goes through Double.parseDouble, so " 2.0 " gives 2.0 and "abc" throws
        // NumberFormatException rather than IllegalArgumentException.
        return switch (o) {
            case null -> 0;
            case Number n -> n.doubleValue();
            case Boolean b -> b ? 1 : 0;
            case String s -> Double.parseDouble(s.trim());
            default -> throw new IllegalArgumentException("not a number: " + o);
        };
    }

    /** Truthiness: null, false, 0 and "" are false, everything else is true. */
    static boolean toBool(Object o) {
        // Only the empty string is false, so "0" and "false" are true; NaN is true because NaN !=
        // 0 holds.
        return switch (o) {
            case null -> false;
            case Boolean b -> b;
            case Number n -> n.doubleValue() != 0;
            case String s -> !s.isEmpty();
            default -> true;
        };
    }

    /**
     * Inputs are copied before the suppliers are read. Every listed supplier is called once per
     * eval before any node runs, even one the taken branch never reads.
     */
    private Frame frame(Object[] inputs) {
        // The count must match exactly, including inputs this program never reads.
        if (inputs.length != inputCount) {
            throw new IllegalArgumentException("expected " + inputCount + " inputs, got " + inputs.length);
        }
        var f = new Frame(objectSlots, numberSlots);
        for (Input in : objInputs) f.objects[in.slot()] = inputs[in.argIndex()];
        // A null argument for a number input becomes 0 here.
        for (Input in : numInputs) f.numbers[in.slot()] = toDouble(inputs[in.argIndex()]);
        for (LiveObj live : liveObjs) f.objects[live.slot()] = live.source().get();
        for (LiveNum live : liveNums) f.numbers[live.slot()] = live.source().getAsDouble();
        return f;
    }

    /** Lays the named inputs out by position; an input this program doesn't use stays null. */
    private Frame frame(Map<String, Object> inputs) {
        // Keys that name no used input are ignored. When two aliases of one input are both given,
        // the one later in names() wins. A missing number input reads as 0.
        var positional = new Object[inputCount];
        for (Input[] group : new Input[][]{objInputs, numInputs}) {
            for (Input in : group) {
                for (String name : in.names()) {
                    if (inputs.containsKey(name)) positional[in.argIndex()] = inputs.get(name);
                }
            }
        }
        return frame(positional);
    }

    /**
     * A single expression has an obj node, so the body runs only for statement programs.
     */
    private Object result(Frame f) {
        if (obj != null) return obj.eval(f);
        body.run(f);
        return f.result;
    }

    /**
     * The unboxed node is preferred, so a number result is not boxed and converted back.
     */
    private double number(Frame f) {
        return num != null ? num.eval(f) : toDouble(result(f));
    }

    private boolean truth(Frame f) {
        return bool != null ? bool.eval(f) : toBool(result(f));
    }

    @Override
    public Object eval(Object... inputs) {
        return result(frame(inputs));
    }

    @Override
    public double evalDouble(Object... inputs) {
        return number(frame(inputs));
    }

    @Override
    public boolean evalBool(Object... inputs) {
        return truth(frame(inputs));
    }

    @Override
    public Object eval(Map<String, Object> inputs) {
        return result(frame(inputs));
    }

    @Override
    public double evalDouble(Map<String, Object> inputs) {
        return number(frame(inputs));
    }

    @Override
    public boolean evalBool(Map<String, Object> inputs) {
        return truth(frame(inputs));
    }

    @Override
    public Set<String> usedMembers() {
        return usedMembers;
    }
}
