/*
 * Runs a change-forwarding process from a config file: it reads the config, sends logging to a
 * rotating file, finds or creates the OpLog progress file and loads per-replica-set timestamps
 * from it, builds DocManagers by reflection, connects to MongoDB until a primary reports its
 * replica set name, and then creates one worker. The constructor's order matters: logging comes
 * before anything that should reach the file, the progress file before it is read, and DocManagers
 * and the client before the worker. run() starts the workers and saves the shared progress map to
 * disk about once a second. close(), also run by the shutdown hook, stops the workers, closes the
 * DocManagers and the client, then saves progress once more.
 */
package ua.priratix.jmc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.connection.ServerDescription;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

import ua.priratix.jmc.docman.DocManager;
import ua.priratix.jmc.model.JmcConfig;
import ua.priratix.jmc.model.JmcConfigDocManager;

/**
 * This is main class of JavaMongoConnector, application should create instance
 * for it with path to config file as an argument.
 *
 *
 */
public class MongoConnector implements AutoCloseable, Serializable {

    private static final long serialVersionUID = 1723149834415577275L;
    private static final Logger LOG = Logger.getLogger(MongoConnector.class.getName());

    private static final String JMC_LOGGER_NAME = "ua.priratix.jmc";
    /**
     * Only these exact upper-case names go to Level.parse, which would also accept numeric strings
     * such as "800"; any other value, including "info", falls back to INFO.
     */
    private static final List<String> ALLOWED_LOG_LEVELS = Arrays.asList("ALL", "FINEST", "FINER", "FINE", "CONFIG", "INFO", "WARNING", "SEVERE", "OFF");
    private static final Level DEFAULT_LOG_LEVEL = Level.INFO;
    /**
     * Also used as the pause between primary lookups in initDb.
     */
    private static final int OPLOG_SAVE_INTERVAL_SEC = 1;

    private static final String DEFAULT_OPLOG_FILENAME = "oplog.timestamp";
    private static final String DEFAULT_LOG_FILENAME = "jmc.log";
    
    /**
     * Static, so every instance in the JVM shares it; keys are replica set names and values the
     * Long read from or written to the progress file, and the same map object is handed to the
     * worker.
     */
    private static Map<String, Long> _opLogProgress = new ConcurrentHashMap<>();
    /**
     * Static and shared like the progress map; filled by initDocManagers and closed in close().
     */
    private static List<DocManager> _docManagers = new ArrayList<>();
    /**
     * Holds the one worker built by initWorkers; run() starts it and close() joins it.
     */
    private static List<MongoConnectorWorker> _workers = new ArrayList<>();

    private final Gson _gson;
    private final JmcConfig _config;
    private final String _oplogFilePath;
    private final String _oplogBackupFilePath;
    
    private String _replicaSetName;
    private MongoClient _dbClient;
    /**
     * Volatile because close() usually runs on the shutdown-hook thread while run() loops on the
     * main thread.
     */
    private volatile boolean _running = true;

    /**
     * Initializes JavaMongoConnector
     *
     * @param pathToConfig
     * @throws java.io.FileNotFoundException
     */
    public MongoConnector(String pathToConfig) throws FileNotFoundException, IOException {
        // Names the main thread so its log lines can be told apart from worker threads.
        Thread.currentThread().setName("jmcMain");
        System.out.println(MessageFormat.format("JavaMongoConnector: Initializing with config file: {0}", pathToConfig));
        // Until initLogging runs, status goes to System.out, because the file handler does not
        // exist yet.
        _config = JmcConfig.getConfigFromPath(pathToConfig);

        // Built before initOpLogProgress, which parses the progress file with it.
        _gson = initAndGetGson();

        initLogging(pathToConfig);
        LOG.info(MessageFormat.format("Starting with config file: {0}", pathToConfig));

        // Try to get file where OpLog progress should be logged
        // If OpLog file does not exists its location should be writable (this code should create file)
        _oplogFilePath = initAndGetOpLogFilePath(pathToConfig);
        // The backup sits beside the progress file, e.g. "data/oplog.timestamp" gives
        // "data/oplog.timestamp.backup".
        _oplogBackupFilePath = _oplogFilePath + ".backup";

        // Read previous progress from OpLog file
        initOpLogProgress();

        // DocManagers and DB should be initialized separately
        initDocManagers();

        // DocManager load failures are only logged, so this catches the case where none loaded,
        // before any database connection is made.
        if (_docManagers.isEmpty()) {
            throw new MongoConnectorException("No DocManagers available - nothing to do, exitting");
        }
        // Blocks for up to about 31 seconds while it waits for a primary.
        initDb();

        // If DocManagers and DB was initialized - all kinds of workers can proceed
        initWorkers();
    }

