// Stand-in for a runtime, an outside program that registers with the middleware's runtime service
// and answers its requests. The arguments are the names of its agents.
package stub.runtime

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import akka.contrib.pattern.ClusterClient
import net.quamemex.middleware.api.Runtime._

class StubRuntime(agents: List[String], client: ActorRef) extends Actor {
  var bundles = List.empty[String]

  override def preStart(): Unit =
    client ! ClusterClient.Send("/user/middleware/runtime", ("register-activator", self), localAffinity = false)

  def receive = {
    case Load(bundle) => bundles = bundles :+ bundle
    case GetBundleList(_) => sender ! bundles
    case GetRuntimeAgentList(_) => sender ! agents
    case GetAgentCount => sender ! agents.size
    case msg => println(msg)
  }
}

object Main extends App {
  val system = ActorSystem("Runtime")
  val receptionist = system.actorSelection(system.settings.config.getString("runtime.receptionist"))
  val client = system.actorOf(ClusterClient.props(Set(receptionist)), "client")
  system.actorOf(Props(classOf[StubRuntime], args.toList, client), "runtime")
}
