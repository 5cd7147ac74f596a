/*
 * Tests KafkaConsumerConfig loading with no environment variables set: missing required values,
 * the defaults applied to passed values, and the SASL properties built from Confluent Cloud keys.
 * The companion object holds helpers that EnvironmentSetRules also imports.
 */
package callario.kafka.consumer

import cats.effect.{ContextShift, IO}
import ciris.{ConfigValue, Secret}
import eu.timepit.refined.types.string.NonEmptyString
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.ExecutionContext

object KafkaConsumerConfigTest {
  implicit val contextShift: ContextShift[IO] = IO.contextShift(ExecutionContext.global)

  /**
   * Runs the config value synchronously, returning Left with the ciris error or Right with the
   * value, instead of throwing.
   */
  def load[A](value: ConfigValue[A]) = value.attempt[IO].unsafeRunSync()

  /**
   * Passes only if some error message starts with Missing and names the key; the assertion message
   * lists all messages to aid diagnosis.
   */
  def assertMissing[A](key: String, value: ConfigValue[A]): Unit = {
    val messages = load(value).left.get.messages
    assertTrue(messages.toList.mkString, messages.exists(m => m.startsWith("Missing") && m.contains(key)))
  }

  val topic = NonEmptyString("orders")
  val group = NonEmptyString("billing")
}

class KafkaConsumerConfigTest {
  import KafkaConsumerConfigTest._

  @Test def createFailsAsMissingUnderPcpTopic(): Unit =
    assertMissing("PCP_TOPIC", KafkaConsumerConfig.create)

  @Test def createWithValuesAppliesTheDefaults(): Unit = {
    val config = load(KafkaConsumerConfig.create(topic, group)).right.get
    // With nothing set, bootstrap falls back to localhost:9092 and the keys to None, so properties
    // stays empty.
    assertEquals("KafkaConsumerConfig(orders,billing,localhost:9092,4,None)", config.toString)
    assertEquals(Map.empty, config.properties)
  }

  @Test def createOptionsUsesPassedValuesOrFailsAsMissing(): Unit = {
    assertEquals(topic, load(KafkaConsumerConfig.createOptions(Some(topic), Some(group))).right.get.topic)
    assertMissing("GROUP_ID", KafkaConsumerConfig.createOptions(Some(topic), None))
  }

  @Test def keysGiveSaslProperties(): Unit = {
    val keys   = ConfluentCloudKey(Secret("k"), Secret("s"))
    val config = load(KafkaConsumerConfig.create(topic, group)).right.get.copy(confluentCloudKeys = Some(keys))
    assertEquals(
      Map(
        "ssl.endpoint.identification.algorithm" -> "https",
        "security.protocol"                     -> "SASL_SSL",
        "sasl.mechanism"                        -> "PLAIN",
        "sasl.jaas.config"                      ->
          """org.apache.kafka.common.security.plain.PlainLoginModule required username="k" password="s";"""
      ),
      config.properties
    )
  }
}
