/*
 * Turns source text into a `Block` of statements. `parse` checks the length and lexes, then
 * recursive descent runs: statements, statement, expression (assignment), ternary/elvis, the
 * binary precedence levels, unary/cast, postfix member/call chains, and finally primary. All
 * methods share a cursor into the token list, which the code expects to end with an EOF token.
 * They also share a depth counter: each `enter` must be paired with a `depth--` once the nested
 * parse returns, and it caps nesting at `MAX_NESTING`. Every node records its source position for
 * error messages.
 */
package zenroren.nexp.core;

import zenroren.nexp.api.ExpException;
import zenroren.nexp.core.Token.Kind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Parses tokens into a tree by recursive descent, with the binary operators climbing a ladder of precedence
 * levels. */
final class Parser {

   /**
    * Measured in characters of the source, before lexing.
    */
   static final int MAX_LENGTH = 32768;

   /**
    * Only constructs that call `enter` count toward this limit: `if`, braced bodies, assignments,
    * `?` and `?:`, unary operators and casts, parentheses and argument lists.
    */
   static final int MAX_NESTING = 64;

   sealed interface Node permits Num, Str, Bool, Null, Name, Member, Call, Unary, Binary, Ternary, Cast,
         Elvis, Assign, IncDec, If, Block, Return, VarDecl {
      int pos();
   }

   record Num(int pos, double value, boolean isInt) implements Node {}

   record Str(int pos, String value) implements Node {}

   record Bool(int pos, boolean value) implements Node {}

   record Null(int pos) implements Node {}

   record Name(int pos, String name) implements Node {}

   /**
    * `safe` is true when the member was reached with `?.` instead of `.`.
    */
   record Member(int pos, Node receiver, String name, boolean safe) implements Node {}

   record Call(int pos, Node receiver, String name, List<Node> args, boolean safe) implements Node {}

   record Unary(int pos, String op, Node operand) implements Node {}

   record Binary(int pos, String op, Node left, Node right) implements Node {}

   record Ternary(int pos, Node cond, Node then, Node otherwise) implements Node {}

   /** {@code a ?: b}, yielding {@code a} when it is set, {@code b} otherwise. */
   record Elvis(int pos, Node value, Node fallback) implements Node {}

   record Cast(int pos, boolean toInt, Node operand) implements Node {}

   /**
    * `op` is "=" for plain assignment, or the single arithmetic character of a compound one, such
    * as "+" for `+=`.
    */
   record Assign(int pos, Node target, String op, Node value) implements Node {}

   record IncDec(int pos, Node target, boolean increment, boolean prefix) implements Node {}

   /**
    * `otherwise` is null when there is no else, a `Block` for a plain else, or a nested `If` for
    * `else if`.
    */
   record If(int pos, Node cond, Block then, Node otherwise) implements Node {}

   record Block(int pos, List<Node> statements) implements Node {}

   /**
    * `value` is null for a bare `return`.
    */
   record Return(int pos, Node value) implements Node {}

   record VarDecl(int pos, String name, Node value) implements Node {}

   /**
    * `int` and `long` become truncating casts; `double` and `float` keep the value as it is.
    */
   private static final Set<String> CASTS = Set.of("int", "long", "double", "float");

   /**
    * `primary` rejects these words as values. A `var` not followed by a name ends up there too.
    */
   private static final Set<String> KEYWORDS = Set.of("if", "else", "return", "var", "and", "or");

   /** The binary-operator ladder from loosest to tightest. Each level is left-associative. */
   private static final String[][] LEVELS = {
         {"||", "or"},
         {"&&", "and"},
         {"|"},
         {"^"},
         {"&"},
         {"==", "!="},
         {"<", "<=", ">", ">="},
         {"+", "-"},
         {"*", "/", "%"}
   };

   private final List<Token> tokens;

   private int cursor = 0;

   private int depth = 0;

   private Parser(List<Token> tokens) {
      this.tokens = tokens;
   }

   static Block parse(String src) {
      if (src.length() > MAX_LENGTH) throw new ExpException("longer than " + MAX_LENGTH + " characters", 0);
      return new Parser(Lexer.lex(src)).statements(0, true);
   }

   private Token peek() {
      return tokens.get(cursor);
   }

   private Token peek(int ahead) {
      // Looking past the end is clamped to the last token, so lookahead near EOF is always in
      // range.
      return tokens.get(Math.min(cursor + ahead, tokens.size() - 1));
   }

   private Token next() {
      Token t = tokens.get(cursor);
      if (t.kind() != Kind.EOF) cursor++;
      return t;
   }

