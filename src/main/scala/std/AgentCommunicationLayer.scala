package std

import bb.expstyla.exp.StructTerm
import infrastructure.{BeliefMessage, ExecutionContext, GoalMessage, IMessage, IMessageSource}

trait AgentCommunicationLayer {
  def achieve(receiver: String, goal: StructTerm)(implicit executionContext: ExecutionContext): Unit

  def inform(receiver: String, belief: StructTerm)(implicit executionContext: ExecutionContext): Unit
}

/**
 * Sends to the receiver found in the yellow pages, with the calling agent's own entry as source,
 * so that replies reach the agent and not the intention that sent.
 */
class DefaultCommunications extends AgentCommunicationLayer {
  override def achieve(receiver: String, goal: StructTerm)(implicit executionContext: ExecutionContext): Unit =
    send(receiver, GoalMessage(goal, _))

  override def inform(receiver: String, belief: StructTerm)(implicit executionContext: ExecutionContext): Unit =
    send(receiver, BeliefMessage(belief, _))

  private def send(receiver: String, message: IMessageSource => IMessage)(implicit executionContext: ExecutionContext): Unit = {
    val yellowPages = executionContext.yellowPages
    yellowPages.getAgent(receiver).get.address ! message(yellowPages.getAgent(executionContext.name).get)
  }
}
