/*
 * Parses space-separated peer statistics lines into PeerStatsDto values and wraps a batch with its
 * group id. Fields are read by position: day, seconds, IP, status word, then offset, delay,
 * dispersion and jitter.
 */
package gov.dorrivio.smonprivateserverapp.peerstats;

import gov.dorrivio.smonprivateserverapp.peerstats.model.PeerStatsDataDto;
import gov.dorrivio.smonprivateserverapp.peerstats.model.PeerStatsDto;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.JulianFields;
import java.util.List;

class PeerstatsMapper {

    static PeerStatsDataDto asPeerStatsDataDto(final Long groupId, final List<String> lines) {
        List<PeerStatsDto> data = lines.stream()
            .map(PeerstatsMapper::asPeerStatsDto).toList();
        return new PeerStatsDataDto(groupId, data);
    }

    static PeerStatsDto asPeerStatsDto(final String line) {

        // Fields must be one space apart. A doubled space yields an empty element and shifts every
        // later index. Fewer than eight elements throws, and PeerstatsSender catches that for the
        // whole batch.
        final String[] elements = line.split(" ");

        final ZonedDateTime date = getDate(elements);
        final String ip = elements[2];
        final String statusWord = elements[3];
        // Each value keeps nine significant digits, rounding half up, so 1.23456789012 becomes
        // 1.23456789.
        final BigDecimal clockOffset = new BigDecimal(elements[4], new MathContext(9, RoundingMode.HALF_UP));
        final BigDecimal roundtripDelay = new BigDecimal(elements[5], new MathContext(9, RoundingMode.HALF_UP));
        final BigDecimal dispersion = new BigDecimal(elements[6], new MathContext(9, RoundingMode.HALF_UP));
        final BigDecimal rmsJitter = new BigDecimal(elements[7], new MathContext(9, RoundingMode.HALF_UP));

        return new PeerStatsDto(date, ip, statusWord, clockOffset, roundtripDelay, dispersion, rmsJitter);
    }

    // elements[0] is the modified Julian day, elements[1] the seconds of that day
    private static ZonedDateTime getDate(final String[] elements) {
        final LocalDate date = LocalDate.MIN.with(JulianFields.MODIFIED_JULIAN_DAY, Long.parseLong(elements[0]));
        // A seconds field without a dot makes secondsAndNanos[1] throw. The fraction is padded to
        // nine digits, so ".05" and ".050" both give 50 milliseconds.
        final String[] secondsAndNanos = elements[1].split("\\.");
        // Fractions longer than nine digits are cut, not rounded, so .1234567891 gives 123456789
        // nanoseconds. Seconds 43200.5 give noon plus half a second.
        return date.atStartOfDay()
            .plusSeconds(Long.parseLong(secondsAndNanos[0]))
            .plusNanos(Long.parseLong((secondsAndNanos[1] + "000000000").substring(0, 9)))
            .atZone(ZoneId.of("UTC"));
    }

}
