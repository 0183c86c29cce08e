/*
 * Tests AppConfig's start-up checks on their own. Each case writes a config file, or leaves it
 * absent, and starts a small context holding only AppConfig, Jackson and the application's config
 * data. It then compares the innermost failure message. Both the Windows and Linux keys point at
 * the same file, so the result does not depend on the OS.
 */
package gov.dorrivio.smonprivateserverapp.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import gov.dorrivio.smonprivateserverapp.config.model.AppConfigDto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.jackson.JacksonAutoConfiguration;
import org.springframework.boot.test.context.ConfigDataApplicationContextInitializer;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.core.io.ClassPathResource;

import static org.assertj.core.api.Assertions.assertThat;

class AppConfigTest {

    /**
     * The field is injected per test instance, so each test gets a fresh, empty directory.
     */
    @TempDir
    Path dir;

    @Test
    void firstRunWritesTheTemplateAndStops() throws IOException {
        // The parent folder does not exist either, so the expectation covers creating it as well
        // as the file.
        Path config = dir.resolve("new/config.json");
        // The expected file is read from the classpath and compared byte for byte.
        byte[] template = new ClassPathResource("templates/config.json").getInputStream().readAllBytes();

        assertThat(startFailure(config)).isEqualTo("Config file does not exist. Default one is created - provide a configuration: " + config);
        assertThat(config).hasBinaryContent(template);
    }

    @Test
    void blankValueOrMissingNtpFileStops() throws IOException {
        // Both files are left empty; the expected messages only concern whether they exist.
        Path ntpConfig = Files.createFile(dir.resolve("ntp.conf"));
        Path peerstats = Files.createFile(dir.resolve("peerstats"));
        Path missing = dir.resolve("missing");

        // An API key of a single space counts as not provided.
        assertThat(startFailure(writeConfig(" ", ntpConfig, peerstats))).isEqualTo("App config - all values must be provided");
        assertThat(startFailure(writeConfig("key", missing, peerstats))).isEqualTo("App config - ntp config file does not exist: " + missing);
        assertThat(startFailure(writeConfig("key", ntpConfig, missing))).isEqualTo("App config - ntp peer statistics file does not exist: " + missing);
    }

    private Path writeConfig(String apiKey, Path ntpConfig, Path peerstats) throws IOException {
        // Every call overwrites the same config.json, so the three assertions above run in turn
        // against one file.
        Path config = dir.resolve("config.json");
        new ObjectMapper().writeValue(config.toFile(), new AppConfigDto(apiKey, "http://127.0.0.1:1", ntpConfig.toString(), peerstats.toString()));
        return config;
    }

    /**
     * Starts a context holding AppConfig, with the application's settings, and returns why it failed.
     */
    private String startFailure(Path config) {
        // A one-element array lets the lambda hand back a value, since captured locals must be
        // effectively final.
        String[] message = new String[1];
        // ConfigDataApplicationContextInitializer loads the application's own property files, so
        // AppConfig sees its usual settings apart from the two paths overridden below.
        new ApplicationContextRunner()
                .withInitializer(new ConfigDataApplicationContextInitializer())
                .withConfiguration(AutoConfigurations.of(JacksonAutoConfiguration.class))
                .withUserConfiguration(AppConfig.class)
                .withPropertyValues("dorrivio.config.windows=" + config, "dorrivio.config.linux=" + config)
                .run(context -> message[0] = NestedExceptionUtils.getMostSpecificCause(context.getStartupFailure()).getMessage());
        return message[0];
    }

}
