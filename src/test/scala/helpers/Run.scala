package helpers

import agentfactory.FactoryManager
import akka.actor.testkit.typed.scaladsl.ActorTestKit
import akka.actor.typed.ActorSystem
import bb.expstyla.exp.StructTerm
import infrastructure._
import ring.thread

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import scala.jdk.CollectionConverters._

/** What the code run through it prints, from the actors it starts too. */
class Printed {
  private val bytes = new ByteArrayOutputStream()
  private val stream = new PrintStream(bytes, true)

  def apply[T](body: => T): T = Console.withOut(stream)(body)

  def lines: List[String] = bytes.toString.linesIterator.toList

  /** The lines once condition holds for them, or after 20 s. */
  def await(condition: List[String] => Boolean): List[String] = {
    val end = System.currentTimeMillis() + 20000
    while (!condition(lines) && System.currentTimeMillis() < end) Thread.sleep(50)
    lines
  }
}

/** A MAS in an ActorTestKit whose prints are kept, and a probe to send from. */
class Scenario {
  val printed = new Printed
  val kit: ActorTestKit = printed(ActorTestKit())
  val mas = new MAS()
  val system = kit.spawn(mas())
  val probe = kit.createTestProbe[IMessage]()

  def start(requests: AgentRequest*): Unit = {
    val ready = kit.createTestProbe[ReadyMessage]()
    system ! AgentRequestMessage(requests, ready.ref)
    ready.expectMessageType[ReadyMessage]
  }

  /** Sends to agent with the probe as source. */
  def send(agent: String, message: IMessageSource => IMessage): Unit =
    mas.yellowPages.getAgent(agent).get.address ! message(AkkaMessageSource(probe.ref))

  def stop(): Unit = kit.shutdownTestKit()
}

object Run {
  /** Runs mainClass in a new JVM on this classpath: its exit status and what it printed. */
  def java(mainClass: String, args: String*): (Int, List[String]) = {
    val output = File.createTempFile("output", ".txt")
    output.deleteOnExit()
    val command = Seq(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass) ++ args
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).redirectOutput(output).start()
    if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly()
    (process.waitFor(), Files.readAllLines(output.toPath).asScala.toList)
  }

  /** The lines of a ring run that say when it started and ended. */
  def timings(lines: List[String]): List[String] = lines.filter(line => line.endsWith(" at:") || line.matches("\\d+"))

  def programFile(program: String): String = {
    val file = File.createTempFile("agent", ".asl")
    file.deleteOnExit()
    Files.writeString(file.toPath, program)
    file.getPath
  }
}

/** LanmeVel.Ring with its master translated from the program file args(0). */
object TranslatedRing {
  def main(args: Array[String]): Unit = {
    val mas = new MAS()
    val system = ActorSystem[IMessage](mas(), "MAS")
    system ! AgentRequestMessage(Seq(
      AgentRequest(FactoryManager.create(args(0), "master"), "master1", 1),
      AgentRequest(new thread().agentBuilder, "thread", 16)
    ), null)
    Thread.sleep(2000)
    val master = mas.yellowPages.getAgent("master1").get
    master.address ! GoalMessage(StructTerm("init", Seq()), master)
  }
}
