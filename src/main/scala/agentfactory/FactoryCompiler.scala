package agentfactory

import infrastructure.IAgent

import scala.tools.reflect.ToolBox

object FactoryCompiler {

  /**
   * code must declare a class called name with a no-argument constructor and an agentBuilder
   * member; a result that is not an IAgent throws ClassCastException.
   */
  def createFactory(code:String,name:String):IAgent = {
    // obtain a compiler toolbox
    val tb = scala.reflect.runtime.universe.runtimeMirror(getClass.getClassLoader).mkToolBox()

    // parse code to get an abstract syntax tree
    // to do so we embed the string containing the code
    // after the needed imports and follow it with an expression creating the agent
    // then strip away the margin (up to the |) to get the normal string
    val tree = tb.parse(
      """
         | import infrastructure.IntentionalAgentFactory
         | import infrastructure.IAgent
         |
         | %s
         |
         | new %s().agentBuilder
         |
    """.format(code,name).stripMargin)

    // compile the code (internally done by the compiler) and casting
    return tb.compile(tree).apply().asInstanceOf[IAgent]
  }

}
