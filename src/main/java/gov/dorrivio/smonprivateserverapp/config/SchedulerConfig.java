/*
 * Enables Spring's @Scheduled processing, which drives NtpServersScheduler's periodic runs.
 */
package gov.dorrivio.smonprivateserverapp.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
class SchedulerConfig {
}
