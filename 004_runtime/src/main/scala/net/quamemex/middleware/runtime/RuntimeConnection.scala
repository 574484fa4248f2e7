/*
 * Forwards every message, with its original sender kept, to the runtime coordinator singleton
 * through a cluster singleton proxy created when this actor is constructed.
 */
package net.quamemex.middleware.runtime

import akka.actor.{Actor, ActorLogging}
import akka.contrib.pattern.ClusterSingletonProxy

class RuntimeConnection extends Actor with ActorLogging {
  val coordinator = context.system.actorOf(ClusterSingletonProxy.props(singletonPath = "/user/middleware/runtime-coordinator-singleton/runtime-coordinator", role = None),
    name = "runtime-coordinator-proxy")

  def receive = {
    case msg: Any => coordinator forward msg
  }
}
