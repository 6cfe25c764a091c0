/*
 * Exercises terms, unification, arithmetic and the Styla belief base directly, without actors. The
 * null implicit ExecutionContext only satisfies the implicit parameters these calls take.
 */
package bb

import bb.expstyla.exp._
import infrastructure.ExecutionContext
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class BeliefBaseTest {
  private implicit val executionContext: ExecutionContext = null

  private def a(term: GenericTerm) = StructTerm("a", Seq(term))

  @Test def unifyBindsEitherSideAndFailsOnFunctorOrArity(): Unit = {
    val x = VarTerm("X")
    // Unification binds a variable on either side; here X, on the right, takes 1.
    assertTrue(StructTerm("f", Seq(IntTerm(1))).unify(StructTerm("f", Seq(x))))
    assertEquals("1", x.toString)
    assertFalse(StructTerm("f", Seq(StringTerm("a"))).unify(StructTerm("g", Seq(StringTerm("a")))))
    assertFalse(StructTerm("f", Seq(VarTerm("Y"))).unify(StructTerm("f", Seq(IntTerm(1), IntTerm(2)))))
    // Fails because x stays bound to 1 from the first unify, and 1 does not unify with 2.
    assertFalse(a(x).unify(a(IntTerm(2))))
  }

  @Test def arithmeticReadsBoundVariablesAndAppendsToStrings(): Unit = {
    val five = VarTerm("J")
    five.bind_to(IntTerm(5))
    assertEquals(StringTerm("thread5"), StringTerm("thread") + five)
    assertEquals(IntTerm(4), five - IntTerm(1))
    assertEquals(IntTerm(10), five * IntTerm(2))
    // Dividing two IntTerms gives a DoubleTerm, which the ceil check below depends on.
    assertEquals(DoubleTerm(0.5), IntTerm(1) / IntTerm(2))
    // master's ceil(I * (W / T)): 8 threads for 16 tokens
    assertEquals((1 to 16).map(i => (i + 1) / 2), (1 to 16).map(i => std.math.ceil(IntTerm(i) * (IntTerm(8) / IntTerm(16))).getIntValue))
    assertTrue((five == IntTerm(5)).holds)
    assertFalse((a(five) == a(IntTerm(6))).holds)
  }

  @Test def betweenAndConjunctionGiveEverySolutionInOrderAndLeaveTheGoalUnbound(): Unit = {
    val beliefBase = new StylaBeliefBase()
    beliefBase.assert(List(a(IntTerm(1)), a(IntTerm(2)), StructTerm("b", Seq(IntTerm(2)))))
    val x = VarTerm("X")
    val both = StructTerm(",", Seq(a(x), StructTerm("b", Seq(x))))
    // The conjunction finds X = 2, the only value in both a and b. Afterwards the next line shows
    // X itself still unbound.
    assertEquals(QueryResult(result = true, Map("X" -> IntTerm(2))), beliefBase.query(both))
    assertEquals("X", x.toString)

    val between = beliefBase.bufferedQuery(StructTerm("between", Seq(IntTerm(1), IntTerm(3), x)))
    assertEquals(List(1, 2, 3), between.map(_.bindings("X").getIntValue).toList)
    // between with the lower bound above the upper bound has no solutions.
    assertFalse(beliefBase.query(StructTerm("between", Seq(IntTerm(3), IntTerm(1), x))).result)
    assertFalse(beliefBase.query(StructTerm("c", Seq(x))).result)
  }

  @Test def assertOneAndRetractOneSayWhetherTheBaseChanged(): Unit = {
    val beliefBase = new StylaBeliefBase()
    val bound = VarTerm("T")
    bound.bind_to(IntTerm(3))
    // A bound variable is stored by its value, so asserting a(3) next reports no change.
    // Retracting a(Y) removes that fact, which leaves nothing for the final retract.
    assertTrue(beliefBase.assertOne(a(bound)))
    assertFalse(beliefBase.assertOne(a(IntTerm(3))))
    assertTrue(beliefBase.retractOne(a(VarTerm("Y"))))
    assertFalse(beliefBase.retractOne(a(IntTerm(3))))
  }
}
