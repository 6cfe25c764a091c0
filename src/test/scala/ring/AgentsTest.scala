/*
 * Starts hand-written agents in a Scenario and checks how the MAS names them and how they answer
 * beliefs and goals sent from the probe.
 */
package ring

import bb.StylaBeliefBase
import bb.expstyla.exp.{IntTerm, StructTerm, VarTerm}
import helpers.Scenario
import infrastructure._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

class AgentsTest {
  private val scenario = new Scenario

  @AfterEach def stop(): Unit = scenario.stop()

  @Test def masNamesTheAgentsOfARequestAndStartsThemAllOnceReady(): Unit = {
    scenario.start(AgentRequest(new simple().agentBuilder, "solo", 1), AgentRequest(new simple().agentBuilder, "many", 3))
    val yellowPages = scenario.mas.yellowPages
    // A request for one agent keeps the bare name, while a request for n agents registers name1 to
    // namen and not the bare name.
    for (name <- List("solo", "many1", "many2", "many3", "scenario")) assertTrue(yellowPages.getAgent(name).isDefined, name)
    assertEquals(None, yellowPages.getAgent("many"))
    assertEquals(None, yellowPages.getAgent("solo1"))
    assertEquals("many2", yellowPages.getAgent("many2").get.name)
    // The four started agents each print "hello" once.
    assertEquals(4, scenario.printed.await(_.size == 4).count(_ == "hello"))
  }

  @Test def inputStoresBeliefsAndHasNoPlanForGoals(): Unit = {
    val beliefBase = new StylaBeliefBase()
    // The factory returns this very belief base, so the test can later query what the agent
    // stored.
    scenario.start(AgentRequest(new input(beliefBaseFactory = () => beliefBase).agentBuilder, "input", 1))
    scenario.send("input", BeliefMessage(StructTerm("b", Seq(IntTerm(1))), _))
    scenario.send("input", GoalMessage(StructTerm("g", Seq()), _))
    // The agent has no plan for g, so the probe gets an IntentionErrorMessage whose cause is
    // NoPlanMessage.
    assertEquals(NoPlanMessage(), scenario.probe.expectMessageType[IntentionErrorMessage].cause)
    assertEquals(IntTerm(1), beliefBase.query(StructTerm("b", Seq(VarTerm("X")))).bindings("X"))
  }

  @Test def testAgentRunsPlansForItsGoalsAndForNewBeliefsOnly(): Unit = {
    scenario.start(AgentRequest(new test().agentBuilder, "test", 1))
    scenario.send("test", GoalMessage(StructTerm("init", Seq(IntTerm(2))), _))
    scenario.probe.expectMessageType[IntentionDoneMessage]
    scenario.send("test", GoalMessage(StructTerm("other", Seq()), _))
    assertEquals(NoPlanMessage(), scenario.probe.expectMessageType[IntentionErrorMessage].cause)

    scenario.send("test", BeliefMessage(StructTerm("a", Seq(IntTerm(1))), _))
    scenario.send("test", BeliefMessage(StructTerm("a", Seq(IntTerm(3))), _))
    scenario.printed.await(_.contains("3"))
    // The short sleep after "3" appears gives a late extra line time to show up, so the exact list
    // comparison also catches unwanted output.
    Thread.sleep(300)
    assertEquals(List("A", "2", "3"), scenario.printed.lines)
  }
}
