/*
 * Starts a MAS actor system and requests one master agent and sixteen thread agents. It then waits
 * and sends master1 an init goal, naming master1 as its sender.
 */
package LanmeVel

import akka.actor.typed.ActorSystem
import bb.expstyla.exp.StructTerm
import bb.serialize.terms.JsonTermDeserializer
import com.google.gson.Gson
import infrastructure.{AgentRequest, AgentRequestMessage, GoalMessage, IMessage, MAS}
import org.apache.log4j.BasicConfigurator
import ring.{master, thread}

object Ring {

  val deserializer = new JsonTermDeserializer(new Gson())
  def main(args: Array[String]): Unit = {
    BasicConfigurator.configure()

    val mas = new MAS()
    val system = ActorSystem[IMessage](mas(), "MAS")

    system ! AgentRequestMessage(Seq(
      AgentRequest(new master().agentBuilder, "master1", 1),
      AgentRequest(new thread().agentBuilder, "thread", 16)
    ), null)
    // A fixed two-second pause comes before the master1 lookup, because the request above passes
    // null rather than a reply reference.
    Thread.sleep(2000)
    mas.yellowPages.getAgent("master1").get.address ! GoalMessage(new StructTerm("init", Seq()), mas.yellowPages.getAgent("master1").get)
  }
}
