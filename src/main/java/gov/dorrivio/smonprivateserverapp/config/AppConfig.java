/*
 * Loads the app's JSON settings once at startup and exposes them through getters: API URL, API
 * key, NTP config path and peer statistics path. The file location comes from one of two
 * properties, chosen by the OS that OperatingSystemHelper reports. Startup fails with a
 * RuntimeException in three cases: the file is missing (a template copy is written there first),
 * any value is null or blank, or either referenced NTP file does not exist.
 */
package gov.dorrivio.smonprivateserverapp.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import gov.dorrivio.smonprivateserverapp.config.model.AppConfigDto;
import gov.dorrivio.smonprivateserverapp.config.model.OperatingSystem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class AppConfig {

    private final ObjectMapper objectMapper;

    @Value("${dorrivio.config.windows}")
    private String configWindows;
    @Value("${dorrivio.config.linux}")
    private String configLinux;
    @Value("${dorrivio.config.template}")
    private String configTemplate;

    /**
     * Set once by openConfigFile, and every getter reads it, so none of the getters works before
     * initialization finishes.
     */
    private AppConfigDto appConfigDto;

    @PostConstruct
    protected void openConfigFile() throws IOException, URISyntaxException {
        log.info("App config is loading");
        appConfigDto = loadAppConfig();
        log.info("App config has been loaded");
    }

    /**
     * URI.create throws IllegalArgumentException for a malformed URL, because isValid only checks
     * for blank values.
     */
    public URI getApiUrl() {
        return URI.create(appConfigDto.apiUrl());
    }

    public String getApiKey() {
        return appConfigDto.apiKey();
    }

    public String getNtpConfigFilePath() {
        return appConfigDto.ntpConfigFilePath();
    }

    public String getNtpPeerStatisticsFilePath() {
        return appConfigDto.ntpPeerStatisticsFilePath();
    }

    private AppConfigDto loadAppConfig() throws IOException, URISyntaxException {
        Path configPath = Paths.get(OperatingSystemHelper.getOs() == OperatingSystem.WINDOWS ? configWindows : configLinux);

        // A missing file is treated as a first run: the template is written to the expected path
        // for the operator to fill in, and startup is still aborted.
        if (!Files.exists(configPath)) {
            String message = "Config file does not exist. Default one is created - provide a configuration: " + configPath.toAbsolutePath();
            log.error(message);
            // createFile fails without existing parent directories, and using the absolute path
            // keeps getParent non-null even for a bare file name.
            Files.createDirectories(configPath.toAbsolutePath().getParent());
            Path configFile = Files.createFile(configPath);
            ClassLoader classloader = Thread.currentThread().getContextClassLoader();
            try (InputStream inputStream = classloader.getResourceAsStream(configTemplate)) {
                Files.write(configFile, inputStream.readAllBytes());
            }
            log.error(message);
            throw new RuntimeException(message);
        }

        // Jackson maps JSON fields by name onto the record components; absent fields end up null
        // and are rejected by isValid.
        AppConfigDto config = objectMapper.readValue(configPath.toFile(), AppConfigDto.class);

        if (!isValid(config)) {
            String message = "App config - all values must be provided";
            log.error(message);
            throw new RuntimeException(message);
        }

        // Only existence is checked here, because NtpDaemonService later appends to and rewrites
        // this file.
        if (!Files.exists(Paths.get(config.ntpConfigFilePath()))) {
            String message = "App config - ntp config file does not exist: " + config.ntpConfigFilePath();
            log.error(message);
            throw new RuntimeException(message);
        }

        if (!Files.exists(Paths.get(config.ntpPeerStatisticsFilePath()))) {
            String message = "App config - ntp peer statistics file does not exist: " + config.ntpPeerStatisticsFilePath();
            log.error(message);
            throw new RuntimeException(message);
        }

        return config;
    }

    /**
     * All four values must be non-null and contain a non-whitespace character; for example, an
     * apiKey of "   " fails.
     */
    private boolean isValid(AppConfigDto config) {
        String apiUrl = config.apiUrl();
        String apiKey = config.apiKey();
        String ntpConfigFilePath = config.ntpConfigFilePath();
        String ntpPeerStatisticsFilePath = config.ntpPeerStatisticsFilePath();

        return apiUrl != null && !apiUrl.isBlank() &&
                apiKey != null && !apiKey.isBlank() &&
                ntpConfigFilePath != null && !ntpConfigFilePath.isBlank() &&
                ntpPeerStatisticsFilePath != null && !ntpPeerStatisticsFilePath.isBlank();
    }

}
