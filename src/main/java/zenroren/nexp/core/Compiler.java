/*
 * Turns a parsed tree into a Program built from closures that read and write a frame's numbers and
 * objects arrays, and it compiles the same tree in two Compiler instances. The first instance only
 * fills assignedTypes, which holds, for each assigned name, the union of the value types assigned
 * to it. The second instance receives that map so that each user variable gets one slot typed by
 * that union. A name resolves to a local variable, then a host constant, then a scope binding that
 * is bound on first use. After compiling, the bindings are split into inputs and live sources for
 * the Program. Numbers and booleans share the numbers array and every other type uses the objects
 * array, with slot indexes handed out in the order the variables are created.
 */
package zenroren.nexp.core;

import zenroren.nexp.api.ExpException;
import zenroren.nexp.api.ExpProgram;
import zenroren.nexp.api.ExpScope;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compiles freshly parsed source against one scope. Two passes: the first collects the union
 * of the types assigned to each name, which becomes the slot type when a name is reassigned
 * between different types; the second compiles, binds inputs, and records which members the
 * expression uses.
 */
public final class Compiler {
    private final Host host;
    private final ApiMembers members;
    private final ExpScope declared;
    /** First-pass types of user variables, or null on the first pass. */
    private final Map<String, Type> firstPassTypes;

    /** A declared name and the slot it lives in; the type is what the slot is typed as. */
    private record Var(Type type, int slot, boolean input) {}

    /**
     * Holds, for each name, the union of every value type assigned to it in this pass. Only the
     * first pass's map is read later, as firstPassTypes.
     */
    private final Map<String, Type> assignedTypes = new HashMap<>();
    /**
     * A single flat map with no nesting, so a name assigned inside an inner block stays visible
     * after that block for the rest of the compilation.
     */
    private final Map<String, Var> scope = new HashMap<>();
    /**
     * Holds one Var per binding, even when several names map to the same binding. Insertion order
     * is first-use order, and it decides the order of the inputs and live sources handed to
     * Program.
     */
    private final Map<ExpScope.Binding, Var> bound = new LinkedHashMap<>();
    /**
     * Records member names only, without their owner classes.
     */
    private final Set<String> usedMembers = new LinkedHashSet<>();
    /**
     * Both counters only grow, and their final values size the frame arrays that Program receives.
     */
    private int objectSlots;
    private int numberSlots;
    /**
     * Set once any return statement is compiled in this pass. After that, blocks check f.returned
     * between their statements.
     */
    private boolean hasReturn;
    /**
     * Overwritten by each tail expression or return value compiled, so it ends up holding the type
     * of the last one compiled.
     */
    private Type tailType;

    private Compiler(Host host, ExpScope declared, Map<String, Type> firstPassTypes) {
        this.host = host;
        // Each Compiler instance, and therefore each pass, builds its own ApiMembers over the same
        // host.
        this.members = new ApiMembers(host);
        this.declared = declared;
        this.firstPassTypes = firstPassTypes;
    }

    /**
     * Parses once and runs the same tree through both passes, discarding the first pass's Program.
     * A compile error found in either pass propagates as an ExpException.
     */
    public static ExpProgram compile(Host host, String src, ExpScope scope) {
        Parser.Block program = Parser.parse(src);
        Compiler first = new Compiler(host, scope, null);  // types
        first.program(program);
        Compiler second = new Compiler(host, scope, first.assignedTypes);  // emit
        return second.program(program);
    }

    /** The tail expression's type after both passes. */
    static Type tailType(Host host, String src, ExpScope scope) {
        Parser.Block program = Parser.parse(src);
        Compiler first = new Compiler(host, scope, null);
        first.program(program);
        Compiler c = new Compiler(host, scope, first.assignedTypes);
        c.program(program);
        return c.tailType;
    }

