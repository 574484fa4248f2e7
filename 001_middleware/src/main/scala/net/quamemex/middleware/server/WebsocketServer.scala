/*
 * Serves a WebSocket endpoint whose frames become protobuf MiddlewareMessages handed to a
 * ServerHandler, and answers plain HTTP requests with a short index page. Each accepted connection
 * gets a pipeline: HTTP decoding and aggregation, the WebSocket handshake at websocketPath, then
 * the index page handler for other HTTP requests. Text frames are parsed from JSON into
 * MiddlewareMessages by WebSocketFrameDecoder. Binary frames are passed on as bytes for
 * ProtobufDecoder. Outbound MiddlewareMessages from ServerHandler are rendered back to JSON text
 * frames by WebSocketFrameEncoder. The server binds in its constructor and is stopped through
 * shutdown.
 */
package net.quamemex.middleware.server
import java.util

import com.google.protobuf.ByteString
import de.hawhamburg.csti.messaging.format.MsgObject
import de.hawhamburg.csti.messaging.json.DefaultJsonRenderer
import de.hawhamburg.csti.messaging.{Envelope, Publish, Subscribe, SubscribeAck, TunnelSerialization, Unsubscribe, UnsubscribeAck}
import de.hawhamburg.csti.messaging.json.DefaultJsonParser
import de.hawhamburg.csti.messaging.protobuf.Middleware
import akka.actor.{ActorRef, ActorRefFactory}
import net.quamemex.middleware.server.WebsocketServer.{WebSocketFrameDecoder, WebSocketFrameEncoder, WebSocketIndexPageHandler}
import net.quamemex.middleware.util.ServerHandler
import de.hawhamburg.csti.messaging.protobuf.Middleware.MiddlewareMessage
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel._
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.{HttpObjectAggregator, HttpServerCodec}
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler
import io.netty.handler.codec.protobuf.ProtobufDecoder

/**
 * Holds the pipeline handlers that WebsocketServer installs; they keep no state between messages,
 * so each channel gets fresh instances.
 */
object WebsocketServer {
  import io.netty.buffer.ByteBuf
  import io.netty.buffer.Unpooled
  import io.netty.channel.ChannelFutureListener
  import io.netty.channel.ChannelHandlerContext
  import io.netty.channel.ChannelPipeline
  import io.netty.channel.SimpleChannelInboundHandler
  import io.netty.handler.codec.MessageToMessageDecoder
  import io.netty.handler.codec.MessageToMessageEncoder
  import io.netty.handler.codec.http.DefaultFullHttpResponse
  import io.netty.handler.codec.http.FullHttpRequest
  import io.netty.handler.codec.http.FullHttpResponse
  import io.netty.handler.codec.http.HttpHeaders
  import io.netty.handler.codec.http.HttpMethod
  import io.netty.handler.codec.http.HttpRequest
  import io.netty.handler.codec.http.HttpResponseStatus._
  import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
  import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
  import io.netty.handler.codec.http.websocketx.WebSocketFrame
  import io.netty.util.CharsetUtil
  import io.netty.handler.codec.http.HttpVersion._
  import de.hawhamburg.csti.messaging.protobuf.Middleware.{MiddlewareMessage => MiddlewareMsg}

  /**
   * Inbound translation from JSON (WebSocket frame format) to MiddlewareMessage.
   */
  class WebSocketFrameDecoder extends MessageToMessageDecoder[WebSocketFrame] {

    /**
     * Text frames yield a finished MiddlewareMessage, which ProtobufDecoder passes through
     * unchanged because it only decodes ByteBufs. Binary frames yield the raw bytes for
     * ProtobufDecoder to parse.
     */
    override def decode(ctx: ChannelHandlerContext, frame: WebSocketFrame, out: util.List[AnyRef]): Unit = {
      frame match {
        case text: TextWebSocketFrame => out.add(jsonToMiddlewareMsg(text.text()))
        // the frame is released after decode, so the forwarded content needs its own reference
        case bin: BinaryWebSocketFrame => out.add(bin.content().retain())
        // Any other frame type fails the pipeline with this exception.
        case other => throw new UnsupportedOperationException("unsupported frame type: " + other.getClass.getName)
      }
    }

