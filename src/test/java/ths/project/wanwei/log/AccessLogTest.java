/*
 * Starts the Spring MVC context of spring-mvc.xml and checks the access log it applies to
 * requests. The first test logs a user into a session and calls /log/clear, expecting its answer
 * text plus one Kafka message on kafka-tw naming the user and URI. It then points every
 * ACCESS_LOG_SETTING row at another URI and expects the next call to log nothing, which holds only
 * if the first call's clear made the settings be read again from the table. The second test checks
 * that the settings list and map built after a clear have the same size.
 */
package ths.project.wanwei.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import stub.KafkaBrokerLauncher;
import ths.jdp.core.model.LoginUserModel;
import ths.jdp.core.web.LoginCache;

@SpringJUnitWebConfig(locations = "classpath:spring-mvc.xml")
class AccessLogTest {

	@Autowired
	private WebApplicationContext context;
	@Autowired
	private ProjectAccessLogService accessLogService;
	@Autowired
	private DataSource dataSource;

	@Test
	void aListedUriIsLoggedToKafkaAndClearRereadsTheSettings() throws Exception {
		// KafkaBrokerLauncher hands back one broker for the whole JVM, the same one other test
		// classes use.
		EmbeddedKafkaBroker broker = KafkaBrokerLauncher.start();
		try (Consumer<String, String> consumer = new KafkaConsumer<>(KafkaTestUtils.consumerProps("accessLogTest", "false", broker),
				new StringDeserializer(), new StringDeserializer())) {
			broker.consumeFromAnEmbeddedTopic(consumer, true, "kafka-tw");
			// Seeking to the end is lazy; position makes it happen now, so messages sent before
			// this test are skipped.
			consumer.assignment().forEach(consumer::position);
			MockMvc mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
			MockHttpSession session = new MockHttpSession();
			MockHttpServletRequest login = new MockHttpServletRequest();
			login.setSession(session);
			LoginUserModel user = new LoginUserModel();
			user.setUserId("u1");
			user.setUserName("张三");
			// The user is stored through a request holding the same session the MockMvc calls use,
			// so those calls see a logged-in user; the response argument is passed as null.
			LoginCache.setLoginUser(login, null, user);

			assertEquals("清理日志配置表信息", mockMvc.perform(get("/log/clear").session(session)).andReturn().getResponse().getContentAsString());
			ConsumerRecords<String, String> records = KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(60), 1);
			assertEquals(1, records.count());
			String message = records.iterator().next().value();
			// The message is matched as text, with a space after the comma between the two user
			// fields, so any change in how the message is written breaks this check.
			assertTrue(message.contains("\"operUserId\":\"u1\", \"operUserName\":\"张三\"") && message.contains("\"operUri\":\"/log/clear\""), message);

			// After this update no row lists /log/clear.
			new JdbcTemplate(dataSource).update("update ACCESS_LOG_SETTING set operUri = '/log/other'");
			mockMvc.perform(get("/log/clear").session(session));
			// Five seconds with no record is taken to mean the call was not logged.
			assertEquals(0, consumer.poll(Duration.ofSeconds(5)).count());
		}
	}

	@Test
	void theMapAndTheListAreCachedApart() {
		// Clearing first means the list and the map below are both built after the same clear.
		accessLogService.clearAccessLogSettingModelList();
		List<AccessLogSettingModel> list = accessLogService.getAccessLogSettingModelList();
		Map<String, AccessLogSettingModel> map = accessLogService.getAccessLogSettingModelMap();
		// Equal sizes mean the map has one entry for each listed setting, so no two settings
		// collapse onto one key.
		assertEquals(list.size(), map.size());
	}
}
