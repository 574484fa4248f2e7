/*
 * Boots a node's middleware as an actor. It creates group, monitoring and runtime child actors,
 * starts group-state and runtime-coordinator cluster singletons, and registers the children with
 * the cluster receptionist. It then reads the host and ports from configuration and starts SCTP
 * (Linux only), TCP and websocket servers, each given the groups actor. postStop shuts those
 * servers down, and incoming messages are only printed.
 */
package net.quamemex.middleware

import akka.actor.{ActorRefFactory, Props, Actor}
import akka.contrib.pattern.{ClusterReceptionistExtension, ClusterSingletonManager}
import akka.actor.PoisonPill
import com.typesafe.config.ConfigFactory
import groups.{GroupState, GroupRegistration}
import monitoring.MonitoringAgent
import net.quamemex.middleware.runtime.{RuntimeCoordinator, RuntimeConnection}
import net.quamemex.middleware.server.{WebsocketServer, TCPServer, SCTPServer}
import org.apache.commons.lang3.SystemUtils

class Middleware extends Actor {
  val groups = context.actorOf( Props[GroupRegistration] , "groups" )
  val monitoring = context.actorOf(Props[MonitoringAgent], "monitoring")
  val runtime = context.actorOf(Props[RuntimeConnection], "runtime")
  /**
   * Held as Options so postStop shuts down only servers preStart created; SCTP stays None off
   * Linux.
   */
  var sctpServer:Option[SCTPServer] = None
  var tcpServer:Option[TCPServer] = None
  var websocketServer:Option[WebsocketServer] = None

  /**
   * Wraps the class in a ClusterSingletonManager, which sends PoisonPill to stop the instance on
   * handover; the manager is named with a suffix, e.g. "group-state" becomes
   * "group-state-singleton".
   */
  def startSingleton[C]( factory:ActorRefFactory, clazz:Class[C], name:String ) = {
    val properties = ClusterSingletonManager.props( Props( clazz ), name, PoisonPill, None)
    factory.actorOf( properties, name = s"$name-singleton" )
  }

  override def preStart() = {
    val clusterReceptionist = ClusterReceptionistExtension(context.system)

    startSingleton( context, classOf[GroupState], "group-state" )
    startSingleton( context, classOf[RuntimeCoordinator], "runtime-coordinator" )

    // Registration lets cluster clients reach these children through the receptionist.
    clusterReceptionist.registerService( groups )
    clusterReceptionist.registerService( monitoring )
    clusterReceptionist.registerService( runtime )

    println( "middleware services started" )

    // A missing key makes getString or getInt throw, so preStart fails before any server starts.
    val config = ConfigFactory.load()
    val hostname = config.getString("middleware.hostname")
    val sctpPort = config.getInt("middleware.sctp.port")
    val tcpPort = config.getInt("middleware.tcp.port")
    val websocketPort = config.getInt("middleware.websocket.port")

    if ( SystemUtils.IS_OS_LINUX ) {
      sctpServer = Some( new SCTPServer( hostname, sctpPort, context, groups ) )
      println(s"SCTP server started ($hostname:$sctpPort)")
    } else {
      println("SCTP is not supported on this platform.")
    }

    tcpServer = Some( new TCPServer( hostname, tcpPort, context, groups ) )
    websocketServer = Some( new WebsocketServer( hostname, websocketPort, "/connect", context, groups ) )

    println(s"TCP server started ($hostname:$tcpPort)")
    println(s"Websocket server started ($hostname:$websocketPort)")

    println( "middleware started" )
  }

  /**
   * foreach skips servers that were never started; resetting to None drops the references.
   */
  override def postStop() = {
    sctpServer.foreach( _.shutdown() )
    sctpServer = None

    tcpServer.foreach( _.shutdown() )
    tcpServer = None

    websocketServer.foreach( _.shutdown() )
    websocketServer = None
  }

  def receive = {
    case unknown:Any => println( "middleware: " + unknown )
  }
}
