package net.quamemex.middleware.api

import akka.actor.ActorRef

// The messages of the groups, monitoring and runtime services. They cross the cluster and the
// cluster clients with Akka's default Java serialization.

case class Group(name: String)

case class Agent(name: String)

object Groups {
  case class Subscribe(group: Group, ref: ActorRef)
  case class Unsubscribe(group: Group, ref: ActorRef)
  case class Publish(group: Group, msg: String)
  case class SubscribeAck(subscribe: Subscribe)
  case object GetGroupList
  case class GroupList(groups: List[String])
}

object Monitoring {
  case class Register(name: String, ref: ActorRef)
  case class Watch(name: String, listener: ActorRef)
  case class Unwatch(name: String, listener: ActorRef)
  case class AgentFound(found: Boolean)
  case class AgentTerminated(name: String)
  case object GetAgentList
  case class AgentList(agents: List[Agent])
  case object GetNodeList
  case class NodeList(nodes: List[String])
}

object Runtime {
  // sent to every runtime
  case class Load(bundle: String)
  case object GetRuntimeList
  case class RuntimeList(runtimes: List[String])
  case class GetBundleList(runtime: String)
  case class GetRuntimeAgentList(runtime: String)
  // each runtime answers it with an Int
  case object GetAgentCount
}
