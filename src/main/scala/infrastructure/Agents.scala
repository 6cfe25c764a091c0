package infrastructure

import akka.actor.typed.scaladsl.ActorContext
import akka.actor.typed.{ActorRef, Behavior}
import bb.IBeliefBase
import bb.expstyla.exp.{GenericTerm, StructTerm}
import org.slf4j.Logger

/**
 * What a plan runs with. agent is the agent's ActorContext, or an Intention actor's with src the
 * sender of the goal it runs.
 */
case class ExecutionContext(name: String,
                            agentType: String,
                            agent: ActorContext[_],
                            yellowPages: IYellowPages,
                            beliefBase: IBeliefBase,
                            logger: Logger,
                            goalParser: IAgentGoalParser,
                            parent: IMessageSource,
                            src: IMessageSource = null)

trait IAgent {
  def agent_type: String

  def apply(name: String, yellowPages: IYellowPages, MAS: ActorRef[IMessage], parent: IMessageSource): Behavior[IMessage]
}

trait IntentionalAgentFactory {
  def agentBuilder: IAgent
}

/**
 * Turns an event into the SubGoalMessage of the plan for it, None when the agent has no plan.
 */
trait IAgentGoalParser {
  def create_goal_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage]

  def create_belief_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage]

  def create_test_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage]

  def create_unbelief_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage]
}

/** The plans for one trigger. */
trait IGoal

/** The arguments of the event a plan runs for. */
case class Parameters(l_params: List[GenericTerm])
