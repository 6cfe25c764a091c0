package bb

import bb.expstyla.exp.{GenericTerm, StructTerm}
import infrastructure.ExecutionContext

/**
 * One solution of a query: whether it holds, and the value of each variable it bound.
 */
case class QueryResult(result: Boolean, bindings: Map[String, GenericTerm])

trait IBeliefBase {
  def assert(beliefs: List[StructTerm])(implicit executionContext: ExecutionContext): Unit

  /** True only when belief was not held yet. */
  def assertOne(belief: StructTerm)(implicit executionContext: ExecutionContext): Boolean

  /** True only when a held belief was removed. */
  def retractOne(belief: StructTerm)(implicit executionContext: ExecutionContext): Boolean

  /** The first solution of goal. */
  def query(goal: StructTerm): QueryResult

  /** Every solution of goal, in order. */
  def bufferedQuery(goal: StructTerm): Iterator[QueryResult]
}

trait IBeliefBaseFactory {
  def apply(): IBeliefBase
}
