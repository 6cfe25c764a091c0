/*
 * Starts a MAS actor system and asks it to create one agent named test. It waits up to five
 * seconds for a ReadyMessage reply. If the reply arrives, it sends init goals to that agent;
 * otherwise it prints an error line.
 */
package LanmeVel

import akka.actor.typed.ActorSystem
import akka.actor.typed.scaladsl.AskPattern._
import akka.util.Timeout
import bb.expstyla.exp.{IntTerm, StructTerm}
import infrastructure.{AgentRequest, AgentRequestMessage, GoalMessage, IMessage, MAS, ReadyMessage}
import org.apache.log4j.BasicConfigurator
import ring.test

import scala.concurrent.Await
import scala.concurrent.duration._

object Test1 {
  def main(args: Array[String]): Unit = {
    BasicConfigurator.configure()

    val mas = new MAS()
    val system = ActorSystem[IMessage](mas(), "MAS")
    // The same 5000 ms bounds both the ask and the Await below.
    implicit val timeout: Timeout = 5000.milliseconds
    implicit val scheduler = system.scheduler
    // ask wraps the request around a temporary reply reference and completes the Future when a
    // ReadyMessage arrives there.
    val result = system.ask[ReadyMessage](ref => AgentRequestMessage(Seq(
      AgentRequest(new test().agentBuilder, "test", 1)), ref))
    // Any Throwable from Await, including the timeout exception, becomes false instead of ending
    // main.
    val systemReady = try {
      Await.result(result, timeout.duration)
      true
    } catch {
      case _ : Throwable => false
    }

    if (systemReady){
      // Five identical init(2) goals are sent from the MAS's own yellow-pages entry, "scenario".
      mas.yellowPages.getAgent("test").get.address ! GoalMessage(new StructTerm("init", Seq(new IntTerm(2))), mas.yellowPages.getAgent("scenario").get)
      mas.yellowPages.getAgent("test").get.address ! GoalMessage(new StructTerm("init", Seq(new IntTerm(2))), mas.yellowPages.getAgent("scenario").get)
      mas.yellowPages.getAgent("test").get.address ! GoalMessage(new StructTerm("init", Seq(new IntTerm(2))), mas.yellowPages.getAgent("scenario").get)
      mas.yellowPages.getAgent("test").get.address ! GoalMessage(new StructTerm("init", Seq(new IntTerm(2))), mas.yellowPages.getAgent("scenario").get)
      mas.yellowPages.getAgent("test").get.address ! GoalMessage(new StructTerm("init", Seq(new IntTerm(2))), mas.yellowPages.getAgent("scenario").get)
    } else {
      println("Something went wrong")
    }
  }
}
