/*
 * Builds an actor-based agent whose only plan, for the goal init with no arguments, prints
 * "hello". On setup the agent creates its belief base, spawns one Intention actor called initiator
 * and reports ready to MAS. On StartMessage it asks the initiator to run each initial goal in
 * turn, blocking until each replies, then stops the initiator and switches to normal_behavior.
 * There, goal, ask, belief and unbelief messages are turned into SubGoalMessages by GoalParser and
 * sent back to the agent itself, which forwards them to a pool of Intention workers that run the
 * matching goal object and report back to the goal's source.
 */
package ring

import akka.actor.typed.scaladsl.AskPattern._
import akka.actor.typed.scaladsl.Behaviors
import akka.actor.typed.{ActorRef, Behavior, SupervisorStrategy}
import akka.util.Timeout
import bb.expstyla.exp.{StringTerm, StructTerm, VarMap}
import bb.StylaBeliefBaseFactory
import infrastructure._
import std.{AgentCommunicationLayer, DefaultCommunications}

import scala.concurrent.duration._
import scala.concurrent.Await

class simple (
               coms: AgentCommunicationLayer = new DefaultCommunications(),
               beliefBaseFactory: bb.IBeliefBaseFactory = new StylaBeliefBaseFactory()
             ) extends IntentionalAgentFactory {
  /**
   * Each call builds a new Agent, so every spawned agent gets its own vars and its own belief
   * base.
   */
  override def agentBuilder: Agent = new Agent()

  class Agent() extends IAgent {
    override def agent_type: String = "simple"

    var vars = new VarMap()

    /**
     * StartMessage handling runs every term listed here, so each added initial goal also needs a
     * matching case in GoalParser.create_goal_message, or startup throws.
     */
    def initGoals()(implicit executionContext: ExecutionContext): List[bb.expstyla.exp.StructTerm] =
      List[bb.expstyla.exp.StructTerm](new StructTerm("init", Seq[bb.expstyla.exp.Term]()))

    def initBeliefs()(implicit executionContext: ExecutionContext): List[bb.expstyla.exp.StructTerm] =
      List[bb.expstyla.exp.StructTerm]()

    /**
     * Asserted into the belief base at setup, right after initBeliefs; it is empty here, as is
     * initBeliefs.
     */
    def planApplicabilities()(implicit executionContext: ExecutionContext): List[bb.expstyla.exp.StructTerm] =
      List[bb.expstyla.exp.StructTerm]()

    def apply(name: String, yellowPages: IYellowPages, MAS: ActorRef[IMessage], parent: IMessageSource): Behavior[IMessage] = {
      Behaviors.setup { context: akka.actor.typed.scaladsl.ActorContext[IMessage] =>

        // Built inside setup, so each actor instance of this behavior gets a fresh belief base.
        val bb = beliefBaseFactory()

        // Intention actors copy this context per message and replace only agent and src, so name,
        // belief base, parser and parent are shared with them.
        implicit val executionContext: infrastructure.ExecutionContext = infrastructure.ExecutionContext(
          name, agent_type, context, yellowPages, bb, context.log, GoalParser, parent)

        bb.assert(initBeliefs())
        bb.assert(planApplicabilities())

        // Used only during startup; a single actor, so the initial goals run one after another.
        val initiator = context.spawn(Intention(executionContext), "initiator")

        // MAS learns the agent is ready before any StartMessage can be handled.
        MAS ! ReadyMessage(context.self)

        Behaviors.receive[IMessage](
          (context: akka.actor.typed.scaladsl.ActorContext[IMessage], message: IMessage) =>
            message match {
              case _: StartMessage =>
                // Await.result below blocks this actor's thread for up to this long per initial
                // goal.
                implicit val timeout: Timeout = 99999.seconds
                implicit val scheduler: akka.actor.typed.Scheduler = context.system.scheduler
                // each initial goal has to finish before the agent switches to its normal behaviour
                initGoals().foreach((struct: StructTerm) => {
                  // The ask's reply ref becomes the goal's source, so the Intention's
                  // IntentionDoneMessage is the reply awaited here; for init it creates
                  // SubGoalMessage(adopt_achievement_init_0, Parameters(Nil),
                  // AkkaMessageSource(ref)).
                  val res = Await.result(
                    initiator.ask[IMessage](ref => {
                      val subGoal = GoalParser.create_goal_message(struct, AkkaMessageSource(ref))
                      if (subGoal.isDefined)
                        subGoal.get
                      else
                        throw new RuntimeException("No plan for initial goal " + struct)
                    }), timeout.duration)
                  // Any reply other than IntentionDoneMessage aborts startup.
                  if (!res.isInstanceOf[IntentionDoneMessage])
                    throw new RuntimeException("Issue with initial goal " + struct)
                })
                // Intention answers InitEndMessage with Behaviors.stopped, so the initiator ends
                // here.
                initiator ! InitEndMessage(context.self)
                // Returned as the next behavior, so only the first StartMessage is handled this
                // way.
                normal_behavior(MAS)
            }
        )
      }
    }

    def normal_behavior(MAS: ActorRef[IMessage])
                       (implicit executionContext: infrastructure.ExecutionContext): Behavior[IMessage] = {
      Behaviors.setup { context: akka.actor.typed.scaladsl.ActorContext[IMessage] =>

        // Eight Intention workers, each restarted on an Exception, so a goal that throws leaves
        // the pool at full size.
        val pool = akka.actor.typed.scaladsl.Routers.pool(poolSize = 8)(
          // make sure the workers are restarted if they fail
          Behaviors.supervise(Intention(executionContext)).onFailure[Exception](SupervisorStrategy.restart))
        val router = context.spawn(pool, "intention-pool")

        Behaviors.receive[IMessage](
          (context: akka.actor.typed.scaladsl.ActorContext[IMessage], message: IMessage) => {
            message match {
              // Results from intentions are only logged; nothing is retried.
              case IntentionDoneMessage(s) =>
                context.log.debug("%s: an intention was done by %s".format(executionContext.name, s))
              case IntentionErrorMessage(c, s) =>
                context.log.debug("%s: an intention was done by %s: %s".format(executionContext.name, s, c))
              // All parsed goals and events reach the pool through this case, since the handlers
              // below send them to context.self.
              case m: SubGoalMessage =>
                router ! m
              // If GoalParser has no plan, the sender gets IntentionErrorMessage with
              // NoPlanMessage instead; ref is cast to AkkaMessageSource to reach its actor.
              case GoalMessage(m, ref) =>
                m match {
                  case t: StructTerm =>
                    val subGoal = GoalParser.create_goal_message(t, ref)
                    if (subGoal.isDefined)
                      context.self ! subGoal.get
                    else
                      ref.asInstanceOf[AkkaMessageSource].src !
                        IntentionErrorMessage(cause = new NoPlanMessage(), src = AkkaMessageSource(executionContext.agent.self))
                }
              // create_test_message always returns empty here, so every ask is answered with
              // NoPlanMessage.
              case AskMessage(m, ref) =>
                m match {
                  case t: StructTerm =>
                    val subGoal = GoalParser.create_test_message(t, ref)
                    if (subGoal.isDefined)
                      context.self ! subGoal.get
                    else
                      ref.asInstanceOf[AkkaMessageSource].src !
                        IntentionErrorMessage(new NoPlanMessage(), src = AkkaMessageSource(executionContext.agent.self))
                }
              // An event is raised only when assertOne reports a change; create_belief_message
              // always returns empty here, so no plan runs.
              case BeliefMessage(m, ref) =>
                m match {
                  case t: StructTerm =>
                    if (executionContext.beliefBase.assertOne(t)) {
                      val subGoal = GoalParser.create_belief_message(t, ref)
                      if (subGoal.isDefined)
                        context.self ! subGoal.get
                    }
                }
              // Same as beliefs: retraction first, then an event only if retractOne reports a
              // change, and none are defined here.
              case UnBeliefMessage(m, ref) =>
                m match {
                  case t: StructTerm =>
                    if (executionContext.beliefBase.retractOne(t)) {
                      val subGoal = GoalParser.create_unbelief_message(t, ref)
                      if (subGoal.isDefined)
                        context.self ! subGoal.get
                    }
                }
            }
            Behaviors.same
          }
        )
      }
    }
  }

  /**
   * Maps terms to goal objects; only init with arity 0 has a plan, so init(x) yields Option.empty.
   */
  object GoalParser extends IAgentGoalParser {

    override def create_goal_message(t: bb.expstyla.exp.StructTerm, ref: IMessageSource)
                           (implicit executionContext: infrastructure.ExecutionContext): Option[SubGoalMessage] =
      if (t.matchOnlyFunctorAndArity("init", 0)) {
        // The term's arguments are passed on as Parameters; for init/0 this is an empty list.
        val args = Parameters(t.terms.toList)
        Option(SubGoalMessage(adopt_achievement_init_0, args, ref))
      } else {
        Option.empty
      }

    override def create_belief_message(t: bb.expstyla.exp.StructTerm, ref: IMessageSource)
                             (implicit executionContext: infrastructure.ExecutionContext): Option[SubGoalMessage] =
      Option.empty

    override def create_test_message(t: bb.expstyla.exp.StructTerm, ref: IMessageSource)
                           (implicit executionContext: infrastructure.ExecutionContext): Option[SubGoalMessage] =
      Option.empty

    override def create_unbelief_message(t: bb.expstyla.exp.StructTerm, ref: IMessageSource)
                               (implicit executionContext: infrastructure.ExecutionContext): Option[SubGoalMessage] =
      Option.empty
  }

  object adopt_achievement_init_0 extends IGoal {
    /**
     * Binds Self, Source and Parent as StringTerms, clears, binds them again, then runs plan0;
     * params is not read.
     */
    def execute(params: Parameters)(implicit executionContext: infrastructure.ExecutionContext): Unit = {
      val vars = new VarMap()
      vars("Self").bind_to(new StringTerm(executionContext.name))
      vars("Source").bind_to(new StringTerm(executionContext.src.name))
      vars("Parent").bind_to(new StringTerm(executionContext.parent.name))
      vars.clear()
      vars("Self").bind_to(new StringTerm(executionContext.name))
      vars("Source").bind_to(new StringTerm(executionContext.src.name))
      vars("Parent").bind_to(new StringTerm(executionContext.parent.name))
      plan0(vars)
    }

    def plan0(vars: VarMap)(implicit executionContext: infrastructure.ExecutionContext): Unit = {
      // The println of StringTerm "hello" runs as a PrimitiveAction, passed as a thunk.
      PrimitiveAction.execute(PrimitiveAction.Parameters(() => {
        println(new StringTerm("hello"))
      }))
    }
  }



  /**
   * Behavior for both the startup initiator and each pool worker.
   */
  object Intention {

    def apply(p_executionContext: infrastructure.ExecutionContext): Behavior[ISubGoalMessage] = {
      Behaviors.setup { context: akka.actor.typed.scaladsl.ActorContext[ISubGoalMessage] =>

        Behaviors.receive[ISubGoalMessage](
          (context: akka.actor.typed.scaladsl.ActorContext[ISubGoalMessage], message: ISubGoalMessage) =>
            message match {
              case m: SubGoalMessage =>
                // Per-message copy so agent is this worker and src is the goal's sender; replies
                // below therefore come from this worker.
                implicit val executionContext: infrastructure.ExecutionContext = p_executionContext.copy(agent = context, src = message.source)
                message.goal match {
                  case `adopt_achievement_init_0` =>
                    adopt_achievement_init_0.execute(message.params)
                  // An unknown goal is only logged, and a completion is still reported below.
                  case _ =>
                    context.log.error("This actor can not handle goal of type {}",message.goal)
                }
                // Completion goes to the goal's source: the ask ref for initial goals, the
                // original sender's ref for others; a DummyMessageSource is only logged.
                m.p_src match {
                  case AkkaMessageSource(src) =>
                    src ! IntentionDoneMessage(AkkaMessageSource(executionContext.agent.self))
                  case _: DummyMessageSource =>
                    context.log.error("Intention Done!")
                }
                Behaviors.same
              // Sent by the agent after its initial goals; it ends this actor.
              case _: InitEndMessage =>
                Behaviors.stopped
            }
        )
      }
    }
  }
}
