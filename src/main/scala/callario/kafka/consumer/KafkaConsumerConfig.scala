/*
 * Builds the consumer's topic, group, bootstrap servers, parallelism and optional credentials from
 * environment variables. The constructors differ only in how topic and group are filled when their
 * variables are unset. Credentials, when found, are the only source of extra client properties.
 */
package callario.kafka.consumer

import cats.implicits._
import ciris._
import ciris.refined._
import eu.timepit.refined.types.numeric.PosInt
import eu.timepit.refined.types.string.NonEmptyString
import org.http4s.Uri

final case class KafkaConsumerConfig(
    topic: NonEmptyString,
    group: NonEmptyString,
    bootstrapServers: Uri,
    parallelism: PosInt,
    confluentCloudKeys: Option[ConfluentCloudKey]
) {

  /**
   * With no credentials, foldMap gives an empty map.
   */
  def properties: Map[String, String] = confluentCloudKeys.foldMap(_.kafkaProperties)

}

object KafkaConsumerConfig {

  /**
   * The environment takes precedence, and each passed option is used only when its variable is
   * missing. If the option is also None, loading fails.
   */
  def createOptions(
      topicV: Option[NonEmptyString],
      groupV: Option[NonEmptyString]
  ): ConfigValue[KafkaConsumerConfig] =
    (
      topic.or(optionCV("PCP_TOPIC", topicV)),
      group.or(optionCV("GROUP_ID", groupV)),
      bootstrap,
      parallelism,
      keys
    ).mapN(KafkaConsumerConfig.apply)

  /**
   * The given values apply only when the variable is unset.
   */
  def create(topicV: NonEmptyString, groupV: NonEmptyString): ConfigValue[KafkaConsumerConfig] =
    (
      topic.default(topicV),
      group.default(groupV),
      bootstrap,
      parallelism,
      keys
    ).mapN(KafkaConsumerConfig.apply)

  def create: ConfigValue[KafkaConsumerConfig] =
    (
      topic,
      group,
      bootstrap,
      parallelism,
      keys
    ).mapN(KafkaConsumerConfig.apply)

  // Loaded under the given key when present, otherwise missing under that key
  def optionCV[A](key: String, value: Option[A]): ConfigValue[A] = {
    val k = ConfigKey(key)
    value.fold(ConfigValue.missing[A](k))(v => ConfigValue.loaded(k, v))
  }

  /**
   * unsafeFrom throws when the variable is set to an empty string.
   */
  val topic       = env("PCP_TOPIC").as[String].map(NonEmptyString.unsafeFrom)
  val group       = env("GROUP_ID").as[String].map(NonEmptyString.unsafeFrom)
  val bootstrap   = env("BOOTSTRAP_SERVERS")
    .as[String]
    .flatMap { u =>
      // An unparsable value becomes a failed ConfigValue naming the input and parser message.
      Uri.fromString(u).fold[ConfigValue[Uri]](f => ConfigValue.failed(ConfigError(s" org.http4s.Uri.fromString couldn't parse ${u} with message ${f.message}")), ConfigValue.default(_))
    }
    .default(Uri.unsafeFromString("localhost:9092"))
  val parallelism = env("MAX_PARALLELISM").as[PosInt].default(PosInt.unsafeFrom(4))
  val keys        = ConfluentCloudKey.create

}
