/*
 * Builds the actors for an agent of type "input", which has no initial goals, beliefs or plan
 * applicabilities. The agent's setup fills a belief base, spawns an "initiator" intention actor,
 * reports ReadyMessage to the MAS actor, then waits for StartMessage. On start it runs each
 * initial goal through the initiator one at a time, stops the initiator and switches to
 * normal_behavior. Every GoalParser method returns None, so no term becomes a sub-goal: goal and
 * ask requests get a NoPlanMessage error, and belief messages only change the belief base.
 */
package ring

import akka.actor.typed.scaladsl.AskPattern._
import akka.actor.typed.scaladsl.{Behaviors, Routers}
import akka.actor.typed.{ActorRef, Behavior, SupervisorStrategy}
import akka.util.Timeout
import bb._
import bb.expstyla.exp.{StructTerm, VarMap}
import infrastructure._
import std._

import scala.concurrent.Await
import scala.concurrent.duration._

class input(coms: AgentCommunicationLayer = new DefaultCommunications,
            beliefBaseFactory: IBeliefBaseFactory = new StylaBeliefBaseFactory) extends IntentionalAgentFactory {
  /**
   * Each SubGoalMessage reaches the catch-all goal case: the actor logs an error, replies
   * IntentionDoneMessage to an Akka source or only logs for a dummy source, and keeps running
   * until an InitEndMessage stops it.
   */
  object Intention {
    def apply(p_executionContext: ExecutionContext): Behavior[ISubGoalMessage] = {
      Behaviors.setup { context =>
        Behaviors.receive { (context, message) =>
          // The context is copied for each message so that agent and src describe this actor and
          // the current sender, not the values captured at creation.
          implicit val executionContext: ExecutionContext = p_executionContext.copy(agent = context, src = message.source)
          message match {
            case subGoalMessage: SubGoalMessage =>
              val r = subGoalMessage.p_src
              message.goal match {
                case _ =>
                  context.log.error("This actor can not handle goal of type {}", message.goal)
                  r match {
                    // The reply names this intention actor as its source, so the receiver can log
                    // which actor finished.
                    case AkkaMessageSource(src) => src ! IntentionDoneMessage(AkkaMessageSource(executionContext.agent.self))
                    case _: DummyMessageSource =>
                      context.log.error("Intention Done!")
                  }
                  Behaviors.same
              }
            case _: InitEndMessage =>
              Behaviors.stopped
          }
        }
      }
    }
  }

  override def agentBuilder: Agent = new Agent()

  /**
   * Returning None is read as "no plan": normal_behavior answers goals and asks with
   * NoPlanMessage, and silently drops belief and unbelief events.
   */
  object GoalParser extends IAgentGoalParser {
    override def create_goal_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      None
    }

    override def create_belief_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      None
    }

    override def create_test_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      None
    }

    override def create_unbelief_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      None
    }
  }

  class Agent() extends IAgent {
    override def agent_type: String = "input"
    var vars = new VarMap()

    def initGoals()(implicit executionContext: ExecutionContext): List[StructTerm] = List()
    def initBeliefs()(implicit executionContext: ExecutionContext): List[StructTerm] = List()
    def planApplicabilities()(implicit executionContext: ExecutionContext): List[StructTerm] = List()

    /**
     * The order of steps matters: beliefs are asserted and the initiator is spawned before
     * ReadyMessage, so the MAS only hears from an agent that is already set up. In this phase only
     * StartMessage is matched.
     */
    def apply(name: String, yellowPages: IYellowPages, MAS: ActorRef[IMessage], parent: IMessageSource): Behavior[IMessage] =
      Behaviors.setup { context =>
        val bb: IBeliefBase = beliefBaseFactory()
        implicit val executionContext: ExecutionContext = ExecutionContext(name, agent_type, context, yellowPages, bb, context.log, GoalParser, parent)

        bb.assert(initBeliefs())
        bb.assert(planApplicabilities())

        val initiator = context.spawn(Intention(executionContext), "initiator")

        MAS ! ReadyMessage(context.self)

        Behaviors.receive { (context, message) =>
          message match {
            case _: StartMessage =>
              // 99999 seconds is about 27.8 hours, and Await.result blocks this actor's thread for
              // up to that long on each initial goal.
              implicit val timeout: Timeout = 99999.seconds
              implicit val scheduler = context.system.scheduler

              // each initial goal must be completed by the initiator before the agent starts
              for (struct <- initGoals()) {
                // The sub-goal is built inside the ask factory so that its source is the temporary
                // reply ref. A None throws there and fails the ask. Because initGoals is empty,
                // the loop body never runs.
                val result: IMessage = Await.result(initiator.ask[IMessage](ref => {
                  val subGoal = GoalParser.create_goal_message(struct, AkkaMessageSource(ref))
                  if (subGoal.isDefined) {
                    subGoal.get
                  } else {
                    throw new RuntimeException(s"No plan for initial goal $struct")
                  }
                }), timeout.duration)

                // Only IntentionDoneMessage lets startup go on; any other reply throws and aborts
                // the start.
                result match {
                  case IntentionDoneMessage(_) =>
                  case _ => throw new RuntimeException(s"Issue with initial goal $struct")
                }
              }

              // The initiator is stopped once the initial goals are done, because the router pool
              // takes all later sub-goals.
              initiator ! InitEndMessage(context.self)

              normal_behavior(MAS)
          }
        }
      }

    def normal_behavior(MAS: ActorRef[IMessage])(implicit executionContext: ExecutionContext): Behavior[IMessage] = {
      Behaviors.setup { context =>
        // Eight Intention actors share one executionContext, and each one is restarted after an
        // Exception. The router spreads SubGoalMessages across them.
        val pool = Routers.pool(poolSize = 8)(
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
            case gm: SubGoalMessage => {
              router ! gm
            }
            // A parsed goal is sent back to self, so it reaches the pool through the
            // SubGoalMessage case. On None the cast assumes an Akka source to send the error to.
            case GoalMessage(content, ref) => {
              content match {
                case t: StructTerm => {
                  val subGoal = GoalParser.create_goal_message(t, ref)
                  if (subGoal.isDefined) {
                    context.self ! subGoal.get
                  } else {
                    ref.asInstanceOf[AkkaMessageSource].src ! IntentionErrorMessage(NoPlanMessage(), AkkaMessageSource(executionContext.agent.self))
                  }
                }
              }
            }

            case AskMessage(content, ref) => {
              content match {
                case t: StructTerm => {
                  val subGoal = GoalParser.create_test_message(t, ref)
                  if (subGoal.isDefined) {
                    context.self ! subGoal.get
                  } else {
                    ref.asInstanceOf[AkkaMessageSource].src ! IntentionErrorMessage(NoPlanMessage(), AkkaMessageSource(executionContext.agent.self))
                  }
                }
              }
            }

            case BeliefMessage(content, ref) => {
              content match {
                case t: StructTerm => {
                  // A belief sub-goal is made only when assertOne returns true. A false result is
                  // dropped with no reply.
                  if (executionContext.beliefBase.assertOne(t)) {
                    val subGoal = GoalParser.create_belief_message(t, ref)
                    if (subGoal.isDefined) {
                      context.self ! subGoal.get
                    }
                  }
                }
              }
            }

            case UnBeliefMessage(content, ref) => {
              content match {
                case t: StructTerm => {
                  if (executionContext.beliefBase.retractOne(t)) {
                    val subGoal = GoalParser.create_unbelief_message(t, ref)
                    if (subGoal.isDefined) {
                      context.self ! subGoal.get
                    }
                  }
                }
              }
            }
          }
          // Every handled message keeps the same behaviour, including the log-only done and error
          // cases.
          Behaviors.same
        }
      }
    }
  }
}
