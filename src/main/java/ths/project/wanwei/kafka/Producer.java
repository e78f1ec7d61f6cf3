/*
 * Publishes string messages to Kafka. A static block replaces the default servers, topic and
 * credentials with non-empty configured values once, when the class loads. Each send creates a
 * producer, queues one record and closes the producer, which flushes that record before returning.
 * When both credentials are set, the producer authenticates with SASL PLAIN.
 */
package ths.project.wanwei.kafka;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

import ths.jdp.core.context.PropertyConfigure;

public class Producer {

    private static String bootstrapServers="192.168.0.216:6667,192.168.0.217:6667";
    private static String topic="kafka-tw";
    private static String username = "";
    private static String password = "";

    static {
        // Each setting is replaced only if the configured value exists and is non-empty; otherwise
        // the default above stays.
        if (PropertyConfigure.getProperty("bootstrap.servers")!=null&&StringUtils.isNotEmpty(String.valueOf(PropertyConfigure.getProperty("bootstrap.servers")))){
            bootstrapServers = String.valueOf(PropertyConfigure.getProperty("bootstrap.servers"));
        }
        if (PropertyConfigure.getProperty("topic")!=null&&StringUtils.isNotEmpty(String.valueOf(PropertyConfigure.getProperty("topic")))){
            topic = String.valueOf(PropertyConfigure.getProperty("topic"));
        }
        if (PropertyConfigure.getProperty("username")!=null&&StringUtils.isNotEmpty(String.valueOf(PropertyConfigure.getProperty("username")))){
            username =  String.valueOf(PropertyConfigure.getProperty("username"));
        }
        if (PropertyConfigure.getProperty("password")!=null&&StringUtils.isNotEmpty(String.valueOf(PropertyConfigure.getProperty("password")))){
            password =  String.valueOf(PropertyConfigure.getProperty("password"));
        }
    }

    /**
     * Sends ten test messages, "测试0" to "测试9", to the default topic, then prints the path of a
     * fixed URI.
     */
    public static void main(String[] args) {

        //发送消息
        for (int i = 0; i < 10; i++) {
            Producer.sendMessage(topic,"测试"+i);
        }

        URI uri = null;
        try {
            uri = new URI("http://127.0.0.1:8081/tag/home/homepage_info.vm");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        System.out.println(uri.getPath());
    }

    /**
     * 向kafka发送消息
     * @param msg
     */
    public static void sendMessage(String msg) {
        sendMessage(topic, msg);
    }

    /**
     * 发送消息
     * @param topic 消息主题
     * @param msg  消息内容
     */
    public static void sendMessage(String topic, String msg) {
        // A fresh producer per message means every call pays connection setup; close in finally
        // waits for the queued record, so the 500 ms linger does not delay the return.
        KafkaProducer<String, String> kafkaProducer = initKafkaProducer();
        try {
            ProducerRecord<String, String> record = new ProducerRecord<String, String>(topic, msg);
            // send is asynchronous and its Future is ignored, so the success message means the
            // record was queued, not acknowledged; broker-side failures are not reported here.
            kafkaProducer.send(record);
            System.out.println("消息发送成功:" + msg);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }finally {
            kafkaProducer.close();
        }
    }

    /**
     * 初始化配置，创建生产者
     * @return
     */
    public static KafkaProducer<String, String> initKafkaProducer() {
        // Keys and values are both serialized as plain strings; records are created without a key.
        Properties kafkaConf = new Properties();
        kafkaConf.put("bootstrap.servers", bootstrapServers);
        kafkaConf.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        kafkaConf.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        // 配置安全校验
        if ((StringUtils.isNotEmpty(username))&&(StringUtils.isNotEmpty(password))) {
            kafkaConf.put("security.protocol", "SASL_PLAINTEXT");
            kafkaConf.put("sasl.mechanism", "PLAIN");
            kafkaConf.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required " +
                    "username=\"" + username + "\" password=\"" + password + "\";");
            kafkaConf.put("acks", "0");
        }

        // batch.size is in bytes, about 50 KB per partition batch; buffer.memory 33554432 is 32 ×
        // 1024 × 1024 bytes, 32 MiB for unsent records.
        kafkaConf.put("batch.size", 50000);//50k封批量，累计后统一发
        kafkaConf.put("linger.ms", 500);//单位毫秒，500毫秒提交一次
        kafkaConf.put("buffer.memory", 33554432);//定义一个累积内存结构

        return new KafkaProducer<String, String>(kafkaConf);
    }

}
