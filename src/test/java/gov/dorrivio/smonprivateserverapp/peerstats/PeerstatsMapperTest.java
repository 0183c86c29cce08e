/*
 * Unit tests of PeerstatsMapper.asPeerStatsDto on single peerstats lines. Their fields are day
 * number, seconds of day, address, status word, offset, delay, dispersion and jitter.
 */
package gov.dorrivio.smonprivateserverapp.peerstats;

import gov.dorrivio.smonprivateserverapp.peerstats.model.PeerStatsDto;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class PeerstatsMapperTest {

    @Test
    void modifiedJulianDayAndSecondsGiveAUtcTimestamp() {
        // 86399.999 seconds is one millisecond short of a full day, giving 23:59:59.999 on the day
        // named by the first field.
        PeerStatsDto dto = PeerstatsMapper.asPeerStatsDto("51544 86399.999 10.0.0.1 9714 0 0 0 0");

        assertThat(dto.date().toInstant()).isEqualTo("2000-01-01T23:59:59.999Z");
        assertThat(PeerstatsMapper.asPeerStatsDto("51544 0.05 10.0.0.1 9714 0 0 0 0").date().toInstant())
                .isEqualTo("2000-01-01T00:00:00.050Z");
    }

    @Test
    void figuresAreRoundedToNineSignificantDigitsHalfUp() {
        // Half-up to nine significant digits: 0.1234567885 becomes 0.123456789 and 12345.67895
        // becomes 12345.6790. isEqualTo uses BigDecimal.equals, so the scale must match too,
        // including that trailing zero; 0.5 stays at scale 1.
        PeerStatsDto dto = PeerstatsMapper.asPeerStatsDto("51544 0.000 10.0.0.1 9714 0.1234567885 -0.0001234567891 12345.67895 0.5");

        assertThat(dto.clockOffset()).isEqualTo(new BigDecimal("0.123456789"));
        assertThat(dto.roundtripDelay()).isEqualTo(new BigDecimal("-0.000123456789"));
        assertThat(dto.dispersion()).isEqualTo(new BigDecimal("12345.6790"));
        assertThat(dto.rmsJitter()).isEqualTo(new BigDecimal("0.5"));
    }

}
