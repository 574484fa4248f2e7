/*
 * Connects one client connection to cluster pub-sub. Subscribe requests create one child actor per
 * group and send it to reg, and publishes go out through the DistributedPubSub mediator. Strings
 * relayed back by the children are wrapped as protobuf PUBLISH messages and passed to send.
 */
package net.quamemex.middleware.util

import akka.actor.{ActorRef, Actor}
import akka.contrib.pattern.DistributedPubSubExtension
import de.hawhamburg.csti.messaging.protobuf.Middleware

import scala.collection.mutable

private[middleware] class ActorHandler(reg: ActorRef, send: (Middleware.MiddlewareMessage) => Unit) extends Actor {
  val mediator = DistributedPubSubExtension(context.system).mediator

  /**
   * Keyed by group name and holds at most one child per group, so a repeated Subscribe for the
   * same name does nothing and an Unsubscribe for an unknown name is ignored.
   */
  val groupActors = mutable.Map[String, ActorRef]()

  import net.quamemex.middleware.api.Groups._
  import akka.contrib.pattern.DistributedPubSubMediator.{ Publish => DPublish }

  def receive = {
    case Subscribe(group, _) =>
      if (!groupActors.contains(group.name)) {
        // Created as a child so that GroupActor's context.parent is this actor and its forwarded
        // pairs come back here.
        val ref = context.actorOf(akka.actor.Props(classOf[GroupActor], group.name))
        groupActors += (group.name -> ref)

        reg ! Subscribe(group, ref)
      }
    case Unsubscribe(group, _) =>
      groupActors.remove(group.name) match {
        case Some(ref) =>
          reg ! Unsubscribe(group, ref)
          context.stop(ref)
        case None =>
      }


    case Publish(group, msg) =>
      // The topic is the group name with /user/groups/ in front, so group chat publishes on
      // /user/groups/chat.
      mediator ! DPublish("/user/groups/" + group.name, msg)

    case SubscribeAck(_) =>

    // messages forwarded by a GroupActor are sent to the client as JSON publish messages
    case (group:String, msg:String) =>
      // For example, ("chat", "hi") becomes a JSON-format Publish for group chat whose payload is
      // the UTF-8 bytes of hi, inside a PUBLISH-typed envelope.
      val publishMessage = Middleware.Publish.newBuilder()
        .setFormat(Middleware.Publish.Format.JSON)
        .setGroup(group)
        .setMsg(com.google.protobuf.ByteString.copyFromUtf8(msg))
        .build()
      val pmsg = Middleware.MiddlewareMessage.newBuilder().
        setType(Middleware.MiddlewareMessage.Type.PUBLISH).
        setPublish(publishMessage).build
      send(pmsg)

    case other =>
      println("actor handler unknown msg: " + other)
  }
}