    /**
     * Expects the config path as the first argument; with no argument the
     * ArrayIndexOutOfBoundsException is a RuntimeException and goes through the catch below. If
     * the constructor throws, no hook has been registered yet, so close() does not run.
     */
    public static void main(String[] args) throws IOException {
        try {
            MongoConnector connector = new MongoConnector(args[0]);
            Runtime.getRuntime().addShutdownHook(new Thread(connector::close));
            // Blocks the main thread until run() throws or the loop ends after close().
            connector.run();
        } catch (RuntimeException ex) {
            // Reported as an uncaught exception would be; once registered, the exit runs the shutdown hook's close().
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
            // A non-zero status marks the failure to whatever started the process.
            System.exit(1);
        }
    }

    /**
     * Main worker method
     */
    public void run() {
        // Run workers
        try {
            // A Thread can be started only once, so run() works once for a given set of workers; a
            // second call makes start throw IllegalThreadStateException.
            _workers.forEach(Thread::start);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "JavaMongoConnector Worker: execution error", ex);
            throw new IllegalStateException("Worker unexpectedly stopped", ex);
        }

        // Check workers status and write into OpLog file progress
        while (_running) {
            // A worker that has ended, normally or by an exception, counts as not alive.
            boolean allThreadsAlive = _workers.parallelStream().allMatch(Thread::isAlive);

            if (!allThreadsAlive) {
                _workers.parallelStream().forEach(worker -> LOG.log(Level.SEVERE, "Worker[{0}] stopped unexpectedly", worker.getName()));
            }

            // Progress is saved on every pass, including the one that found a dead worker, so the
            // last values reach the file before the exception below.
            writeOpLogProgress();

            if (allThreadsAlive) {
                // Sets the save rate: one write roughly every second while all workers are alive.
                threadSleepSec(OPLOG_SAVE_INTERVAL_SEC);
                continue;
            }

            // If close() has cleared the flag meanwhile, the loop ends quietly; otherwise the
            // exception reaches main, which exits with status 1 and triggers the hook's close().
            if (_running) {
                throw new IllegalStateException("Some workers has stopped - can not proceed");
            }
        }
    }

    /**
     * Graceful stops all JMC workers and DocManagers
     */
    @Override
    public void close() {
        // run() checks this flag after each save. Cleared before the workers stop, so a stopped
        // worker no longer makes the loop throw.
        _running = false;

        // Only workers that are alive and still flagged as running are signalled; each is told to
        // stop and then joined, so this statement returns only after every such worker thread has
        // ended.
        _workers.parallelStream()
                .filter(Thread::isAlive)
                .filter(MongoConnectorWorker::isRunning)
                .forEach(worker -> {

                    LOG.log(Level.INFO, MessageFormat.format("JavaMongoConnector: Stopping worker[{0}]", worker.getName()));
                    System.out.println(MessageFormat.format("JavaMongoConnector: Stopping worker[{0}]", worker.getName()));

                    try {
                        worker.setRunning(false);
                        worker.join();

                        LOG.log(Level.INFO, MessageFormat.format("JavaMongoConnector: Successfully stopped worker[{0}]", worker.getName()));
                        System.out.println(MessageFormat.format("JavaMongoConnector: Successfully stopped worker[{0}]", worker.getName()));
                    } catch (InterruptedException ex) {
                        LOG.log(Level.SEVERE, MessageFormat.format("JavaMongoConnector: Interrupted while trying to stop worker[{0}]", worker.getName()), ex);
                        System.out.println(MessageFormat.format("JavaMongoConnector: Interrupted while trying to stop worker[{0}]", worker.getName()));
                    }
                });

        LOG.log(Level.INFO, "JavaMongoConnector: All workers stopped");
        System.out.println("JavaMongoConnector: All workers stopped");

        // DocManagers are closed only after the workers have been joined; one failing close is
        // logged and does not stop the others.
        _docManagers.parallelStream()
                .forEach(docManager -> {
                    LOG.log(Level.INFO, MessageFormat.format("JavaMongoConnector: Stopping DocManager[{0}]", docManager.getClass().getSimpleName()));
                    System.out.println(MessageFormat.format("JavaMongoConnector: Stopping DocManager[{0}]", docManager.getClass().getSimpleName()));
                    try {
                        docManager.close();
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, MessageFormat.format("JavaMongoConnector: Error stopping DocManager[{0}]", docManager.getClass().getSimpleName()), ex);
                        System.out.println(MessageFormat.format("JavaMongoConnector: Error stopping DocManager[{0}]", docManager.getClass().getSimpleName()));
                    }
                });

        LOG.log(Level.INFO, "JavaMongoConnector: All DocManagers stopped");
        System.out.println("JavaMongoConnector: All DocManagers stopped");

        LOG.log(Level.INFO, "JavaMongoConnector: Closing database connection");
        System.out.println("JavaMongoConnector: Closing database connection");
        try {
            _dbClient.close();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "JavaMongoConnector: Error while trying to close database connection", ex);
            System.out.println("JavaMongoConnector: Error while trying to close database connection");
        }
        LOG.log(Level.INFO, "JavaMongoConnector: Database connection closed");
        System.out.println("JavaMongoConnector: Database connection closed");

        // run() may have ended before the workers did, so their last progress is saved here.
        writeOpLogProgress();
    }

    /**
     * Sets the level of the "ua.priratix.jmc" logger, silences console handlers on its parent,
     * closes file handlers already on the parent, and adds a rotating file handler there; console
     * progress is printed with System.out instead.
     */
    private void initLogging(String pathToConfig) {
        Logger jmcLogger = Logger.getLogger(JMC_LOGGER_NAME);
        if (jmcLogger == null) {
            throw new IllegalStateException(MessageFormat.format("Can't find logger with name {0}", JMC_LOGGER_NAME));
        }

        if (jmcLogger.getParent() == null) {
            throw new IllegalStateException(MessageFormat.format("Can't find parent logger for logger with name {0}", JMC_LOGGER_NAME));
        }

        String logLevelString = _config.getLogging().getLevel();
        Level logLevel;
        if (ALLOWED_LOG_LEVELS.contains(logLevelString)) {
            logLevel = Level.parse(logLevelString);
        } else {
            // This warning can still reach the console, because the console handlers are only
            // switched off below.
            LOG.warning(MessageFormat.format("Wrong log level ''{0}'' requested, setting to ''{1}''", logLevelString, DEFAULT_LOG_LEVEL));
            logLevel = DEFAULT_LOG_LEVEL;
        }

        jmcLogger.setLevel(logLevel);

        for (Handler handler : jmcLogger.getParent().getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                handler.setLevel(Level.OFF);
            }
        }

        // Setting FileHandler for logging
        for (Handler handler : jmcLogger.getParent().getHandlers()) {
            // Matches by class name, so FileHandler and any handler class whose name ends with it
            // are closed before the new file handler is added.
            if (handler != null && handler.getClass().toString().endsWith("FileHandler")) {
                handler.close();
            }
        }

        Path logFilePath;
        if (StringUtils.isBlank(_config.getLogging().getFilename())) {
            // The default sits next to the config file, e.g. "conf/jmc.json" gives "conf/jmc.log"
            // and "jmc.json" gives "jmc.log".
            logFilePath = Paths.get(pathToConfig).resolveSibling(DEFAULT_LOG_FILENAME);
        } else {
            logFilePath = Paths.get(_config.getLogging().getFilename());
        }

        try {
            // Max file size 5MB, 10 files rotation
            Handler fileHandler = new FileHandler(logFilePath.toString(), 5 * 1024 * 1024, 10, true);
            Formatter fileFormatter = new JmcLogFormatter();
            fileHandler.setFormatter(fileFormatter);
            fileHandler.setLevel(logLevel);
            // Added to the parent, so records from any child logger that passes them up are
            // written too, filtered by this handler's level.
            jmcLogger.getParent().addHandler(fileHandler);
        } catch (IOException | SecurityException ex) {
            throw new MongoConnectorException("Error creating FileHandler for logging", ex);
        }

        System.out.print(MessageFormat.format("JavaMongoConnector: Log file path (base name): {0}{1}", logFilePath.toAbsolutePath(), System.lineSeparator()));
    }

    /**
     * Each configured class name must name a DocManager with a public constructor taking its
     * JmcConfigDocManager; any failure is logged and that entry skipped, so the list can end up
     * shorter than the config.
     */
    private void initDocManagers() {
        _config.getDocManagers().forEach((JmcConfigDocManager docManagerConfig) -> {
            try {
                Class docManagerClass = Class.forName(docManagerConfig.getDocManager());
                // here cast to DocManager is OK even if it declared as Object type
                DocManager docManager = (DocManager) docManagerClass.getConstructor(JmcConfigDocManager.class).newInstance(docManagerConfig);
                _docManagers.add(docManager);
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                LOG.log(Level.SEVERE, MessageFormat.format("Can not initialize DocManager with name: {0}", docManagerConfig.getDocManager()), ex);
            }
        });

        if (_docManagers.size() == _config.getDocManagers().size()) {
            LOG.info(MessageFormat.format("DocManagers initialized: {0}", _docManagers.size()));
        } else {
            LOG.severe(MessageFormat.format("DocManagers initialized: {0} out of {1}", _docManagers.size(), _config.getDocManagers().size()));
        }
    }

    /**
     * A blank config value places the file beside the config file. An existing file must be
     * readable and writable; a missing one is created empty, which fails if its parent directory
     * does not exist, since createFile makes no directories.
     */
    private String initAndGetOpLogFilePath(String pathToConfig) {
        Path oplogFilePath;
        if (StringUtils.isBlank(_config.getOplogFile())) {
            LOG.fine("No OpLog file specified in config, using config file directory for locating it");
            oplogFilePath = Paths.get(pathToConfig).resolveSibling(DEFAULT_OPLOG_FILENAME);
        } else {
            oplogFilePath = Paths.get(_config.getOplogFile());
        }

        if (Files.exists(oplogFilePath)) {
            if (!Files.isReadable(oplogFilePath) || !Files.isWritable(oplogFilePath)) {
                throw new MongoConnectorException("No access to OpLog file: " + oplogFilePath);
            }
        } else {
            try {
                Files.createFile(oplogFilePath);
            } catch (IOException ex) {
                throw new MongoConnectorException("Can not create OpLog file: " + oplogFilePath, ex);
            }
        }

        LOG.info(MessageFormat.format("OpLog file path: {0}", oplogFilePath.toAbsolutePath()));

        return oplogFilePath.toString();
    }

    /**
     * An empty file yields null from Gson, which is treated like an empty object; a missing file,
     * bad JSON or a non-numeric value ends the constructor with MongoConnectorException.
     */
    private void initOpLogProgress() {
        HashMap<String, Long> oplogFileContent = null;
        try (JsonReader reader = new JsonReader(new FileReader(getOpLogFilePath().toFile()))) {
            oplogFileContent = getGson().fromJson(reader, new TypeToken<HashMap<String, Long>>() {
            }.getType());
        } catch (Throwable ex) {
            throw new MongoConnectorException("Error reading OpLog file: " + _oplogFilePath);
        }

        if (oplogFileContent == null || oplogFileContent.isEmpty()) {
            LOG.info("OpLog file is empty");
            
            // Just in case - check that backup file is empty
            try {
                // An empty progress file next to a non-empty backup points to a save cut off
                // between the backup copy and the write, so startup stops rather than begin from
                // no progress. The IllegalStateException is not an IOException, so it leaves the
                // constructor.
                if (Files.exists(getOpLogBackupFilePath()) && Files.size(getOpLogBackupFilePath()) > 0) {
                    throw new IllegalStateException("OpLog file is empty and OpLog BackUp file is present and not empty: " + getOpLogBackupFilePath().toAbsolutePath());
                }
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            
            return;
        }

        // E.g. a file holding {"rs0":42} loads one entry, rs0 mapped to 42.
        _opLogProgress.putAll(oplogFileContent);
        LOG.info(MessageFormat.format("Loaded OpLog timestamps for {0} replica set(s)", _opLogProgress.size()));
        _opLogProgress.entrySet().forEach(opLogEntry -> LOG.info(MessageFormat.format("OpLog timestamp for replica set: {0}={1}", opLogEntry.getKey(), opLogEntry.getValue())));
    }

    /**
     * Synchronized because run() and close() can call it from different threads. The current file
     * is copied to the backup, the new JSON overwrites the file, and the backup is deleted; if the
     * write fails, the backup is moved back over the file and an exception is thrown.
     */
    private synchronized void writeOpLogProgress() {
        // Sets file paths
        Path oplogFilePath = getOpLogFilePath();
        Path oplogBackupFilePath = getOpLogBackupFilePath();
        // Create copy
        HashMap<String, Long> opLogProgressCopy = new HashMap<>(_opLogProgress);
        // Prepare data to write save as local var, so can pass it to different IO methods as argument
        byte[] opLogProgressBytes = getGson().toJson(opLogProgressCopy).getBytes(StandardCharsets.UTF_8);

        // Create OpLog backup
        try {
            // A backup left from an interrupted run is replaced, and deleted below after the write.
            Files.copy(oplogFilePath, oplogBackupFilePath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Error creating backup file: " + oplogBackupFilePath, ex);
            // Set null to avoid restoring from this file
            oplogBackupFilePath = null;
        }

        // Write Oplog file
        try {
            // With no options Files.write creates or truncates the file before writing, which is
            // the step the backup protects.
            Files.write(oplogFilePath, opLogProgressBytes);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Error saving OpLog progress. Trying to restore from backup: ", ex);

            // Restore from OpLog backup file
            if (oplogBackupFilePath != null) {
                try {
                    // Replace OpLog file with its backup
                    Files.move(oplogBackupFilePath, oplogFilePath, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex2) {
                    LOG.log(Level.SEVERE, "Error restoring backup file: " + oplogBackupFilePath, ex2);
                }
            } else {
                LOG.log(Level.SEVERE, "No backup file present - nothing to restore");
            }

            // Thrown from run() this ends the loop; thrown from close() it ends the rest of
            // shutdown.
            throw new MongoConnectorException("Error saving OpLog progress into file: " + oplogFilePath);
        }

        // Remove backup file (no needs for it anymore)
        try {
            if (oplogBackupFilePath != null) {
                Files.deleteIfExists(oplogBackupFilePath);
            }
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Error deleting backup OpLog progress file: " + oplogBackupFilePath, ex);
        }
    }

    private Path getOpLogFilePath() {
        return Paths.get(_oplogFilePath);
    }

    private Path getOpLogBackupFilePath() {
        return Paths.get(_oplogBackupFilePath);
    }

    /**
     * The user in the config is authenticated against the "admin" database. The cluster
     * description is polled while retryNum runs from 0 to 30, which is 31 attempts with a
     * one-second sleep after each miss, so about 31 seconds pass before giving up.
     */
    private void initDb() {
        MongoClientSettings settings = MongoClientSettings.builder()
                .applicationName("JavaMongoConnector")
                .applyConnectionString(new ConnectionString(_config.getMainAddress()))
                .credential(MongoCredential.createCredential(_config.getAuthentication().getUsername(), "admin", _config.getAuthentication().getPassword().toCharArray()))
                .build();

        _dbClient = MongoClients.create(settings);

        // getClusterDescription() method uses asynchronous thread for refreshing cluster description
        // That's why first call to it can return EMPTY description, making attempt later can solve
        // the problem - description will be initialized during that short period of time
        int retryMax = 30;
        int retryNum = 0;
        ServerDescription primaryNodeDesc;
        while (retryNum <= retryMax) {
            primaryNodeDesc = _dbClient.getClusterDescription().getServerDescriptions().stream()
                    .filter(serverDesc -> serverDesc.isPrimary())
                    .findFirst().orElse(null);
            if (primaryNodeDesc != null) {
                // The primary's replica set name is kept and passed to the worker.
                _replicaSetName = primaryNodeDesc.getSetName();
                break;
            } else {
                if (retryNum == 0) {
                    LOG.finer("No ReplicaSet name can be retrieved, retrying...");
                } else {
                    LOG.finer(MessageFormat.format("Retry {0} our of {1}: No ReplicaSet name can be retrieved, keep retrying...", retryNum, retryMax));
                }
            }

            retryNum++;
            threadSleepSec(OPLOG_SAVE_INTERVAL_SEC);
        }

        if (_replicaSetName == null) {
            // The client is closed here because a constructor that throws never reaches close():
            // the shutdown hook is not yet registered.
            _dbClient.close();
            throw new IllegalStateException("Cannot retrieve ReplicaSet name. Make sure DB server is up and running...");
        }

        LOG.info(MessageFormat.format("Database connection initialized for: {0}", _config.getMainAddress()));
    }

    /**
     * Creates one worker with the shared progress map, DocManagers, client and replica set name; a
     * MongoConnectorException is rethrown unchanged and any other exception is wrapped in one.
     */
    private void initWorkers() {
        try {
            LOG.log(Level.INFO, "Initializing MongoConnectorWorkers...");

            MongoConnectorWorker worker = new MongoConnectorWorker(_config, _opLogProgress, _docManagers, _dbClient, _replicaSetName);
            _workers.add(worker);

            LOG.log(Level.INFO, "MongoConnectorWorkers initialized");
        } catch (MongoConnectorException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new MongoConnectorException("JavaMongoConnectorWorker initialization error", ex);
        }
    }

    /**
     * An interrupt is logged and swallowed; Thread.sleep clears the interrupted status, so the
     * caller goes on as if the sleep had ended.
     */
    private void threadSleepSec(int sleepSec) {
        try {
            Thread.sleep(sleepSec * 1000);
        } catch (InterruptedException ex) {
            LOG.log(Level.SEVERE, "Interrupted during sleeping...", ex);
        }
    }

    private Gson initAndGetGson() {
        return new GsonBuilder()
                .disableHtmlEscaping()
                .create();
    }

    private Gson getGson() {
        return _gson;
    }

}
