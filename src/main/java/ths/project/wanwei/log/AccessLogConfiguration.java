/*
 * Registers one AccessLogAspect as a Spring bean, so the container creates and manages it.
 */
package ths.project.wanwei.log;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AccessLogConfiguration {

    @Bean
    public AccessLogAspect accessLogAspect(){
        return new AccessLogAspect();
    }
}
