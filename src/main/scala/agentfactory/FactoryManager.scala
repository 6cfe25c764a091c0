/*
 * Builds an agent from a file: Translator emits Scala source, which FactoryCompiler compiles at
 * runtime into an IAgent.
 */
package agentfactory

import infrastructure.IAgent
import translation.Translator

object FactoryManager {

  def create(file:String,name:String):IAgent = {
    // the following is done: translate, create

    println("transpiling file %s ...".format(file))
    val translator = new Translator()
    val code = translator.translate(file,name)

    println("creating agent %s ...".format(name))
    // name must be the class that the translated code declares, because the compiled expression
    // instantiates that class by name.
    FactoryCompiler.createFactory(code,name)
  }

}
