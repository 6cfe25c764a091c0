/*
 * Generates, as one string, the Scala source of an agent class from a parsed agent program.
 * `translate` reads and parses the file and gives each distinct trigger, functor and arity a goal
 * name. It then fills a template with four parts: an Intention actor that dispatches sub-goal
 * messages to goal objects, a GoalParser with one override per trigger kind, one goal object per
 * goal name, and an Agent seeded with the program's beliefs and goals. `goalObject`, `choice` and
 * `statements` build generated code as lists of lines, which `indent` and `lines` lay out. `term`
 * and `variables` walk expressions, and `counter` persists across calls on one instance.
 */
package translation

import scala.collection.mutable
import scala.io.Source

/**
 * Turns an agent program file into the Scala source of an agent class in the shape of the classes
 * in ring (ring/master.scala): an Intention, a GoalParser, one object per trigger and an Agent.
 * The source has no package clause; agentfactory.FactoryCompiler compiles it.
 */
class Translator {
  /**
   * Gives the word used in goal names for each trigger; `kinds(plan.trigger)` is a Map apply, so a
   * trigger outside these four keys makes `goalName` throw NoSuchElementException.
   */
  private val kinds = Map("+!" -> "achievement", "+" -> "belief", "-" -> "unbelief", "+?" -> "test")
  /**
   * Pairs each GoalParser method that the template overrides with the trigger whose plans it
   * matches; the list order is the order the methods appear in the output.
   */
  private val parsers = List("create_goal_message" -> "+!", "create_belief_message" -> "+", "create_test_message" -> "+?", "create_unbelief_message" -> "-")
  /**
   * Only ever incremented and never reset, so every iterator and renamed local that `statements`
   * creates on this instance gets a number no earlier loop used.
   */
  private var counter = 0

