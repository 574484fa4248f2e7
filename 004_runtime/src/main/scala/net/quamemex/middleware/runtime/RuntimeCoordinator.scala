/*
 * Keeps a registry of activator actors, keyed by actor path, in step with a round-robin router,
 * and drops each one when death watch reports it terminated. Load messages are broadcast to every
 * activator, and bundle or agent list queries go to one named activator. Agent counts are summed
 * across all activators, and other messages go to one activator in turn.
 */
package net.quamemex.middleware.runtime

import akka.actor._
import akka.pattern.ask
import akka.routing.{Broadcast, Router, RoundRobinRoutingLogic}
import akka.util.Timeout
import net.quamemex.middleware.api.Runtime
import scala.concurrent.Future
import scala.concurrent.duration._

class RuntimeCoordinator extends Actor with ActorLogging {
  import Runtime._
  import context.dispatcher

  var runtimes = Map.empty[String, ActorRef]

  var router = Router(RoundRobinRoutingLogic())

  var persistent = null

  var agents = null

  implicit val timeout: Timeout = 5.seconds

  override def preStart(): Unit = {
    log.info("RuntimeCoordinator started")
  }

  def receive = {
    // Map, router and watch are all set here so that the Terminated case can undo each of them.
    case ("register-activator", ref: ActorRef) =>
      log.info("activator registered {}", ref)
      val name = ref.path.toString
      runtimes = runtimes + (name -> ref)
      router = router.addRoutee(ref)
      context watch ref
      ref ! "registered"

    case Terminated(ref) =>
      log.info("activator terminated {}", ref)
      runtimes = runtimes filter {case (name, a) => a != ref}
      router = router.removeRoutee(ref)

    case msg: Load =>
      router.route(Broadcast(msg), sender())

    case GetRuntimeList =>
      sender ! RuntimeList(runtimes.keys.toList)

    // An unknown runtime name is only logged, and the sender gets no reply.
    case msg @ GetBundleList(runtime) =>
      runtimes.get(runtime) match {
        case Some(ref) => ref forward msg
        case None => log.warning(s"runtime $runtime not found")
      }

    case msg @ GetRuntimeAgentList(runtime) =>
      runtimes.get(runtime) match {
        case Some(ref) => ref forward msg
        case None => log.warning(s"runtime $runtime not found")
      }

    case GetAgentCount =>
      // Kept in a val because sender() is not valid inside the later future callback.
      val from = sender()

      val answers =
        runtimes.values map {
          ref =>
            (ref ? GetAgentCount).mapTo[Int]
        }

      // sum the counts of all runtimes and reply to the original sender
      Future.sequence(answers).map(_.sum) foreach { count =>
        from ! count
      }

    case msg: Any =>
      router.route(msg, sender())
  }
}
