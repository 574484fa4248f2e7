/*
 * Netty inbound handler for one connection's protobuf MiddlewareMessages. It turns PUBLISH,
 * SUBSCRIBE and UNSUBSCRIBE into Groups messages for its own ActorHandler and gives that actor a
 * send callback that writes replies back on the channel. The channel context is stored on
 * activation. On deactivation the context is cleared and the actor is stopped.
 */
package net.quamemex.middleware.util

import akka.actor.{Props, ActorRef, ActorRefFactory}
import de.hawhamburg.csti.messaging.protobuf.Middleware
import io.netty.channel.{ChannelHandlerContext, SimpleChannelInboundHandler}

private[middleware] class ServerHandler(actorFactory: ActorRefFactory, reg: ActorRef) extends SimpleChannelInboundHandler[Middleware.MiddlewareMessage] {

  /**
   * Created once per handler instance. The closure calls this handler's send, so outgoing messages
   * reach the client only while context is set.
   */
  val handler = actorFactory.actorOf(Props(classOf[ActorHandler], reg, (msg: Middleware.MiddlewareMessage) => send(msg)))

  private var context: Option[ChannelHandlerContext] = None

  import net.quamemex.middleware.api.Groups._
  import net.quamemex.middleware.api.Group


  override def channelActive(ctx: ChannelHandlerContext): Unit = {
    context = Some(ctx)
  }

  override def channelRead0(ctx: ChannelHandlerContext, msg: Middleware.MiddlewareMessage): Unit = {
    msg.getType match {

      // REGISTER messages are accepted and ignored.
      case Middleware.MiddlewareMessage.Type.REGISTER =>

      case Middleware.MiddlewareMessage.Type.PUBLISH =>
        val m = msg.getPublish()
        // The payload bytes are decoded as UTF-8 before they are forwarded.
        handler ! Publish(Group(m.getGroup), new String(m.getMsg().toByteArray(),"utf-8"))

      case Middleware.MiddlewareMessage.Type.SUBSCRIBE =>
        val m = msg.getSubscribe
        // noSender fills the ref slot because ActorHandler creates the group actor itself.
        handler ! Subscribe(Group(m.getGroup), ActorRef.noSender)

      case Middleware.MiddlewareMessage.Type.UNSUBSCRIBE =>
        val m = msg.getUnsubscribe
        handler ! Unsubscribe(Group(m.getGroup), ActorRef.noSender)
    }
  }

  override def channelInactive(ctx: ChannelHandlerContext): Unit = {
    actorFactory.stop(handler)
    context = None
  }

  override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
    cause.printStackTrace()
    ctx.close()
  }

  /**
   * Messages that arrive before channelActive or after channelInactive are not written; a console
   * line is printed instead.
   */
  def send(msg: Middleware.MiddlewareMessage) {
    context match {
      case Some(ctx) => ctx.writeAndFlush(msg)
      case None => println("error, no context")
    }
  }
}