  /**
   * `name` becomes both the generated class name and the string returned by `agent_type`.
   */
  def translate(file: String, name: String): String = {
    val source = Source.fromFile(file)
    val program = try new Parser(source.mkString).program() finally source.close()
    // All plans with the same trigger, functor and arity share one goal name. `distinct` keeps
    // first-seen order, so the Intention's match cases and the goal objects follow the order in
    // which each goal first appears in the program.
    val goals = program.plans.map(goalName).distinct
    // Interpolated case lines go through `lines` at depth 16 so each generated case aligns.
    // GoalParser methods and goal objects already carry their own leading spaces, so they are
    // joined with plain `mkString` at the margin. In the generated Agent, initial goals run one at
    // a time through the "initiator" intention before `normal_behavior` starts. After that,
    // sub-goals go to a pool of 8 supervised Intention actors.
    s"""import akka.actor.typed.scaladsl.{AskPattern, Behaviors, Routers}
       |import akka.actor.typed.{ActorRef, Behavior, SupervisorStrategy}
       |import akka.util.Timeout
       |import bb.expstyla.exp.{IntTerm, StringTerm, StructTerm, VarMap}
       |import bb.{IBeliefBaseFactory, StylaBeliefBaseFactory}
       |import infrastructure._
       |import std.{AgentCommunicationLayer, DefaultCommunications}
       |
       |import scala.concurrent.duration._
       |
       |class $name(coms: AgentCommunicationLayer = new DefaultCommunications(), beliefBaseFactory: IBeliefBaseFactory = new StylaBeliefBaseFactory()) extends IntentionalAgentFactory {
       |
       |  object Intention {
       |    def apply(p_executionContext: ExecutionContext): Behavior[ISubGoalMessage] = Behaviors.setup[ISubGoalMessage] {
       |      context =>
       |        Behaviors.receive { (context, message) =>
       |          implicit val executionContext = p_executionContext.copy(agent = context, src = message.source)
       |          message match {
       |            case goal_message: SubGoalMessage => {
       |              goal_message.goal match {
       |                ${lines(goals.map(goal => s"case `$goal` => $goal.execute(message.params)"), 16)}
       |                case _ => context.log.error("This actor can not handle goal of type {}", message.goal)
       |              }
       |              goal_message.p_src match {
       |                case AkkaMessageSource(src) => {
       |                  src ! IntentionDoneMessage(AkkaMessageSource(executionContext.agent.self))
       |                }
       |                case _: DummyMessageSource => {
       |                  context.log.error("Intention Done!")
       |                }
       |              }
       |              Behaviors.same[ISubGoalMessage]
       |            }
       |            case InitEndMessage(_) => {
       |              Behaviors.stopped
       |            }
       |          }
       |        }
       |    }
       |  }
       |
       |  object GoalParser extends IAgentGoalParser {
       |${parsers.map(parser => goalParser(parser._1, program.plans.filter(_.trigger == parser._2))).mkString("\n")}
       |  }
       |
       |${goals.map(goal => goalObject(goal, program.plans.filter(goalName(_) == goal))).mkString("\n")}
       |  class Agent() extends IAgent {
       |    var vars: VarMap = new VarMap()
       |    override def agent_type: String = "$name"
       |    def initGoals()(implicit executionContext: ExecutionContext): List[StructTerm] = List(${program.goals.map(term(_)).mkString(", ")})
       |    def initBeliefs()(implicit executionContext: ExecutionContext): List[StructTerm] = List(${program.beliefs.map(term(_)).mkString(", ")})
       |    def planApplicabilities()(implicit executionContext: ExecutionContext): List[StructTerm] = List()
       |
       |    def apply(name: String, yellowPages: IYellowPages, MAS: ActorRef[IMessage], parent: IMessageSource): Behavior[IMessage] =
       |      Behaviors.setup { context =>
       |        implicit val executionContext: ExecutionContext = ExecutionContext(
       |          name = name,
       |          agentType = agent_type,
       |          agent = context,
       |          yellowPages = yellowPages,
       |          beliefBase = beliefBaseFactory(),
       |          logger = context.log,
       |          goalParser = GoalParser,
       |          parent = parent
       |        )
       |        executionContext.beliefBase.assert(initBeliefs())
       |        executionContext.beliefBase.assert(planApplicabilities())
       |        val initiator = context.spawn(Intention(executionContext), "initiator")
       |
       |        MAS ! ReadyMessage(context.self)
       |        Behaviors.receive { (context, message) =>
       |          message match {
       |            case StartMessage() => {
       |              implicit val timeout: Timeout = 99999.seconds
       |              for (struct <- initGoals()(executionContext)) {
       |                val result: scala.concurrent.Future[IMessage] = AskPattern.Askable(initiator).ask { ref: ActorRef[IMessage] =>
       |                  GoalParser.create_goal_message(struct, AkkaMessageSource(ref)).getOrElse({
       |                    throw new RuntimeException("No plan for initial goal " + struct)
       |                  })
       |                }(timeout, context.system.scheduler)
       |                scala.concurrent.Await.result(result, timeout.duration) match {
       |                  case IntentionDoneMessage(src) => {}
       |                  case _ => throw new RuntimeException("Issue with initial goal " + struct)
       |                }
       |              }
       |
       |              initiator ! InitEndMessage(context.self)
       |              normal_behavior(MAS)(executionContext)
       |            }
       |          }
       |        }
       |      }
       |
       |    def normal_behavior(MAS: ActorRef[IMessage])(implicit executionContext: ExecutionContext): Behavior[IMessage] =
       |      Behaviors.setup { context =>
       |        val pool = Routers.pool(poolSize = 8)(
       |          Behaviors.supervise(Intention(executionContext)).onFailure[Exception](SupervisorStrategy.restart))
       |        val router = context.spawn(pool, "intention-pool")
       |        Behaviors.receive { (context, message) =>
       |          message match {
       |            case IntentionDoneMessage(s) => {
       |              context.log.debug("%s: an intention was done by %s".format(executionContext.name, s))
       |            }
       |            case IntentionErrorMessage(c, s) => {
       |              context.log.debug("%s: an intention was done by %s: %s".format(executionContext.name, s, c))
       |            }
       |            case goal_message: SubGoalMessage => {
       |              router ! goal_message
       |            }
       |            case GoalMessage(content: StructTerm, ref) => {
       |              val subGoal = GoalParser.create_goal_message(content, ref)
       |              if (subGoal.isDefined) {
       |                context.self ! subGoal.get
       |              } else {
       |                ref.asInstanceOf[AkkaMessageSource].src ! IntentionErrorMessage(NoPlanMessage(), AkkaMessageSource(executionContext.agent.self))
       |              }
       |            }
       |            case AskMessage(content: StructTerm, ref) => {
       |              val subGoal = GoalParser.create_test_message(content, ref)
       |              if (subGoal.isDefined) {
       |                context.self ! subGoal.get
       |              } else {
       |                ref.asInstanceOf[AkkaMessageSource].src ! IntentionErrorMessage(NoPlanMessage(), AkkaMessageSource(executionContext.agent.self))
       |              }
       |            }
       |            case BeliefMessage(content: StructTerm, ref) => {
       |              if (executionContext.beliefBase.assertOne(content)) {
       |                GoalParser.create_belief_message(content, ref).foreach(context.self ! _)
       |              }
       |            }
       |            case UnBeliefMessage(content: StructTerm, ref) => {
       |              if (executionContext.beliefBase.retractOne(content)) {
       |                GoalParser.create_unbelief_message(content, ref).foreach(context.self ! _)
       |              }
       |            }
       |          }
       |          Behaviors.same
       |        }
       |      }
       |  }
       |
       |  override def agentBuilder: Agent = new Agent
       |}
       |""".stripMargin
  }

