/*
 * Spring Boot entry point that starts the application context and, through @EnableFeignClients,
 * turns declared Feign client interfaces into beans.
 */
package gov.dorrivio.smonprivateserverapp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

@SpringBootApplication
@EnableFeignClients
public class SmonPrivateServerAppApplication {

    public static void main(String[] args) {
        SpringApplication.run(SmonPrivateServerAppApplication.class, args);
    }

}
