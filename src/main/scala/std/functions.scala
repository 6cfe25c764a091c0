/*
 * Helpers: ceiling of a numeric term, a term's text, and exiting the process.
 */
package std

import bb.expstyla.exp.{GenericTerm, IntTerm}

object math {
  def ceil(term: GenericTerm): IntTerm = IntTerm(scala.math.ceil(term.getDoubleValue).toInt)
}

object converters {
  def Term2String(term: GenericTerm): String = term.toString
}

object utils {
  def exit(): Unit = sys.exit(0)
}
