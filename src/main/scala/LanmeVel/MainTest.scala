/*
 * Builds a MAS actor system and its actor-reference resolver when the object initializes; main is
 * empty.
 */
package LanmeVel

import akka.actor.typed.{ActorRefResolver, ActorSystem}
import infrastructure.{IMessage, MAS}

object MainTest {

  val system: ActorSystem[IMessage] = ActorSystem[IMessage](new MAS()(), "MAS")
  val resolver: ActorRefResolver = ActorRefResolver(system)

  def main(args: Array[String]): Unit = {
  }
}
