// Stand-in for the messaging library's values: the kinds of value that a JSON text holds.
package de.hawhamburg.csti.messaging.format

sealed trait MsgValue

case class MsgObject(value: Map[String, MsgValue]) extends MsgValue

case class MsgArray(value: Seq[MsgValue]) extends MsgValue

case class MsgString(value: String) extends MsgValue

case class MsgNumber(value: BigDecimal) extends MsgValue

case class MsgBoolean(value: Boolean) extends MsgValue

case object MsgNull extends MsgValue
