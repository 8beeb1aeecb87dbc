/*
 * Turns operands that already carry a static type into evaluation closures for unary, binary,
 * ternary, elvis and cast operators. The result type is fixed when the closure is built: an
 * int-flagged number, a double, a bool, or an object type. `binary` first tries the operators
 * whose meaning depends on operand types: logical, equality, comparison, string or dynamic `+`,
 * and boolean `&|^`. Anything left falls through to `arithmetic`, which forces both sides to
 * numbers. Runtime type checks happen only where an operand is an object, in `dynamicAdd`,
 * `looseEquals` and `elvis`.
 */
package zenroren.nexp.core;

import zenroren.nexp.api.ExpException;
import zenroren.nexp.core.Program.BoolNode;
import zenroren.nexp.core.Program.NumNode;
import zenroren.nexp.core.Program.ObjNode;
import zenroren.nexp.core.Type.Kind;

import static zenroren.nexp.core.Program.toBool;
import static zenroren.nexp.core.Program.toDouble;

/** Typed operators - all the integer/number type resolution lives here. {@link Parser} hands operators over as plain
 * text and this class works out the kind of each one from the operand types. */
final class Operators {

   /**
    * `-` negates and keeps the operand's int flag, and `+` reuses the operand's node as it is. Any
    * other operator is handled as logical not and requires a bool operand.
    */
   static Value unary(String op, Value v, int pos) {
      return switch (op) {
         case "-" -> {
            NumNode n = v.asNum(pos);
            yield Value.ofNum(v.isInt(), env -> -n.eval(env));
         }
         case "+" -> Value.ofNum(v.isInt(), v.asNum(pos));
         default -> {
            BoolNode b = v.asBool(pos);
            yield Value.ofBool(env -> !b.eval(env));
         }
      };
   }

   static Value binary(String op, Value l, Value r, int pos) {
      // Worked out before the switch for `&`, `|` and `^`: two bools give a logical operator that
      // evaluates both sides, while any other pair falls through to integer bitwise in
      // `arithmetic`.
      boolean bothBool = l.kind() == Kind.BOOL && r.kind() == Kind.BOOL;
      Value special = switch (op) {
         case "&&" -> {
            BoolNode a = l.asBool(pos), b = r.asBool(pos);
            yield Value.ofBool(env -> a.eval(env) && b.eval(env));
         }
         case "||" -> {
            BoolNode a = l.asBool(pos), b = r.asBool(pos);
            yield Value.ofBool(env -> a.eval(env) || b.eval(env));
         }
         case "==" -> Value.ofBool(equality(l, r, pos));
         case "!=" -> {
            BoolNode eq = equality(l, r, pos);
            yield Value.ofBool(env -> !eq.eval(env));
         }
         case "<", "<=", ">", ">=" -> compare(op, l, r, pos);
         // A string-typed side always means concatenation, so `"a" + 1` gives `"a1"`. An
         // object-typed side with no string defers the choice to run time. Otherwise null sends
         // the operator on to numeric addition.
         case "+" -> l.type().isString() || r.type().isString() ? concat(l, r)
               : l.type().isObj() || r.type().isObj() ? dynamicAdd(l, r) : null;
         case "&", "|", "^" -> bothBool ? boolBitwise(op, l.bool(), r.bool()) : null;
         default -> null;
      };
      // A null `special` means the operator is plain arithmetic; an operator that `arithmetic`
      // does not know either raises the error there.
      return special != null ? special : arithmetic(op, l, r, pos);
   }

