package infrastructure

import akka.actor.typed.ActorRef
import bb.expstyla.exp.GenericTerm

trait IMessage

/**
 * What an Intention actor takes.
 */
trait ISubGoalMessage {
  def goal: IGoal
  def params: Parameters
  def source: IMessageSource
}

case class SubGoalMessage(goal: IGoal, params: Parameters, p_src: IMessageSource) extends IMessage with ISubGoalMessage {
  override def source: IMessageSource = p_src
}

/** Ends an agent's initiator once its initial goals are done. */
case class InitEndMessage(ref: ActorRef[IMessage]) extends ISubGoalMessage {
  override def goal: IGoal = null
  override def params: Parameters = null
  override def source: IMessageSource = AkkaMessageSource(ref)
}

case class GoalMessage(content: GenericTerm, source: IMessageSource) extends IMessage

case class AskMessage(content: GenericTerm, source: IMessageSource) extends IMessage

case class BeliefMessage(content: GenericTerm, source: IMessageSource) extends IMessage

case class UnBeliefMessage(content: GenericTerm, source: IMessageSource) extends IMessage

case class ReadyMessage(ref: ActorRef[IMessage]) extends IMessage

case class StartMessage() extends IMessage

case class IntentionDoneMessage(src: IMessageSource) extends IMessage

case class IntentionErrorMessage(cause: IMessage, src: IMessageSource) extends IMessage

case class NoPlanMessage() extends IMessage

case class NoApplicablePlanMessage() extends IMessage

/** count agents built by agent: one named name, or name1 to nameN. */
case class AgentRequest(agent: IAgent, name: String, count: Int)

/** Starts the requested agents; replyTo, when not null, gets a ReadyMessage once they are started. */
case class AgentRequestMessage(requests: Seq[AgentRequest], replyTo: ActorRef[ReadyMessage]) extends IMessage
