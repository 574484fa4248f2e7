/*
 * Keeps a set of cluster members that are up, adding each on MemberUp and dropping it on
 * MemberRemoved, and answers GetNodeList with their string forms. Unreachable members are only
 * logged and stay in the set.
 */
package net.quamemex.middleware.monitoring

import akka.actor.{Actor, ActorLogging}
import akka.cluster.{Cluster, Member}
import akka.cluster.ClusterEvent._
import net.quamemex.middleware.api.Monitoring.{NodeList, GetNodeList}

import scala.collection.mutable

class ClusterListener extends Actor with ActorLogging {
  val members = mutable.Set.empty[Member]
  val cluster = Cluster(context.system)

  // subscribe to cluster changes, re-subscribe when restart
  override def preStart(): Unit = cluster.subscribe(self, initialStateMode = InitialStateAsEvents,
    classOf[MemberEvent], classOf[UnreachableMember])

  override def postStop(): Unit = cluster unsubscribe self

  def receive = {
    case MemberUp(member) =>
      members += member
      log.info("Member is Up: {}", member.address)
    case UnreachableMember(member) =>
      log.info("Member detected as unreachable: {}", member)
    case MemberRemoved(member, previousStatus) =>
      members -= member
      log.info("Member is Removed: {} after {}", member.address, previousStatus)
    // Other member events, such as joining or leaving, fall here so they are not reported as
    // unhandled.
    case _: MemberEvent => // ignore
    case GetNodeList => sender() ! NodeList(members.map(_.toString).toList)
  }
}
