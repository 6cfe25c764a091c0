/*
 * Builds the "test" agent on Akka Typed actors. At setup, the Agent behavior asserts the beliefs
 * a(1) and a(2), spawns an "initiator" Intention actor and tells the MAS it is ready. On
 * StartMessage it runs each initial goal through the initiator and blocks until that goal reports
 * done, then switches to normal_behavior. From then on, incoming goal, belief and unbelief terms
 * are turned by GoalParser into SubGoalMessages and re-sent to self, and ask terms would be too,
 * but none has a plan. Self-sent SubGoalMessages go to a pool of Intention actors, which run the
 * matching plan and reply IntentionDoneMessage to the source.
 */
package ring

import akka.actor.typed.scaladsl.AskPattern._
import akka.actor.typed.scaladsl.Behaviors
import akka.actor.typed.scaladsl.Routers
import akka.actor.typed.{ActorRef, Behavior, Scheduler, SupervisorStrategy}
import akka.util.Timeout
import bb.expstyla.exp._
import bb.{IBeliefBaseFactory, StylaBeliefBaseFactory}
import infrastructure.{AkkaMessageSource, ExecutionContext, _}

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import std._

/**
 * This is code for the "test" agent.
 */
class test(
            private[this] val coms: AgentCommunicationLayer = new DefaultCommunications(),
            private[this] val beliefBaseFactory: IBeliefBaseFactory = new StylaBeliefBaseFactory)
  extends IntentionalAgentFactory {

  object Intention {

    /**
     * Each SubGoalMessage gets a copy of the execution context whose agent is this Intention actor
     * and whose src is the message's source, so plans see who asked. An unknown goal is only
     * logged, and completion is still reported afterwards.
     */
    def apply(p_executionContext: ExecutionContext): Behavior[ISubGoalMessage] = {
      Behaviors.setup { ctx =>
        Behaviors.receive { (context, message) =>
          val executionContext = p_executionContext.copy(agent = context, src = message.source)
          message match {
            case SubGoalMessage(_, _, r) =>
              message.goal match {
                case `adopt_achievement_init_1` =>
                  adopt_achievement_init_1.execute(message.params)(executionContext)
                case `adopt_belief_a_1` =>
                  adopt_belief_a_1.execute(message.params)(executionContext)
                case _ => context.log.error("This actor can not handle goal of type {}", message.goal)
              }
              // The done reply carries this Intention's own ref; with a DummyMessageSource there
              // is nobody to answer, so it only logs.
              r match {
                case AkkaMessageSource(a) =>
                  a ! IntentionDoneMessage(AkkaMessageSource(executionContext.agent.self))
                case DummyMessageSource(_) => context.log.error("Intention Done!")
              }
              Behaviors.same
            // The Agent sends InitEndMessage once all initial goals are done, which stops the
            // initiator.
            case InitEndMessage(_) =>
              Behaviors.stopped
          }
        }
      }
    }
  }

  class Agent extends IAgent {
    override def agent_type: String = "test"

    /**
     * Agent-wide variable map; initGoals reads "A" from it.
     */
    var vars = new bb.expstyla.exp.VarMap

    /**
     * Asserted at setup, before ReadyMessage is sent.
     */
    def initBeliefs()(implicit executionContext: infrastructure.ExecutionContext): List[bb.expstyla.exp.StructTerm] =
      List(StructTerm("a", Seq(IntTerm(1))), StructTerm("a", Seq(IntTerm(2))))

    def initGoals()(implicit executionContext: infrastructure.ExecutionContext): List[bb.expstyla.exp.StructTerm] = {
      // The single initial goal init(A), with A taken from the shared vars map.
      List(bb.expstyla.exp.StructTerm("init", Seq(vars("A"))))
    }

    /**
     * Empty, so asserting it at setup adds nothing to the belief base.
     */
    def planApplicabilities()(implicit executionContext: infrastructure.ExecutionContext): List[bb.expstyla.exp.StructTerm] =
      List()

    /**
     * Setup order matters: the belief base is filled and the initiator spawned before
     * ReadyMessage, so a StartMessage can use both. Only StartMessage is handled until the switch
     * to normal_behavior.
     */
    def apply(name: String, yellowPages: IYellowPages, MAS: ActorRef[IMessage], parent: IMessageSource): Behavior[IMessage] =
      Behaviors.setup[IMessage] { context =>
        val bb = beliefBaseFactory()
        implicit val executionContext: ExecutionContext = ExecutionContext(name, agent_type, context, yellowPages, bb, context.log, GoalParser, parent)

        bb.assert(initBeliefs())
        bb.assert(planApplicabilities())

        val initiator = context.spawn(Intention(executionContext), "initiator")
        MAS ! ReadyMessage(context.self)

        Behaviors.receive { (context, message) =>
          message match {
            case StartMessage() =>

              // Large timeout because the result is awaited synchronously below.
              implicit val timeout: Timeout = 99999.seconds
              implicit val scheduler: Scheduler = context.system.scheduler

              // supports only one solution:

              for (struct <- initGoals()(executionContext)) {
                // The ask's temporary ref becomes the SubGoalMessage source, so the Intention's
                // IntentionDoneMessage completes this Future. A goal with no plan throws inside
                // the message factory.
                val result: Future[IMessage] = initiator.ask { ref =>
                  val subGoal = GoalParser.create_goal_message(struct,AkkaMessageSource(ref))(executionContext)
                  if (subGoal.isDefined) {
                    subGoal.get
                  } else {
                    throw new RuntimeException(s"No plan for initial goal ${struct}")
                  }
                }
                // Await blocks this actor, so initial goals run one at a time in list order. Any
                // reply other than IntentionDoneMessage aborts startup with an exception.
                val res = Await.result(result, timeout.duration)
                res match {
                  case IntentionDoneMessage(_) =>
                  case _ =>
                    throw new RuntimeException(s"Issue with initial goal ${struct}")
                }
              }

              // signals the initiator that the initialization is terminated:
              initiator ! InitEndMessage(context.self)

              // From here the agent handles only the messages matched in normal_behavior.
              normal_behavior(MAS)(executionContext)
          }
        }
      }

    def normal_behavior(MAS: ActorRef[IMessage])(implicit executionContext: ExecutionContext): Behavior[IMessage] =
      Behaviors.setup { context =>
        // Eight Intention actors behind one router, each restarted on Exception, so a failing plan
        // does not stop the pool.
        val pool = Routers.pool(poolSize = 8)(Behaviors.supervise(Intention(executionContext)).onFailure[Exception](SupervisorStrategy.restart))
        val router = context.spawn(pool, "intention-pool")
        Behaviors.receive { (context, message) =>
          message match {
            case IntentionDoneMessage(s) => context.log.debug(f"${executionContext.name}: an intention was done by ${s}")
            case IntentionErrorMessage(c, s) => context.log.debug(f"${executionContext.name}: an intention was done by ${s}: ${c}")
            // Both SubGoalMessages from outside and those this actor built from goal and belief
            // messages reach the pool here.
            case sg@SubGoalMessage(_, _, _) =>
              router ! sg
            // A goal term is parsed and re-sent to self, so it takes the SubGoalMessage path. If
            // no plan exists, the sender gets IntentionErrorMessage(NoPlanMessage), which requires
            // the sender to be an AkkaMessageSource.
            case GoalMessage(m, s) =>
              m match {
                case t: StructTerm =>
                  val subGoal = GoalParser.create_goal_message(t,s)(executionContext)
                  if (subGoal.isDefined) {
                    context.self ! subGoal.get
                  } else {
                    s.asInstanceOf[AkkaMessageSource].src ! IntentionErrorMessage(NoPlanMessage(), AkkaMessageSource(executionContext.agent.self))
                  }
              }
            // create_test_message always returns None, so every ask is answered with
            // IntentionErrorMessage(NoPlanMessage).
            case AskMessage(m, s) =>
              m match {
                case t: StructTerm =>
                  val subGoal = GoalParser.create_test_message(t,s)(executionContext)
                  if (subGoal.isDefined) {
                    context.self ! subGoal.get
                  } else {
                    s.asInstanceOf[AkkaMessageSource].src ! IntentionErrorMessage(NoPlanMessage(), AkkaMessageSource(executionContext.agent.self))
                  }
              }
            // A plan is looked up only when assertOne returns true. For example, if it returns
            // true for a(3), the term maps to adopt_belief_a_1 and the pool prints 3.
            case BeliefMessage(m, s) =>
              m match {
                case t: StructTerm =>
                  if (executionContext.beliefBase.assertOne(t)(executionContext)) {
                    val subGoal = GoalParser.create_belief_message(t,s)(executionContext)
                    if (subGoal.isDefined) {
                      context.self ! subGoal.get
                    }
                  }
              }
            // create_unbelief_message always returns None, so a retraction changes only the belief
            // base.
            case UnBeliefMessage(m, s) =>
              m match {
                case t: StructTerm =>
                  if (executionContext.beliefBase.retractOne(t)(executionContext)) {
                    val subGoal = GoalParser.create_unbelief_message(t,s)(executionContext)
                    if (subGoal.isDefined) {
                      context.self ! subGoal.get
                    }
                  }
              }
          }
          Behaviors.same
        }
      }
  }

  /**
   * Maps terms to goal objects by functor and arity, passing the term's arguments as the
   * parameters.
   */
  object GoalParser extends IAgentGoalParser {

    override def create_test_message(t: bb.expstyla.exp.StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      None
    }

    override def create_belief_message(t: bb.expstyla.exp.StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      // For example, a(5) becomes SubGoalMessage(adopt_belief_a_1, [5], ref), while a(1,2) yields
      // None.
      if (t.matchOnlyFunctorAndArity("a", 1)) {
        return Option(SubGoalMessage(adopt_belief_a_1, Parameters(t.terms.toList), ref))
      }
      None
    }

    override def create_unbelief_message(t: bb.expstyla.exp.StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      None
    }

    override def create_goal_message(t: bb.expstyla.exp.StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {

      // Only init with one argument has a plan. For example, init(A) from initGoals becomes
      // adopt_achievement_init_1 with parameters [A].
      if (t.matchOnlyFunctorAndArity("init", 1)) {
        return Option(SubGoalMessage(adopt_achievement_init_1, Parameters(t.terms.toList), ref))
      }
      None
    }
  }

  /**
   * Each build creates a fresh Agent with its own vars map.
   */
  override def agentBuilder: Agent = new Agent()

  object adopt_achievement_init_1 extends IGoal {
    /**
     * Binds Self, Source and Parent from the context, then sets A to the first parameter. At least
     * one parameter is required; for example, parameters [7] print 7.
     */
    def execute(params: Parameters)(implicit executionContext: ExecutionContext): Unit = {
      val vars: VarMap = new VarMap()

      vars("Self").bind_to(StringTerm(executionContext.name))
      vars("Source").bind_to(StringTerm(executionContext.src.name))
      vars("Parent").bind_to(StringTerm(executionContext.parent.name))

      vars.clear()
      vars("Self").bind_to(StringTerm(executionContext.name))
      vars("Source").bind_to(StringTerm(executionContext.src.name))
      vars("Parent").bind_to(StringTerm(executionContext.parent.name))

      vars += ("A" -> params.l_params(0))

      plan0(vars)
    }

    /**
     * Runs the print as a PrimitiveAction, resolving A through vars when it executes.
     */
    def plan0(vars: VarMap)(implicit executionContext: ExecutionContext): Unit = {
      PrimitiveAction.execute(
        PrimitiveAction.Parameters { () =>
          println(converters.Term2String(vars("A")))
        })
    }
  }

  object adopt_belief_a_1 extends IGoal {
    def execute(params: Parameters)(implicit executionContext: ExecutionContext): Unit = {
      val vars: VarMap = new VarMap()

      vars("Self").bind_to(StringTerm(executionContext.name))
      vars("Source").bind_to(StringTerm(executionContext.src.name))
      vars("Parent").bind_to(StringTerm(executionContext.parent.name))

      vars.clear()
      vars("Self").bind_to(StringTerm(executionContext.name))
      vars("Source").bind_to(StringTerm(executionContext.src.name))
      vars("Parent").bind_to(StringTerm(executionContext.parent.name))

      // Z is the belief's argument, so the plan prints the value carried by a(Z).
      vars += ("Z" -> params.l_params(0))

      plan0(vars)
    }

    /**
     * Same shape as the init plan, printing Z instead of A.
     */
    def plan0(vars: VarMap)(implicit executionContext: ExecutionContext): Unit = {
      PrimitiveAction.execute(
        PrimitiveAction.Parameters { () =>
          println(converters.Term2String(vars("Z")))
        })
    }
  }

}
