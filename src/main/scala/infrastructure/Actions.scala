package infrastructure

import bb.expstyla.exp.StructTerm

object PrimitiveAction {
  case class Parameters(action: () => Any)

  def execute(params: Parameters): Unit = params.action()
}

/**
 * Adds ("+") or removes ("-") a belief at once. When the base changed and the agent has a plan
 * for that event, the plan is started in the agent.
 */
object BeliefUpdateAction {
  case class Parameters(operation: String, belief: StructTerm)

  def execute(params: Parameters)(goalParser: IAgentGoalParser, executionContext: ExecutionContext): Unit = {
    implicit val context: ExecutionContext = executionContext
    val agent = executionContext.yellowPages.getAgent(executionContext.name).get
    val event = params.operation match {
      case "+" if executionContext.beliefBase.assertOne(params.belief) => goalParser.create_belief_message(params.belief, agent)
      case "-" if executionContext.beliefBase.retractOne(params.belief) => goalParser.create_unbelief_message(params.belief, agent)
      case _ => None
    }
    event.foreach(agent.address ! _)
  }
}