   private boolean acceptOp(String s) {
      if (!peek().is(s)) return false;
      cursor++;
      return true;
   }

   private void expectOp(String s) {
      if (!acceptOp(s)) throw unexpected("'" + s + "'");
   }

   private ExpException unexpected(String wanted) {
      Token t = peek();
      String found = t.kind() == Kind.EOF ? "the end" : "'" + t.text() + "'";
      return new ExpException("expected " + wanted + " but found " + found, t.pos());
   }

   private void enter(int pos) {
      if (++depth > MAX_NESTING) throw new ExpException("nested deeper than " + MAX_NESTING, pos);
   }

   /**
    * The top level runs to EOF. A nested block stops at `}` and leaves it for the caller to
    * consume, and EOF inside a nested block reports the missing `}`. Stray `;` are skipped.
    */
   private Block statements(int pos, boolean topLevel) {
      List<Node> list = new ArrayList<>();
      while (true) {
         Token t = peek();
         if (t.kind() == Kind.EOF) {
            if (!topLevel) throw unexpected("'}'");
            break;
         }
         if (!topLevel && t.is("}")) break;
         if (acceptOp(";")) continue;
         list.add(statement());
      }
      return new Block(pos, list);
   }

   private Node statement() {
      Token t = peek();
      if (t.isWord("if")) return ifStatement();
      if (t.isWord("return")) {
         cursor++;
         // `return` counts as bare when it is followed by `;`, `}` or the end of the input.
         boolean bare = peek().is(";") || peek().is("}") || peek().kind() == Kind.EOF;
         return new Return(t.pos(), bare ? null : expression());
      }
      // Requiring a name after `var` keeps `var` alone from being taken as a declaration.
      if (t.isWord("var") && peek(1).kind() == Kind.IDENT) {
         cursor++;
         Token name = next();
         expectOp("=");
         return new VarDecl(t.pos(), name.text(), expression());
      }
      return expression();
   }

   private If ifStatement() {
      int pos = next().pos(); // 'if'
      enter(pos);
      expectOp("(");
      Node cond = expression();
      expectOp(")");
      Block then = body();
      Node otherwise = null;
      // A single `;` before `else` is skipped, since a one-statement body such as `if (c) x; else
      // y` leaves it unconsumed.
      if (peek().is(";") && peek(1).isWord("else")) cursor++;
      if (peek().isWord("else")) {
         cursor++;
         // An `else if` recurses, so each link in the chain adds one level of depth.
         otherwise = peek().isWord("if") ? ifStatement() : body();
      }
      depth--;
      return new If(pos, cond, then, otherwise);
   }

   /** The body of an {@code if}/{@code else} - a braced block, or a single statement taking its place. */
   private Block body() {
      Token t = peek();
      if (acceptOp("{")) {
         enter(t.pos());
         Block b = statements(t.pos(), false);
         expectOp("}");
         depth--;
         return b;
      }
      // a single statement is wrapped in a block of its own
      return new Block(t.pos(), List.of(statement()));
   }

   private Node expression() {
      Node left = ternary();
      Token t = peek();
      boolean compound = t.kind() == Kind.OP && t.text().length() == 2
            && t.text().charAt(1) == '=' && "+-*/%".indexOf(t.text().charAt(0)) >= 0;
      if (!t.is("=") && !compound) return left;
      // The target is checked before the operator is consumed, so the error points at the
      // operator.
      target(left, t);
      cursor++;
      enter(t.pos());
      Node value = expression(); // right-associative, so 'a = b = 0' works
      depth--;
      return new Assign(t.pos(), left, compound ? t.text().substring(0, 1) : "=", value);
   }

   /** Refuses an assignment or {@code ++}/{@code --} target that is not a name or a property, at {@code op}. */
   private static Node target(Node n, Token op) {
      if (!(n instanceof Name) && !(n instanceof Member)) {
         throw new ExpException("can only assign to a variable or a property", op.pos());
      }
      return n;
   }

   private Node ternary() {
      // The condition is parsed at the loosest binary level. The branches of `?` are full
      // expressions and may contain assignments.
      Node cond = binary(0);
      Token t = peek();
      if (acceptOp("?")) {
         enter(t.pos());
         Node a = expression();
         expectOp(":");
         Node b = expression();
         depth--;
         return new Ternary(t.pos(), cond, a, b);
      }
      if (acceptOp("?:")) {
         enter(t.pos());
         // right-associative; the fallback stops before an assignment
         Node fallback = ternary();
         depth--;
         return new Elvis(t.pos(), cond, fallback);
      }
      return cond;
   }

