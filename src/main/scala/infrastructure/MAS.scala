package infrastructure

import akka.actor.typed.scaladsl.Behaviors
import akka.actor.typed.{ActorRef, Behavior}

import scala.collection.concurrent.TrieMap

class YellowPages extends IYellowPages {
  private val agents = TrieMap[String, AkkaMessageSource]()

  override def getAgent(name: String): Option[AkkaMessageSource] = agents.get(name)

  def register(name: String, agent: AkkaMessageSource): Unit = agents.put(name, agent)
}

/**
 * The multi-agent system: mas() is the guardian behaviour. It starts the agents it is asked for,
 * registers each in yellowPages under its name, and stands there itself as "scenario".
 */
class MAS {
  val yellowPages = new YellowPages()

  private case class Starting(agents: Seq[ActorRef[IMessage]], waiting: Set[ActorRef[IMessage]], replyTo: ActorRef[ReadyMessage])

  def apply(): Behavior[IMessage] = Behaviors.setup { context =>
    val scenario = AkkaMessageSource(context.self)
    yellowPages.register("scenario", scenario)
    var starting = List[Starting]()

    // agents of a request get StartMessage once all of them are ready
    def startReady(): Unit = {
      val (ready, waiting) = starting.partition(_.waiting.isEmpty)
      for (request <- ready) {
        request.agents.foreach(_ ! StartMessage())
        if (request.replyTo != null) request.replyTo ! ReadyMessage(context.self)
      }
      starting = waiting
    }

    Behaviors.receiveMessage {
      case AgentRequestMessage(requests, replyTo) =>
        val agents = for (request <- requests;
                          name <- if (request.count == 1) Seq(request.name) else (1 to request.count).map(request.name + _)) yield {
          val agent = context.spawn(request.agent(name, yellowPages, context.self, scenario), name)
          yellowPages.register(name, AkkaMessageSource(agent))
          agent
        }
        starting = starting :+ Starting(agents, agents.toSet, replyTo)
        startReady()
        Behaviors.same
      case ReadyMessage(agent) =>
        starting = starting.map(request => request.copy(waiting = request.waiting - agent))
        startReady()
        Behaviors.same
      case IntentionDoneMessage(_) | IntentionErrorMessage(_, _) =>
        Behaviors.same
    }
  }
}
