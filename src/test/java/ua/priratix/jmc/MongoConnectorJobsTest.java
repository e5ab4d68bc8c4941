package ua.priratix.jmc;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import ua.priratix.jmc.model.JmcConfig;
import ua.priratix.jmc.model.JmcConfigDocManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The connector's jobs end to end: its own process, the MongoDB stand-in and DummyDocManager,
 * whose log lines show each call it got.
 */
class MongoConnectorJobsTest extends ConnectorTestSupport {

    /**
     * A null base URL and null args are enough, because the dummy only logs what it receives.
     */
    private static final JmcConfigDocManager DUMMY = docManager("ua.priratix.jmc.docman.DummyDocManager", null, null);

    /**
     * Uploads into the database's default "fs" bucket, which the configs name as the namespace
     * "<db>.fs".
     */
    private static void upload(String database, String filename) {
        GridFSBuckets.create(mongo.getDatabase(database)).uploadFromStream(filename,
                new ByteArrayInputStream("file content".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void startSavesProgressEverySecondAndStopClosesEverything() throws Exception {
        mongo.getDatabase("start").getCollection("items").insertOne(doc("a", 1));
        Process process = start(config(List.of(ns("start.items", false, false)), DUMMY), "run");

        awaitLog("run", "Initial dump finished");
        assertTrue(log("run").contains("Database connection initialized for: mongodb://127.0.0.1:" + mongoPort));
        await(this::oplogFile, content -> content.contains("\"rs0\":"), "the OpLog file to hold the checkpoint");
        // After the file is blanked, the checkpoint must reappear. That shows the connector keeps
        // rewriting it, not only once after the dump.
        Files.writeString(dir.resolve("oplog.timestamp"), "");
        await(this::oplogFile, content -> content.contains("\"rs0\":"), "the OpLog file to be saved again");

        // Asks for normal termination, unlike destroyForcibly, so the connector's stop path runs
        // and prints the messages checked below.
        process.destroy();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String output = output("run");
        assertTrue(output.contains("Successfully stopped worker[jmcWorker]"), output);
        assertTrue(output.contains("Stopping DocManager[DummyDocManager]"), output);
        assertTrue(output.contains("All DocManagers stopped"), output);
        assertTrue(output.contains("Database connection closed"), output);
        assertFalse(output.contains("Some workers has stopped"), output);
    }

    @Test
    void wrongPasswordEndsTheRun() throws Exception {
        mongo.getDatabase("login").getCollection("items").insertOne(doc("a", 1));
        JmcConfig config = config(List.of(ns("login.items", false, false)), DUMMY);
        config.getAuthentication().setPassword("wrong");
        Process process = start(config, "run");

        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(log("run").contains("Authentication failed"), log("run"));
        // Makes sure nothing was dumped after the failed login.
        assertFalse(log("run").contains("Upsert bulk"));
    }

    @Test
    void dumpSendsConfiguredNamespacesAndSkipsUnloadableDocManager() throws Exception {
        mongo.getDatabase("dump").getCollection("orders").insertOne(doc("a", 1));
        mongo.getDatabase("dumpre").getCollection("anything").insertOne(doc("a", 2));
        mongo.getDatabase("dumpother").getCollection("items").insertOne(doc("a", 3));
        upload("dumpfs", "dumped.txt");
        // Read before the start, because the dump's checkpoint must equal the oplog position at
        // dump time.
        long newest = newestOplogTimestamp();
        // Covers three match styles: an exact name, a regex over database dumpre and a GridFS
        // bucket, while dumpother matches none. The unloadable class comes first to show that its
        // failure doesn't keep DUMMY from running.
        start(config(List.of(ns("dump.orders", false, false), ns("dumpre\\..*", true, false), ns("dumpfs.fs", false, true)),
                docManager("ua.priratix.jmc.docman.Missing", null, null), DUMMY), "run");

        String log = awaitLog("run", "Initial dump finished");
        assertTrue(log.contains("Can not initialize DocManager with name: ua.priratix.jmc.docman.Missing"));
        assertTrue(log.contains("Upsert bulk > Namespace: dump.orders"));
        assertTrue(log.contains("Upsert bulk > Namespace: dumpre.anything"));
        assertTrue(log.contains("Insert file > Namespace: dumpfs.fs.files, Filename: dumped.txt"));
        assertFalse(log.contains("dumpother"));
        // No writes follow the dump, so the file must end exactly as {"rs0":N} with N taken at the
        // earlier step.
        await(this::oplogFile, content -> content.equals("{\"rs0\":" + newest + "}"), "the checkpoint taken before the dump");
    }

    @Test
    void tailingSendsEachChangeOfConfiguredNamespaces() throws Exception {
        stopMongo();
        startMongoOnItsPort();
        MongoDatabase db = mongo.getDatabase("tail");
        start(config(List.of(ns("tail.items", false, false), ns("tailfs.fs", false, true)), DUMMY), "run");
        awaitLog("run", "Initial dump finished");

        ObjectId id = new ObjectId();
        db.getCollection("items").insertOne(doc("_id", id, "a", 1, "b", 1));
        // Applies $set and $unset in one operation. Together with the replaceOne below, it yields
        // the two "Update" lines counted later.
        db.getCollection("items").updateOne(Filters.eq("_id", id), Updates.combine(Updates.set("a", 2), Updates.unset("b")));
        db.getCollection("items").replaceOne(Filters.eq("_id", id), doc("_id", id, "c", 3));
        db.getCollection("items").deleteOne(Filters.eq("_id", id));
        db.getCollection("other").insertOne(doc("a", 4));
        upload("tailfs", "tailed.txt");
        // The drop is the last write and arrives as a command on tail.$cmd, so waiting for it
        // means every earlier entry was handled.
        db.getCollection("items").drop();

        String log = awaitLog("run", "Command > Namespace: tail.$cmd, Command: Document{{drop=items}}");
        assertTrue(log.contains("Upsert > Namespace: tail.items, Document: Document{{_id=" + id + ", a=1, b=1}}"), log);
        // Counts occurrences by splitting. Two matches followed by more text give three pieces, so
        // 3 - 1 = 2.
        assertEquals(2, log.split("Update > Namespace: tail.items, id: " + id).length - 1, log);
        assertTrue(log.contains("Remove > Namespace: tail.items, id: " + id), log);
        assertTrue(log.contains("Insert file > Namespace: tailfs.fs.files, Filename: tailed.txt"), log);
        assertFalse(log.contains("tail.other"), log);
    }

    @Test
    void brokenCursorIsReopened() throws Exception {
        mongo.getDatabase("broken").getCollection("items").insertOne(doc("a", 1));
        start(config(List.of(ns("broken.items", false, false)), DUMMY), "run");
        awaitLog("run", "Initial dump finished");

        // Restarting on the same port breaks the connector's open cursor. The insert made
        // afterwards must still arrive, and the exception must show in the log.
        stopMongo();
        startMongoOnItsPort();
        mongo.getDatabase("broken").getCollection("items").insertOne(doc("name", "after restart"));

        String log = awaitLog("run", "name=after restart");
        assertTrue(log.contains("Database connection exception"), log);
    }

    @Test
    void restartResumesAfterTheCheckpoint() throws Exception {
        var items = mongo.getDatabase("resume").getCollection("items");
        items.insertOne(doc("name", "before"));
        JmcConfig config = config(List.of(ns("resume.items", false, false)), DUMMY);
        Process first = start(config, "first");
        awaitLog("first", "Initial dump finished");
        items.insertOne(doc("name", "tailed"));
        awaitLog("first", "name=tailed");
        // Taken after the tailed entry is logged, then awaited in the file before stopping, so the
        // second run must skip that entry.
        long checkpoint = newestOplogTimestamp();
        await(this::oplogFile, content -> content.equals("{\"rs0\":" + checkpoint + "}"), "the checkpoint of the tailed entry");
        first.destroy();
        assertTrue(first.waitFor(60, TimeUnit.SECONDS));

        // Written while no connector runs. The second run must read it from the oplog rather than
        // dump, so no "Upsert bulk" appears.
        items.insertOne(doc("name", "while stopped"));
        start(config, "second");

        String log = awaitLog("second", "name=while stopped");
        assertTrue(log.contains(java.text.MessageFormat.format("Last processed checkpoint: rs0={0}", checkpoint)), log);
        assertFalse(log.contains("name=tailed"), log);
        assertFalse(log.contains("Upsert bulk"), log);
    }

    @Test
    void checkpointOlderThanTheOplogStopsTheWorker() throws Exception {
        mongo.getDatabase("gap").getCollection("items").insertOne(doc("a", 1));
        Files.writeString(dir.resolve("oplog.timestamp"), "{\"rs0\":1}");
        Process process = start(config(List.of(ns("gap.items", false, false)), DUMMY), "run");

        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(log("run").contains("Last entry is no longer in OpLog"), log("run"));
        assertFalse(log("run").contains("Upsert"), log("run"));
    }
}
