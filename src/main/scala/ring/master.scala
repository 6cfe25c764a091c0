/*
 * Defines the "master" agent of a token-ring run: at start it holds the beliefs agents(16),
 * tokens(16) and token_value(128), and has no initial goals. Once running, the agent handles two
 * achievement goals. Goal init prints a start time, records not_done(T) and sends each of T thread
 * agents a token goal and a name belief. Goal done counts not_done down by one per call and prints
 * an end time and exits when it is called with the count at 1. Agent.apply waits for StartMessage
 * and then switches to normal_behavior, which turns incoming goal messages into SubGoalMessage
 * values and routes them to a pool of eight Intention workers that share one belief base.
 */
package ring

import akka.actor.typed.scaladsl.{AskPattern, Behaviors, Routers}
import akka.actor.typed.{ActorRef, Behavior, SupervisorStrategy}
import akka.util.Timeout
import bb.expstyla.exp.{IntTerm, StringTerm, StructTerm, VarMap}
import bb.{IBeliefBaseFactory, StylaBeliefBaseFactory}
import infrastructure.{AkkaMessageSource, AskMessage, BeliefMessage, BeliefUpdateAction, DummyMessageSource, ExecutionContext, GoalMessage, IAgent, IAgentGoalParser, IGoal, IMessage, IMessageSource, ISubGoalMessage, IYellowPages, InitEndMessage, IntentionDoneMessage, IntentionErrorMessage, IntentionalAgentFactory, NoApplicablePlanMessage, NoPlanMessage, Parameters, PrimitiveAction, ReadyMessage, StartMessage, SubGoalMessage, UnBeliefMessage}
import std.{AgentCommunicationLayer, DefaultCommunications}

import scala.concurrent.duration._

/**
 * The communication layer and belief-base factory default to the std and Styla implementations;
 * tests can pass their own to reach the coms.achieve and coms.inform calls.
 */
class master(coms: AgentCommunicationLayer = new DefaultCommunications(), beliefBaseFactory: IBeliefBaseFactory = new StylaBeliefBaseFactory()) extends IntentionalAgentFactory {

  /**
   * Intention builds the worker behaviour used both by the single initiator actor and by every
   * pool member in normal_behavior.
   */
  object Intention {

    /**
      * The initiator is just an empty role that is used to run intentions in the
      * intention pool
      * It is "abused" here to run initial goals
      */
    def apply(p_executionContext: ExecutionContext): Behavior[ISubGoalMessage] = Behaviors.setup[ISubGoalMessage] {
      context =>
        Behaviors.receive { (context, message) =>
          // The context is copied per message so that agent is this worker and src is the sender,
          // which plans use to reply and to bind Source.
          implicit val executionContext = p_executionContext.copy(agent = context, src = message.source)
          message match {
            case goal_message: SubGoalMessage => {
              goal_message.goal match {
                // The backquoted patterns compare against the goal singletons themselves, so the
                // dispatch depends on GoalParser putting those exact objects into SubGoalMessage.
                case `adopt_achievement_init_0` => adopt_achievement_init_0.execute(message.params)
                case `adopt_achievement_done_0` => adopt_achievement_done_0.execute(message.params)
                case _ => context.log.error("This actor can not handle goal of type {}", message.goal)
              }
              // A completion reply goes back to an Akka source once the goal's execute returns; a
              // dummy source only gets a log line.
              goal_message.p_src match {
                case AkkaMessageSource(src) => {
                  src ! IntentionDoneMessage(AkkaMessageSource(executionContext.agent.self))
                }
                case _: DummyMessageSource => {
                  context.log.error("Intention Done!")
                }
              }
              Behaviors.same[ISubGoalMessage]
            }
            // The initiator is stopped this way once initial goals are finished, so it only ever
            // needs to handle this message and SubGoalMessage.
            case InitEndMessage(_) => {
              Behaviors.stopped
            }
          }
        }
    }
  }

  /**
   * Only init/0 and done/0 map to goals; the belief, test and unbelief hooks always return empty,
   * so added or removed beliefs never start plans and asks are always refused.
   */
  object GoalParser extends IAgentGoalParser {
    override def create_goal_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      if (t.matchOnlyFunctorAndArity("init", 0)) {
        // With arity 0 the term list is empty, so these Parameters carry no arguments.
        val args = new Parameters(t.terms.toList)
        return Option(SubGoalMessage(adopt_achievement_init_0, args, ref))
      }
      if (t.matchOnlyFunctorAndArity("done", 0)) {
        val args = new Parameters(t.terms.toList)
        return Option(SubGoalMessage(adopt_achievement_done_0, args, ref))
      }
      return Option.empty
    }

