/*
 * Translates agent programs through FactoryManager and runs them. The ring master runs in its own
 * JVM through TranslatedRing. Smaller agents run in a Scenario, which checks initial goals, plan
 * choice, arithmetic, for loops, if/else, the no-applicable-plan reply and parse errors.
 */
package translation

import agentfactory.FactoryManager
import bb.expstyla.exp.{IntTerm, StructTerm}
import helpers.{Run, Scenario}
import infrastructure._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

class TranslatorTest {
  private val scenario = new Scenario

  @AfterEach def stop(): Unit = scenario.stop()

  /**
   * Runs inside `printed` so that anything printed while translating and compiling goes to the
   * scenario's captured output.
   */
  private def create(program: String, name: String): IAgent = scenario.printed(FactoryManager.create(Run.programFile(program), name))

  /** Sends goal to agent, waits for the answer and gives the lines it printed. */
  private def achieve(agent: String, goal: StructTerm): List[String] = {
    // Counting the lines first lets `achieve` return only what this goal printed, once the
    // IntentionDoneMessage has reached the probe.
    val before = scenario.printed.lines.size
    scenario.send(agent, GoalMessage(goal, _))
    scenario.probe.expectMessageType[IntentionDoneMessage]
    scenario.printed.lines.drop(before)
  }

  @Test def translatedMasterRunsTheRing(): Unit = {
    val master =
      """agents(16).
        |tokens(16).
        |token_value(128).
        |
        |+!init : agents(W) & tokens(T) & token_value(V) <-
        |    #println("start at:");
        |    #println(#System.currentTimeMillis());
        |    +not_done(T);
        |    for (between(1, T, I)) {
        |        J = #std.math.ceil(I * (W / T));
        |        #coms.achieve(#std.converters.Term2String("thread" + J), token(V));
        |        #coms.inform(#std.converters.Term2String("thread" + J), name("thread" + J))
        |    }.
        |
        |@atomic +!done : not_done(T) <-
        |    if (T == 1) {
        |        #println("done at:");
        |        #println(#System.currentTimeMillis());
        |        #std.utils.exit()
        |    };
        |    -not_done(T);
        |    +not_done(T - 1).
        |""".stripMargin
    val (status, lines) = Run.java("helpers.TranslatedRing", Run.programFile(master))
    assertEquals(0, status, lines.mkString("\n"))
    // Timing lines alternate label and number, so keeping the even positions leaves the two
    // labels.
    assertEquals(List("start at:", "done at:"), Run.timings(lines).zipWithIndex.filter(_._2 % 2 == 0).map(_._1), lines.mkString("\n"))
  }

  @Test def translatedAgentsRunTheirInitialGoalsAndAnswerGoals(): Unit = {
    // The initial goal !init(A) runs with A unbound, so the agent prints the variable's name "A".
    val tested = create("a(1). a(2). !init(A). +!init(A) <- #println(#std.converters.Term2String(A)).", "tested")
    val hello = create("!init. +!init <- #println(\"hello\").", "hello")
    scenario.start(AgentRequest(tested, "tested", 1), AgentRequest(hello, "hello", 1))
    val started = scenario.printed.await(lines => lines.contains("hello") && lines.contains("A"))
    assertTrue(started.contains("hello") && started.contains("A"), started.mkString("\n"))
    // Five goals are sent at once and go through the intention pool; each must print 2.
    for (_ <- 1 to 5) scenario.send("tested", GoalMessage(StructTerm("init", Seq(IntTerm(2))), _))
    assertEquals(5, scenario.printed.await(_.count(_ == "2") == 5).count(_ == "2"))
  }

  @Test def translationRulesAndFailures(): Unit = {
    val rules = create(
      """b(2).
        |// a comment
        |+!calc <- #println(#std.converters.Term2String(2 + 3 * 4)); #println(#std.converters.Term2String((2 + 3) * 4 - 6 / 3)).
        |+!pick : missing(X) <- #println("first").
        |+!pick : b(X) <- #println(#std.converters.Term2String(X)).
        |+!pick <- #println("last").
        |+!sum <- S = 0; for (between(1, 3, I)) { S = S + I }; #println(#std.converters.Term2String(S)); #println(#std.converters.Term2String(I)).
        |+!check(X) <- if (X == 1) { #println("one") } else { #println("other") }.
        |+!done : not_done(T) <- #println("never").
        |""".stripMargin, "rules")
    scenario.start(AgentRequest(rules, "rules", 1))
    // 2 + 3 * 4 gives 14. (2 + 3) * 4 - 6 / 3 gives 18.0, because the division yields a double.
    assertEquals(List("14", "18.0"), achieve("rules", StructTerm("calc", Seq())))
    // The missing(X) context fails, b(X) binds X to 2, and the plan printing "last" is never
    // tried.
    assertEquals(List("2"), achieve("rules", StructTerm("pick", Seq())))
    assertEquals(List("6", "I"), achieve("rules", StructTerm("sum", Seq())))
    assertEquals(List("one"), achieve("rules", StructTerm("check", Seq(IntTerm(1)))))
    assertEquals(List("other"), achieve("rules", StructTerm("check", Seq(IntTerm(2)))))
    scenario.send("rules", GoalMessage(StructTerm("done", Seq()), _))
    // done has a plan, so GoalParser accepts it; its context not_done(T) fails, so the reply is
    // NoApplicablePlanMessage rather than NoPlanMessage.
    assertEquals(NoApplicablePlanMessage(), scenario.probe.expectMessageType[IntentionErrorMessage].cause)

    // "b(2." on the second line is not closed, and the parser's message begins with that line
    // number.
    val error = assertThrows(classOf[IllegalArgumentException], () => new Translator().translate(Run.programFile("a(1).\nb(2.\n"), "broken"))
    assertTrue(error.getMessage.startsWith("line 2:"), error.getMessage)
  }
}