    private Program program(Parser.Block program) {
        List<Parser.Node> statements = program.statements();
        Program.NumNode num = null;
        Program.BoolNode bool = null;
        Program.ObjNode obj = null;
        Program.Stmt body = null;
        // A lone statement that is not an if, block, return or declaration is compiled directly as
        // a typed value, so num, bool and obj stay set and body stays null; every other shape goes
        // through the statement path with a null result on an empty tail.
        Parser.Node only = statements.size() == 1 ? statements.get(0) : null;
        boolean singleExpression = only != null && !(only instanceof Parser.If) && !(only instanceof Parser.Block)
                && !(only instanceof Parser.Return) && !(only instanceof Parser.VarDecl);
        if (singleExpression) {
            Value v = expr(only);
            tailType = v.type();
            num = v.num();
            bool = v.bool();
            obj = v.asObj();
        } else {
            body = block(program, true);
        }

        // Splits the bindings used in this pass: inputs go by the kind of their slot, while other
        // bindings become live number or object sources copied into their slots. Each Input
        // carries every name the scope declares for its binding.
        List<Program.Input> objInputs = new ArrayList<>();
        List<Program.Input> numInputs = new ArrayList<>();
        List<Program.LiveObj> liveObjs = new ArrayList<>();
        List<Program.LiveNum> liveNums = new ArrayList<>();
        for (var e : bound.entrySet()) {
            ExpScope.Binding b = e.getKey();
            Var v = e.getValue();
            if (b.isInput()) {
                String[] names = declared.namesOf(b).toArray(String[]::new);
                (v.type().isObj() ? objInputs : numInputs)
                        .add(new Program.Input(b.argIndex(), names, v.slot()));
            } else if (b.isNumber()) {
                liveNums.add(new Program.LiveNum(b.numSource(), v.slot()));
            } else {
                liveObjs.add(new Program.LiveObj(b.objSource(), v.slot()));
            }
        }
        // Passes declared.inputCount() rather than the number of inputs bound, so the argument
        // count stays fixed even when the expression reads only some inputs.
        return new Program(objInputs.toArray(Program.Input[]::new),
                numInputs.toArray(Program.Input[]::new),
                liveObjs.toArray(Program.LiveObj[]::new),
                liveNums.toArray(Program.LiveNum[]::new),
                declared.inputCount(), objectSlots, numberSlots, Set.copyOf(usedMembers),
                num, bool, obj, body);
    }

    /** A block as a statement; in tail position its last statement sets the result. */
    private Program.Stmt block(Parser.Block b, boolean tail) {
        List<Parser.Node> list = b.statements();
        Program.Stmt[] out = new Program.Stmt[list.size()];
        for (int k = 0; k < out.length; k++) {
            // Only the last statement of a tail block is compiled in tail position, so only that
            // statement writes f.result.
            out[k] = statement(list.get(k), tail && k == out.length - 1);
        }
        if (out.length == 0) return tail ? f -> f.result = null : f -> {};
        if (out.length == 1) return out[0];
        // Checked after the children are compiled, so a return nested anywhere inside this block
        // has already set the flag, and the loop stops as soon as that return runs.
        if (hasReturn) {
            return f -> {
                for (Program.Stmt s : out) {
                    s.run(f);
                    if (f.returned) return;
                }
            };
        }
        return f -> {
            for (Program.Stmt s : out) s.run(f);
        };
    }

    private Program.Stmt statement(Parser.Node n, boolean tail) {
        if (n instanceof Parser.Block b) return block(b, tail);
        if (n instanceof Parser.If i) return ifStatement(i, tail);
        // A bare return sets the result to null, while return with a value boxes it through asObj.
        // Both set f.returned so that enclosing blocks stop.
        if (n instanceof Parser.Return r) {
            hasReturn = true;
            if (r.value() == null) return f -> {
                f.result = null;
                f.returned = true;
            };
            Value v = expr(r.value());
            tailType = v.type();
            Program.ObjNode o = v.asObj();
            return f -> {
                f.result = o.eval(f);
                f.returned = true;
            };
        }
        // Outside tail position the expression runs only for its effects and its value is dropped.
        Value v = expr(n);
        if (tail) {
            tailType = v.type();
            Program.ObjNode o = v.asObj();
            return f -> f.result = o.eval(f);
        }
        return v.asStmt();
    }