    override def create_belief_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      return Option.empty
    }

    override def create_test_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      return Option.empty
    }

    override def create_unbelief_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      return Option.empty
    }
  }

  object adopt_achievement_init_0 extends IGoal {
    def execute(params: Parameters)(implicit executionContext: ExecutionContext): Unit = {
      var vars = new VarMap()

      vars("Self").bind_to(StringTerm(executionContext.name))
      vars("Source").bind_to(StringTerm(executionContext.src.name))
      vars("Parent").bind_to(StringTerm(executionContext.parent.name))

      { // BLOCK FOR A BETTER VIEW
        vars.clear()
        vars("Self").bind_to(StringTerm(executionContext.name))
        vars("Source").bind_to(StringTerm(executionContext.src.name))
        vars("Parent").bind_to(StringTerm(executionContext.parent.name))
        // This is a conjunction of agents(W), tokens(T) and token_value(V); all three must be in
        // the belief base for the plan to apply, which initBeliefs provides as 16, 16 and 128.
        val r0 = executionContext.beliefBase.query(StructTerm(",", Seq(StructTerm(",", Seq(StructTerm("agents", Seq(vars("W"))), StructTerm("tokens", Seq(vars("T"))))), StructTerm("token_value", Seq(vars("V"))))))
        if (r0.result) {
          r0.bindings.foreach(kv_pair => {
            vars(kv_pair._1).bind_to(kv_pair._2)
          })
          plan0(vars)
        } else {
          // If any of the three beliefs is missing, the sender gets NoApplicablePlanMessage
          // instead of the plan running.
          executionContext.src.asInstanceOf[AkkaMessageSource].address ! IntentionErrorMessage(NoApplicablePlanMessage(), AkkaMessageSource(executionContext.agent.self))
        }
      }
    }

    def plan0(vars: VarMap)(implicit executionContext: ExecutionContext): Unit = {
      PrimitiveAction.execute(PrimitiveAction.Parameters(() => println(StringTerm("start at:"))))
      PrimitiveAction.execute(PrimitiveAction.Parameters(() => println(System.currentTimeMillis())))
      // Recording not_done(T) before sending any tokens sets the countdown that
      // adopt_achievement_done_0 later decrements once per done goal.
      BeliefUpdateAction.execute(BeliefUpdateAction.Parameters("+", StructTerm("not_done", Seq(vars("T")))))(GoalParser, executionContext)
      // between(1, T, L) yields L = 1 through T one solution at a time, and the loop binds each
      // value to I.
      val iter = executionContext.beliefBase.bufferedQuery(StructTerm("between", Seq(IntTerm(1), vars("T"), vars("L89467"))))
      while (iter.hasNext) {
        val sol = iter.next()
        if (sol.result) {
          vars += ("I" -> sol.bindings("L89467"))
          vars += ("J" -> std.math.ceil(vars("I") * (vars("W") / vars("T"))))
          // The recipient name is built from "thread" plus J; that agent is asked to achieve
          // token(V), with V being 128 from the initial beliefs.
          PrimitiveAction.execute(PrimitiveAction.Parameters(() => coms.achieve(std.converters.Term2String(StringTerm("thread") + vars("J")), StructTerm("token", Seq(vars("V"))))))
          // This tells the same agent its own name as a belief.
          PrimitiveAction.execute(PrimitiveAction.Parameters(() => coms.inform(std.converters.Term2String(StringTerm("thread") + vars("J")), StructTerm("name", Seq(StringTerm("thread") + vars("J"))))))
        }
      }
      vars -= "I"

    }
  }

  object adopt_achievement_done_0 extends IGoal {
    def execute(params: Parameters)(implicit executionContext: ExecutionContext): Unit = {
      var vars = new VarMap()

      vars("Self").bind_to(StringTerm(executionContext.name))
      vars("Source").bind_to(StringTerm(executionContext.src.name))
      vars("Parent").bind_to(StringTerm(executionContext.parent.name))

      // The lock is the singleton goal object, which all eight pool workers share, so the not_done
      // read and the following retract and assert in plan0 run one at a time and no two done goals
      // see the same T.
      synchronized { // BLOCK FOR A BETTER VIEW
        vars.clear()
        vars("Self").bind_to(StringTerm(executionContext.name))
        vars("Source").bind_to(StringTerm(executionContext.src.name))
        vars("Parent").bind_to(StringTerm(executionContext.parent.name))
        // Without a not_done belief, for example if done arrives before init, the sender gets
        // NoApplicablePlanMessage.
        val r0 = executionContext.beliefBase.query(StructTerm("not_done", Seq(vars("T"))))
        if (r0.result) {
          r0.bindings.foreach(kv_pair => {
            vars(kv_pair._1).bind_to(kv_pair._2)
          })
          plan0(vars)
        } else {
          executionContext.src.asInstanceOf[AkkaMessageSource].address ! IntentionErrorMessage(NoApplicablePlanMessage(), AkkaMessageSource(executionContext.agent.self))
        }
      }
    }

    def plan0(vars: VarMap)(implicit executionContext: ExecutionContext): Unit = {
      // The end time is printed and exit is called only when the count being consumed is 1;
      // starting from 16, that is the sixteenth done.
      if ((vars("T") == IntTerm(1)).holds) {
        PrimitiveAction.execute(PrimitiveAction.Parameters(() => println(StringTerm("done at:"))))
        PrimitiveAction.execute(PrimitiveAction.Parameters(() => println(System.currentTimeMillis())))
        PrimitiveAction.execute(PrimitiveAction.Parameters(() => std.utils.exit()))
      }
      // The retract comes before the assert so that only one not_done fact exists; for example,
      // not_done(5) becomes not_done(4).
      BeliefUpdateAction.execute(BeliefUpdateAction.Parameters("-", StructTerm("not_done", Seq(vars("T")))))(GoalParser, executionContext)
      BeliefUpdateAction.execute(BeliefUpdateAction.Parameters("+", StructTerm("not_done", Seq(vars("T") - IntTerm(1)))))(GoalParser, executionContext)

    }
  }


  class Agent() extends IAgent {
    var vars: VarMap = new VarMap()
    override def agent_type: String = "master"
    /**
     * The list is empty, so the StartMessage loop makes no asks and goes straight to stopping the
     * initiator.
     */
    def initGoals()(implicit executionContext: ExecutionContext): List[StructTerm] = List()
    def initBeliefs()(implicit executionContext: ExecutionContext): List[StructTerm] = List(StructTerm("agents", Seq(IntTerm(16))), StructTerm("tokens", Seq(IntTerm(16))), StructTerm("token_value", Seq(IntTerm(128))))
    def planApplicabilities()(implicit executionContext: ExecutionContext): List[StructTerm] = List()

    /**
     * The order is fixed: assert the beliefs, spawn the initiator, report ReadyMessage to MAS, and
     * only then accept StartMessage.
     */
    def apply(name: String, yellowPages: IYellowPages, MAS: ActorRef[IMessage], parent: IMessageSource): Behavior[IMessage] =
      Behaviors.setup { context =>
        implicit val executionContext: ExecutionContext = ExecutionContext(
          name = name,
          agentType = agent_type,
          agent = context,
          yellowPages = yellowPages,
          beliefBase = beliefBaseFactory(),
          logger = context.log,
          goalParser = GoalParser,
          parent = parent
        )
        // The beliefs must be asserted before StartMessage, because init's plan depends on them.
        executionContext.beliefBase.assert(initBeliefs())
        executionContext.beliefBase.assert(planApplicabilities())
        val initiator = context.spawn(Intention(executionContext), "initiator")

        MAS ! ReadyMessage(context.self)
        Behaviors.receive { (context, message) =>
          message match {
            // StartMessage is the only message handled in this phase; any other message sent
            // before it has no matching case.
            case StartMessage() => {
              // To wait for the end of the intention which is running init
              // which is running now we use the ask pattern with a huge timeout
              implicit val timeout: Timeout = 99999.seconds
              val scheduler = context.system.scheduler

              for (struct <- initGoals()(executionContext)) {
                // Each initial goal is sent through ask, so the goal's source is the temporary ask
                // reply actor that receives IntentionDoneMessage.
                val result: scala.concurrent.Future[IMessage] = AskPattern.Askable(initiator).ask { ref: ActorRef[IMessage] =>
                  GoalParser.create_goal_message(struct, AkkaMessageSource(ref)).getOrElse({
                    throw new RuntimeException("No plan for initial goal " + struct)
                  })
                }(timeout, scheduler)
                import scala.concurrent.Await
                // Blocking call to wait for the result
                val res = Await.result(result, timeout.duration)
                // Any reply other than IntentionDoneMessage, such as an IntentionErrorMessage,
                // aborts startup with an exception.
                res match {
                  case IntentionDoneMessage(src) => {}
                  case _ => throw new RuntimeException("Issue with initial goal " + struct)
                }
              }

              initiator ! InitEndMessage(context.self)
              // The same execution context, and so the same belief base, carries over into
              // normal_behavior.
              normal_behavior(MAS)(executionContext)
            }
          }
        }
      }

    def normal_behavior(MAS: ActorRef[IMessage])(implicit executionContext: ExecutionContext): Behavior[IMessage] =
      Behaviors.setup { context =>
        // Each of the eight workers runs Intention with the shared context and is restarted after
        // an Exception, so one failing plan does not shrink the pool.
        val pool = Routers.pool(poolSize = 8)(
          // make sure the workers are restarted if they fail
          Behaviors.supervise(Intention(executionContext)).onFailure[Exception](SupervisorStrategy.restart))
        val router = context.spawn(pool, "intention-pool")
        Behaviors.receive { (context, message) =>
          message match {
            case IntentionDoneMessage(s) => {
              context.log.debug("%s: an intention was done by %s".format(executionContext.name, s))
            }
            case IntentionErrorMessage(c, s) => {
              context.log.debug("%s: an intention was done by %s: %s".format(executionContext.name, s, c))
            }
            // Parsed goals come back here through self and are forwarded to one pool worker chosen
            // by the router.
            case goal_message: SubGoalMessage => {
              router ! goal_message
            }
            // A goal term becomes a SubGoalMessage and is sent to self instead of straight to the
            // router, so all routing goes through the SubGoalMessage case.
            case GoalMessage(content, ref) => {
              content match {
                case s: StructTerm => {
                  val subGoal = GoalParser.create_goal_message(s, ref)
                  if (subGoal.isDefined) {
                    context.self ! subGoal.get
                  } else {
                    // An unknown goal gets NoPlanMessage; the cast assumes the sender is an Akka
                    // source.
                    ref.asInstanceOf[AkkaMessageSource].src ! IntentionErrorMessage(NoPlanMessage(), AkkaMessageSource(executionContext.agent.self)) // Send back to the intention that there is no plan for that
                  }
                }
              }
            }
            // create_test_message always returns empty, so every ask gets NoPlanMessage back.
            case AskMessage(content, ref) => {
              content match {
                case s: StructTerm => {
                  val subGoal = GoalParser.create_test_message(s, ref)

                  if (subGoal.isDefined) {
                    context.self ! subGoal.get
                  } else {
                    ref.asInstanceOf[AkkaMessageSource].src ! IntentionErrorMessage(NoPlanMessage(), AkkaMessageSource(executionContext.agent.self)) // Send back to the intention that there is no plan for that
                  }
                }
              }
            }
            case BeliefMessage(content, ref) => {
              content match {
                case s: StructTerm => {
                  // assertOne decides whether the belief is new; only then would a belief goal be
                  // looked up, and none exists here.
                  if (executionContext.beliefBase.assertOne(s)) {
                    val subGoal = GoalParser.create_belief_message(s, ref)

                    if (subGoal.isDefined) {
                      context.self ! subGoal.get
                    }
                  }
                }
              }
            }
            case UnBeliefMessage(content, ref) => {
              content match {
                case s: StructTerm => {
                  // Only a retraction that actually removes a belief goes on to the unbelief
                  // lookup, which never yields a goal.
                  if (executionContext.beliefBase.retractOne(s)) {
                    val subGoal = GoalParser.create_unbelief_message(s, ref)

                    if (subGoal.isDefined) {
                      context.self ! subGoal.get
                    }
                  }
                }
              }
            }
          }
          // The behaviour never changes once normal_behavior is running.
          Behaviors.same
        }

      }

  }

  /**
   * The factory returns a new Agent on each call.
   */
  override def agentBuilder: Agent = new Agent
}
