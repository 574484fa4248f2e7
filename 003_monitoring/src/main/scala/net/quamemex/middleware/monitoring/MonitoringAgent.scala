/*
 * Keeps a registry of named agents and of the listeners watching each name, and tells those
 * listeners when a registered agent's actor terminates. Node listing is passed to a child
 * ClusterListener, and forward makes its reply go straight to the original asker.
 */
package net.quamemex.middleware.monitoring

import akka.actor.{Props, Actor, ActorLogging, ActorRef, Terminated}
import net.quamemex.middleware.api.Agent
import net.quamemex.middleware.api.Monitoring._

class MonitoringAgent extends Actor with ActorLogging {
  val clusterListener = context.actorOf(Props[ClusterListener])

  var agents: Map[String, ActorRef] = Map.empty
  /**
   * The empty-list default lets lookups and prepends work for names that were never watched.
   */
  var listeners: Map[String, List[ActorRef]] = Map.empty withDefaultValue List.empty

  def receive = {
    case Register(name, ref) =>
      agents += name -> ref
      context watch ref
      log.info(s"new agent registered: $name - $ref")

    case Watch(name, listener) =>
      val success = if (agents.contains(name)) {
        listeners = listeners.updated(name, listener :: listeners(name))
        true
      } else false
      sender ! AgentFound(success)

    case Unwatch(name, listener) =>
      listeners = listeners.updated(name, listeners(name).filter(_ != listener))

    case Terminated(ref) =>
      // Several names may map to the same ref, so every matching entry is removed and each of
      // those names notifies its own listeners.
      val (terminated, remaining) = agents.partition(_._2 == ref)
      agents = remaining
      terminated.foreach{
        case (name, _) => listeners(name).foreach(_ ! AgentTerminated(name))
      }

    case GetAgentList => sender ! AgentList(agents.keys.map(Agent).toList)

    case GetNodeList => clusterListener forward GetNodeList
  }
}
