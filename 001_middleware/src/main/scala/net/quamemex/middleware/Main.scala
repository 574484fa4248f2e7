/*
 * Starts the ClusterSystem actor system with one Middleware actor, "middleware".
 */
package net.quamemex.middleware

import akka.actor.{ActorSystem, Props}

object Main extends App {
  val system = ActorSystem("ClusterSystem")
  system.actorOf(Props[Middleware], "middleware")
}
