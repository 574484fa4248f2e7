package net.quamemex.middleware.server

import akka.actor.{ActorRef, ActorRefFactory}
import net.quamemex.middleware.util.ServerHandler
import de.hawhamburg.csti.messaging.protobuf.Middleware.MiddlewareMessage
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel._
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.sctp.SctpChannel
import io.netty.channel.sctp.nio.NioSctpServerChannel
import io.netty.handler.codec.protobuf.{ProtobufDecoder, ProtobufEncoder}
import io.netty.handler.codec.sctp.{SctpInboundByteStreamHandler, SctpMessageCompletionHandler, SctpOutboundByteStreamHandler}

/**
  * Netty SCTP server that passes the decoded protobuf messages to the Akka actors through a [[ServerHandler]].
  * The server is bound as soon as it is created.
  *
  * @param hostname     Allowed hostname to bind the server
  * @param port         Allowed port to bind
  * @param actorFactory Akka related factory actor Object
  * @param reg          Reference to the Actor in charged to handle the client registration
  */
private[middleware] class SCTPServer(hostname: String,
                                  port: Int,
                                  actorFactory: ActorRefFactory,
                                  reg: ActorRef) extends Server {

  /**
   * A single boss thread accepts SCTP associations. The worker group takes Netty's default thread
   * count and serves the I/O of every accepted channel.
   */
  private val bossGroup: EventLoopGroup = new NioEventLoopGroup(1)
  private val workerGroup: EventLoopGroup = new NioEventLoopGroup()

  // This must stay below the two group vals. Scala initialises fields in order, so calling it
  // earlier would hand null groups to the bootstrap.
  connect()

  private def connect(): Unit = {
    val b: ServerBootstrap = new ServerBootstrap()
    b.group(bossGroup, workerGroup)
      .channel(classOf[NioSctpServerChannel])
      .option(ChannelOption.SO_BACKLOG, Integer.valueOf(100))
      .childHandler(new ChannelInitializer[SctpChannel]() {
        override def initChannel(ch: SctpChannel): Unit = {
          // Inbound, fragments are reassembled into whole SCTP messages before the byte-stream
          // handler unwraps them for ProtobufDecoder. Outbound, ProtobufEncoder runs before the
          // stream handler wraps the bytes with protocol id 0 and stream id 0.
          ch.pipeline().addLast(
            new SctpMessageCompletionHandler(),
            new SctpInboundByteStreamHandler(0, 0), new ProtobufDecoder(MiddlewareMessage.getDefaultInstance),
            new SctpOutboundByteStreamHandler(0, 0), new ProtobufEncoder(),
            new ServerHandler(actorFactory, reg))
        }
      })
    // Binding is asynchronous and its future is not awaited, so the constructor returns before the
    // socket is listening.
    b.bind(hostname, port)
  }

  override def shutdown(): Unit = {
    bossGroup.shutdownGracefully()
    workerGroup.shutdownGracefully()
  }
}
