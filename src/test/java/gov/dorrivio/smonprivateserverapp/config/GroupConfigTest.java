/*
 * Checks that GroupConfig reads group id 7 from the basic-info answer at start and sends the API
 * key header. It also checks that an answer without an id makes a freshly started application
 * fail.
 */
package gov.dorrivio.smonprivateserverapp.config;

import gov.dorrivio.smonprivateserverapp.ClientServiceTestBase;
import gov.dorrivio.smonprivateserverapp.SmonPrivateServerAppApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class GroupConfigTest extends ClientServiceTestBase {

    @Autowired
    GroupConfig groupConfig;

    @Test
    void groupIdIsFetchedWithTheApiKeyAtStart() {
        assertThat(groupConfig.getGroupId()).isEqualTo(7L);
        // peekFirst is the call made when the shared context started, before any test ran.
        assertThat(requests("/group/basic-info").peekFirst().getHeader("X-API-Key")).isEqualTo(API_KEY);
    }

    @Test
    void answerWithoutIdStopsTheStart() {
        // basicInfo is static and shared, so the finally block restores it for later tests and
        // contexts.
        basicInfo = "{\"name\": \"test-group\"}";
        try {
            // Starts a second, separate application with the same config file, so it calls the
            // same mock server and reads the changed answer.
            assertThatThrownBy(() -> SpringApplication.run(SmonPrivateServerAppApplication.class, "--dorrivio.config.linux=" + CONFIG))
                    .hasRootCauseMessage("Group id cannot be set");
        } finally {
            basicInfo = BASIC_INFO;
        }
    }

}