   private static Value arithmetic(String op, Value l, Value r, int pos) {
      NumNode a = l.asNum(pos), b = r.asNum(pos);
      // The result is int-flagged only when both sides are, so `2 + 3.0` is a double.
      boolean ints = l.isInt() && r.isInt();
      return switch (op) {
         case "+" -> Value.ofNum(ints, env -> a.eval(env) + b.eval(env));
         case "-" -> Value.ofNum(ints, env -> a.eval(env) - b.eval(env));
         case "*" -> Value.ofNum(ints, env -> a.eval(env) * b.eval(env));
         // Division always yields a double, even for two ints, so `7 / 2` is 3.5 rather than 3.
         case "/" -> Value.ofNum(false, env -> a.eval(env) / b.eval(env));
         case "%" -> Value.ofNum(ints, env -> a.eval(env) % b.eval(env));
         // Bitwise operators truncate each side to long and always yield an int, so `5.7 & 3` is
         // `5 & 3` = 1.
         case "&" -> Value.ofNum(true, env -> (long) a.eval(env) & (long) b.eval(env));
         case "|" -> Value.ofNum(true, env -> (long) a.eval(env) | (long) b.eval(env));
         case "^" -> Value.ofNum(true, env -> (long) a.eval(env) ^ (long) b.eval(env));
         default -> throw new ExpException("unknown operator '" + op + "'", pos);
      };
   }

   /**
    * Unlike `&&` and `||`, both sides are always evaluated. The default branch is `^`.
    */
   private static Value boolBitwise(String op, BoolNode a, BoolNode b) {
      return switch (op) {
         case "&" -> Value.ofBool(env -> a.eval(env) & b.eval(env));
         case "|" -> Value.ofBool(env -> a.eval(env) | b.eval(env));
         default -> Value.ofBool(env -> a.eval(env) ^ b.eval(env));
      };
   }

   private static Value concat(Value l, Value r) {
      ObjNode a = text(l), b = text(r);
      return Value.ofObj(Type.STRING, env -> (String) a.eval(env) + b.eval(env));
   }

   /**
    * Int-flagged numbers are printed through `long`, so 3 renders as "3" and not "3.0". Doubles
    * use `Double.toString`, and objects go through `String.valueOf`, which renders null as "null".
    */
   private static ObjNode text(Value v) {
      if (v.type().isNum()) {
         NumNode n = v.num();
         return v.isInt() ? env -> Long.toString((long) n.eval(env)) : env -> Double.toString(n.eval(env));
      }
      ObjNode o = v.asObj();
      return env -> String.valueOf(o.eval(env));
   }

   /** Dynamic {@code +}: if either side is a string it behaves as concatenation, else numeric addition. */
   private static Value dynamicAdd(Value l, Value r) {
      ObjNode a = l.asObj(), b = r.asObj();
      return Value.ofObj(Type.ANY, env -> {
         Object x = a.eval(env), y = b.eval(env);
         if (x instanceof String || y instanceof String) return "" + x + y;
         return toDouble(x) + toDouble(y);
      });
   }

   private static Value compare(String op, Value l, Value r, int pos) {
      // Only two string-typed sides compare lexicographically; a string against a number goes down
      // the numeric path through `asNum`.
      if (l.type().isString() && r.type().isString()) {
         ObjNode a = l.obj(), b = r.obj();
         BoolNode cmp = switch (op) {
            case "<" -> env -> ((String) a.eval(env)).compareTo((String) b.eval(env)) < 0;
            case "<=" -> env -> ((String) a.eval(env)).compareTo((String) b.eval(env)) <= 0;
            case ">" -> env -> ((String) a.eval(env)).compareTo((String) b.eval(env)) > 0;
            default -> env -> ((String) a.eval(env)).compareTo((String) b.eval(env)) >= 0;
         };
         return Value.ofBool(cmp);
      }
      NumNode a = l.asNum(pos), b = r.asNum(pos);
      BoolNode cmp = switch (op) {
         case "<" -> env -> a.eval(env) < b.eval(env);
         case "<=" -> env -> a.eval(env) <= b.eval(env);
         case ">" -> env -> a.eval(env) > b.eval(env);
         default -> env -> a.eval(env) >= b.eval(env);
      };
      return Value.ofBool(cmp);
   }

