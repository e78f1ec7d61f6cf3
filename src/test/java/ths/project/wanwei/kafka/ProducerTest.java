/*
 * Checks that Producer writes to topic kafka-tw on the embedded broker that KafkaBrokerLauncher
 * starts once and shares. Before each test a new consumer is placed at the end of that topic, so
 * it reads only what the test sends, and the consumer is closed after the test.
 */
package ths.project.wanwei.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import stub.KafkaBrokerLauncher;

class ProducerTest {

	/**
	 * start returns the same broker on every call, so building this field for each test instance
	 * does not start a new broker.
	 */
	private final EmbeddedKafkaBroker broker = KafkaBrokerLauncher.start();
	private Consumer<String, String> consumer;

	@BeforeEach
	void subscribe() {
		consumer = new KafkaConsumer<>(KafkaTestUtils.consumerProps("producerTest", "false", broker),
				new StringDeserializer(), new StringDeserializer());
		broker.consumeFromAnEmbeddedTopic(consumer, true, "kafka-tw");
		// Seeking to the end is lazy; asking each assigned partition's position makes the seek
		// happen now, before the producer sends, so records left by the other test are skipped.
		consumer.assignment().forEach(consumer::position);
	}

	@AfterEach
	void close() {
		consumer.close();
	}

	@Test
	void sendMessageReachesTheConfiguredTopic() {
		Producer.sendMessage("你好 kafka");
		assertEquals("你好 kafka", KafkaTestUtils.getSingleRecord(consumer, "kafka-tw").value());
	}

	@Test
	void mainSendsTenMessages() {
		Producer.main(new String[0]);
		List<String> messages = new ArrayList<>();
		// Waits up to 60 seconds until at least ten records have arrived.
		for (ConsumerRecord<String, String> record : KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(60), 10)) {
			messages.add(record.value());
		}
		// Sorting makes the check independent of the order in which the records arrive.
		Collections.sort(messages);
		assertEquals(Arrays.asList("测试0", "测试1", "测试2", "测试3", "测试4", "测试5", "测试6", "测试7", "测试8", "测试9"), messages);
	}
}
