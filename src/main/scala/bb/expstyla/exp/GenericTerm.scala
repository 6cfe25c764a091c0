package bb.expstyla.exp

/**
 * A logic term. Every operation reads a bound variable as the term it is bound to.
 */
abstract class GenericTerm {

  /** This term, or for a bound variable the term at the end of its bindings. */
  def deref: GenericTerm = this

  def bind_to(term: GenericTerm): Unit = unify(term)

  /** Binds unbound variables on either side; structures unify by functor, arity and arguments. */
  def unify(other: GenericTerm): Boolean = (deref, other.deref) match {
    case (variable: VarTerm, term) =>
      if (variable ne term) variable.bind_to(term)
      true
    case (term, variable: VarTerm) =>
      variable.bind_to(term)
      true
    case (StructTerm(functor, terms), StructTerm(otherFunctor, otherTerms)) =>
      functor == otherFunctor && terms.size == otherTerms.size &&
        terms.zip(otherTerms).forall(pair => pair._1.unify(pair._2))
    case (term, otherTerm) => term.equals(otherTerm)
  }

  /** A copy in which every bound variable is replaced by its value. */
  def resolved: GenericTerm = deref match {
    case StructTerm(functor, terms) => StructTerm(functor, terms.map(_.resolved))
    case term => term
  }

  def +(other: GenericTerm): GenericTerm = deref match {
    case StringTerm(text) => StringTerm(text + other)
    case _ => arithmetic(other, _ + _, _ + _)
  }

  def -(other: GenericTerm): GenericTerm = arithmetic(other, _ - _, _ - _)

  def *(other: GenericTerm): GenericTerm = arithmetic(other, _ * _, _ * _)

  def /(other: GenericTerm): GenericTerm = DoubleTerm(getDoubleValue / other.getDoubleValue)

  def ==(other: GenericTerm): BooleanTerm = BooleanTerm(resolved.equals(other.resolved))

  def getIntValue: Int = getDoubleValue.toInt

  def getDoubleValue: Double = deref match {
    case IntTerm(number) => number
    case DoubleTerm(number) => number
  }

  private def arithmetic(other: GenericTerm, onInts: (Int, Int) => Int, onDoubles: (Double, Double) => Double): GenericTerm =
    (deref, other.deref) match {
      case (IntTerm(number), IntTerm(otherNumber)) => IntTerm(onInts(number, otherNumber))
      case _ => DoubleTerm(onDoubles(getDoubleValue, other.getDoubleValue))
    }
}

case class IntTerm(number: Int) extends GenericTerm {
  override def toString: String = number.toString
}

case class DoubleTerm(number: Double) extends GenericTerm {
  override def toString: String = number.toString
}

case class StringTerm(text: String) extends GenericTerm {
  override def toString: String = text
}

/** What == gives: holds says whether both sides are equal. */
case class BooleanTerm(holds: Boolean) extends GenericTerm

case class StructTerm(functor: String, terms: Seq[GenericTerm]) extends GenericTerm {
  def matchOnlyFunctorAndArity(functor: String, arity: Int): Boolean =
    this.functor == functor && terms.size == arity

  override def toString: String = if (terms.isEmpty) functor else functor + terms.mkString("(", ",", ")")
}

case class VarTerm(name: String) extends GenericTerm {
  private var binding: GenericTerm = null

  override def deref: GenericTerm = if (binding eq null) this else binding.deref

  override def bind_to(term: GenericTerm): Unit = binding = term

  override def toString: String = if (binding eq null) name else binding.toString
}
