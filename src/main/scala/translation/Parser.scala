/*
 * Turns agent-program text into a Program of initial beliefs, initial goals and plans. The
 * constructor tokenizes the whole text at once, and program() then reads the tokens by recursive
 * descent. Each rule moves the one shared position through peek, next, accept and expect, so a
 * second program() call starts at the end token and returns empty lists. Expressions bind ==
 * loosest, then + and -, then * and /.
 */
package translation

import scala.collection.mutable.ListBuffer

private[translation] sealed trait Expr
private[translation] case class Num(digits: String) extends Expr
private[translation] case class Str(literal: String) extends Expr
private[translation] case class Var(name: String) extends Expr
private[translation] case class Struct(functor: String, args: List[Expr]) extends Expr
private[translation] case class Op(operator: String, left: Expr, right: Expr) extends Expr
/** #a.b.c or #a.b.c(args): that Scala call itself. */
private[translation] case class Call(name: String, args: Option[List[Expr]]) extends Expr

private[translation] sealed trait Stmt
private[translation] case class Action(call: Call) extends Stmt
private[translation] case class Update(operation: String, belief: Struct) extends Stmt
private[translation] case class Assign(name: String, value: Expr) extends Stmt
private[translation] case class If(condition: Expr, body: List[Stmt], otherwise: Option[List[Stmt]]) extends Stmt
private[translation] case class For(query: Expr, body: List[Stmt]) extends Stmt

/** trigger is +! (achievement), + (belief addition), - (belief deletion) or +? (test goal). */
private[translation] case class Plan(atomic: Boolean, trigger: String, head: Struct, context: Option[Expr], body: List[Stmt])
private[translation] case class Program(beliefs: List[Struct], goals: List[Struct], plans: List[Plan])

private[translation] case class Token(kind: String, text: String, line: Int)

/**
 * Reads an agent program. Anything it cannot read ends it with an IllegalArgumentException that
 * names the line.
 */