    /** Without an else in tail position, the missing branch sets the result to null. */
    private Program.Stmt ifStatement(Parser.If i, boolean tail) {
        // The condition must be usable as a boolean; asBool receives the if's position for its
        // error.
        Program.BoolNode cond = expr(i.cond()).asBool(i.pos());
        Program.Stmt then = block(i.then(), tail);
        // The else branch goes through statement, so an else-if chain recurses with the same tail
        // flag. In tail position a missing else still sets the result to null.
        Program.Stmt otherwise = i.otherwise() != null ? statement(i.otherwise(), tail)
                : tail ? f -> f.result = null : null;
        if (otherwise == null) return f -> {
            if (cond.eval(f)) then.run(f);
        };
        return f -> {
            if (cond.eval(f)) then.run(f);
            else otherwise.run(f);
        };
    }

    private Value expr(Parser.Node n) {
        return switch (n) {
            case Parser.Num x -> {
                // Literal values are copied into locals before the lambdas capture them, so every
                // evaluation returns the constant without touching the tree.
                double v = x.value();
                yield Value.ofNum(x.isInt(), f -> v);
            }
            case Parser.Str x -> {
                String s = x.value();
                yield Value.ofObj(Type.STRING, f -> s);
            }
            case Parser.Bool x -> {
                boolean b = x.value();
                yield Value.ofBool(f -> b);
            }
            case Parser.Null x -> Value.ofObj(Type.NULL, f -> null);
            case Parser.Name x -> load(x);
            case Parser.Member x -> member(x);
            case Parser.Call x -> call(x);
            case Parser.Unary x -> Operators.unary(x.op(), expr(x.operand()), x.pos());
            case Parser.Binary x -> Operators.binary(x.op(), expr(x.left()), expr(x.right()), x.pos());
            case Parser.Ternary x -> Operators.ternary(expr(x.cond()).asBool(x.pos()),
                    expr(x.then()), expr(x.otherwise()), x.pos());
            case Parser.Elvis x -> Operators.elvis(expr(x.value()), expr(x.fallback()));
            case Parser.Cast x -> Operators.cast(x.toInt(), expr(x.operand()), x.pos());
            case Parser.Assign x -> assign(x);
            case Parser.IncDec x -> incDec(x);
            // A declaration compiles with declare set, which always allocates a fresh slot instead
            // of reusing an existing variable.
            case Parser.VarDecl x -> assignVar(x.name(), expr(x.value()), x.pos(), true);
            // Statement-only forms reach this switch when they are used as operands and fail here
            // with a position.
            case Parser.If x -> throw new ExpException("'if' can't be used as a value", x.pos());
            case Parser.Block x -> throw new ExpException("a block can't be used as a value", x.pos());
            case Parser.Return x -> throw new ExpException("'return' can't be used as a value", x.pos());
        };
    }

    /** Variables first, then constants, then a host binding, bound on first use; unknown names fail. */
    private Value load(Parser.Name n) {
        Var v = scope.get(n.name());
        if (v != null) return read(v);
        // A local variable shadows a host constant of the same name, and a constant shadows a
        // scope binding.
        Double constant = host.constants().get(n.name());
        if (constant != null) {
            // The constant's value is read once at compile time and typed as a non-int number.
            double c = constant;
            return Value.ofNum(false, f -> c);
        }
        return read(bindInput(n.name(), n.pos()));
    }

    private Var bindInput(String name, int pos) {
        // Two names for the same binding share one Var and one slot; each name still gets its own
        // entry in scope.
        ExpScope.Binding b = declared.binding(name);
        if (b == null) throw new ExpException("unknown identifier '" + name + "'", pos);
        Var v = bound.get(b);
        if (v == null) {
            v = newVar(Type.of(b.type()), true);
            bound.put(b, v);
        }
        scope.put(name, v);
        return v;
    }

