/*
 * Boots the Spring application with scheduled tasks and Feign client interfaces enabled, so both
 * are active wherever the context runs.
 */
package br.com.lanbemex;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableFeignClients
public class LanbemexApplication {

    public static void main(String[] args) {
        SpringApplication.run(LanbemexApplication.class, args);
    }

}