    /**
     * Decoding takes three steps, each of which can fail with a RuntimeException naming the stage:
     * JSON text to a JSON value, that value to a tunnel Envelope, and the Envelope's payload to a
     * protobuf message.
     */
    private def jsonToMiddlewareMsg(json: String): MiddlewareMsg = {
      DefaultJsonParser.parse(json) match {
        case de.hawhamburg.csti.messaging.util.Success(v) =>
          v match {

            case jsonMsg:de.hawhamburg.csti.messaging.format.MsgObject =>
              TunnelSerialization.TunnelDeserializer.deserialize(jsonMsg.value) match {
                // Only the fourth Envelope field, the payload, is used; the remaining envelope
                // fields are dropped.
                case de.hawhamburg.csti.messaging.util.Success(Envelope(_, _, _, msg, _)) =>
                  msg match {
                    // SUBSCRIBE
                    case Subscribe(group) =>
                      val subscribe = Middleware.Subscribe.newBuilder()
                        .setGroup(group)
                        .build()
                      Middleware.MiddlewareMessage.newBuilder()
                        .setType(Middleware.MiddlewareMessage.Type.SUBSCRIBE)
                        .setSubscribe(subscribe)
                        .build()

                    // SUBSCRIBE_ACK
                    case SubscribeAck(group) =>
                      // Ack messages are only accepted as outbound replies; an inbound ack is
                      // rejected with an exception.
                      throw new RuntimeException("Received SubscribeAck("+ group +") on server")

                    // UNSUBSCRIBE
                    case Unsubscribe(group) =>
                      val unsubscribe = Middleware.Unsubscribe.newBuilder()
                        .setGroup(group)
                        .build()
                      Middleware.MiddlewareMessage.newBuilder()
                        .setType(Middleware.MiddlewareMessage.Type.UNSUBSCRIBE)
                        .setUnsubscribe(unsubscribe)
                        .build()

                    // UNSUBSCRIBE_ACK
                    case UnsubscribeAck(group) =>
                      throw new RuntimeException("Received UnsubscribeAck("+ group +") on server")

                    // PUBLISH
                    case Publish(group, msg) =>
                      // The payload string is stored as UTF-8 bytes and tagged as JSON, so the
                      // encoder can decode it back as UTF-8.
                      val publish = Middleware.Publish.newBuilder()
                        .setFormat(Middleware.Publish.Format.JSON)
                        .setGroup(group)
                        .setMsg(ByteString.copyFromUtf8(msg))
                        .build()
                      Middleware.MiddlewareMessage.newBuilder()
                        .setType(Middleware.MiddlewareMessage.Type.PUBLISH)
                        .setPublish(publish)
                        .build()
                  }
                // A tunnel decoding error matched here is reported with the whole input JSON
                // rather than the parser's error detail.
                case de.hawhamburg.csti.messaging.util.Error(Seq(error)) =>
                  throw new RuntimeException("Could not deserialize message (tunnel-api): "+ json)
              }
            case _ =>
              throw new RuntimeException("Could not deserialize message (not an object): "+ json)

          }
        case de.hawhamburg.csti.messaging.util.Error(Seq(error)) =>
          throw new RuntimeException("Could not deserialize message (invalid json): "+ json)
      }
    }

  }

  /**
   * Outbound translation from MiddlewareMessage into Json in WebSocket frame format.
   */
  class WebSocketFrameEncoder extends MessageToMessageEncoder[MiddlewareMsg] {

    /**
     * Only PUBLISH messages have a case. The group and UTF-8 payload are rebuilt as a tunnel
     * Publish, serialized, and sent as one JSON text frame.
     */
    override def encode(ctx: ChannelHandlerContext, msg: MiddlewareMsg, out: util.List[AnyRef]): Unit = {
      msg.getType match {

        // Publish
        case MiddlewareMsg.Type.PUBLISH =>
          val publish = Publish(msg.getPublish.getGroup, msg.getPublish.getMsg.toString("utf-8"))
          val json = TunnelSerialization.PublishFormat.serialize(publish)
          val text = DefaultJsonRenderer.stringify(MsgObject(json))
          out.add(new TextWebSocketFrame(text))
      }
    }

  }

  object WebSocketIndexPageHandler {

    /**
     * Send an HTTP response to client
     * @param ctx context
     * @param req request
     * @param res response (data)
     */
    def sendHttpResponse(ctx: ChannelHandlerContext, req: FullHttpRequest, res: FullHttpResponse) {
      // Generate an error page if response getStatus code is not OK (200).
      if (res.getStatus.code != OK.code) {
        // The error body is the status text, so a 404 reply carries a body such as "404 Not Found"
        // with a matching Content-Length.
        val buf: ByteBuf = Unpooled.copiedBuffer(res.getStatus.toString, CharsetUtil.UTF_8)
        res.content.writeBytes(buf)
        // The temporary buffer has been copied into the response, so it is released here.
        buf.release
        HttpHeaders.setContentLength(res, res.content.readableBytes)
      }
      // Send the response and close the connection if necessary.
      val f = ctx.channel.writeAndFlush(res)
      // The connection is closed once the write completes if the client did not ask for keep-alive
      // or the status is not 200; a rejected POST, for example, gets 403 and is then disconnected.
      if (!HttpHeaders.isKeepAlive(req) || res.getStatus.code != OK.code) {
        f.addListener(ChannelFutureListener.CLOSE)
      }
    }

