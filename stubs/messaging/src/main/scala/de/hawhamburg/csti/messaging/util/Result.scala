// Stand-in for the messaging library's result type: what parse and deserialize return.
package de.hawhamburg.csti.messaging.util

sealed trait Result[+A]

case class Success[A](value: A) extends Result[A]

case class Error(errors: Seq[String]) extends Result[Nothing]
