import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class PlatformUtils {

    // ------------------------------------------------------------------------------------------
    // OPERATING SYSTEM
    // ------------------------------------------------------------------------------------------
    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    public static boolean isUnix() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("nix") || os.contains("nux") || os.contains("aix");
    }

    public static boolean isRaspberry() {
        // Only a Linux whose device-tree model names a Raspberry Pi. Other Arm boards, and
        // machines without a device tree, are not.
        try {
            return System.getProperty("os.name").equalsIgnoreCase("linux")
                    && new String(Files.readAllBytes(Paths.get("/proc/device-tree/model")), StandardCharsets.UTF_8).contains("Raspberry Pi");
        } catch (IOException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------
    // SERVICES
    // init.d scripts through service and update-rc.d, procrun executables on Windows
    // ------------------------------------------------------------------------------------------
    public static void stopService(String systemPath, String serviceName) throws Exception {
        if (isWindows()) {
            run(procrun(systemPath, serviceName), "//SS//" + serviceName);
        } else {
            run("service", serviceName, "stop");
        }
    }

    public static void startService(String systemPath, String serviceName) throws Exception {
        if (isWindows()) {
            run(procrun(systemPath, serviceName), "//ES//" + serviceName);
        } else {
            run("service", serviceName, "start");
        }
    }

    public static void installService(String systemPath, String displayName, String description, String startClass, String serviceName,
            String jarFile, String startParams, String maxHeap, String jvmOptions) throws Exception {
        if (!isWindows()) {
            // The init.d script itself comes from the rebuilt start scripts. It only needs to be
            // registered to start at boot.
            run("update-rc.d", serviceName, "defaults");
            return;
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(procrun(systemPath, serviceName), "//IS//" + serviceName,
                "--DisplayName=" + displayName, "--Description=" + description, "--Startup=auto", "--Jvm=auto",
                "--Classpath=" + systemPath + "/" + jarFile, "--StartPath=" + systemPath, "--LogPath=" + systemPath + "/log",
                "--StartMode=jvm", "--StartClass=" + startClass, "--StopMode=jvm", "--StopClass=" + startClass, "--StopParams=stop"));
        // Options whose value is empty or null are left out.
        if (!StringUtils.isNullOrEmpty(startParams)) {
            cmd.add("--StartParams=" + startParams);
        }
        if (!StringUtils.isNullOrEmpty(maxHeap)) {
            cmd.add("--JvmMx=" + maxHeap);
        }
        if (!StringUtils.isNullOrEmpty(jvmOptions)) {
            cmd.add("--JvmOptions=" + jvmOptions);
        }
        run(cmd.toArray(new String[0]));
    }

    // ------------------------------------------------------------------------------------------
    // REBUILD START SCRIPTS
    // runs the update's install.sh from the initd directory and returns its exit code
    // ------------------------------------------------------------------------------------------
    public static int rebuildStartScripts(String initdPath, String productType, String brand, String version) throws Exception {
        return start(new File(initdPath), "sh", "install.sh", Objects.toString(productType, ""), brand, Objects.toString(version, "")).waitFor();
    }

    // ------------------------------------------------------------------------------------------
    // SET MIN HEAP SIZE (in MB)
    // ------------------------------------------------------------------------------------------
    public static void updateMinServiceHeap(String systemPath, String serviceName, String size) throws Exception {
        if (isWindows()) {
            run(procrun(systemPath, serviceName), "//US//" + serviceName, "--JvmMs=" + size);
            return;
        }
        // On Linux the start scripts read the JVM options from jre.params. An existing -Xms is
        // replaced, otherwise one is added.
        Path params = Paths.get(systemPath, "jre.params");
        String options = new String(Files.readAllBytes(params), StandardCharsets.UTF_8).trim();
        if (options.contains("-Xms")) {
            options = options.replaceAll("-Xms\\S*", "-Xms" + size + "m");
        } else {
            options = (options + " -Xms" + size + "m").trim();
        }
        Files.write(params, (options + "\n").getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------------------------------
    // ETC FILES & APT PACKAGES
    // ------------------------------------------------------------------------------------------
    public static void updateEtcFile(String etcPath, String fileName) throws Exception {
        FileUtils.copy(etcPath + "/" + fileName, "/etc/" + fileName, false);
    }

    public static void installAptPackage(String packageName) throws Exception {
        run("apt-get", "install", "-y", packageName);
    }

    // ------------------------------------------------------------------------------------------
    // FLUSH DISK
    // ------------------------------------------------------------------------------------------
    public static void flushDisk() throws Exception {
        if (!isWindows()) {
            run("sync");
        }
    }

    // The procrun executable matching the JVM's architecture, else the plain <name>.exe.
    private static String procrun(String systemPath, String serviceName) {
        String exe = systemPath + "/" + serviceName + (System.getProperty("os.arch").contains("64") ? "64" : "32") + ".exe";
        return FileUtils.exists(exe) ? exe : systemPath + "/" + serviceName + ".exe";
    }

    // Output goes to the updater's own, so a command never blocks on a full pipe.
    // A null directory is the updater's own working directory.
    private static Process start(File dir, String... cmd) throws IOException {
        return new ProcessBuilder(cmd).directory(dir).inheritIO().start();
    }

    private static void run(String... cmd) throws Exception {
        int res = start(null, cmd).waitFor();
        if (res != 0) {
            throw new IOException(String.join(" ", cmd) + " failed with exit code: " + res);
        }
    }
}
