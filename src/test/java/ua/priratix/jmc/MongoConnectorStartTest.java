/*
 * Checks the refusals the connector makes while reading its config, both through the constructor
 * in this JVM and as its own process. It covers a start with no loadable DocManager and an empty
 * OpLog file beside a non-empty backup. It also covers a config given without a folder, whose log
 * and OpLog files must land beside it. Along the way it checks the level set on the
 * "ua.priratix.jmc" logger, where an unknown name falls back to INFO.
 */
package ua.priratix.jmc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ua.priratix.jmc.model.JmcConfig;
import ua.priratix.jmc.model.JmcConfigDocManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Start-up refusals, all before any database call.
 */
class MongoConnectorStartTest {

    @TempDir
    Path dir;

    /**
     * Changes only the log level and the single DocManager class. The sample's log and OpLog file
     * names are kept, and the tests find those files in dir, beside the written config.
     */
    private String writeConfig(String logLevel, String docManager) throws IOException {
        JmcConfig config = JmcConfig.getConfigFromPath("conf/jmc.json");
        config.getLogging().setLevel(logLevel);
        JmcConfigDocManager docManagerConfig = new JmcConfigDocManager();
        docManagerConfig.setDocManager(docManager);
        config.setDocManagers(List.of(docManagerConfig));
        Path path = dir.resolve("jmc.json");
        Files.writeString(path, config.toJson());
        return path.toString();
    }

    @Test
    void noLoadableDocManagerRefusesStartAndUnknownLogLevelFallsBackToInfo() throws Exception {
        // "DEBUG" is not a java.util.logging level name, which triggers the fallback checked
        // below.
        String path = writeConfig("DEBUG", "ua.priratix.jmc.docman.Missing");

        MongoConnectorException ex = assertThrows(MongoConnectorException.class, () -> new MongoConnector(path));

        assertEquals("No DocManagers available - nothing to do, exitting", ex.getMessage());
        // The constructor ran in this JVM, so the logger level it set can be read here directly.
        assertEquals(Level.INFO, Logger.getLogger("ua.priratix.jmc").getLevel());
        assertTrue(Files.readString(dir.resolve("jmc.log.0")).contains("Can not initialize DocManager with name: ua.priratix.jmc.docman.Missing"));
        // The OpLog file is created even though the start is refused.
        assertTrue(Files.exists(dir.resolve("oplog.timestamp")));
    }

    @Test
    void configWithoutDirectoryPartKeepsLogAndOplogFileBesideIt() throws Exception {
        writeConfig("INFO", "ua.priratix.jmc.docman.Missing");
        // Uses dir as the working directory and passes a bare "jmc.json", so the config path has
        // no folder part.
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), MongoConnector.class.getName(), "jmc.json")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("run.out").toFile()).start();

        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(Files.readString(dir.resolve("run.out")).contains("No DocManagers available"), Files.readString(dir.resolve("run.out")));
        assertTrue(Files.readString(dir.resolve("jmc.log.0")).contains("Can not initialize DocManager"));
        assertTrue(Files.exists(dir.resolve("oplog.timestamp")));
    }

    @Test
    void emptyOplogFileBesideNonEmptyBackupRefusesStart() throws Exception {
        String path = writeConfig("FINE", "ua.priratix.jmc.docman.DummyDocManager");
        Files.writeString(dir.resolve("oplog.timestamp"), "");
        // An empty OpLog file next to a non-empty backup must stop the start rather than begin
        // with no checkpoint. "FINE" is a valid level and is applied before the refusal.
        Files.writeString(dir.resolve("oplog.timestamp.backup"), "{\"rs0\":1}");

        IllegalStateException ex = assertThrows(IllegalStateException.class, () -> new MongoConnector(path));

        assertTrue(ex.getMessage().startsWith("OpLog file is empty and OpLog BackUp file is present and not empty"));
        assertEquals(Level.FINE, Logger.getLogger("ua.priratix.jmc").getLevel());
    }
}
