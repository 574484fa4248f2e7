// Stand-in for the messaging library's tunnel API: the tunnel messages, their envelope and their
// JSON form. A message is {"type":"publish","group":"chat","msg":"hello"} (subscribe, subscribeAck,
// unsubscribe and unsubscribeAck carry no msg); an envelope is
// {"id":"1","from":"client","to":"middleware","msg":MESSAGE,"time":0}.
package de.hawhamburg.csti.messaging

import de.hawhamburg.csti.messaging.format.{MsgNumber, MsgObject, MsgString, MsgValue}
import de.hawhamburg.csti.messaging.util.{Error, Result, Success}

sealed trait TunnelMessage

case class Subscribe(group: String) extends TunnelMessage

case class SubscribeAck(group: String) extends TunnelMessage

case class Unsubscribe(group: String) extends TunnelMessage

case class UnsubscribeAck(group: String) extends TunnelMessage

case class Publish(group: String, msg: String) extends TunnelMessage

case class Envelope(id: String, from: String, to: String, msg: TunnelMessage, time: Long)

object TunnelSerialization {

  private def string(fields: Map[String, MsgValue], key: String): Option[String] =
    fields.get(key) collect { case MsgString(s) => s }

  object PublishFormat {
    def serialize(publish: Publish): Map[String, MsgValue] =
      Map("type" -> MsgString("publish"), "group" -> MsgString(publish.group), "msg" -> MsgString(publish.msg))
  }

  object TunnelDeserializer {

    def deserialize(fields: Map[String, MsgValue]): Result[Envelope] = {
      val envelope = for {
        id <- string(fields, "id")
        from <- string(fields, "from")
        to <- string(fields, "to")
        MsgObject(body) <- fields.get("msg")
        MsgNumber(time) <- fields.get("time")
        msg <- message(body)
      } yield Envelope(id, from, to, msg, time.toLong)
      envelope.map(Success(_)).getOrElse(Error(Seq("no tunnel envelope: " + fields)))
    }

    private def message(body: Map[String, MsgValue]): Option[TunnelMessage] =
      (string(body, "type"), string(body, "group"), string(body, "msg")) match {
        case (Some("subscribe"), Some(group), _) => Some(Subscribe(group))
        case (Some("subscribeAck"), Some(group), _) => Some(SubscribeAck(group))
        case (Some("unsubscribe"), Some(group), _) => Some(Unsubscribe(group))
        case (Some("unsubscribeAck"), Some(group), _) => Some(UnsubscribeAck(group))
        case (Some("publish"), Some(group), Some(msg)) => Some(Publish(group, msg))
        case _ => None
      }
  }
}
