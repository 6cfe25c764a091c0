package infrastructure

import akka.actor.typed.ActorRef

trait IMessageSource {
  def name: String
}

/** An actor, named by its actor's name (an agent's name). */
class AkkaMessageSource(val address: ActorRef[IMessage]) extends IMessageSource {
  def src: ActorRef[IMessage] = address

  override def name: String = address.path.name

  override def toString: String = "AkkaMessageSource(%s)".format(address)
}

object AkkaMessageSource {
  /** Takes an agent's or an Intention actor's address alike. */
  def apply(address: ActorRef[_]): AkkaMessageSource = new AkkaMessageSource(address.unsafeUpcast[Any])

  def unapply(source: AkkaMessageSource): Option[ActorRef[IMessage]] = Some(source.address)
}

case class DummyMessageSource(name: String) extends IMessageSource

trait IYellowPages {
  def getAgent(name: String): Option[AkkaMessageSource]
}