private[translation] class Parser(text: String) {
  private val tokens = tokenize()
  private var position = 0

  private def tokenize(): Vector[Token] = {
    // Group 1 is whitespace or a comment and yields no token. Groups 2 to 6 give the kinds call,
    // string, int, var and atom. Group 7 is punctuation whose kind is its own text, and its
    // two-character operators come first, so "+!" is one token rather than "+" then "!".
    val pattern = """(\s+|//[^\n]*)|(#[A-Za-z_]\w*(?:\.[A-Za-z_]\w*)*)|("(?:[^"\\\n]|\\.)*")|(\d+)|([A-Z_]\w*)|([a-z]\w*)|(<-|==|\+!|\+\?|[-+*/=(){},;.:&!@])""".r
    val kinds = Vector("", "call", "string", "int", "var", "atom")
    val tokens = Vector.newBuilder[Token]
    var line = 1
    var end = 0
    for (m <- pattern.findAllMatchIn(text)) {
      // findAllMatchIn skips text that no alternative matches, so a gap before this match is a
      // character, such as '$', that no token can start with.
      if (m.start != end) throw new IllegalArgumentException("line %d: unexpected %s".format(line, text.charAt(end)))
      if (m.group(1) == null) {
        val group = (2 to 7).find(m.group(_) != null).get
        // kinds is offset by one because group 1 never reaches here: group 5 maps to kinds(4),
        // which is "var".
        tokens += Token(if (group == 7) m.matched else kinds(group - 1), m.matched, line)
      }
      // The line count advances only after the token is added, so each token carries the line it
      // starts on.
      line += m.matched.count(_ == '\n')
      end = m.end
    }
    if (end != text.length) throw new IllegalArgumentException("line %d: unexpected %s".format(line, text.charAt(end)))
    tokens += Token("end", "the end of the file", line)
    tokens.result()
  }

  private def peek: Token = tokens(position)

  private def next(): Token = {
    val token = peek
    // next never moves past the end token, so peek stays in range and further calls keep returning
    // that token.
    if (position < tokens.size - 1) position += 1
    token
  }

  private def at(kind: String): Boolean = peek.kind == kind

  private def atWord(word: String): Boolean = at("atom") && peek.text == word

  private def accept(kind: String): Boolean = at(kind) && { next(); true }

  private def expect(kind: String): Token = if (at(kind)) next() else fail(kind)

  private def fail(expected: String): Nothing =
    throw new IllegalArgumentException("line %d: expected %s but found %s".format(peek.line, expected, peek.text))

  def program(): Program = {
    val beliefs = ListBuffer[Struct]()
    val goals = ListBuffer[Struct]()
    val plans = ListBuffer[Plan]()
    // A leading "!" is an initial goal, "@atomic" starts an atomic plan and a trigger token starts
    // a plan. Anything else must be a belief such as agents(16).
    while (!at("end")) {
      if (accept("!")) {
        goals += struct()
        expect(".")
      } else if (accept("@")) {
        if (!atWord("atomic")) fail("atomic")
        next()
        plans += plan(atomic = true)
      } else if (at("+!") || at("+?") || at("+") || at("-")) {
        plans += plan(atomic = false)
      } else {
        beliefs += struct()
        expect(".")
      }
    }
    Program(beliefs.toList, goals.toList, plans.toList)
  }

  private def plan(atomic: Boolean): Plan = {
    // Punctuation kinds equal their text, so the trigger is "+!", "+?", "+" or "-".
    val trigger = next().kind
    val head = struct()
    // token(V) passes and token(0) fails; a head with no arguments also passes.
    if (!head.args.forall(_.isInstanceOf[Var])) fail("variables as arguments of " + head.functor)
    val context = if (accept(":")) {
      var query = expr()
      // a & b & c folds left into ','(','(a, b), c), the conjunction form that the belief base
      // solves.
      while (accept("&")) query = Struct(",", List(query, expr()))
      Some(query)
    } else None
    expect("<-")
    val body = statements()
    expect(".")
    Plan(atomic, trigger, head, context, body)
  }

  private def statements(): List[Stmt] = {
    val body = ListBuffer(statement())
    // Statements are separated, not ended, by ";": a ";" before "." or "}" makes statement() fail.
    while (accept(";")) body += statement()
    body.toList
  }

  private def block(): List[Stmt] = {
    expect("{")
    val body = if (at("}")) Nil else statements()
    expect("}")
    body
  }

  private def statement(): Stmt =
    if (at("call")) Action(call())
    else if (at("+") || at("-")) Update(next().kind, struct())
    else if (at("var")) {
      val name = next().text
      expect("=")
      Assign(name, expr())
    } else if (atWord("if") || atWord("for")) {
      val keyword = next().text
      expect("(")
      val condition = expr()
      expect(")")
      val body = block()
      if (keyword == "for") For(condition, body)
      else If(condition, body, if (atWord("else")) { next(); Some(block()) } else None)
    } else fail("a statement")

  private def expr(): Expr = {
    val left = sum()
    // An expression holds at most one ==: in A == B == C, the second == is left unconsumed for the
    // caller.
    if (accept("==")) Op("==", left, sum()) else left
  }

  private def sum(): Expr = {
    var left = product()
    // The loop keeps + and - left-associative: 1 - 2 - 3 becomes Op(-, Op(-, 1, 2), 3).
    while (at("+") || at("-")) left = Op(next().kind, left, product())
    left
  }

  private def product(): Expr = {
    var left = primary()
    while (at("*") || at("/")) left = Op(next().kind, left, primary())
    left
  }

  private def primary(): Expr = peek.kind match {
    case "int" => Num(next().text)
    case "string" => Str(next().text)
    case "var" => Var(next().text)
    case "call" => call()
    case "atom" => struct()
    case "(" =>
      next()
      val inner = expr()
      expect(")")
      inner
    case _ => fail("a term")
  }

  private def struct(): Struct = Struct(expect("atom").text, if (at("(")) arguments() else Nil)

  /**
   * drop(1) removes the '#': #std.utils.exit gives Call("std.utils.exit", None), while #f() gives
   * Some(Nil).
   */
  private def call(): Call = Call(next().text.drop(1), if (at("(")) Some(arguments()) else None)

  private def arguments(): List[Expr] = {
    expect("(")
    val args = if (at(")")) Nil else {
      val args = ListBuffer(expr())
      while (accept(",")) args += expr()
      args.toList
    }
    expect(")")
    args
  }
}
