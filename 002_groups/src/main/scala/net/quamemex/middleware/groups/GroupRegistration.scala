/*
 * Relays group membership commands to a cluster-singleton state actor and to the distributed
 * pub-sub mediator, using one topic per group name. When the mediator confirms a subscription, the
 * subscriber gets an acknowledgement in this package's own terms.
 */
package net.quamemex.middleware.groups

import akka.actor.Actor
import akka.contrib.pattern.ClusterSingletonProxy
import akka.contrib.pattern.DistributedPubSubExtension
import akka.contrib.pattern.DistributedPubSubMediator
import net.quamemex.middleware.api.Group
import net.quamemex.middleware.api.Groups._

class GroupRegistration extends Actor {
  /**
   * The proxy delivers to the singleton on whichever node hosts it; a role of None allows any
   * node.
   */
  val state = context.system.actorOf(ClusterSingletonProxy.props(singletonPath = "/user/middleware/group-state-singleton/group-state", role = None), name = "group-state-proxy")
  val mediator: akka.actor.ActorRef = DistributedPubSubExtension(context.system).mediator

  def receive = {
    case cmd@Subscribe(Group(name), ref) => {
      state ! cmd
      mediator ! DistributedPubSubMediator.Subscribe(s"/user/groups/$name", ref)
    }
    case DistributedPubSubMediator.SubscribeAck(DistributedPubSubMediator.Subscribe(topic, _, ref)) => {
      // The group name is recovered from the topic, so "/user/groups/chat" yields "chat".
      val name = topic.stripPrefix("/user/groups/")
      ref ! SubscribeAck(Subscribe(Group(name), ref))
    }
    case cmd@Unsubscribe(Group(name), ref) => {
      state ! cmd
      mediator ! DistributedPubSubMediator.Unsubscribe(s"/user/groups/$name", ref)
    }
    case msg@GetGroupList => {
      // Forward keeps the original sender, so the state's reply goes to the requester.
      state forward msg
    }
    case msg => {
      // Any other message is only printed.
      println(s"reg: $msg")
    }
  }
}