  /**
   * For example, trigger "+!" with head done() yields "adopt_achievement_done_0", and trigger "-"
   * with head not_done(T) yields "adopt_unbelief_not_done_1".
   */
  private def goalName(plan: Plan): String = "adopt_%s_%s_%d".format(kinds(plan.trigger), plan.head.functor, plan.head.args.size)

  /**
   * Emits one GoalParser override that tests only the incoming term's functor and arity, never its
   * argument values or any plan context. Its result is a SubGoalMessage naming the goal, with the
   * term's arguments as parameters, or Option.empty when no plan of this trigger has that functor
   * and arity. The empty case is what the generated agent answers with NoPlanMessage.
   */
  private def goalParser(method: String, plans: List[Plan]): String = {
    // Without `distinct`, several plans for one goal, such as the three +!pick plans in the tests,
    // would each emit an identical check.
    val checks = plans.map(plan => (plan.head.functor, plan.head.args.size, goalName(plan))).distinct.map { case (functor, arity, goal) =>
      s"""      if (t.matchOnlyFunctorAndArity("$functor", $arity)) {
         |        return Option(SubGoalMessage($goal, new Parameters(t.terms.toList), ref))
         |      }
         |""".stripMargin
    }
    // Each check string ends in a newline, so `return Option.empty` lands on its own line right
    // after the last check.
    s"""    override def $method(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
       |${checks.mkString}      return Option.empty
       |    }""".stripMargin
  }

  /** The plans for one trigger, tried in order: the first whose context holds runs. */
  private def goalObject(goal: String, plans: List[Plan]): String = {
    // Plan bodies become methods plan0, plan1, … numbered by position, the same index that
    // `choice` uses to call them.
    val methods = plans.zipWithIndex.map { case (plan, index) =>
      // Seeds the known set with Self, Source and Parent and every variable of the head and
      // context, because `choice` binds all of these before calling the plan. A for-loop query
      // over one of them therefore uses its value instead of rebinding it.
      val known = mutable.Set("Self", "Source", "Parent") ++ variables(plan.head) ++ plan.context.toList.flatMap(variables)
      s"""    def plan$index(vars: VarMap)(implicit executionContext: ExecutionContext): Unit = {
         |      ${lines(statements(plan.body, known), 6)}
         |    }
         |""".stripMargin
    }
    // `execute` starts each run with a fresh VarMap and then runs the nested alternatives built by
    // `choice`.
    s"""  object $goal extends IGoal {
       |    def execute(params: Parameters)(implicit executionContext: ExecutionContext): Unit = {
       |      var vars = new VarMap()
       |
       |      ${lines(choice(plans.zipWithIndex), 6)}
       |    }
       |
       |${methods.mkString("\n")}  }
       |""".stripMargin
  }

  /**
   * Builds a chain of nested blocks, one per plan in order. Each block binds the variables, then
   * either runs its plan outright or queries the context. On a successful query it copies the
   * query's bindings into vars and runs the plan; on failure it tries the remaining plans inside
   * the else. A plan without context ends the chain, so plans after it are never emitted. Example:
   * for pick, missing(X) fails, b(X) succeeds with X = 2, and the plan printing "last" is not
   * reached.
   */
  private def choice(plans: List[(Plan, Int)]): List[String] = plans match {
    case Nil =>
      // Reached when every plan's context query failed. The error goes to the source's address, so
      // the sender gets NoApplicablePlanMessage, which differs from GoalParser's NoPlanMessage for
      // an unknown functor.
      List("executionContext.src.asInstanceOf[AkkaMessageSource].address ! IntentionErrorMessage(NoApplicablePlanMessage(), AkkaMessageSource(executionContext.agent.self))")
    // An @atomic plan's block is wrapped in an unqualified synchronized, which inside the
    // generated object locks that goal object. Because the later alternatives are nested in its
    // else, they run under the same lock.
    case (plan, index) :: rest =>
      val selection = plan.context match {
        case None => List(s"plan$index(vars)")
        case Some(query) =>
          List(s"val r$index = executionContext.beliefBase.query(${term(query)})",
            s"if (r$index.result) {",
            s"  r$index.bindings.foreach(kv_pair => vars(kv_pair._1).bind_to(kv_pair._2))",
            s"  plan$index(vars)",
            "} else {") ++ indent(choice(rest)) :+ "}"
      }
      // Each alternative starts from cleared vars with Self, Source and Parent bound to names from
      // the execution context. Each head argument that is a variable is then taken from the
      // parameter at the same position. For example, head check(X) binds X to params.l_params(0).
      val prologue = List("vars.clear()",
        """vars("Self").bind_to(StringTerm(executionContext.name))""",
        """vars("Source").bind_to(StringTerm(executionContext.src.name))""",
        """vars("Parent").bind_to(StringTerm(executionContext.parent.name))""") ++
        plan.head.args.zipWithIndex.collect { case (Var(name), index) => s"""vars += ("$name" -> params.l_params($index))""" }
      ((if (plan.atomic) "synchronized {" else "{") :: indent(prologue ++ selection)) :+ "}"
  }