   private Node binary(int level) {
      // `level` indexes `LEVELS`; one step past the tightest level hands over to unary operators.
      if (level == LEVELS.length) return unary();
      Node left = binary(level + 1);
      while (true) {
         Token t = peek();
         String op = null;
         for (String candidate : LEVELS[level]) {
            boolean word = Character.isLetter(candidate.charAt(0));
            if (word ? t.isWord(candidate) : t.is(candidate)) op = candidate;
         }
         if (op == null) return left;
         cursor++;
         if (op.equals("or")) op = "||";
         if (op.equals("and")) op = "&&";
         // The right side is parsed one level tighter and the loop keeps folding to the left. So
         // `a - b - c` becomes `(a - b) - c`, and in `1 + 2 * 3` the right side of `+` is `2 * 3`.
         // The word forms `or` and `and` have already been mapped to `||` and `&&`.
         left = new Binary(t.pos(), op, left, binary(level + 1));
      }
   }

   private Node unary() {
      Token t = peek();
      if (t.is("-") || t.is("+") || t.is("!")) {
         cursor++;
         enter(t.pos());
         // Unary operators recurse, so `- -x` and `!!b` nest.
         Node operand = unary();
         depth--;
         return new Unary(t.pos(), t.text(), operand);
      }
      // prefix ++x/--x; the operand is a postfix so '++a.b' hits the property
      if (t.is("++") || t.is("--")) {
         cursor++;
         return new IncDec(t.pos(), target(postfix(), t), t.is("++"), true);
      }
      Token type = peek(1);
      // A cast needs exactly `(`, one of the names in `CASTS`, and `)`. Any other parenthesis,
      // such as `(foo) x`, is parsed as a grouped expression.
      boolean cast = t.is("(") && type.kind() == Kind.IDENT && CASTS.contains(type.text())
            && peek(2).is(")");
      if (cast) {
         cursor += 3;
         enter(t.pos());
         Node operand = unary();
         depth--;
         return new Cast(t.pos(), type.text().equals("int") || type.text().equals("long"), operand);
      }
      return postfix();
   }

   private Node postfix() {
      Node e = primary();
      while (true) {
         Token t = peek();
         // Member and call chains may mix `.` and `?.`. A `(` right after the name turns the step
         // into a call on the current receiver.
         if (acceptOp(".") || acceptOp("?.")) {
            Token name = next();
            if (name.kind() != Kind.IDENT) {
               throw new ExpException("expected a name after '" + t.text() + "'", name.pos());
            }
            boolean safe = t.is("?.");
            e = peek().is("(")
                  ? new Call(name.pos(), e, name.text(), arguments(), safe)
                  : new Member(name.pos(), e, name.text(), safe);
         } else if (t.is("++") || t.is("--")) {
            // A postfix `++` or `--` ends the chain at once.
            cursor++;
            return new IncDec(t.pos(), target(e, t), t.is("++"), false);
         } else {
            return e;
         }
      }
   }

   private Node primary() {
      Token t = next();
      if (t.kind() == Kind.NUM) return new Num(t.pos(), t.num(), t.isInt());
      if (t.kind() == Kind.STR) return new Str(t.pos(), t.text());
      if (t.kind() == Kind.IDENT) {
         if (t.text().equals("true")) return new Bool(t.pos(), true);
         if (t.text().equals("false")) return new Bool(t.pos(), false);
         if (t.text().equals("null")) return new Null(t.pos());
         if (KEYWORDS.contains(t.text())) {
            throw new ExpException("'" + t.text() + "' can't be used here", t.pos());
         }
         // A name followed directly by `(` is a call without a receiver.
         if (peek().is("(")) return new Call(t.pos(), null, t.text(), arguments(), false);
         return new Name(t.pos(), t.text());
      }
      // Parentheses produce no node of their own; the inner expression is returned.
      if (t.is("(")) {
         enter(t.pos());
         Node e = expression();
         expectOp(")");
         depth--;
         return e;
      }
      // step back so the error points at the offending token; next() never moves past EOF
      if (t.kind() != Kind.EOF) cursor--;
      throw unexpected("a value");
   }

   private List<Node> arguments() {
      // Consumes the `(` that the callers have already checked with `peek`.
      Token open = next();
      enter(open.pos());
      List<Node> args = new ArrayList<>();
      // Every comma must be followed by an argument, so `f(a,)` fails when it reaches `)`.
      if (!acceptOp(")")) { // not an empty argument list
         do {
            args.add(expression());
         } while (acceptOp(","));
         expectOp(")");
      }
      depth--;
      return args;
   }
}
