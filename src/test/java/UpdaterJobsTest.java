/*
 * Tests the updater end to end by launching target/updater.jar in a child JVM with the arguments
 * its users pass, then checking the exit code, files, log and service actions. service writes a
 * small init.d script that appends each action it receives to a record file in the temporary
 * folder. record reads that file back, giving an empty string when the service was never called.
 * Every created service name is remembered, so removeServices can unregister and delete it after
 * each test, since /etc/init.d lies outside the temporary folder.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the built jar as its users do, against a temporary installation and update folder and
// throwaway init.d services that record each start and stop. Needs root, like the updater.
class UpdaterJobsTest {

    @TempDir
    Path tmp;
    List<String> services = new ArrayList<>();

    @AfterEach
    void removeServices() throws Exception {
        for (String name : services) {
            // The boot links are removed first, with -f forcing this while the script still
            // exists, and then the script itself is deleted.
            new ProcessBuilder("update-rc.d", "-f", name, "remove").start().waitFor();
            Files.deleteIfExists(Path.of("/etc/init.d", name));
        }
    }

    // An init.d script that appends its action to <tmp>/<name>.rec
    String service(String name) throws Exception {
        // The process id keeps the names of parallel test runs apart.
        name = name + ProcessHandle.current().pid();
        Path script = Path.of("/etc/init.d", name);
        // update-rc.d reads the LSB header block to register the script. The body just appends the
        // first argument.
        Files.writeString(script, "#!/bin/sh\n### BEGIN INIT INFO\n# Provides: " + name + "\n# Required-Start:\n# Required-Stop:\n"
                + "# Default-Start: 2 3 4 5\n# Default-Stop: 0 1 6\n### END INIT INFO\necho $1 >> " + tmp.resolve(name + ".rec") + "\n");
        // Without the execute bit, service cannot run the script.
        script.toFile().setExecutable(true);
        services.add(name);
        return name;
    }

    String record(String name) throws Exception {
        Path rec = tmp.resolve(name + ".rec");
        return Files.exists(rec) ? Files.readString(rec) : "";
    }

    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static void version(Path dir, String version, String build) throws Exception {
        write(dir.resolve("lib/version.nfo"), "version.agent=" + version + "\nversion.agentbuildno=" + build + "\nversion.product=agent\n");
    }

    static int run(String... args) throws Exception {
        // The jar is found relative to the working directory, so the tests must run from the
        // project root after the jar is built.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-jar", "target/updater.jar"));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    static String log(Path inst) throws Exception {
        // Lock files left by the logging file handler are excluded, and exactly one real log file
        // is expected.
        File[] logs = inst.resolve("log").toFile().listFiles((d, n) -> !n.endsWith(".lck"));
        assertEquals(1, logs.length);
        return Files.readString(logs[0].toPath());
    }

    @Test
    void updateWithFourArguments() throws Exception {
        String svc = service("updsvc");
        String wd = service("updwd");
        Path inst = tmp.resolve("inst"), upd = tmp.resolve("upd");
        version(inst, "1.0", "1060");
        write(inst.resolve("lib/old.jar"), "old");
        write(inst.resolve("config/app.cfg"), "a=1");
        write(inst.resolve("db/data"), "d");
        Files.createDirectories(inst.resolve("log"));
        version(upd, "2.0", "1300");
        write(upd.resolve("lib/new.jar"), "new");
        // brand.nfo names the second service as the watchdog, which the test expects to be started
        // only, never stopped.
        write(upd.resolve("lib/brand.nfo"), "agent.watchdogname=" + wd);
        write(upd.resolve("watchdog.jar"), "wd");
        write(upd.resolve("jre.params"), "-Xmx512m");
        write(upd.resolve("initd/install.sh"), "echo \"$@\" > " + tmp.resolve("rebuilt"));

        // The arguments are the update folder, the brand, the installation folder and the service
        // name.
        assertEquals(0, run(upd.toString(), "testbrand", inst.toString(), svc));

        assertEquals("stop\nstart\n", record(svc));
        assertEquals("start\n", record(wd));
        // install.sh receives the product type, the brand and the new version, in that order.
        assertEquals("agent testbrand 2.0\n", Files.readString(tmp.resolve("rebuilt")));
        assertTrue(Files.exists(inst.resolve("lib/new.jar")));
        assertFalse(Files.exists(inst.resolve("lib/old.jar")));
        assertTrue(Files.readString(inst.resolve("jre.params")).contains("-Xms1024m"));
        // The config and db backups each appear as the folder name, an underscore, eight digits,
        // an underscore and six digits.
        assertEquals(2, inst.toFile().list((d, n) -> n.matches("(config|db)_\\d{8}_\\d{6}")).length);
        assertFalse(Files.exists(upd));
        // The installed version file has no release.date, so the log shows released: null.
        assertTrue(log(inst).contains("from version: 1.0#1060 released: null to version: 2.0#1300"));
    }

    @Test
    void updateWithTwoArguments() throws Exception {
        String brand = service("updbrand");
        // With only two arguments, the installation is expected under /usr/local/<brand> and the
        // service is expected to carry the brand's name, so the test uses the service name for
        // both.
        Path inst = Path.of("/usr/local", brand), upd = tmp.resolve("upd");
        try {
            version(inst, "1.0", "1300");
            write(upd.resolve("lib/new.jar"), "new");
            assertEquals(0, run(upd.toString(), brand));
            assertEquals("stop\nstart\n", record(brand));
            assertTrue(Files.exists(inst.resolve("lib/new.jar")));
            assertFalse(Files.exists(upd));
        } finally {
            // The installation lies outside the temporary folder, so it is deleted here even when
            // an assertion fails.
            PathUtils.delete(inst.toString(), true);
        }
    }

    @Test
    void restartService() throws Exception {
        String svc = service("rstsvc");
        Files.createDirectories(tmp.resolve("log"));
        // With restartservice as the first argument, the updater only stops and starts the
        // service, logging to the log folder under the given path.
        assertEquals(0, run("restartservice", "testbrand", tmp.toString(), svc));
        assertEquals("stop\nstart\n", record(svc));
        assertTrue(log(tmp).contains("Service restarted"));
    }

    @Test
    void oneArgumentRunsNothing() throws Exception {
        Path upd = tmp.resolve("upd");
        write(upd.resolve("lib/new.jar"), "new");
        assertEquals(0, run(upd.toString()));
        assertTrue(Files.exists(upd.resolve("lib/new.jar")));
        // Only upd remains in the temporary folder, so a single argument neither changes the
        // update nor writes a log.
        assertEquals(1, tmp.toFile().list().length);
    }

    @Test
    void unknownServiceStopsUpdateBeforeChangesAndStillStarts() throws Exception {
        Path inst = tmp.resolve("inst"), upd = tmp.resolve("upd");
        version(inst, "1.0", "1300");
        write(inst.resolve("lib/old.jar"), "old");
        Files.createDirectories(inst.resolve("log"));
        write(upd.resolve("lib/new.jar"), "new");
        // The update still exits 0 when the service cannot be stopped.
        assertEquals(0, run(upd.toString(), "testbrand", inst.toString(), "nosuchsvc"));
        // A failed stop leaves the old installation and the update folder untouched, yet a start
        // is still attempted, as the log shows.
        assertTrue(Files.exists(inst.resolve("lib/old.jar")));
        assertFalse(Files.exists(inst.resolve("lib/new.jar")));
        assertTrue(Files.exists(upd.resolve("lib/new.jar")));
        String log = log(inst);
        assertTrue(log.contains("service nosuchsvc stop failed"));
        assertTrue(log.contains("service nosuchsvc start failed"));
    }
}
