package bb.expstyla.exp

import scala.collection.mutable

/**
 * The variables of a plan by name.
 */
class VarMap {
  private val vars = mutable.Map[String, GenericTerm]()

  /** The term under name, a new unbound VarTerm(name) when there is none yet. */
  def apply(name: String): GenericTerm = vars.getOrElseUpdate(name, VarTerm(name))

  def +=(entry: (String, GenericTerm)): Unit = vars += entry

  def -=(name: String): Unit = vars -= name

  def clear(): Unit = vars.clear()
}
