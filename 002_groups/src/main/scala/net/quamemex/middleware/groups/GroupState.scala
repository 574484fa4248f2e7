/*
 * Keeps a persistent map from group names to subscribed actor refs, rebuilt on restart by
 * replaying Add, Remove and RemoveRef events. Commands persist an event and then apply it through
 * updateState, the same path recovery uses. Subscribers are watched, so when one terminates it is
 * removed from every group. Whenever the map ends up empty, the journal is deleted up to the last
 * sequence number.
 */
package net.quamemex.middleware.groups

import akka.actor._
import akka.persistence.{ PersistentActor, RecoveryCompleted }
import net.quamemex.middleware.api.Group
import net.quamemex.middleware.api.Groups._

import scala.collection.mutable

// Persistence id taken from the actor's path, without the address part
trait DefaultId { this: PersistentActor ⇒
  def persistenceId: String = self.path.toStringWithoutAddress
}

object MapUtil {
  implicit class AdjustableMutableMap[K, V](val m: mutable.Map[K, V]) extends AnyVal {
    /**
     * Reads with m(key), so a missing key throws unless the map has a default value.
     */
    def adjust(key: K)(f: V ⇒ V) = m.update(key, f(m(key)))
  }
}

object GroupState {
  sealed trait Event
  case class Add(groupName: String, ref: ActorRef) extends Event
  case class Remove(groupName: String, ref: ActorRef) extends Event
  case class RemoveRef(ref: ActorRef) extends Event
}

class GroupState extends PersistentActor with DefaultId with ActorLogging {
  import GroupState._
  import MapUtil._

  /**
   * The default lets adjust work on an unknown group, e.g. Add("a", r) on an empty map yields "a"
   * -> Set(r).
   */
  var subscriptions = mutable.Map.empty[String, Set[ActorRef]].withDefaultValue(Set.empty)

  override def preStart(): Unit = {
    super.preStart()
    log info "GroupState started"
  }

  def updateState(evt: Event): Unit = {
    evt match {
      case Add(name, ref) ⇒
        subscriptions.adjust(name)(_ + ref)

      case Remove(name, ref) ⇒
        subscriptions.adjust(name)(_ - ref)
        // Empty groups are dropped so GetGroupList reports only groups with members.
        if (subscriptions(name).isEmpty) subscriptions remove name

      case RemoveRef(ref) ⇒
        // Iterates over a toList snapshot because the loop removes and updates entries of the same
        // map.
        for ((name, list) ← subscriptions.toList) {
          val (remaining, removed) = list.partition(_ != ref)
          if (remaining.isEmpty) {
            subscriptions remove name
          } else subscriptions(name) = remaining
        }
    }

    if (subscriptions.isEmpty) {
      // With no subscriptions, replaying no events rebuilds the same empty map, so the journal can
      // go.
      deleteMessages(lastSequenceNr);
      log info "no subscriptions - journal cleared"
    }
  }

  val receiveRecover: Receive = {
    case evt: Event ⇒ updateState(evt)
    // Watches are not persisted, so they are set up again after replay.
    case RecoveryCompleted ⇒ for ((_, list) ← subscriptions) list foreach (context watch _)
  }

  val receiveCommand: Receive = {
    case Subscribe(group: Group, ref) ⇒
      persist(Add(group.name, ref)) { evt ⇒
        updateState(evt)
        context watch ref
      }

    case Unsubscribe(group: Group, ref) ⇒
      persist(Remove(group.name, ref)) { evt ⇒
        updateState(evt)
        // A ref still in another group stays watched, so its termination still removes it there.
        if (!subscriptions.values.exists(_ contains ref)) context unwatch ref
      }

    case GetGroupList ⇒
      sender ! GroupList(subscriptions.keys.toList)

    case Terminated(ref) ⇒
      persist(RemoveRef(ref)) { evt ⇒
        updateState(evt)
      }

    case s ⇒ println("groupstate: " + s)
  }
}
