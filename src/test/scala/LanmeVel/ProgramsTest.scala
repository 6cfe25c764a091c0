/*
 * Runs the LanmeVel example programs and checks what they print. BBTest and Test1 run in this JVM
 * with output captured. MainTest passes if its actor system is still up after half a second. Ring
 * runs in a separate JVM and is checked by its exit status and its start and end lines.
 */
package LanmeVel

import helpers.{Printed, Run}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ProgramsTest {

  @Test def bbTestPrintsTheUnificationAndTheBoundTerm(): Unit = {
    val printed = new Printed
    printed(BBTest.main(Array()))
    assertEquals(List("true", "h(hello)"), printed.lines)
  }

  @Test def mainTestStartsTheMasAndStaysUp(): Unit = {
    MainTest.main(Array())
    Thread.sleep(500)
    assertFalse(MainTest.system.whenTerminated.isCompleted)
    MainTest.system.terminate()
  }

  @Test def ringRunsToItsEndAndExitsWithStatusZero(): Unit = {
    val (status, lines) = Run.java("LanmeVel.Ring")
    assertEquals(0, status, lines.mkString("\n"))
    val timings = Run.timings(lines)
    assertEquals(List("start at:", "done at:"), List(timings(0), timings(2)), lines.mkString("\n"))
    // Run.timings yields a label, a time, a label and a time, so indexes 1 and 3 are the start and
    // end milliseconds.
    assertTrue(timings(1).toLong <= timings(3).toLong)
  }

  @Test def test1PrintsTheInitialGoalThenFiveAnswers(): Unit = {
    val printed = new Printed
    printed(Test1.main(Array()))
    // Agents print asynchronously, so the test waits until five "2" lines have appeared before
    // comparing.
    val lines = printed.await(_.count(_ == "2") == 5)
    assertEquals(List("A", "2", "2", "2", "2", "2"), lines)
  }
}
