package stub;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

import ths.jdp.core.context.PropertyConfigure;

/**
 * Starts a real Kafka broker (spring-kafka-test's EmbeddedKafkaBroker, with ZooKeeper) on localhost:9092 with the topic
 * of config.properties, its bootstrap.servers; main runs it until stopped, the tests share it.
 */
public class KafkaBrokerLauncher {

	private static EmbeddedKafkaBroker broker;

	public static synchronized EmbeddedKafkaBroker start() {
		if (broker == null) {
			broker = new EmbeddedKafkaBroker(1, false, PropertyConfigure.getProperty("topic")).kafkaPorts(9092);
			broker.afterPropertiesSet();
		}
		return broker;
	}

	public static void main(String[] args) throws InterruptedException {
		System.out.println("Kafka broker on " + start().getBrokersAsString());
		Thread.currentThread().join();
	}
}
