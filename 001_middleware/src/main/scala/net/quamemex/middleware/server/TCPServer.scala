package net.quamemex.middleware.server

import akka.actor.{ActorRef, ActorRefFactory}
import net.quamemex.middleware.util.ServerHandler
import de.hawhamburg.csti.messaging.protobuf.Middleware.MiddlewareMessage
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel._
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.protobuf.{ProtobufDecoder, ProtobufEncoder, ProtobufVarint32FrameDecoder, ProtobufVarint32LengthFieldPrepender}

/**
  * Netty TCP server that passes the length-prefixed protobuf messages to the Akka actors through a [[ServerHandler]].
  * The server is bound as soon as it is created.
  *
  * @param hostname     Allowed hostname to bind the server
  * @param port         Allowed port to bind
  * @param actorFactory Akka related factory actor Object
  * @param reg          Reference to the Actor in charged to handle the client registration
  */
private[middleware] class TCPServer(hostname: String,
                                    port: Int,
                                    actorFactory: ActorRefFactory,
                                    reg: ActorRef) extends Server {

  /**
   * A single boss thread accepts connections. The default-sized worker group serves all accepted
   * channels.
   */
  private val bossGroup: EventLoopGroup = new NioEventLoopGroup(1)
  private val workerGroup: EventLoopGroup = new NioEventLoopGroup()

  // This must stay below the group vals, which are initialised in declaration order.
  connect()

  private def connect(): Unit = {
    val b: ServerBootstrap = new ServerBootstrap()
    b.group(bossGroup, workerGroup)
      .channel(classOf[NioServerSocketChannel])
      .option(ChannelOption.SO_BACKLOG, Integer.valueOf(100))
      .childHandler(new ChannelInitializer[SocketChannel]() {
        override def initChannel(ch: SocketChannel): Unit = {
          // Inbound, the stream is split on the varint32 length prefix before each frame is parsed
          // as a MiddlewareMessage. Outbound, handlers run tail to head, so the encoder serialises
          // first and the prepender then adds the length. A 300-byte message gets a 2-byte prefix
          // because 300 exceeds 127.
          ch.pipeline().addLast(
            new ProtobufVarint32FrameDecoder(),
            new ProtobufDecoder(MiddlewareMessage.getDefaultInstance),
            new ProtobufVarint32LengthFieldPrepender(),
            new ProtobufEncoder(),
            new ServerHandler(actorFactory, reg))
        }
      })
    // Binding is asynchronous, so the constructor returns before the port is open.
    b.bind(hostname, port)
  }

  override def shutdown(): Unit = {
    bossGroup.shutdownGracefully()
    workerGroup.shutdownGracefully()
  }
}
