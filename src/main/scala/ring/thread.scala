/*
 * Builds the ring's thread agents. Each agent holds the belief agents(16), reports ready to the
 * MAS and, on StartMessage, runs its initial goals through an initiator Intention before it
 * switches to normal_behavior. There, GoalParser turns a token(V) goal from another agent into a
 * SubGoalMessage, which the agent sends to itself and routes to a pool of eight Intention actors.
 * Those actors run adopt_achievement_token_1, which reads the ring size W from the belief base and
 * either tells master1 done when V is 0 or passes token(V-1) to the next thread. Every Intention
 * of an agent shares that agent's belief base through one ExecutionContext.
 */
package ring

import akka.actor.typed.scaladsl.{AskPattern, Behaviors, Routers}
import akka.actor.typed.{ActorRef, Behavior, SupervisorStrategy}
import akka.util.Timeout
import bb.expstyla.exp.{IntTerm, StringTerm, StructTerm, VarMap}
import bb.{IBeliefBaseFactory, StylaBeliefBaseFactory}
import infrastructure.{AkkaMessageSource, AskMessage, BeliefMessage, DummyMessageSource, ExecutionContext, GoalMessage, IAgent, IAgentGoalParser, IGoal, IMessage, IMessageSource, ISubGoalMessage, IYellowPages, InitEndMessage, IntentionDoneMessage, IntentionErrorMessage, IntentionalAgentFactory, NoApplicablePlanMessage, NoPlanMessage, Parameters, PrimitiveAction, ReadyMessage, StartMessage, SubGoalMessage, UnBeliefMessage}
import std.{AgentCommunicationLayer, DefaultCommunications}

import scala.concurrent.duration._

/**
 * coms sends the plan's goals to other agents, and beliefBaseFactory gives each started agent its
 * own belief base.
 */
class thread(coms: AgentCommunicationLayer = new DefaultCommunications(), beliefBaseFactory: IBeliefBaseFactory = new StylaBeliefBaseFactory()) extends IntentionalAgentFactory {

  object Intention {

    def apply(p_executionContext: ExecutionContext): Behavior[ISubGoalMessage] = Behaviors.setup[ISubGoalMessage] {
      context =>
        Behaviors.receive { (context, message) =>
          // The copy points agent at this Intention actor and src at the message's sender, so that
          // replies and the Source variable name them.
          implicit val executionContext = p_executionContext.copy(agent = context, src = message.source)
          message match {
            case goal_message: SubGoalMessage => {
              goal_message.goal match {
                // The backticks make this compare against the object itself instead of binding a
                // new name.
                case `adopt_achievement_token_1` => adopt_achievement_token_1.execute(message.params)
                case _ => context.log.error("This actor can not handle goal of type {}", message.goal)
              }
              // Once the goal is handled, its source learns that the goal is done, whether the
              // plan ran or failed to apply.
              goal_message.p_src match {
                case AkkaMessageSource(src) => {
                  src ! IntentionDoneMessage(AkkaMessageSource(executionContext.agent.self))
                }
                case _: DummyMessageSource => {
                  context.log.error("Intention Done!")
                }
              }
              Behaviors.same[ISubGoalMessage]
            }
            case InitEndMessage(_) => {
              // The initiator gets this after the initial goals, so it stops here.
              Behaviors.stopped
            }
          }
        }
    }
  }

  object GoalParser extends IAgentGoalParser {
    override def create_goal_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      // For example, token(5) yields Parameters(List(IntTerm(5))), and any other functor or arity
      // yields None.
      if (t.matchOnlyFunctorAndArity("token", 1)) {
        val args = new Parameters(t.terms.toList)
        return Option(SubGoalMessage(adopt_achievement_token_1, args, ref))
      }
      return Option.empty
    }