   private static BoolNode equality(Value l, Value r, int pos) {
      Kind kl = l.kind(), kr = r.kind();
      // An operand with no value cannot take part in equality; `noValue` reports it at `pos`.
      if (kl == Kind.VOID || kr == Kind.VOID) throw Value.noValue(pos);
      if (kl == Kind.NUM && kr == Kind.NUM) {
         NumNode a = l.num(), b = r.num();
         // Both sides are doubles here, so an int 2 and a double 2.0 are equal.
         return env -> a.eval(env) == b.eval(env);
      }
      if (kl == Kind.BOOL && kr == Kind.BOOL) {
         BoolNode a = l.bool(), b = r.bool();
         return env -> a.eval(env) == b.eval(env);
      }
      if (l.type().isNull() || r.type().isNull()) {
         Value other = l.type().isNull() ? r : l;
         // A number or a bool is never null, so for example `1 == null` folds to a constant false.
         if (other.kind() != Kind.OBJ) return env -> false;
         ObjNode o = other.obj();
         return env -> o.eval(env) == null;
      }
      // Every remaining pairing, such as an object against a number, is decided at run time by
      // `looseEquals`.
      ObjNode a = l.asObj(), b = r.asObj();
      return env -> looseEquals(a.eval(env), b.eval(env));
   }

   /** Loose equality for values that reach an {@code ANY} or nullable slot: numbers, booleans and numeric strings
    * compare by value. */
   private static boolean looseEquals(Object a, Object b) {
      // The identity check also covers both values being null.
      if (a == b) return true;
      if (a == null || b == null) return false;
      boolean an = a instanceof Number || a instanceof Boolean, bn = b instanceof Number || b instanceof Boolean;
      if (an && bn) return toDouble(a) == toDouble(b);
      // A number and a string are equal only when the string parses as a number; `1 == "abc"` is
      // false.
      if (an && b instanceof String s) return isNumber(s) && toDouble(a) == toDouble(s);
      if (bn && a instanceof String s) return isNumber(s) && toDouble(b) == toDouble(s);
      return a.equals(b);
   }

   private static boolean isNumber(String s) {
      try {
         // Surrounding whitespace is trimmed first, so " 2 " counts as a number.
         Double.parseDouble(s.trim());
         return true;
      } catch (NumberFormatException e) {
         return false;
      }
   }

   static Value ternary(BoolNode cond, Value a, Value b, int pos) {
      // The result type is the union of the two branch types. Its kind decides which node shape is
      // built, and at run time only the chosen branch is evaluated.
      var union = Type.union(a.type(), b.type());
      return switch (union.kind()) {
         case NUM -> {
            NumNode x = a.asNum(pos), y = b.asNum(pos);
            yield Value.ofNum(union.isInt(), env -> cond.eval(env) ? x.eval(env) : y.eval(env));
         }
         case BOOL -> {
            BoolNode x = a.asBool(pos), y = b.asBool(pos);
            yield Value.ofBool(env -> cond.eval(env) ? x.eval(env) : y.eval(env));
         }
         default -> {
            ObjNode x = a.asObj(), y = b.asObj();
            yield Value.ofObj(union, env -> cond.eval(env) ? x.eval(env) : y.eval(env));
         }
      };
   }

   /** {@code a ?: b}, the fallback only kicking in when the value is zero or not truthy. */
   static Value elvis(Value v, Value fallback) {
      // With two numbers, only exactly zero triggers the fallback: `0 ?: 5` gives 5. NaN is not
      // equal to 0, so NaN is kept.
      if (v.type().isNum() && fallback.type().isNum()) {
         NumNode a = v.num(), b = fallback.num();
         return Value.ofNum(v.isInt() && fallback.isInt(), env -> {
            double x = a.eval(env);
            return x != 0 ? x : b.eval(env);
         });
      }
      ObjNode a = v.asObj(), b = fallback.asObj();
      var union = Type.union(v.type(), fallback.type());
      // Other values are tested with `toBool`. When the union of the two types is not an object
      // type, the result is typed ANY.
      return Value.ofObj(union.isObj() ? union : Type.ANY, env -> {
         Object x = a.eval(env);
         return toBool(x) ? x : b.eval(env);
      });
   }

   /** Explicit {@code (int)}/{@code (long)} truncates towards zero; the other casts leave the number as it is. */
   static Value cast(boolean toInt, Value v, int pos) {
      NumNode n = v.asNum(pos);
      // The `(long)` cast truncates towards zero, so `(int) -2.7` gives -2. Other casts keep the
      // same node and clear the int flag.
      return toInt ? Value.ofNum(true, env -> (long) n.eval(env)) : Value.ofNum(false, n);
   }
}
