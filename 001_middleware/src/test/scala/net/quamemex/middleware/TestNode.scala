package net.quamemex.middleware

import java.nio.file.Files
import java.util.concurrent.{CountDownLatch, TimeUnit}

import akka.actor.ActorSystem
import akka.cluster.Cluster
import com.typesafe.config.ConfigFactory

object TestNode {

  /**
   * Starts a node as the main does, with its Akka port at `base`, the SCTP, TCP and WebSocket
   * ports at base + 1, 2, 3, and its journal in a new folder; returns once the node is Up.
   */
  def start(base: Int): ActorSystem = {
    val journal = Files.createTempDirectory("journal")
    Map("akka.remote.netty.tcp.port" -> base, "middleware.sctp.port" -> (base + 1),
      "middleware.tcp.port" -> (base + 2), "middleware.websocket.port" -> (base + 3),
      "akka.persistence.journal.leveldb.dir" -> journal, "akka.persistence.snapshot-store.local.dir" -> journal)
      .foreach { case (key, value) => System.setProperty(key, value.toString) }
    ConfigFactory.invalidateCaches()
    Main.main(Array())
    val up = new CountDownLatch(1)
    Cluster(Main.system).registerOnMemberUp(up.countDown())
    up.await(30, TimeUnit.SECONDS)
    Main.system
  }
}