    private Var newVar(Type type, boolean input) {
        // Booleans live in the numbers array as 1 or 0; read treats any nonzero value as true.
        boolean inNumbers = type.isNum() || type.kind() == Type.Kind.BOOL;
        return new Var(type, inNumbers ? numberSlots++ : objectSlots++, input);
    }

    private static Value read(Var v) {
        int s = v.slot();
        return switch (v.type().kind()) {
            case NUM -> Value.ofNum(v.type().isInt(), f -> f.numbers[s]);
            case BOOL -> Value.ofBool(f -> f.numbers[s] != 0);
            default -> Value.ofObj(v.type(), f -> f.objects[s]);
        };
    }

    private static Value store(Var v, Value value, int pos) {
        int s = v.slot();
        return switch (v.type().kind()) {
            case NUM -> {
                Program.NumNode d = value.asNum(pos);
                yield Value.ofNum(v.type().isInt(), f -> f.numbers[s] = d.eval(f));
            }
            case BOOL -> {
                Program.BoolNode b = value.asBool(pos);
                // Writes 1 or 0 and yields the written value converted back to a boolean, so the
                // assignment's value equals what was stored.
                yield Value.ofBool(f -> (f.numbers[s] = b.eval(f) ? 1 : 0) != 0);
            }
            default -> {
                Program.ObjNode o = value.asObj();
                yield Value.ofObj(v.type(), f -> f.objects[s] = o.eval(f));
            }
        };
    }

    /** Assignment to a plain name. */
    private Value assignVar(String name, Value value, int pos, boolean declare) {
        if (value.kind() == Type.Kind.VOID) throw Value.noValue(pos);
        // Rejects a name found among the host constants before any type is merged or any slot is
        // allocated.
        if (host.constants().containsKey(name)) {
            throw new ExpException("'" + name + "' is a constant", pos);
        }
        // For example, x = 1 followed later by x = "a" leaves the union of the number and string
        // types for x. The second pass then types x's slot with that union, so both stores are
        // accepted.
        assignedTypes.merge(name, value.type(), Type::union);
        Var v = declare ? null : scope.get(name);
        // An input not yet bound in this pass is bound here, unless this is a declaration.
        boolean unboundInput = v == null && !declare && declared.binding(name) != null;
        if (unboundInput) v = bindInput(name, pos);
        // On a type mismatch the existing slot is dropped and a new one is created. This happens
        // for an input or on the first pass; for a user variable on the second pass it is an
        // error. A reassigned input thus rebinds the name to a local slot for all later reads.
        if (v != null && !v.type().accepts(value.type())) {
            if (!v.input() && firstPassTypes != null) {
                throw new ExpException("can't store " + value.type().describe()
                        + " in '" + name + "'", pos);
            }
            v = null;
        }
        if (v == null) {
            Type type = firstPassTypes != null
                    ? firstPassTypes.getOrDefault(name, value.type()) : value.type();
            // A slot whose type is only null becomes ANY; for example, var x = null gets an ANY
            // slot in the objects array.
            v = newVar(type.isNull() ? Type.ANY : type, false);
            scope.put(name, v);
        }
        return store(v, value, pos);
    }

    private Value assign(Parser.Assign a) {
        // A compound operator such as += becomes target = target + value, reusing the target node
        // as the left operand of the new Binary node.
        Parser.Node valueNode = a.op().equals("=") ? a.value()
                : new Parser.Binary(a.pos(), a.op(), a.target(), a.value());
        if (a.target() instanceof Parser.Name n) {
            return assignVar(n.name(), expr(valueNode), a.pos(), false);
        }
        return setProperty((Parser.Member) a.target(), expr(valueNode));
    }

