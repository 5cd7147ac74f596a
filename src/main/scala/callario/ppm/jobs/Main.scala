/*
 * Loads the Kafka consumer configuration, prints it, then runs HealthCheck.defaultServe; a failed
 * load stops before serving.
 */
package callario.ppm.jobs

import callario.kafka.consumer.KafkaConsumerConfig
import cats.effect._

object Main extends IOApp {
  def run(args: List[String]): IO[ExitCode] =
    for {
      config <- KafkaConsumerConfig.create.load[IO]
      _      <- IO(println(config))
      _      <- HealthCheck.defaultServe[IO]
    } yield ExitCode.Success
}
