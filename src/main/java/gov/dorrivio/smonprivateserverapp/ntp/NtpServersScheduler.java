/*
 * Calls NtpServersService.updateNtpServers repeatedly, waiting the configured number of seconds
 * after each run ends before the next starts. Feign and I/O failures are logged so the schedule
 * continues, while InterruptedException and other runtime exceptions are not caught here.
 */
package gov.dorrivio.smonprivateserverapp.ntp;

import feign.FeignException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
class NtpServersScheduler {

    private final NtpServersService ntpServersService;

    @Scheduled(
            fixedDelayString = "${dorrivio.ntp-servers.servers-update-scheduler-fixed-delay-seconds}",
            timeUnit = TimeUnit.SECONDS
    )
    public void run() throws InterruptedException {
        try {
            ntpServersService.updateNtpServers();
        } catch (FeignException e) {
            // For connection failures only the message is logged, without a stack trace.
            log.error("Servers cannot be updated - connection exception - " + e.getMessage());
        } catch (IOException e) {
            log.error("Servers cannot be updated", e);
        }
    }

}
