/*
 * Unifies the structure h(A) with h("hello"), then prints the unification result and the first
 * structure.
 */
package LanmeVel

import bb.expstyla.exp._

object BBTest {
  def addOne(intTerm: GenericTerm) = {
    new IntTerm(intTerm.getIntValue + 1)
  }

  def main(args: Array[String]): Unit = {
    val a = new StructTerm("h",Seq(VarTerm("A")))
    val b = new StructTerm("h", Seq(new StringTerm("hello")))
    println(a.unify(b))
    println(a)
  }
}