    /**
     * Generate a websocket address from an HTTP request
     * @param cp channel pipeline
     * @param req request
     * @param path path URI
     * @return server address
     */
    def webServerLocation(cp: ChannelPipeline, req: HttpRequest, path: String): String = {
      "ws://" + req.headers.get(HttpHeaders.Names.HOST) + path
    }

  }

  /**
   * Outputs index page with information on how to use WebSocket
   */
  class WebSocketIndexPageHandler(val webSocketPath: String) extends SimpleChannelInboundHandler[FullHttpRequest] {
    import WebSocketIndexPageHandler._

    /**
     * Only HTTP requests that did not become a WebSocket handshake reach this handler, since the
     * protocol handler ahead of it handles requests for websocketPath.
     */
    override def channelRead0(ctx: ChannelHandlerContext, req: FullHttpRequest): Unit = {
      // Handle a bad request.
      if (!req.getDecoderResult.isSuccess) {
        sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HTTP_1_1, BAD_REQUEST))
        return
      }
      // Allow only GET methods.
      if (req.getMethod != HttpMethod.GET) {
        sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HTTP_1_1, FORBIDDEN))
        return
      }
      // Send the index page
      if ("/" == req.getUri || "/index.html" == req.getUri) {
        val location: String = webServerLocation(ctx.pipeline(), req, webSocketPath)
        val content: ByteBuf = Unpooled.copiedBuffer("websocket at " + location, CharsetUtil.UTF_8)
        val res: FullHttpResponse = new DefaultFullHttpResponse(HTTP_1_1, OK, content)
        res.headers.set(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8")
        HttpHeaders.setContentLength(res, content.readableBytes)
        sendHttpResponse(ctx, req, res)
      } else {
        // Every GET URI other than / and /index.html gets a 404, which also closes the connection.
        sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HTTP_1_1, NOT_FOUND))
      }
    }

  }

}

/**
  * Netty WebSocket server that translates the JSON frames and passes the messages to the Akka actors
  * through a [[ServerHandler]]. The server is bound as soon as it is created.
  *
  * @param hostname      Allowed hostname to bind the server
  * @param port          Allowed port to bind
  * @param websocketPath Context path from the URI
  * @param actorFactory  Akka related factory actor Object
  * @param reg           Reference to the Actor in charged to handle the client registration
  */
private[middleware] class WebsocketServer(hostname: String,
                                          port: Int,
                                          websocketPath: String,
                                          actorFactory: ActorRefFactory,
                                          reg: ActorRef) extends Server {

  /**
   * One boss thread accepts connections, and the worker group runs each channel's I/O and
   * handlers.
   */
  private val bossGroup: EventLoopGroup = new NioEventLoopGroup(1)
  private val workerGroup: EventLoopGroup = new NioEventLoopGroup()

  // Binding starts during construction, so a WebsocketServer is listening, or trying to, as soon
  // as it exists.
  connect()

  private def connect(): Unit = {
    val b = new ServerBootstrap()
    b.group(bossGroup, workerGroup)
      .channel(classOf[NioServerSocketChannel])
      .childHandler(new ChannelInitializer[SocketChannel]() {
        override def initChannel(ch: SocketChannel) {
          // Order matters: HTTP is decoded and aggregated into full requests of at most 65536
          // bytes before the handshake handler. The frame decoder must come before ProtobufDecoder
          // so binary frames reach it as bytes. The encoder sits before ServerHandler so
          // ServerHandler's outbound writes pass through it.
          ch.pipeline().addLast(
            new HttpServerCodec(),
            new HttpObjectAggregator(65536),
            new WebSocketServerProtocolHandler(websocketPath, null, true),
            new WebSocketIndexPageHandler(websocketPath),
            new WebSocketFrameDecoder(),
            new ProtobufDecoder(MiddlewareMessage.getDefaultInstance),
            new WebSocketFrameEncoder(),
            new ServerHandler(actorFactory, reg)
          )
        }
      })
    // Binding is asynchronous; the returned future is not waited on, so the constructor can return
    // before the port is bound.
    b.bind(hostname, port)
  }

  /**
   * Both groups are shut down gracefully, which closes their channels; the returned futures are
   * not awaited, so this returns before the threads have stopped.
   */
  override def shutdown(): Unit = {
    bossGroup.shutdownGracefully()
    workerGroup.shutdownGracefully()
  }
}
