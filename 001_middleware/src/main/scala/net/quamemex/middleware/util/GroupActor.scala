/*
 * Tags each received string with its group name and passes the pair to its parent actor.
 */
package net.quamemex.middleware.util

import akka.actor.Actor

private[middleware] class GroupActor(group: String) extends Actor {

  def receive = {
    case str:String =>
      context.parent ! (group,str)
  }
}
