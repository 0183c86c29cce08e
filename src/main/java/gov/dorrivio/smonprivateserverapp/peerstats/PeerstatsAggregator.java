/*
 * Turns single peer statistics lines into batches. setUp builds a Reactor stream and keeps its
 * sink as consumer, aggregate pushes each line into it, and every batch that closes goes to
 * PeerstatsSender.
 */
package gov.dorrivio.smonprivateserverapp.peerstats;

import java.time.Duration;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

@Component
@RequiredArgsConstructor
@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
class PeerstatsAggregator {

    PeerstatsSender peerstatsSender;
    /**
     * Set only when setUp subscribes; before that it is null and aggregate throws a
     * NullPointerException.
     */
    @NonFinal
    Consumer<String> consumer;

    @NonFinal
    @Value("${dorrivio.peerstats.buffer.max-duration}")
    Duration bufferMaxDuration;

    @NonFinal
    @Value("${dorrivio.peerstats.buffer.max-size}")
    Integer bufferMaxSize;

    @PostConstruct
    public void setUp() {
        // A batch closes at bufferMaxSize lines or bufferMaxDuration after its first line, so with
        // size 100 a burst of 250 lines gives 100, 100, then 50 on timeout.
        Flux.<String>create(sink -> consumer = sink::next)
            .bufferTimeout(bufferMaxSize, bufferMaxDuration)
            .filter(l -> !l.isEmpty())
            .subscribe(peerstatsSender::send);
    }

    void aggregate(final String line) {
        log.info("Peerstats line is loaded");
        consumer.accept(line);
    }

}
