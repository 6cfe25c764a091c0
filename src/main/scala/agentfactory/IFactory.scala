/*
 * Declares one method through which an implementer supplies an IAgent.
 */
package agentfactory

import infrastructure.IAgent

trait IFactory {
  def getAgent():IAgent
}
