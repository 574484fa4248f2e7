/*
 * Tests a running node's TCP, WebSocket and HTTP servers, using one node that all tests share and
 * that starts before any test runs. TcpClient exchanges length-delimited protobuf
 * MiddlewareMessages on port 2702. WebSocketClient sends JSON tunnel messages wrapped by envelope
 * on port 2703 and queues the texts it receives. Subscriptions take effect asynchronously, so
 * publishUntil repeats a publish until the subscriber sees it.
 */
package net.quamemex.middleware

import java.net.http.{HttpClient, HttpRequest, HttpResponse, WebSocket}
import java.net.{Socket, SocketTimeoutException, URI}
import java.util.concurrent.{CompletableFuture, LinkedBlockingQueue, TimeUnit}

import akka.actor.ActorSystem
import com.google.protobuf.ByteString
import de.hawhamburg.csti.messaging.protobuf.Middleware._
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

object ServersTest {
  var system: ActorSystem = _

  /**
   * TestNode.start(2700) puts TCP at 2702 and WebSocket/HTTP at 2703, the ports hard-coded below,
   * so a new base must change them too.
   */
  @BeforeClass def startNode(): Unit = system = TestNode.start(2700)

  @AfterClass def stopNode(): Unit = system.shutdown()
}

/** TCP and WebSocket clients of a started node, and its index page. */
class ServersTest {
  import ServersTest._

  private val http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

  private class TcpClient {
    val socket = new Socket("127.0.0.1", 2702)
    // Reads block at most 300 ms and then throw SocketTimeoutException, which receive turns into
    // None.
    socket.setSoTimeout(300)

    def send(kind: MiddlewareMessage.Type, group: String, text: String = ""): Unit = {
      val msg = MiddlewareMessage.newBuilder().setType(kind)
      kind match {
        case MiddlewareMessage.Type.SUBSCRIBE => msg.setSubscribe(Subscribe.newBuilder().setGroup(group))
        case MiddlewareMessage.Type.UNSUBSCRIBE => msg.setUnsubscribe(Unsubscribe.newBuilder().setGroup(group))
        // Every kind other than subscribe and unsubscribe is sent as a JSON-format publish
        // carrying text as UTF-8 bytes.
        case _ => msg.setPublish(Publish.newBuilder().setFormat(Publish.Format.JSON).setGroup(group)
          .setMsg(ByteString.copyFromUtf8(text)))
      }
      // The message is prefixed with its varint length, the framing that parseDelimitedFrom splits
      // on in both directions.
      msg.build().writeDelimitedTo(socket.getOutputStream)
    }

    /** The next message, or None when none comes in 300 ms. */
    def receive(): Option[MiddlewareMessage] =
      // parseDelimitedFrom gives null at end of stream, which Option also turns into None.
      try Option(MiddlewareMessage.parseDelimitedFrom(socket.getInputStream))
      catch { case _: SocketTimeoutException => None }
  }

  /** Publishes `text` from `publisher` until `received` yields something, as subscriptions take effect asynchronously. */
  private def publishUntil[T](publisher: TcpClient, group: String, text: String)(received: => Option[T]): T =
    // The iterator is lazy and stops at the first Some, so it sends at most 30 publishes with one
    // receive each; with 300 ms waits that is about 9 s before the AssertionError.
    Iterator.continually { publisher.send(MiddlewareMessage.Type.PUBLISH, group, text); received }
      .take(30).collectFirst { case Some(msg) => msg }.getOrElse(throw new AssertionError("nothing received"))

  private class WebSocketClient extends WebSocket.Listener {
    val texts = new LinkedBlockingQueue[String]()
    val closed = new CompletableFuture[Unit]()
    val socket = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:2703/connect"), this).get(5, TimeUnit.SECONDS)

    override def onText(ws: WebSocket, data: CharSequence, last: Boolean) = {
      texts.add(data.toString)
      // The listener gets one more message per request, so without this the client would see only
      // the first text.
      ws.request(1)
      null
    }
    /**
     * closed completes on a close frame or on an error, so the bad-frame test passes however the
     * server drops the connection.
     */
    override def onClose(ws: WebSocket, status: Int, reason: String) = { closed.complete(()); null }
    override def onError(ws: WebSocket, error: Throwable): Unit = closed.complete(())

    def send(msg: String): Unit = socket.sendText(envelope(msg), true).get(5, TimeUnit.SECONDS)
  }

  /**
   * msg is inserted raw, so it must already be JSON text; id, from, to and time are fixed.
   */
  private def envelope(msg: String) = s"""{"id":"1","from":"test","to":"middleware","msg":$msg,"time":0}"""

  @Test def tcpClientsSubscribePublishAndUnsubscribe(): Unit = {
    val subscriber = new TcpClient
    val publisher = new TcpClient
    subscriber.send(MiddlewareMessage.Type.SUBSCRIBE, "chat")
    val msg = publishUntil(publisher, "chat", "hello")(subscriber.receive())
    assertEquals(MiddlewareMessage.Type.PUBLISH, msg.getType)
    assertEquals(Publish.Format.JSON, msg.getPublish.getFormat)
    assertEquals("chat", msg.getPublish.getGroup)
    assertEquals("hello", msg.getPublish.getMsg.toStringUtf8)

    subscriber.send(MiddlewareMessage.Type.UNSUBSCRIBE, "chat")
    // No acknowledgement arrives over TCP, so the sleep gives the unsubscribe time to take effect.
    Thread.sleep(500)
    publisher.send(MiddlewareMessage.Type.PUBLISH, "chat", "again")
    // Drains until a 300 ms gap, which also collects "hello" repeats left over from publishUntil,
    // so only the absence of "again" is checked.
    val later = Iterator.continually(subscriber.receive()).takeWhile(_.isDefined).flatten.toList
    assertFalse(later.exists(_.getPublish.getMsg.toStringUtf8 == "again"))
  }

  @Test def webSocketClientsGetPublishesAndAreClosedOnBadFrames(): Unit = {
    val client = new WebSocketClient
    client.send("""{"type":"subscribe","group":"news"}""")
    val text = publishUntil(new TcpClient, "news", "hello")(Option(client.texts.poll(300, TimeUnit.MILLISECONDS)))
    // The WebSocket subscriber gets the bare tunnel message without an envelope.
    assertEquals("""{"type":"publish","group":"news","msg":"hello"}""", text)

    val ack = envelope("""{"type":"subscribeAck","group":"news"}""")
    // Bad frames: text that is not JSON, a JSON array, an object with no envelope fields, and a
    // well-formed envelope with a subscribeAck. Each must close the connection within 5 s, or get
    // throws.
    for (bad <- List("not json", "[1]", """{"msg":{"type":"subscribe","group":"news"}}""", ack)) {
      val other = new WebSocketClient
      other.socket.sendText(bad, true)
      other.closed.get(5, TimeUnit.SECONDS)
    }
  }

  @Test def indexPageNamesTheWebSocketAddress(): Unit = {
    def status(request: HttpRequest.Builder) = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
    val index = status(HttpRequest.newBuilder(URI.create("http://127.0.0.1:2703/")))
    assertEquals(200, index.statusCode)
    assertEquals("websocket at ws://127.0.0.1:2703/connect", index.body)
    assertEquals(404, status(HttpRequest.newBuilder(URI.create("http://127.0.0.1:2703/other"))).statusCode)
    // A request to the index page that is not a GET is refused with 403.
    assertEquals(403, status(HttpRequest.newBuilder(URI.create("http://127.0.0.1:2703/"))
      .POST(HttpRequest.BodyPublishers.ofString("x"))).statusCode)
  }
}
