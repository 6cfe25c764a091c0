package bb

import bb.expstyla.exp.{GenericTerm, IntTerm, StructTerm, VarTerm}
import infrastructure.ExecutionContext

import scala.collection.mutable

/**
 * Gives each agent a new, empty belief base.
 */
class StylaBeliefBaseFactory extends IBeliefBaseFactory {
  override def apply(): IBeliefBase = new StylaBeliefBase()
}

/**
 * The beliefs of one agent, shared by its intentions. A goal is a held belief, a conjunction
 * ','(A, B) or between(Low, High, X). Queries match copies of the goal, so the terms they are
 * given stay unbound.
 */
class StylaBeliefBase extends IBeliefBase {
  @volatile private var held = Vector[GenericTerm]()

  override def assert(beliefs: List[StructTerm])(implicit executionContext: ExecutionContext): Unit =
    beliefs.foreach(assertOne)

  override def assertOne(belief: StructTerm)(implicit executionContext: ExecutionContext): Boolean = synchronized {
    val term = belief.resolved
    val isNew = !held.contains(term)
    if (isNew) held = held :+ term
    isNew
  }

  override def retractOne(belief: StructTerm)(implicit executionContext: ExecutionContext): Boolean = synchronized {
    val index = held.indexWhere(matching(belief, _, Map()).isDefined)
    if (index >= 0) held = held.patch(index, Nil, 1)
    index >= 0
  }

  override def query(goal: StructTerm): QueryResult = {
    val results = bufferedQuery(goal)
    if (results.hasNext) results.next() else QueryResult(result = false, Map())
  }

  override def bufferedQuery(goal: StructTerm): Iterator[QueryResult] =
    solutions(goal, Map()).map(QueryResult(result = true, _))

  private def solutions(goal: GenericTerm, solution: Map[String, GenericTerm]): Iterator[Map[String, GenericTerm]] =
    goal.deref match {
      case StructTerm(",", Seq(first, second)) =>
        solutions(first, solution).flatMap(solutions(second, _))
      case StructTerm("between", Seq(low, high, variable)) =>
        val fresh = mutable.Map[String, VarTerm]()
        (copy(low, solution, fresh).getIntValue to copy(high, solution, fresh).getIntValue).iterator
          .flatMap(number => matching(variable, IntTerm(number), solution))
      case _ =>
        held.iterator.flatMap(matching(goal, _, solution))
    }

  /** The solution extended by the variables that goal binds when it unifies with belief. */
  private def matching(goal: GenericTerm, belief: GenericTerm, solution: Map[String, GenericTerm]): Option[Map[String, GenericTerm]] = {
    val fresh = mutable.Map[String, VarTerm]()
    if (copy(goal, solution, fresh).unify(belief)) Some(solution ++ fresh.map(entry => entry._1 -> entry._2.resolved))
    else None
  }

  /** goal with each variable replaced by its value in the solution or else by a fresh variable. */
  private def copy(goal: GenericTerm, solution: Map[String, GenericTerm], fresh: mutable.Map[String, VarTerm]): GenericTerm =
    goal.deref match {
      case VarTerm(name) => solution.getOrElse(name, fresh.getOrElseUpdate(name, VarTerm(name)))
      case StructTerm(functor, terms) => StructTerm(functor, terms.map(copy(_, solution, fresh)))
      case term => term
    }
}
