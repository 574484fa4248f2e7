// Stand-in for the messaging library's JSON parser and renderer; Jackson reads and writes the text.
package de.hawhamburg.csti.messaging.json

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.{DeserializationFeature, JsonNode, ObjectMapper}
import de.hawhamburg.csti.messaging.format._
import de.hawhamburg.csti.messaging.util.{Error, Result, Success}

import scala.collection.JavaConverters._

private[json] object Mapper extends ObjectMapper {
  enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
}

object DefaultJsonParser {

  def parse(text: String): Result[MsgValue] =
    try {
      val node = Mapper.readTree(text)
      if (node.isMissingNode) Error(Seq("no JSON value")) else Success(value(node))
    } catch {
      case e: JsonProcessingException => Error(Seq(e.getOriginalMessage))
    }

  private def value(node: JsonNode): MsgValue =
    if (node.isObject) MsgObject(node.fields.asScala.map(e => e.getKey -> value(e.getValue)).toMap)
    else if (node.isArray) MsgArray(node.elements.asScala.map(value).toList)
    else if (node.isNumber) MsgNumber(BigDecimal(node.decimalValue))
    else if (node.isBoolean) MsgBoolean(node.booleanValue)
    else if (node.isNull) MsgNull
    else MsgString(node.asText)
}

object DefaultJsonRenderer {

  def stringify(value: MsgValue): String = Mapper.writeValueAsString(plain(value))

  private def plain(value: MsgValue): Any = value match {
    case MsgObject(fields) => fields.map { case (k, v) => k -> plain(v) }.asJava
    case MsgArray(items) => items.map(plain).asJava
    case MsgString(s) => s
    case MsgNumber(n) => n.bigDecimal
    case MsgBoolean(b) => b
    case MsgNull => null
  }
}
