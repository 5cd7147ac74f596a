/*
 * Checks loading once environment variables are set: set values override passed arguments and
 * defaults, and a health-check port below 1024 fails.
 */
package callario

import callario.kafka.consumer.KafkaConsumerConfig
import callario.kafka.consumer.KafkaConsumerConfigTest._
import callario.ppm.jobs.HealthCheck
import org.junit.Assert._
import org.junit.Test

// Run by the environment-set execution in pom.xml, which sets PCP_TOPIC, BOOTSTRAP_SERVERS,
// a lone KAFKA_CLUSTER_API_KEY and HEALTH_CHECK_PORT=80.
class EnvironmentSetRules {

  @Test def setVariablesWinOverPassedValuesAndDefaults(): Unit = {
    // The passed topic orders gives way to payments, bootstrap comes from the environment, and a
    // lone API key still leaves the keys None.
    val expected = "KafkaConsumerConfig(payments,billing,kafka-1:9093,4,None)"
    assertEquals(expected, load(KafkaConsumerConfig.create(topic, group)).right.get.toString)
    assertEquals(expected, load(KafkaConsumerConfig.createOptions(Some(topic), Some(group))).right.get.toString)
  }

  @Test def portBelow1024FailsLoading(): Unit =
    assertTrue(load(HealthCheck.port).left.get.messages.exists(_.contains("HEALTH_CHECK_PORT")))
}
