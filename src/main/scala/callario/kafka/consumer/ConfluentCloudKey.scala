/*
 * Reads an optional Kafka API key and secret from the environment and, when both are set, turns
 * them into client properties for SASL_SSL with PLAIN login.
 */
package callario.kafka.consumer

import cats.implicits._
import ciris._

case class ConfluentCloudKey(key: Secret[String], secret: Secret[String]) {
  def kafkaProperties: Map[String, String] =
    Map(
      "ssl.endpoint.identification.algorithm" -> "https",
      "security.protocol"                     -> "SASL_SSL",
      "sasl.mechanism"                        -> "PLAIN",
      "sasl.jaas.config"                      ->
        s"""org.apache.kafka.common.security.plain.PlainLoginModule required username="${key.value}" password="${secret.value}";"""
    )
}

object ConfluentCloudKey {

  val key    = env("KAFKA_CLUSTER_API_KEY").as[String].secret.option
  val secret = env("KAFKA_CLUSTER_API_SECRET").as[String].secret.option

  def create: ConfigValue[Option[ConfluentCloudKey]] =
    // Both lookups run, and mapN yields None unless both are present, so a key without its secret
    // gives no credentials rather than an error.
    key.flatMap(k => secret.map((k, _).mapN(ConfluentCloudKey.apply)))
}
