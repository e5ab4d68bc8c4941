package ua.priratix.jmc;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.Sorts;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import de.bwaldvogel.mongo.MongoServer;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.Http2SolrClient;
import org.apache.solr.common.SolrDocumentList;
import org.bson.BsonTimestamp;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import stubs.MongoStandIn;
import stubs.SolrStandIn;
import ua.priratix.jmc.model.JmcConfig;
import ua.priratix.jmc.model.JmcConfigDocManager;
import ua.priratix.jmc.model.JmcConfigNs;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs the connector as users do: its own process on a config file, against the MongoDB stand-in,
 * and reads what it did from its output, log file and OpLog file.
 */
public abstract class ConnectorTestSupport {

    protected static final String PASSWORD = "secret";

    protected static MongoServer mongoServer;
    protected static int mongoPort;
    protected static MongoClient mongo;

    private static JettySolrRunner solr;
    protected static Http2SolrClient solrClient;

    @TempDir
    protected Path dir;

    /**
     * Holds the processes launched through start so stopConnectors can kill them after the test.
     */
    private final List<Process> _processes = new ArrayList<>();

    @BeforeAll
    static void startMongo() throws IOException {
        mongoPort = freePort();
        startMongoOnItsPort();
    }

    protected static void startMongoOnItsPort() {
        // The "rs0" passed here is the key the tests expect in the OpLog file and in the logged
        // checkpoint.
        mongoServer = MongoStandIn.start(mongoPort, "rs0", "jmc", PASSWORD);
        // Connects as user jmc, authenticated against the admin database, with the shared
        // password.
        mongo = MongoClients.create(MongoClientSettings.builder()
                .applyToClusterSettings(cluster -> cluster.hosts(List.of(new ServerAddress("127.0.0.1", mongoPort))))
                .credential(MongoCredential.createCredential("jmc", "admin", PASSWORD.toCharArray()))
                .build());
    }

    @AfterAll
    protected static void stopMongo() {
        mongo.close();
        mongoServer.shutdownNow();
    }

    @AfterEach
    void stopConnectors() throws InterruptedException {
        for (Process process : _processes) {
            // Kills the process without its normal shutdown, and waitFor blocks until it has
            // exited, so no connector outlives its test.
            process.destroyForcibly().waitFor();
        }
    }

    protected static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port. The socket closes before the port is
        // returned, so the port is only likely, not certain, to stay free.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static JmcConfigNs ns(String name, boolean nameUseRegex, boolean gridFs) {
        JmcConfigNs ns = new JmcConfigNs();
        ns.setName(name);
        ns.setNameUseRegex(nameUseRegex);
        ns.setGridFs(gridFs);
        return ns;
    }

    protected static JmcConfigDocManager docManager(String className, String baseUrl, Map<String, Object> args) {
        JmcConfigDocManager docManager = new JmcConfigDocManager();
        docManager.setDocManager(className);
        docManager.setBaseUrl(baseUrl);
        docManager.setArgs(args);
        return docManager;
    }

    /**
     * The sample config, pointed at the stand-in and this test's folder, with quick retries.
     */
    protected JmcConfig config(List<JmcConfigNs> namespaces, JmcConfigDocManager... docManagers) throws IOException {
        // This relative path resolves against the working directory.
        JmcConfig config = JmcConfig.getConfigFromPath("conf/jmc.json");
        config.setMainAddress("mongodb://127.0.0.1:" + mongoPort);
        config.getAuthentication().setPassword(PASSWORD);
        // A one-second retry delay keeps reconnect tests short.
        config.setRetryDelaySec(1);
        config.setNamespaces(namespaces);
        config.setDocManagers(List.of(docManagers));
        return config;
    }

    protected Process start(JmcConfig config, String run) throws IOException {
        Path configPath = dir.resolve(run + ".json");
        // All runs of one test share a single OpLog file, so a second run resumes from the first
        // run's checkpoint. The log and output files are named per run.
        config.setOplogFile(dir.resolve("oplog.timestamp").toString());
        config.getLogging().setFilename(dir.resolve(run + ".log").toString());
        Files.writeString(configPath, config.toJson());
        // The child gets the test classpath, so it can load DummyDocManager and the stubs. Stderr
        // is merged into the run's .out file.
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                MongoConnector.class.getName(), configPath.toString())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve(run + ".out").toFile())
                .start();
        _processes.add(process);
        return process;
    }

    protected String log(String run) throws IOException {
        // Reads run.log.0, where the connector's log lands for the file name run.log. The method
        // returns an empty string until that file exists, so await keeps polling instead of
        // failing.
        File file = dir.resolve(run + ".log.0").toFile();
        return file.exists() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
    }

    protected String output(String run) throws IOException {
        return Files.readString(dir.resolve(run + ".out"), StandardCharsets.UTF_8);
    }

    protected String oplogFile() throws IOException {
        return Files.readString(dir.resolve("oplog.timestamp"));
    }

    protected String awaitLog(String run, String text) throws Exception {
        return await(() -> log(run), content -> content.contains(text), "log of " + run + " to show: " + text);
    }

    protected static <T> T await(Check<T> check, Predicate<T> done, String what) throws Exception {
        // Checks once before the first sleep, so a condition already met returns at once. It then
        // polls every 200 ms, and after 60 s it fails with the last value seen.
        long deadline = System.currentTimeMillis() + 60_000;
        T value = check.get();
        while (!done.test(value)) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what + ", last seen: " + value);
            }
            Thread.sleep(200);
            value = check.get();
        }
        return value;
    }

    /**
     * The real Solr of stubs/, started once for all test classes of this JVM.
     */
    protected static String solrUrl() throws Exception {
        // Started lazily on the first call. The nested solrUrl() call on the next lines goes
        // straight to the return because solr is already set by then.
        if (solr == null) {
            solr = SolrStandIn.start(freePort());
            solrClient = new Http2SolrClient.Builder(solrUrl()).build();
        }
        return "http://127.0.0.1:" + solr.getLocalPort() + "/solr";
    }

    protected static SolrDocumentList solrQuery(String core, String query) throws Exception {
        return solrClient.query(core, new SolrQuery(query)).getResults();
    }

    protected long checkpoint() throws Exception {
        // Keeps only digits. For example, {"rs0":7} becomes "07" (the 0 comes from rs0) and parses
        // as 7. A file with no digits gives -1, so a wait for a real timestamp goes on.
        String content = oplogFile().replaceAll("[^0-9]", "");
        return content.isEmpty() ? -1 : Long.parseLong(content);
    }

    /**
     * Waits until the saved checkpoint has passed every entry now in the oplog.
     */
    protected void awaitProcessed() throws Exception {
        // The target is read once before waiting, so entries written later don't move it.
        long newest = newestOplogTimestamp();
        await(this::checkpoint, checkpoint -> checkpoint >= newest, "the checkpoint to reach " + newest);
    }

    protected static long newestOplogTimestamp() {
        // Takes the oplog entry with the highest ts. getValue packs seconds and increment into one
        // long, the same number the tests compare against the OpLog file.
        return mongo.getDatabase("local").getCollection("oplog.rs").find()
                .sort(Sorts.descending("ts")).first().get("ts", BsonTimestamp.class).getValue();
    }

    protected static Document doc(Object... keysAndValues) {
        Document document = new Document();
        // Reads alternating key and value. A non-String key throws ClassCastException, and an odd
        // count leaves the last key without a value and indexes past the end.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            document.append((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return document;
    }

    /**
     * Like a Supplier, but allowed to throw checked exceptions, so lambdas that read files fit.
     */
    protected interface Check<T> {
        T get() throws Exception;
    }
}
