/*
 * Adds the API key from AppConfig as an X-API-Key header to every request made by Feign clients
 * that use this configuration.
 */
package gov.dorrivio.smonprivateserverapp.client;

import feign.RequestInterceptor;

import gov.dorrivio.smonprivateserverapp.config.AppConfig;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@Log4j2
@RequiredArgsConstructor
public class FeignClientsConfig {

    private static final String HEADER = "X-API-Key";

    private final AppConfig appConfig;

    @Bean
    public RequestInterceptor apiKeyRequestInterceptor() {
        // The lambda calls getApiKey on each request, so it sends whatever value AppConfig holds
        // at call time.
        return requestTemplate -> requestTemplate.header(HEADER, appConfig.getApiKey());
    }

}
