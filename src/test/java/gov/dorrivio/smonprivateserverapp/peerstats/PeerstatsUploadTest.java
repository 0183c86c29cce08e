/*
 * End-to-end test in which lines appended to the peerstats file are read, mapped and sent to
 * /peerstats together with the group id. It relies on the 500 ms buffer duration set in the base
 * class.
 */
package gov.dorrivio.smonprivateserverapp.peerstats;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import gov.dorrivio.smonprivateserverapp.ClientServiceTestBase;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

class PeerstatsUploadTest extends ClientServiceTestBase {

    /**
     * Seconds of day 10847.650 are 3 h, 0 min and 47.650 s, giving 03:00:47.650 UTC on the day
     * asserted below.
     */
    private static final String LINE = "61390 10847.650 10.0.0.1 9714 -0.001605376 0.000000000 0.001424877 0.000000000\n";

    @Autowired
    ObjectMapper objectMapper;

    @Test
    void appendedLinesAreUploadedAsOneBatchWithTheGroupId() throws Exception {
        // Both lines go in one write and are expected back as a single request with two items.
        append(LINE + LINE.replace("10.0.0.1", "10.0.0.2"));

        // poll waits up to 10 s and gives null on timeout, which would fail on the next line.
        RecordedRequest upload = requests("/peerstats").poll(10, TimeUnit.SECONDS);
        JsonNode body = objectMapper.readTree(upload.getBody().readUtf8());
        JsonNode first = body.get("data").get(0);

        assertThat(body.get("groupId").asLong()).isEqualTo(7L);
        assertThat(body.get("data")).hasSize(2);
        assertThat(Instant.parse(first.get("date").asText())).isEqualTo("2026-12-16T03:00:47.650Z");
        assertThat(first.get("ip").asText()).isEqualTo("10.0.0.1");
        // The status word stays text rather than a number.
        assertThat(first.get("statusWord").asText()).isEqualTo("9714");
        assertThat(first.get("clockOffset").decimalValue()).isEqualTo(new BigDecimal("-0.001605376"));
        assertThat(first.get("dispersion").decimalValue()).isEqualTo(new BigDecimal("0.001424877"));
    }

    @Test
    void malformedLineDropsItsWholeBatch() throws Exception {
        // The second line has only three fields; the expectation is that the valid first line is
        // not sent either.
        append(LINE + "61390 10848.000 10.0.0.2\n");

        // Four seconds is well beyond the 500 ms buffer duration, so an upload would have arrived
        // by then.
        assertThat(requests("/peerstats").poll(4, TimeUnit.SECONDS)).isNull();
    }

    private static void append(String lines) throws Exception {
        // APPEND without CREATE needs the file to exist; the base class created it.
        Files.writeString(PEERSTATS, lines, StandardOpenOption.APPEND);
    }

}
