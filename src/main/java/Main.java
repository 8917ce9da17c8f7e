/*
 * Upgrades an installed product directory in place from an unpacked update directory, or restarts
 * its service, depending on the command-line arguments. main sets up a rotating file log and
 * dispatches to doRestart or doUpdate. doUpdate reads version.nfo from both trees into static
 * fields, and setUpdateFlags turns the installed build number into static boolean flags. doUpdate
 * then stops services, prunes files from the update and installed trees, copies the update over
 * the installation, and restarts the services in a finally block. Every step shares the static
 * fields, so getVersion must run before setUpdateFlags, and setUpdateFlags must run before the
 * flag-driven steps.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Main {

    /**
     * Assigned only by initLog, so every other method needs initLog to have run first.
     */
    static Logger log;
    static Handler logHandler;
    /**
     * Installed version, build, release date and product type, filled by getVersion from the
     * installed lib/version.nfo; they stay empty strings if that file cannot be read.
     */
    static String version = "";
    static String build = "";
    static String releaseDate = "";
    /**
     * Same values read by getUpdateVersion from the update tree; used only in log messages here.
     */
    static String updateVersion = "";
    static String updateBuild = "";
    static String updateReleaseDate = "";
    /**
     * When version.nfo names a product of "agent", "thinagent" or "server", getVersion sets
     * exactly one of the three role flags below; otherwise the defaults (agent) stay, except that
     * a server-only version file clears isAgent.
     */
    static String producttype = "";
    static boolean isAgent = true;
    static boolean isThinAgent = false;
    static boolean isServer = false;

    /**
     * Watchdog service name and display brand, defaults until getWatchdogService maps the brand
     * argument; wServiceName can then be replaced by the name in brand.nfo.
     */
    static String wServiceName = "scWatchdog";
    static String brand = "SimpleClicks";

    /**
     * Step switches read by doUpdate; setUpdateFlags overwrites seven of them from the installed
     * build number, and the rest keep the values given here.
     */
    static boolean rebuildServiceScripts = true;
    static boolean updateWatchdog = false;
    static boolean updateProcrun = true;
    static boolean createBackup = false;
    static boolean installWatchdog = false;
    static boolean updateAgentMemSize = false;
    static boolean installlibnsswinbind = false;
    static boolean deleteMailLogs = false;
    static boolean deleteInterfaceLogs = false;
    static boolean deleteJettyLibs = false;
    static boolean deleteJavaxLibs = false;
    static boolean deleteHSQLLibs = false;
    static boolean deleteJacksonLibs = false;
    static boolean deleteAMQPLibs = false;
    /**
     * Starts true and is not changed in this class, so each update deletes every .jar in the
     * installed lib directory before the new files are copied in.
     */
    static boolean cleanLibsDir = true;

    /**
     * Fewer than two arguments does nothing at all, not even log setup.
     */
    public static void main(String[] args) {

        // Four or more arguments: update path (or the word restartservice), brand, system path,
        // service name; arguments past the fourth are ignored.
        if (args.length >= 4) {

            String updatePath = args[0];
            String brandName = args[1];
            String systemPath = args[2];
            String serviceName = args[3];

            initLog(systemPath);

            // Compared case-insensitively, so "RestartService" also selects a restart instead of
            // an update.
            if (updatePath.equalsIgnoreCase("restartservice")) {
                doRestart(systemPath, brandName, serviceName);
            } else {
                log.info("Starting Brightwell Updater");
                doUpdate(systemPath, updatePath, brandName, serviceName);
            }

        } else if (args.length >= 2) {
            String updatePath = args[0];
            String brandName = args[1];
            // With two or three arguments the install is assumed under /usr/local/<brand> and the
            // service shares the brand name, e.g. brand "fleetdrive" gives /usr/local/fleetdrive
            // and service "fleetdrive"; a third argument is ignored.
            String systemPath = "/usr/local/" + brandName;
            String serviceName = brandName;

            initLog(systemPath);
            log.info("Starting Brightwell Updater");
            doUpdate(systemPath, updatePath, brandName, serviceName);
        }
    }

    // ------------------------------------------------------------------------------------------
    // DO RESTART
    // restart service on request
    // ------------------------------------------------------------------------------------------
    public static void doRestart(String systemPath, String brandName, String serviceName) {
        // Stop and start are in separate try blocks, so a failed stop is logged and a start is
        // still attempted.
        try {
            log.info("Restarting " + brandName + " Service.");
            PlatformUtils.stopService(systemPath, serviceName);
            log.info(brandName + " Service stopped");
        } catch (Exception e) {
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "doRestart", e.getMessage(), e);
        }
        // Waits 45 seconds on Windows and 5 seconds elsewhere between stop and start, giving the
        // stopped service time to exit before the start call.
        try {
            if (PlatformUtils.isWindows()) {
                Thread.sleep(45000);
            } else {
                Thread.sleep(5000);
            }
            PlatformUtils.startService(systemPath, serviceName);
            log.info(brandName + " Service restarted");
        } catch (Exception e) {
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "doRestart", e.getMessage(), e);
        }

    }

    // ------------------------------------------------------------------------------------------
    // Set Update Flags
    // ------------------------------------------------------------------------------------------
    public static void setUpdateFlags(String systemPath) {

        // Only these seven flags are overwritten, and only when a branch matches; a build above
        // 1218 matches none, so every flag keeps its previous value (by default: no backup, no
        // watchdog install or update, no mail or interface log cleanup).
        try {
            // A missing installed version file leaves build empty, which is treated like the
            // oldest builds: full watchdog install, backup, heap update, package install and log
            // cleanup.
            if (StringUtils.isNullOrEmpty(build)) {
                installWatchdog = true;
                updateWatchdog = false;
                createBackup = true;
                updateAgentMemSize = true;
                installlibnsswinbind = true;
                deleteMailLogs = true;
                deleteInterfaceLogs = true;
            } else if (Integer.parseInt(build) <= 1070) {
                installWatchdog = true;
                updateWatchdog = false;
                createBackup = true;
                updateAgentMemSize = true;
                installlibnsswinbind = true;
                deleteMailLogs = true;
                deleteInterfaceLogs = true;
            } else if (Integer.parseInt(build) <= 1071) { // updateWatchdog: Rebuild Watchdog-Service
                installWatchdog = false;
                createBackup = true;
                updateAgentMemSize = true;
                updateWatchdog = true;
                installlibnsswinbind = true;
                deleteMailLogs = true;
                deleteInterfaceLogs = true;
            } else if (Integer.parseInt(build) <= 1072) { // updateWatchdog: Rebuild Watchdog-Service
                installWatchdog = false;
                createBackup = true;
                updateAgentMemSize = false;
                updateWatchdog = true;
                installlibnsswinbind = true;
                deleteMailLogs = true;
                deleteInterfaceLogs = true;
            } else if (Integer.parseInt(build) <= 1073) {
                installWatchdog = false;
                createBackup = true;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs = true;
                deleteInterfaceLogs = true;
            } else if (Integer.parseInt(build) <= 1074) {
                installWatchdog = false;
                createBackup = true;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            } else if (Integer.parseInt(build) <= 1075) {
                installWatchdog = false;
                createBackup = true;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            } else if (Integer.parseInt(build) <= 1076) {
                installWatchdog = false;
                createBackup = true;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            } else if (Integer.parseInt(build) <= 1077) {
                installWatchdog = false;
                createBackup = true;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            } else if (Integer.parseInt(build) <= 1078) {
                installWatchdog = false;
                createBackup = true;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            } else if (Integer.parseInt(build) <= 1090) {
                installWatchdog = false;
                createBackup = false;
                updateAgentMemSize = false;
                updateWatchdog = true;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            } else if (Integer.parseInt(build) <= 1218) {
                installWatchdog = false;
                createBackup = false;
                updateAgentMemSize = false;
                updateWatchdog = true;
                installlibnsswinbind = false;
                deleteMailLogs = false;
                deleteInterfaceLogs = false;
            }

            // An installation without watchdog.jar gets a fresh install instead of an update,
            // whatever the build range decided.
            if (!FileUtils.exists(systemPath + "/watchdog.jar")) {
                installWatchdog = true;
                updateWatchdog = false;
            }

            // Already true by default; setting it here keeps script rebuilding on even if a field
            // default changes.
            rebuildServiceScripts = true;

        } catch (Exception e) {
            // Only a build that fails to parse or a failing existence check reaches here; flags
            // set before the failure remain in effect.
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "setUpdateFlags", e.getMessage(), e);
        }

    }

    // ------------------------------------------------------------------------------------------
    // DO UPDATE
    // ------------------------------------------------------------------------------------------
    public static void doUpdate(String systemPath, String updatePath, String brandName, String serviceName) {

        // Set only after the watchdog stop call returns normally, so the finally block restarts
        // only a watchdog this run actually stopped.
        boolean watchdogStopped = false;

        try {
            log.info("Running Brightwell Update -> Brand: " + brandName + " Systempath: " + systemPath + " Updatepath: " + updatePath + " Servicename: " + serviceName);

            // Version files are read after a 5 second pause; if that sleep is interrupted both
            // reads are skipped and the fields keep their defaults, which setUpdateFlags treats as
            // the oldest install.
            try {
                Thread.sleep(5000);
                getVersion(systemPath);
                getUpdateVersion(updatePath);
            } catch (InterruptedException e) {
            }

            log.info("Starting Update -> Brand: " + brandName + " from version: " + version + "#" + build + " released: " + releaseDate + " to version: " + updateVersion + "#" + updateBuild + " released: " + updateReleaseDate);

            // Not wrapped in its own try: if the main service cannot be stopped, the outer catch
            // logs it, nothing is changed on disk, and the finally block still starts services.
            PlatformUtils.stopService(systemPath, serviceName);

            // Deletes the installed default alert set for this brand before the copy; any version
            // of that file in the update tree is copied in afterwards.
            if (FileUtils.exists(systemPath + "/alertsets/000_" + brandName + "_default.xml")) {
                FileUtils.delete(systemPath + "/alertsets/000_" + brandName + "_default.xml");
            }

            // Mapping the brand must come before reading brand.nfo so that a name found there wins
            // over the built-in mapping.
            getWatchdogService(brandName);

            String watchdogName = getWatchdogName(systemPath);
            if (!StringUtils.isNullOrEmpty(watchdogName)) {
                wServiceName = watchdogName;
            }

            // set update flags for agent
            setUpdateFlags(systemPath);

            // no watchdog.jar in update path: neither install nor update the watchdog
            if (!FileUtils.exists(updatePath + "/watchdog.jar")) {
                // This check runs after setUpdateFlags, so it overrides any install or update
                // decision when the update tree ships no watchdog.jar.
                installWatchdog = false;
                updateWatchdog = false;
            }

            // back up config, db and agents (if needed)
            if (createBackup) {
                // Runs outside an inner try: a failing backup is caught by the outer handler,
                // which aborts the rest of the update while the finally block still restarts the
                // services.
                runBackup(systemPath);
            }

            // rebuild service (init.d) scripts from update path (if needed)
            try {
                // Scripts are rebuilt only on Unix or Raspberry systems and only if jre.params is
                // shipped; in every case the initd folder is removed from the update tree so it is
                // never copied into the installation.
                if (FileUtils.exists(updatePath + "/initd")) {
                    if ((rebuildServiceScripts || installWatchdog)
                            && (PlatformUtils.isRaspberry() || PlatformUtils.isUnix())) {
                        if (FileUtils.exists(updatePath + "/jre.params")) {
                            log.info("Rebuilding init.d startup scripts for: " + producttype + " / " + brandName + " / " + updateVersion);
                            // jre.params is copied into the installed tree before
                            // rebuildStartScripts runs; only positive exit codes are logged as
                            // failures.
                            FileUtils.copy(updatePath + "/jre.params", systemPath + "/jre.params", false);                            
                            int res = PlatformUtils.rebuildStartScripts(updatePath + "/initd", producttype, brandName, updateVersion);
                            if (res > 0) {
                                log.log(Level.SEVERE, "rebuildStartScripts failed with exit code: " + res);
                            }
                        } else {
                            log.log(Level.SEVERE, "jre.params file is missing. Unable to run rebuildStartScripts");
                        }
                    }
                    PathUtils.delete(updatePath + "/initd", true);
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "rebuildServiceScripts", e.getMessage(), e);
            }

            // remove watchdog files from update path (if needed/not needed)
            try {
                // watchdog already installed and not to be updated: drop watchdog.jar from update path
                if (!updateWatchdog && FileUtils.exists(systemPath + "/watchdog.jar")) {
                    log.info("Not updating Watchdog Service - > removing Watchdog Service files...");
                    // Removing the new watchdog.jar from the update tree stops the bulk copy from
                    // replacing the installed one when no watchdog update is wanted.
                    if (FileUtils.exists(updatePath + "/watchdog.jar")) {
                        FileUtils.delete(updatePath + "/watchdog.jar");
                    }
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "removeWatchdogFiles", e.getMessage(), e);
            }

            // stop watchdog service (if needed)
            try {
                // Only agent installs stop the watchdog, even if it is not being updated; thin
                // agents and servers skip this and get no watchdog restart in the finally block.
                if (isAgent) {
                    if (updateWatchdog) {
                        log.info("Stopping Watchdog Service for Update...");
                    } else {
                        log.info("Stopping Watchdog Service...");
                    }

                    PlatformUtils.stopService(systemPath, wServiceName);
                    watchdogStopped = true;
                }

            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "stopWatchdogService", e.getMessage(), e);
            }

            //install apt packages
            try {
                // Runs only on Raspberry systems with the flag set; the etc folder is deleted from
                // the update tree afterwards so it is not copied into the installation.
                if (PlatformUtils.isRaspberry() && installlibnsswinbind) {
                    log.info("Installing/Updating apt package: libnss-winbind...");
                    PlatformUtils.updateEtcFile(updatePath + "/etc", "nsswitch.conf");
                    PlatformUtils.installAptPackage("libnss-winbind");
                    PathUtils.delete(updatePath + "/etc", true);
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "installlibnsswinbind", e.getMessage(), e);
            }

            // remove procrun files from update path (if needed/not needed)
            try {
                // On every non-Windows system, and on Windows when updateProcrun is off, .exe
                // files in the update root are deleted so the copy does not bring them in.
                if (!PlatformUtils.isWindows() || !updateProcrun) {
                    log.info("Not updating PROCRUN files - > removing ProcRun files...");
                    FileUtils.deleteWildcard(updatePath + "/", ".*\\.exe");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "removeProcrunFiles", e.getMessage(), e);
            }

            //remove old libs
            try {
                // These targeted lib cleanups are off by default and nothing here turns them on;
                // they run before the copy so new jars land in a pruned lib folder.
                if (deleteHSQLLibs) {
                    log.info("Cleaning old HSQLDB lib files...");
                    FileUtils.deleteWildcard(systemPath + "/lib/", "hsqldb.*\\.jar");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteHSQLLibs", e.getMessage(), e);
            }

            try {
                if (deleteJettyLibs) {
                    log.info("Cleaning old JETTY lib files...");
                    FileUtils.deleteWildcard(systemPath + "/lib/", "jetty-.*\\.jar");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteJettyLibs", e.getMessage(), e);
            }

            try {
                if (deleteJavaxLibs) {
                    log.info("Cleaning old JAVAX Mail lib files...");
                    FileUtils.deleteWildcard(systemPath + "/lib/", "javax.mail.*\\.jar");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteJavaxLibs", e.getMessage(), e);
            }

            try {
                if (deleteJacksonLibs) {
                    log.info("Cleaning old JACKSON lib files...");
                    FileUtils.deleteWildcard(systemPath + "/lib/", "jackson-.*\\.jar");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteJacksonLibs", e.getMessage(), e);
            }

            try {
                if (deleteAMQPLibs) {
                    log.info("Cleaning old AMQ lib files...");
                    FileUtils.deleteWildcard(systemPath + "/lib/", "amqp-client-.*\\.jar");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteAmqLibs", e.getMessage(), e);
            }

            try {
                // Deleting every lib jar here, after the targeted patterns, leaves the lib folder
                // with only the jars the update ships once the copy below runs.
                if (cleanLibsDir) {
                    log.info("Cleaning old lib directory...");
                    FileUtils.deleteWildcard(systemPath + "/lib/", ".*\\.jar");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "cleanLibsDir", e.getMessage(), e);
            }

            // copy update files to target
            log.info("Copying updated files to target path...");
            // Copies whatever remains in the update tree after the pruning above; a failure goes
            // to the outer catch and skips the watchdog, heap and log steps as well as the cleanup
            // of the update folder.
            FileUtils.copy(updatePath, systemPath, true);

            //watchdog
            try {
                // The install runs after the copy so that watchdog.jar, the .exe files and
                // brand.nfo from the update are already in the installed tree.
                if (installWatchdog) {
                    log.info("Installing Watchdog Service...");
                    installWatchdogService(systemPath, brandName, serviceName);
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "installWatchdogService", e.getMessage(), e);
            }

            //set agent min heap size for running services
            try {
                // The agent and thin-agent heap steps depend on the role flags from getVersion; a
                // server gets neither change.
                if (updateAgentMemSize && isAgent) {
                    log.info("Setting Agent min. Heapsize to 1024...");
                    PlatformUtils.updateMinServiceHeap(systemPath, serviceName, "1024");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "updateMinServiceHeap", e.getMessage(), e);
            }

            //set tinagent min heap size for running services
            try {
                if (updateAgentMemSize && isThinAgent) {
                    log.info("Setting TinAgent min. Heapsize to 512...");
                    PlatformUtils.updateMinServiceHeap(systemPath, serviceName, "512");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "updateMinServiceHeap", e.getMessage(), e);
            }

            //delete mail logs
            try {
                if (deleteMailLogs) {
                    log.info("Cleaning old MAIL logfiles...");
                    FileUtils.deleteWildcard(systemPath + "/log/", "mail.*\\..*");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteMailLogs", e.getMessage(), e);
            }

            //delete interface logs
            try {
                // Mail logs are cleaned for every product type, interface logs only for servers.
                if (deleteInterfaceLogs && isServer) {
                    log.info("Cleaning old INTERFACE logfiles...");
                    FileUtils.deleteWildcard(systemPath + "/log/", "interface.*\\..*");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteInterfaceLogs", e.getMessage(), e);
            }

            log.info(brandName + " Update Version: " + updateVersion + "#" + updateBuild + " released: " + updateReleaseDate + " integrated...");
            
            log.info("Cleaning up update files...");
            // Deletes the whole update tree, so a later run with the same path finds nothing to
            // apply.
            PathUtils.delete(updatePath, true);
            
            PlatformUtils.flushDisk();
        } catch (Exception e) {
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "doUpdate", e.getMessage(), e);
        } finally {
            // Services are started in the finally block so that a failed update still leaves the
            // watchdog and main service running; the watchdog starts first, and the main service
            // start is attempted even if that fails.
            try {
                if (watchdogStopped) {
                    PlatformUtils.startService(systemPath, wServiceName);
                    log.info(brand + " Watchdog Service restarted...");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "Watchdog Start", e.getMessage(), e);
            }
            try {
                PlatformUtils.startService(systemPath, serviceName);
                log.info(brand + " Service restarted...");
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "Service Start", e.getMessage(), e);
            }

        }

        log.info("Finished Brightwell Update: " + brandName);
    }

    // ------------------------------------------------------------------------------------------
    // GET WATCHDOG SERVICE FOR BRAND
    // ------------------------------------------------------------------------------------------
    private static void getWatchdogService(String brandName) {
        // Matching is case-sensitive: an unknown or differently cased brand falls to the default
        // mapping, and two of the four keys share the same watchdog service name.
        switch (brandName) {
            case "simpleclicks":
                wServiceName = "scWatchdog";
                brand = "SimpleClicks";
                break;
            case "fleetdrive":
                wServiceName = "fdWatchdog";
                brand = "FleetDrive";
                break;
            case "sequicount":
                wServiceName = "scWatchdog";
                brand = "SequiCount";
                break;
            case "iq4docsfleet":
                wServiceName = "iq4dWatchdog";
                brand = "IQ4docsFleet";
                break;
            default:
                wServiceName = "scWatchdog";
                brand = "SimpleClicks";
        }
    }

    // ------------------------------------------------------------------------------------------
    // GET WATCHDOG NAME FROM BRAND.NFO
    // ------------------------------------------------------------------------------------------    
    public static String getWatchdogName(String systemPath) {
        // Reads agent.watchdogname from the installed lib/brand.nfo; returns null if the key is
        // absent and an empty string if the file cannot be opened or parsed.
        Properties properties = new Properties();
        try {
            FileInputStream f = new FileInputStream(systemPath + "/lib/brand.nfo");
            properties.load(f);
            String wdServiceName = properties.getProperty("agent.watchdogname");
            f.close();
            return wdServiceName;
        } catch (Exception ex) {
        }
        return "";
    }

    // ------------------------------------------------------------------------------------------
    // INSTALL & START WATCHDOG SERVICE
    // ------------------------------------------------------------------------------------------    
    private static void installWatchdogService(String systemPath, String brandName, String serviceName) throws Exception {

        log.info("Installing Watchdog Service");

        // Repeats the brand mapping and brand.nfo lookup because brand.nfo may have just been
        // replaced by the copied update.
        getWatchdogService(brandName);

        String watchdogName = getWatchdogName(systemPath);
        if (!StringUtils.isNullOrEmpty(watchdogName)) {
            wServiceName = watchdogName;
        }

        // On Windows the watchdog needs its own executables, so the main service's base, 32 and 64
        // variants are copied under the watchdog name, but only where that file does not exist
        // yet.
        if (PlatformUtils.isWindows()) {
            if (!FileUtils.exists(systemPath + "/" + wServiceName + ".exe")) {
                FileUtils.copy(systemPath + "/" + serviceName + ".exe", systemPath + "/" + wServiceName + ".exe", true);
            }
            if (!FileUtils.exists(systemPath + "/" + wServiceName + "32.exe")) {
                FileUtils.copy(systemPath + "/" + serviceName + "32.exe", systemPath + "/" + wServiceName + "32.exe", true);
            }
            if (!FileUtils.exists(systemPath + "/" + wServiceName + "64.exe")) {
                FileUtils.copy(systemPath + "/" + serviceName + "64.exe", systemPath + "/" + wServiceName + "64.exe", true);
            }
        }

        // Registers the watchdog as a service that runs watchdog.jar with main class
        // agent.watchdog.Main, then starts it immediately; exceptions go up to doUpdate, which
        // logs them.
        PlatformUtils.installService(systemPath, brand + " Watchdog", brand + " Watchdog Service", "agent.watchdog.Main", wServiceName, "watchdog.jar", "", "50", null);
        PlatformUtils.startService(systemPath, wServiceName);

    }

    /**
     * Each folder is named after its source plus a timestamp of year, month, day, underscore,
     * hours, minutes and seconds; config and db are always copied, and agents only if that folder
     * exists.
     */
    public static void runBackup(String systemPath) throws Exception {

        DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");

        log.info("Creating config backup");
        // A new Date is formatted for each folder, so the three suffixes can differ if a second
        // boundary passes during the copies.
        String path = systemPath + "/config_" + format.format(new Date());
        PathUtils.createDirectory(path);
        FileUtils.copy(systemPath + "/config", path, true);

        log.info("Creating db backup");
        path = systemPath + "/db_" + format.format(new Date());
        PathUtils.createDirectory(path);
        FileUtils.copy(systemPath + "/db", path, true);

        if (new File(systemPath + "/agents").exists()) {
            log.info("Creating agents backup");
            path = systemPath + "/agents_" + format.format(new Date());
            PathUtils.createDirectory(path);
            FileUtils.copy(systemPath + "/agents", path, true);
        }
    }

    public static void initLog(String systemPath) {
        // Set before the SimpleFormatter is created so it uses this pattern: timestamp with
        // milliseconds, level, logger name, message, then any exception.
        System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL [%4$s][%3$s] - %5$s %6$s%n");

        log = Logger.getLogger("updater");

        try {
            // Appends to one log file capped at 2 MiB (1024 * 1024 * 2 = 2,097,152 bytes) with a
            // single generation; if the file cannot be opened, messages go only to the logger's
            // parent handlers.
            logHandler = new FileHandler(systemPath + "/log/brightwell.updater", 1024 * 1024 * 2, 1, true);
            logHandler.setFormatter(new SimpleFormatter());
            log.addHandler(logHandler);
        } catch (IOException | SecurityException e) {
        }

    }

    /**
     * Any read failure leaves the version fields and role flags at their previous values, which
     * setUpdateFlags then handles as an empty build.
     */
    public static void getVersion(String systemPath) {
        Properties properties = new Properties();
        try {
            FileInputStream f = new FileInputStream(systemPath + "/lib/version.nfo");
            properties.load(f);

            version = properties.getProperty("version.agent");
            build = properties.getProperty("version.agentbuildno");
            producttype = properties.getProperty("version.product");
            releaseDate = properties.getProperty("release.date");

            // A file without an agent version is read as a server file: the server version and
            // build are used and isAgent is cleared, though a product type read below can still
            // set the roles again.
            if (StringUtils.isNullOrEmpty(version)) {
                version = properties.getProperty("version.server");
                build = properties.getProperty("version.serverbuildno");
                isAgent = false;
            }

            // An unknown product type hits the default case and changes no role flag.
            if (!StringUtils.isNullOrEmpty(producttype)) {
                switch (producttype) {
                    case "agent":
                        isAgent = true;
                        isThinAgent = false;
                        isServer = false;
                        break;
                    case "thinagent":
                        isAgent = false;
                        isThinAgent = true;
                        isServer = false;
                        break;
                    case "server":
                        isAgent = false;
                        isThinAgent = false;
                        isServer = true;
                        break;
                    default:
                        break;
                }
            }

            f.close();
        } catch (Exception e) {
        }

    }

    /**
     * Mirrors getVersion for the update tree, but leaves the product type and role flags alone; on
     * failure the update fields stay empty strings.
     */
    public static void getUpdateVersion(String updatePath) {
        Properties properties = new Properties();
        try {
            FileInputStream f = new FileInputStream(updatePath + "/lib/version.nfo");
            properties.load(f);

            updateVersion = properties.getProperty("version.agent");
            updateBuild = properties.getProperty("version.agentbuildno");
            updateReleaseDate = properties.getProperty("release.date");

            if (StringUtils.isNullOrEmpty(updateVersion)) {
                updateVersion = properties.getProperty("version.server");
                updateBuild = properties.getProperty("version.serverbuildno");
            }
            f.close();
        } catch (Exception e) {
        }
    }
}