  /** known: the variables that have a value here, so that a for loop's query binds only the others. */
  private def statements(body: List[Stmt], known: mutable.Set[String]): List[String] = body.flatMap {
    // The call is wrapped as a function `() => …` and passed to PrimitiveAction.execute rather
    // than evaluated at this point.
    case Action(call) =>
      List(s"PrimitiveAction.execute(PrimitiveAction.Parameters(() => ${term(call)}))")
    case Update(operation, belief) =>
      List(s"""BeliefUpdateAction.execute(BeliefUpdateAction.Parameters("$operation", ${term(belief)}))(GoalParser, executionContext)""")
    case Assign(name, value) =>
      known += name
      List(s"""vars += ("$name" -> ${term(value)})""")
    // Both branches add to the same known set, so a variable assigned in either branch counts as
    // known after the if.
    case If(condition, body, otherwise) =>
      (s"if ((${term(condition)}).holds) {" :: indent(statements(body, known))) ++
        otherwise.toList.flatMap(body => "} else {" :: indent(statements(body, known))) :+ "}"
    case For(query, body) =>
      counter += 1
      val iterator = "iter" + counter
      // The counter is bumped once per fresh variable too, so locals never reuse the number just
      // taken by the iterator.
      val fresh = variables(query).filterNot(known).map { name => counter += 1; name -> ("L" + counter) }
      known ++= fresh.map(_._1)
      val bindings = fresh.map { case (name, local) => s"""vars += ("$name" -> sol.bindings("$local"))""" }
      val loop = List(s"val $iterator = executionContext.beliefBase.bufferedQuery(${term(query, fresh.toMap)})",
        s"while ($iterator.hasNext) {",
        s"  val sol = $iterator.next()",
        "  if (sol.result) {") ++ indent(indent(bindings ++ statements(body, known))) ++ List("  }", "}") ++
        fresh.map(entry => s"""vars -= "${entry._1}"""")
      // Restores `known` to its state before the loop, matching the `vars -=` lines, so code after
      // the loop treats the loop variables as unbound.
      known --= fresh.map(_._1)
      loop
  }

  /**
   * `renamed` changes only variable names and is passed down through structures, operators and
   * calls. Op wraps each operation in parentheses, so grouping follows the parse tree. For
   * example, (2 + 3) * 4 - 6 / 3 prints 18.0 because dividing two IntTerms yields a DoubleTerm.
   */
  private def term(expr: Expr, renamed: Map[String, String] = Map()): String = expr match {
    case Num(digits) => s"IntTerm($digits)"
    case Str(literal) => s"StringTerm($literal)"
    case Var(name) => s"""vars("${renamed.getOrElse(name, name)}")"""
    case Struct(functor, args) => s"""StructTerm("$functor", Seq(${args.map(term(_, renamed)).mkString(", ")}))"""
    case Op(operator, left, right) => s"(${term(left, renamed)} $operator ${term(right, renamed)})"
    // An argument list of None emits the bare name, while Some(Nil) emits name().
    case Call(name, args) => name + args.map(_.map(term(_, renamed)).mkString("(", ", ", ")")).getOrElse("")
  }

  /**
   * Returns the variable names in order of first appearance, without duplicates; numbers and
   * strings contribute none.
   */
  private def variables(expr: Expr): List[String] = (expr match {
    case Var(name) => List(name)
    case Struct(_, args) => args.flatMap(variables)
    case Op(_, left, right) => variables(left) ++ variables(right)
    case Call(_, args) => args.toList.flatten.flatMap(variables)
    case _ => Nil
  }).distinct

  private def indent(code: List[String]): List[String] = code.map("  " + _)

  /**
   * Joins the lines with a newline plus `depth` spaces. The first line gets no indent, because the
   * template already places it after its own indentation.
   */
  private def lines(code: List[String], depth: Int): String = code.mkString("\n" + " " * depth)
}
