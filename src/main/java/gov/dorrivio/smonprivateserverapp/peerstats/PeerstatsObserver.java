/*
 * Once the application is ready, tails the peer statistics file named in AppConfig and passes each
 * String line to PeerstatsAggregator. The tailer runs on the injected TaskScheduler and delivers
 * lines through an inline channel.
 */
package gov.dorrivio.smonprivateserverapp.peerstats;

import gov.dorrivio.smonprivateserverapp.config.AppConfig;

import java.io.File;
import java.nio.file.Paths;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.integration.file.tail.ApacheCommonsFileTailingMessageProducer;
import org.springframework.messaging.Message;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
class PeerstatsObserver {

    PeerstatsAggregator peerstatsAggregator;
    TaskScheduler taskScheduler;
    AppConfig appConfig;

    @EventListener(ApplicationReadyEvent.class)
    public void upload() {
        final File file = Paths.get(appConfig.getNtpPeerStatisticsFilePath()).toFile();
        final ApacheCommonsFileTailingMessageProducer producer = new ApacheCommonsFileTailingMessageProducer();
        // Reading starts at the top of the file, so lines already there, including ones sent
        // before a restart, are delivered again.
        producer.setEnd(false);
        producer.setFile(file);
        producer.setTaskScheduler(taskScheduler);
        producer.setOutputChannel((message, timeout) -> {
            Optional.of(message)
                .map(Message::getPayload)
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .ifPresent(peerstatsAggregator::aggregate);
            // Reports success even when a non-String payload was dropped.
            return true;
        });
        // Called by hand before start because the producer is built here, not by the container.
        producer.afterPropertiesSet();
        producer.start();
    }

}