    /**
     * Always empty: the name belief from master is kept and starts no plan.
     */
    override def create_belief_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      return Option.empty
    }

    /**
     * Always empty, so normal_behavior answers every AskMessage with NoPlanMessage.
     */
    override def create_test_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      return Option.empty
    }

    /**
     * Always empty, so a retracted belief starts no plan.
     */
    override def create_unbelief_message(t: StructTerm, ref: IMessageSource)(implicit executionContext: ExecutionContext): Option[SubGoalMessage] = {
      return Option.empty
    }
  }

  object adopt_achievement_token_1 extends IGoal {
    def execute(params: Parameters)(implicit executionContext: ExecutionContext): Unit = {
      // Self, Source and Parent are bound to names, and the block below clears and binds them
      // again before it adds the token's value as V.
      var vars = new VarMap()

      vars("Self").bind_to(StringTerm(executionContext.name))
      vars("Source").bind_to(StringTerm(executionContext.src.name))
      vars("Parent").bind_to(StringTerm(executionContext.parent.name))

      { // BLOCK FOR A BETTER VIEW
        vars.clear()
        vars("Self").bind_to(StringTerm(executionContext.name))
        vars("Source").bind_to(StringTerm(executionContext.src.name))
        vars("Parent").bind_to(StringTerm(executionContext.parent.name))
        vars += ("V" -> params.l_params(0))
        // vars("W") is a new unbound variable, and the query matches copies of the goal. W is
        // bound only through the bindings loop below, so with the belief agents(16) it becomes
        // IntTerm(16).
        val r0 = executionContext.beliefBase.query(StructTerm("agents", Seq(vars("W"))))
        if (r0.result) {
          r0.bindings.foreach(kv_pair => {
            vars(kv_pair._1).bind_to(kv_pair._2)
          })
          plan0(vars)
        } else {
          // Without an agents belief the plan cannot apply, and the source of the goal is told so.
          executionContext.src.asInstanceOf[AkkaMessageSource].address ! IntentionErrorMessage(NoApplicablePlanMessage(), AkkaMessageSource(executionContext.agent.self))
        }
      }
    }

    /**
     * V and W must be bound first. For example, with W = 16, thread3 given token(5) sends token(4)
     * to thread4, and thread16 sends it to thread1.
     */
    def plan0(vars: VarMap)(implicit executionContext: ExecutionContext): Unit = {
      // token(0) ends this token's round; any other is passed on, one less, to the next thread of
      // the ring: threadI hands it to threadI+1, and the last of the W threads to thread1.
      if ((vars("V") == IntTerm(0)).holds) {
        PrimitiveAction.execute(PrimitiveAction.Parameters(() => coms.achieve("master1", StructTerm("done", Seq()))))
      } else {
        // The agent's own number comes from its name, so thread7 gives 7, and a name without a
        // number after "thread" fails toInt.
        vars += ("I" -> IntTerm(executionContext.name.stripPrefix("thread").toInt))
        if ((vars("I") == vars("W")).holds) {
          vars += ("N" -> IntTerm(1))
        } else {
          // Both sides are IntTerms, so the sum stays an IntTerm: I = 3 gives N = 4.
          vars += ("N" -> (vars("I") + IntTerm(1)))
        }
        // Adding N to StringTerm("thread") appends N's text, so N = 4 names thread4.
        PrimitiveAction.execute(PrimitiveAction.Parameters(() => coms.achieve(std.converters.Term2String(StringTerm("thread") + vars("N")), StructTerm("token", Seq(vars("V") - IntTerm(1))))))
      }
    }
  }


  class Agent() extends IAgent {
    var vars: VarMap = new VarMap()
    override def agent_type: String = "thread"
    def initGoals()(implicit executionContext: ExecutionContext): List[StructTerm] = List()
    /**
     * The belief holds the ring's size, which the plan reads as W. It has to equal the number of
     * thread agents started, or the token goes to a missing name or wraps too early.
     */
    def initBeliefs()(implicit executionContext: ExecutionContext): List[StructTerm] = List(StructTerm("agents", Seq(IntTerm(16))))
    def planApplicabilities()(implicit executionContext: ExecutionContext): List[StructTerm] = List()

    def apply(name: String, yellowPages: IYellowPages, MAS: ActorRef[IMessage], parent: IMessageSource): Behavior[IMessage] =
      Behaviors.setup { context =>
        implicit val executionContext: ExecutionContext = ExecutionContext(
          name = name,
          agentType = agent_type,
          agent = context,
          yellowPages = yellowPages,
          beliefBase = beliefBaseFactory(),
          logger = context.log,
          goalParser = GoalParser,
          parent = parent
        )
        // The beliefs go in before the MAS is told the agent is ready, so they exist before any
        // goal can arrive.
        executionContext.beliefBase.assert(initBeliefs())
        executionContext.beliefBase.assert(planApplicabilities())
        val initiator = context.spawn(Intention(executionContext), "initiator")

        // The MAS sends StartMessage only after every agent of the same request has reported
        // ready.
        MAS ! ReadyMessage(context.self)
        Behaviors.receive { (context, message) =>
          message match {
            case StartMessage() => {
              // To wait for the end of the intention which is running init
              // which is running now we use the ask pattern with a huge timeout
              implicit val timeout: Timeout = 99999.seconds
              val scheduler = context.system.scheduler

              // Initial goals run one at a time, because each ask is awaited, and this blocks the
              // agent actor until its Intention replies. Here initGoals is empty, so the loop does
              // nothing.
              for (struct <- initGoals()(executionContext)) {
                val result: scala.concurrent.Future[IMessage] = AskPattern.Askable(initiator).ask { ref: ActorRef[IMessage] =>
                  // The ask's reply address becomes the goal's source, so the Intention's
                  // IntentionDoneMessage completes the future.
                  GoalParser.create_goal_message(struct, AkkaMessageSource(ref)).getOrElse({
                    throw new RuntimeException("No plan for initial goal " + struct)
                  })
                }(timeout, scheduler)
                import scala.concurrent.Await
                // Blocking call to wait for the result
                val res = Await.result(result, timeout.duration)
                res match {
                  case IntentionDoneMessage(src) => {}
                  case _ => throw new RuntimeException("Issue with initial goal " + struct)
                }
              }

              initiator ! InitEndMessage(context.self)
              // The agent switches here and only now creates its Intention pool.
              normal_behavior(MAS)(executionContext)
            }
          }
        }
      }

    def normal_behavior(MAS: ActorRef[IMessage])(implicit executionContext: ExecutionContext): Behavior[IMessage] =
      Behaviors.setup { context =>
        // Up to eight goals run at once on one shared belief base, and a worker that throws an
        // Exception is restarted.
        val pool = Routers.pool(poolSize = 8)(
          // make sure the workers are restarted if they fail
          Behaviors.supervise(Intention(executionContext)).onFailure[Exception](SupervisorStrategy.restart))
        val router = context.spawn(pool, "intention-pool")
        Behaviors.receive { (context, message) =>
          message match {
            case IntentionDoneMessage(s) => {
              context.log.debug("%s: an intention was done by %s".format(executionContext.name, s))
            }
            case IntentionErrorMessage(c, s) => {
              context.log.debug("%s: an intention was done by %s: %s".format(executionContext.name, s, c))
            }
            // Parsed goals come back through this case, so every plan runs in the pool and none
            // runs in the agent actor.
            case goal_message: SubGoalMessage => {
              router ! goal_message
            }
            case GoalMessage(content, ref) => {
              content match {
                case s: StructTerm => {
                  val subGoal = GoalParser.create_goal_message(s, ref)
                  if (subGoal.isDefined) {
                    context.self ! subGoal.get
                  } else {
                    // With no plan, the error goes to the sender, and for messages from
                    // DefaultCommunications that is the sending agent itself.
                    ref.asInstanceOf[AkkaMessageSource].src ! IntentionErrorMessage(NoPlanMessage(), AkkaMessageSource(executionContext.agent.self)) // Send back to the intention that there is no plan for that
                  }
                }
              }
            }
            case AskMessage(content, ref) => {
              content match {
                case s: StructTerm => {
                  val subGoal = GoalParser.create_test_message(s, ref)

                  if (subGoal.isDefined) {
                    context.self ! subGoal.get
                  } else {
                    ref.asInstanceOf[AkkaMessageSource].src ! IntentionErrorMessage(NoPlanMessage(), AkkaMessageSource(executionContext.agent.self)) // Send back to the intention that there is no plan for that
                  }
                }
              }
            }
            case BeliefMessage(content, ref) => {
              content match {
                case s: StructTerm => {
                  // A belief already held is not added again and starts nothing.
                  // create_belief_message gives no plan either way.
                  if (executionContext.beliefBase.assertOne(s)) {
                    val subGoal = GoalParser.create_belief_message(s, ref)

                    if (subGoal.isDefined) {
                      context.self ! subGoal.get
                    }
                  }
                }
              }
            }
            case UnBeliefMessage(content, ref) => {
              content match {
                case s: StructTerm => {
                  // Only a retraction that removed a held belief asks for a plan, and none is
                  // given.
                  if (executionContext.beliefBase.retractOne(s)) {
                    val subGoal = GoalParser.create_unbelief_message(s, ref)

                    if (subGoal.isDefined) {
                      context.self ! subGoal.get
                    }
                  }
                }
              }
            }
          }
          Behaviors.same
        }

      }

  }

  /**
   * Each Agent built here gets a fresh belief base from beliefBaseFactory every time its apply
   * runs.
   */
  override def agentBuilder: Agent = new Agent
}