    /** {@code x++} lowers to {@code x = x + 1} in the numeric operators. */
    private Value incDec(Parser.IncDec x) {
        // Lowers x++ to x = x + 1 through assign. The postfix numeric form then subtracts back
        // from the stored value: with x = 5, x++ stores 6 and yields 6 - 1 = 5, and x-- stores 4
        // and yields 4 - (-1) = 5.
        Parser.Node one = new Parser.Num(x.pos(), 1, true);
        Parser.Node next = new Parser.Binary(x.pos(), x.increment() ? "+" : "-", x.target(), one);
        Value updated = assign(new Parser.Assign(x.pos(), x.target(), "=", next));
        // A prefix form, or one whose updated value isn't numeric, yields the updated value
        // unchanged.
        if (!x.prefix() && updated.type().isNum()) {
            Program.NumNode u = updated.num();
            double back = x.increment() ? 1 : -1;
            return Value.ofNum(updated.isInt(), f -> u.eval(f) - back);
        }
        return updated;
    }

    private Value member(Parser.Member m) {
        Value recv = expr(m.receiver());
        // A property read resolves the owner class from the receiver's static type and calls its
        // getter with no arguments. The safe flag is passed along for ?. access.
        Class<?> owner = members.ownerOf(recv.type(), m.name(), m.pos());
        Method getter = members.getter(owner, m.name(), m.pos());
        usedMembers.add(m.name());
        return MethodCalls.call(getter, owner, recv, List.of(), m.safe(), m.pos());
    }

    private Value call(Parser.Call c) {
        List<Value> args = new ArrayList<>();
        if (c.receiver() == null) {
            // A bare call to a name that is a variable or a binding fails, even when an imported
            // function has that name.
            boolean isVariable = scope.containsKey(c.name()) || declared.binding(c.name()) != null;
            if (isVariable) throw new ExpException(
                    "'" + c.name() + "' is not a function", c.pos());
            // Arguments are compiled before lookup, so the function is chosen from the argument
            // Values. It is called with a null receiver on its declaring class.
            for (Parser.Node a : c.args()) args.add(expr(a));
            Method function = members.function(c.name(), args, c.pos());
            return MethodCalls.call(function, function.getDeclaringClass(),
                    null, args, false, c.pos());
        }
        Value recv = expr(c.receiver());
        for (Parser.Node a : c.args()) args.add(expr(a));
        Class<?> owner = members.ownerOf(recv.type(), c.name(), c.pos());
        Method method = members.method(owner, c.name(), args, c.pos());
        usedMembers.add(c.name());
        return MethodCalls.call(method, owner, recv, args, c.safe(), c.pos());
    }

    private Value setProperty(Parser.Member m, Value value) {
        // Rejects ?. and void values before the receiver is compiled.
        if (m.safe()) throw new ExpException("can't assign through '?.'", m.pos());
        if (value.kind() == Type.Kind.VOID) throw Value.noValue(m.pos());
        Value recv = expr(m.receiver());
        Class<?> owner = members.ownerOf(recv.type(), m.name(), m.pos());
        Method setter = members.setter(owner, m.name(), value, m.pos());
        usedMembers.add(m.name());
        // Stores the value in a fresh temporary slot and passes the setter a read of that slot, so
        // the value expression runs once. The whole expression yields what was assigned. Each
        // property assignment allocates its own temporary slot.
        Var temp = newVar(value.type().isNull() ? Type.ANY : value.type(), false);
        Program.Stmt save = store(temp, value, m.pos()).asStmt();
        Program.Stmt call = MethodCalls.call(setter, owner, recv,
                List.of(read(temp)), false, m.pos()).asStmt();
        return runBefore(f -> {
            save.run(f);
            call.run(f);
        }, read(temp));
    }

    /**
     * Wraps v so that before runs on every evaluation right before v is read, keeping v's kind and
     * type.
     */
    private static Value runBefore(Program.Stmt before, Value v) {
        return switch (v.kind()) {
            case NUM -> {
                Program.NumNode r = v.num();
                yield Value.ofNum(v.isInt(), f -> {
                    before.run(f);
                    return r.eval(f);
                });
            }
            case BOOL -> {
                Program.BoolNode r = v.bool();
                yield Value.ofBool(f -> {
                    before.run(f);
                    return r.eval(f);
                });
            }
            default -> {
                Program.ObjNode r = v.obj();
                yield Value.ofObj(v.type(), f -> {
                    before.run(f);
                    return r.eval(f);
                });
            }
        };
    }
}
