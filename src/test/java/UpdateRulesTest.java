/*
 * Checks the update rules by setting Main's static fields directly and reading them back, and
 * exercises the file and platform helpers inside a JUnit temporary directory. Main keeps its
 * flags, versions and roles in shared static fields. reset puts them back before each test, and
 * some assertions depend on values left by earlier calls within the same test. flags sets a build,
 * runs setUpdateFlags against the temporary folder and joins five flags into one string, so a
 * single comparison checks them all.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The rules the update rests on: the build bands, the version files, and the file and platform
// steps that Main depends on to fail loudly.
class UpdateRulesTest {

    @TempDir
    Path tmp;

    @BeforeEach
    void reset() {
        // Main is given a logger before any of its methods run.
        Main.log = Logger.getLogger("test");
        Main.installWatchdog = Main.updateWatchdog = Main.createBackup = Main.updateAgentMemSize = false;
        Main.installlibnsswinbind = Main.deleteMailLogs = Main.deleteInterfaceLogs = false;
        Main.isAgent = true;
        Main.isThinAgent = Main.isServer = false;
    }

    // installWatchdog, updateWatchdog, createBackup, updateAgentMemSize, deleteMailLogs
    String flags(String build, boolean watchdogInstalled) throws Exception {
        // watchdog.jar stays in the folder for every later call until it is deleted, so one true
        // argument covers all calls up to that deletion.
        if (watchdogInstalled) {
            Files.writeString(tmp.resolve("watchdog.jar"), "wd");
        }
        Main.build = build;
        Main.setUpdateFlags(tmp.toString());
        return "" + Main.installWatchdog + Main.updateWatchdog + Main.createBackup + Main.updateAgentMemSize + Main.deleteMailLogs;
    }

    @Test
    void buildBandsChooseUpdateFlags() throws Exception {
        // The empty build and 1070 give the same flags. From 1071 the watchdog is updated rather
        // than installed, and 1090 with watchdog.jar present also clears the backup, memory and
        // mail-log flags.
        assertEquals("truefalsetruetruetrue", flags("", true));
        assertEquals("truefalsetruetruetrue", flags("1070", true));
        assertEquals("falsetruetruetruetrue", flags("1071", true));
        assertEquals("falsetruefalsefalsefalse", flags("1090", true));
        // Without this the 1219 call would start from whatever the 1090 call left set.
        reset();
        assertEquals("falsefalsefalsefalsefalse", flags("1219", true));
        // not a number: every flag keeps its value and the watchdog.jar check is skipped
        Files.delete(tmp.resolve("watchdog.jar"));
        assertEquals("falsefalsefalsefalsefalse", flags("12a", false));
        // With watchdog.jar gone, 1090 installs the watchdog instead of updating it, so that file
        // decides between the two.
        assertEquals("truefalsefalsefalsefalse", flags("1090", false));
    }

    void versionFile(Path dir, String text) throws Exception {
        Files.createDirectories(dir.resolve("lib"));
        // Each call overwrites the same version file, so every getVersion below sees only the
        // latest text.
        Files.writeString(dir.resolve("lib/version.nfo"), text);
    }

    @Test
    void versionFilesSetVersionsAndRoles() throws Exception {
        versionFile(tmp, "version.agent=1.2\nversion.agentbuildno=1075\nrelease.date=2024-01-01\nversion.product=agent\n");
        Main.getVersion(tmp.toString());
        assertEquals("1.2#1075 2024-01-01 agent", Main.version + "#" + Main.build + " " + Main.releaseDate + " " + Main.producttype);
        assertTrue(Main.isAgent);

        versionFile(tmp, "version.server=3.0\nversion.serverbuildno=2000\n");
        Main.getVersion(tmp.toString());
        // getUpdateVersion reads the same folder here, so the update version must equal the
        // installed one.
        Main.getUpdateVersion(tmp.toString());
        assertEquals("3.0#2000 3.0#2000", Main.version + "#" + Main.build + " " + Main.updateVersion + "#" + Main.updateBuild);
        // There is no version.product line, and isAgent, true before, is expected false, so
        // getVersion sets every role anew.
        assertFalse(Main.isAgent || Main.isThinAgent || Main.isServer);

        versionFile(tmp, "version.agent=1.0\nversion.product=thinagent\n");
        Main.getVersion(tmp.toString());
        assertEquals("falsetruefalse", "" + Main.isAgent + Main.isThinAgent + Main.isServer);

        versionFile(tmp, "version.server=1.0\nversion.product=server\n");
        Main.getVersion(tmp.toString());
        assertEquals("falsefalsetrue", "" + Main.isAgent + Main.isThinAgent + Main.isServer);
    }

    @Test
    void fileStepsCopyDeleteAndFailNamingThePath() throws Exception {
        Path src = tmp.resolve("src"), dst = tmp.resolve("dst");
        Files.createDirectories(src.resolve("sub"));
        Files.writeString(src.resolve("a.jar"), "new");
        Files.writeString(src.resolve("sub/b"), "b");
        Files.createDirectories(dst);
        Files.writeString(dst.resolve("a.jar"), "old");
        Files.writeString(dst.resolve("a.jar.bak"), "x");

        // Non-recursive: a.jar is replaced, old by new, while the sub directory is skipped.
        FileUtils.copy(src.toString(), dst.toString(), false);
        assertEquals("new", Files.readString(dst.resolve("a.jar")));
        assertFalse(Files.exists(dst.resolve("sub")));
        FileUtils.copy(src.toString(), dst.toString(), true);
        assertTrue(Files.exists(dst.resolve("sub/b")));

        // The pattern must match the whole name, so a.jar.bak stays. Only direct files are
        // touched, so sub/b stays. The trailing slash in the path is accepted.
        FileUtils.deleteWildcard(dst + "/", ".*\\.jar");
        assertFalse(Files.exists(dst.resolve("a.jar")));
        assertTrue(Files.exists(dst.resolve("a.jar.bak")));
        assertTrue(Files.exists(dst.resolve("sub/b")));

        // The message must name the missing source so that a failed update step can be traced.
        Exception e = assertThrows(Exception.class, () -> FileUtils.copy(tmp + "/missing", dst + "/x", true));
        assertTrue(e.getMessage().contains("missing"));
        // dst is not empty, so a non-recursive delete must fail.
        assertThrows(Exception.class, () -> PathUtils.delete(dst.toString(), false));
        PathUtils.delete(dst.toString(), true);
        assertFalse(Files.exists(dst));
    }

    @Test
    void minHeapIsReplacedOrAdded() throws Exception {
        Files.writeString(tmp.resolve("jre.params"), "-Xms256m -Xmx1g\n");
        // -Xms256m is replaced in place, keeping the rest of the line and the trailing newline.
        PlatformUtils.updateMinServiceHeap(tmp.toString(), "svc", "512");
        assertEquals("-Xms512m -Xmx1g\n", Files.readString(tmp.resolve("jre.params")));
        Files.writeString(tmp.resolve("jre.params"), "-Xmx1g\n");
        // With no -Xms present, the option is appended after the existing ones.
        PlatformUtils.updateMinServiceHeap(tmp.toString(), "svc", "1024");
        assertEquals("-Xmx1g -Xms1024m\n", Files.readString(tmp.resolve("jre.params")));
    }

    @Test
    void rebuildStartScriptsReturnsTheScriptsExitCode() throws Exception {
        // The script exits 3 only when it gets exactly agent, brand and 2.0 in that order, so the
        // result proves the argument order and that the exit code is returned rather than thrown.
        Files.writeString(tmp.resolve("install.sh"), "[ \"$1 $2 $3\" = \"agent brand 2.0\" ] && exit 3\nexit 1\n");
        assertEquals(3, PlatformUtils.rebuildStartScripts(tmp.toString(), "agent", "brand", "2.0"));
    }
}
