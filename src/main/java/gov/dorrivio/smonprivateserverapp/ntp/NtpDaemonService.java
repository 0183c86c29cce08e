/*
 * Edits the local NTP config file and restarts the NTP daemon for NtpServersService, which calls
 * removeServers, then addServer for each server, then restartNtpDaemon. Each line it writes ends
 * with a "#<id>-private-server" comment, which lets removeServers strip exactly those lines and
 * keep the rest. A restart copies an OS-specific script from the classpath to a configured path if
 * it is absent, runs it through sh or cmd, logs its output on a background thread and blocks until
 * it exits.
 */
package gov.dorrivio.smonprivateserverapp.ntp;

import gov.dorrivio.smonprivateserverapp.config.AppConfig;
import gov.dorrivio.smonprivateserverapp.config.OperatingSystemHelper;
import gov.dorrivio.smonprivateserverapp.config.model.OperatingSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;

@Component
@Slf4j
@RequiredArgsConstructor
class NtpDaemonService {

    private static final String COMMAND_CMD = "cmd.exe";
    private static final String COMMAND_SH = "/bin/sh";

    /**
     * The owner may read, write and execute, while group and others may only execute, which is
     * mode 711.
     */
    private static final Set<PosixFilePermission> RESTART_SCRIPT_PERMISSIONS = Set.of(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_EXECUTE,
            PosixFilePermission.GROUP_EXECUTE,
            PosixFilePermission.OTHERS_EXECUTE
    );

    /**
     * A single background thread reads the script's output while the calling thread waits for the
     * process to exit. It is shut down when the application context closes.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private final AppConfig appConfig;

    @Value("${dorrivio.scripts.restart-ntp-daemon.linux}")
    private String restartNtpDaemonLinuxScriptPath;

    @Value("${dorrivio.scripts.restart-ntp-daemon.windows}")
    private String restartNtpDaemonWindowsScriptPath;

    @Value("${dorrivio.scripts.restart-ntp-daemon.template.linux}")
    private ClassPathResource restartNtpDaemonLinuxScriptTemplateResource;

    @Value("${dorrivio.scripts.restart-ntp-daemon.template.windows}")
    private ClassPathResource restartNtpDaemonWindowsScriptTemplateResource;

    /**
     * An invalid address is logged and skipped without throwing, so the remaining servers are
     * still written.
     */
    void addServer(Long id, String address) throws IOException {
        if (!isValidAddress(address)) {
            log.warn("Server has been skipped - invalid address [id: {}]", id);
            return;
        }

        String entry = createPublicServerEntry(id, address);

        Path filePath = Paths.get(appConfig.getNtpConfigFilePath());
        Files.write(filePath, entry.getBytes(), StandardOpenOption.APPEND);

        log.info("Server has been added [id: {}, address: {}]", id, address);
    }

    void removeServers() throws IOException {
        Path filePath = Paths.get(appConfig.getNtpConfigFilePath());

        // Entries added by this app are tagged with a "-private-server" comment suffix
        try (Stream<String> lines = Files.lines(filePath)) {
            String newFileContent = lines.filter(line -> !line.endsWith("-private-server")).collect(Collectors.joining("\n", "", "\n"));

            // collect has already read the whole file into newFileContent, so truncating and
            // rewriting it here does not disturb the read.
            Files.write(filePath, newFileContent.getBytes(), StandardOpenOption.TRUNCATE_EXISTING);
        }

        log.info("Servers have been removed");
    }

    /**
     * Blocks the caller until the script exits, and the exit code is only logged, so a failing
     * script raises no exception.
     */
    void restartNtpDaemon() throws IOException, InterruptedException {
        OperatingSystem os = OperatingSystemHelper.getOs();

        Path filePath = getScriptPath();
        ClassPathResource scriptTemplateResource = getScriptTemplateResource();

        // The script is written only when absent, so an existing file at that path runs as it is
        // and template changes do not reach it.
        createScriptFile(filePath, scriptTemplateResource);

        ProcessBuilder processBuilder = new ProcessBuilder();

        if (os.equals(OperatingSystem.LINUX)) {
            processBuilder
                    .command(COMMAND_SH, "-c", filePath.toAbsolutePath().toString());
        } else if (os.equals(OperatingSystem.WINDOWS)) {
            processBuilder
                    .command(COMMAND_CMD, "/c", filePath.toAbsolutePath().toString());
        }

        Process process = processBuilder.start();
        // Reading stdout on another thread keeps the process from stalling on a full output buffer
        // while this thread waits; stderr is not redirected into it.
        StreamGobbler streamGobbler = new StreamGobbler(process.getInputStream(), log::info);
        executorService.submit(streamGobbler);
        int exitCode = process.waitFor();
        log.info("Restart ntp daemon script exit code: " + exitCode);
    }

    @PreDestroy
    void shutdownExecutorService() {
        executorService.shutdown();
    }

    private static boolean isValidAddress(String address) {
        return address != null && !address.isBlank()
                && address.chars().noneMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c) || c == '#');
    }

    private static String createPublicServerEntry(Long id, String address) {
        return String.format("server %s minpoll 6 maxpoll 6 noselect #%s-private-server%n", address, id);
    }

    private void createScriptFile(Path filePath, ClassPathResource resource) throws IOException {
        if (!Files.exists(filePath)) {
            // The template is read fully before createFile, so an unreadable resource leaves no
            // empty script behind.
            byte[] bytes = FileCopyUtils.copyToByteArray(resource.getInputStream());
            Path file = Files.createFile(filePath);
            Files.write(file, bytes);

            // Windows file systems do not support POSIX permissions, so this call is limited to
            // Linux.
            if (OperatingSystemHelper.getOs() == OperatingSystem.LINUX) {
                Files.setPosixFilePermissions(file, RESTART_SCRIPT_PERMISSIONS);
            }

            log.info("script to restart daemon ntp has been created: " + filePath.toAbsolutePath());
        }
    }

    private Path getScriptPath() {
        return OperatingSystemHelper.getOs() == OperatingSystem.WINDOWS ? Paths.get(restartNtpDaemonWindowsScriptPath) : Paths.get(restartNtpDaemonLinuxScriptPath);
    }

    private ClassPathResource getScriptTemplateResource() {
        return OperatingSystemHelper.getOs() == OperatingSystem.WINDOWS ? restartNtpDaemonWindowsScriptTemplateResource : restartNtpDaemonLinuxScriptTemplateResource;
    }

    /**
     * Passes each line of the stream to the consumer and stops at end of input, that is, when the
     * process closes its output.
     */
    private static class StreamGobbler implements Runnable {

        private InputStream inputStream;
        private Consumer<String> consumer;

        public StreamGobbler(InputStream inputStream, Consumer<String> consumer) {
            this.inputStream = inputStream;
            this.consumer = consumer;
        }

        @Override
        public void run() {
            new BufferedReader(new InputStreamReader(inputStream)).lines()
                    .forEach(consumer);
        }

    }

}
