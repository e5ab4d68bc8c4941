/*
 * Runs the connector with SolrDocManager writing every namespace into the core "jmc", then reads
 * the results back by query or id. It checks dump and tail indexing, including GridFS metadata and
 * searchable content, and the one-by-one retry after a failed bulk. It also checks how each update
 * form reshapes the stored document, and that deletes, drops and database drops are removed.
 * Further checks cover renameCollection refused with and without continueOnError, exit on an
 * invalid connection string, and the commit of pending changes on stop.
 */
package ua.priratix.jmc;

import com.mongodb.MongoNamespace;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.solr.common.SolrDocument;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import ua.priratix.jmc.model.JmcConfig;
import ua.priratix.jmc.model.JmcConfigDocManager;
import ua.priratix.jmc.model.JmcConfigNs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SolrDocManager end to end: the connector's process, the MongoDB stand-in and the real Solr of
 * stubs/, with results read back from the core "jmc".
 */
class SolrDocManagerJobsTest extends ConnectorTestSupport {

    /**
     * Sets the Solr core "jmc" and the skip suffix ".logs", so updates to collections whose names
     * end in it are skipped. The interval is 0 in most tests and 600 where nothing may be visible
     * before stop. A retry count of 1 makes a refused operation log "Retry 1" once.
     */
    private JmcConfig solrConfig(List<JmcConfigNs> namespaces, int autoCommitIntervalSec) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("coreName", "jmc");
        args.put("skipUpdateNsSuffixes", List.of(".logs"));
        JmcConfigDocManager solr = docManager("ua.priratix.jmc.docman.SolrDocManager", solrUrl(), args);
        solr.setAutoCommitIntervalSec(autoCommitIntervalSec);
        JmcConfig config = config(namespaces, solr);
        config.setRetryCount(1);
        return config;
    }

    private static SolrDocument byId(ObjectId id) throws Exception {
        // Looks up the Solr document whose id is the ObjectId's hex string. A string _id such as
        // "sku-1" is looked up as it stands.
        return solrClient.getById("jmc", id.toHexString());
    }

    @Test
    void dumpAndTailingIndexDocumentsAndFiles() throws Exception {
        MongoDatabase db = mongo.getDatabase("solrdump");
        for (int i = 0; i < 25; i++) {
            db.getCollection("items").insertOne(doc("n", i));
        }
        GridFSBuckets.create(db).uploadFromStream("report.txt", new ByteArrayInputStream("quarterly numbers".getBytes(StandardCharsets.UTF_8)),
                new GridFSUploadOptions().metadata(doc("author", "ann")));
        long newest = newestOplogTimestamp();
        JmcConfig config = solrConfig(List.of(ns("solrdump.items", false, false), ns("solrdump.fs", false, true)), 0);
        // A bulk size of 10 sends the 25 documents as bulks of 10, 10 and 5.
        config.getDocManagers().get(0).setBulkSize(10);
        start(config, "run");
        awaitLog("run", "Initial dump finished");

        assertEquals(25, solrQuery("jmc", "ns:solrdump.items").getNumFound());
        // Dumped documents carry as _ts the oplog position taken before the dump.
        assertEquals(newest, solrQuery("jmc", "ns:solrdump.items").get(0).get("_ts"));
        SolrDocument file = solrQuery("jmc", "ns:solrdump.fs.files").get(0);
        assertEquals(List.of("report.txt"), file.get("filename"));
        // "quarterly numbers" is 17 bytes, stored as the string "17".
        assertEquals(List.of("17"), file.get("length"));
        assertEquals(List.of("ann"), file.get("metadata.author"));
        // uploadDate is stored as ISO text in UTC, ending in Z.
        assertTrue(file.get("uploadDate").toString().matches("\\[\\d{4}-\\d\\d-\\d\\dT.*Z]"), file.toString());
        // The file's text is indexed as content and can be found by a word from it.
        assertEquals(1, solrQuery("jmc", "content:quarterly").getNumFound());

        ObjectId id = new ObjectId();
        db.getCollection("items").insertOne(doc("_id", id, "n", 99));
        awaitProcessed();
        // A tailed document gets the ts of its own oplog entry.
        assertEquals(newestOplogTimestamp(), byId(id).get("_ts"));
        assertEquals("solrdump.items", byId(id).get("ns"));
    }

    @Test
    void failingBulkIsRetriedOneByOne() throws Exception {
        ObjectId good = new ObjectId(), bad = new ObjectId();
        // A non-numeric _version_ makes Solr reject the bulk. The connector then sends the
        // documents one by one, so good still lands and bad is logged.
        mongo.getDatabase("solrbulk").getCollection("items").insertMany(List.of(doc("_id", good), doc("_id", bad, "_version_", "not a number")));
        start(solrConfig(List.of(ns("solrbulk.items", false, false)), 0), "run");

        String log = awaitLog("run", "Initial dump finished");
        assertTrue(log.contains("caught exception during bulk insert, re-insert documents one-by-one"), log);
        assertTrue(log.contains("could not insert document[" + bad + "]"), log);
        assertTrue(byId(good) != null);
        assertNull(byId(bad));
    }

    @Test
    void updatesChangeTheStoredDocument() throws Exception {
        MongoCollection<Document> items = mongo.getDatabase("solrupd").getCollection("items");
        MongoCollection<Document> logs = mongo.getDatabase("solrupd").getCollection("logs");
        items.insertOne(doc("seed", 1));
        // The regex matches both items and logs in solrupd.
        start(solrConfig(List.of(ns("solrupd\\..*", true, false)), 0), "run");
        awaitLog("run", "Initial dump finished");

        ObjectId set = new ObjectId(), replaced = new ObjectId(), missing = new ObjectId(), logged = new ObjectId();
        // "objective" shares the prefix "obj" with obj. Setting obj must clear obj.x and obj.y but
        // leave objective as it was.
        items.insertOne(doc("_id", set, "obj", doc("x", 1, "y", 2), "objective", 1, "gone", 1));
        items.updateOne(Filters.eq("_id", set), Updates.combine(Updates.set("obj", doc("z", 3)), Updates.unset("gone")));
        items.insertOne(doc("_id", replaced, "old", 1));
        items.replaceOne(Filters.eq("_id", replaced), doc("_id", replaced, "fresh", 1));
        // The logs collection ends in ".logs", so its update is skipped and v stays 1.
        logs.insertOne(doc("_id", logged, "v", 1));
        logs.updateOne(Filters.eq("_id", logged), Updates.set("v", 2));
        items.insertOne(doc("_id", "sku-1", "v", 1));
        items.updateOne(Filters.eq("_id", "sku-1"), Updates.set("v", 2));
        items.insertOne(doc("_id", missing, "v", 1));
        awaitProcessed();
        // Waits until the document was indexed, then removes it from Solr. The replace that
        // follows must rebuild it with v=2 even though no stored document exists.
        solrClient.deleteById("jmc", missing.toHexString());
        solrClient.commit("jmc");
        items.replaceOne(Filters.eq("_id", missing), doc("_id", missing, "v", 2));
        awaitProcessed();

        SolrDocument setDoc = byId(set);
        assertEquals(List.of("3"), setDoc.get("obj.z"));
        assertNull(setDoc.get("obj.x"));
        assertNull(setDoc.get("gone"));
        assertEquals(List.of("1"), setDoc.get("objective"));
        assertEquals(List.of("1"), byId(replaced).get("fresh"));
        assertNull(byId(replaced).get("old"));
        assertEquals(List.of("2"), byId(missing).get("v"));
        assertEquals(List.of("1"), byId(logged).get("v"));
        assertEquals(List.of("2"), solrClient.getById("jmc", "sku-1").get("v"));
    }

    @Test
    void deleteDropAndDropDatabaseRemoveFromSolr() throws Exception {
        MongoDatabase db = mongo.getDatabase("solrdel");
        ObjectId deleted = new ObjectId(), kept = new ObjectId();
        db.getCollection("items").insertMany(List.of(doc("_id", deleted), doc("_id", kept)));
        db.getCollection("dropped").insertOne(doc("a", 1));
        mongo.getDatabase("solrdeldb").getCollection("items").insertOne(doc("a", 1));
        start(solrConfig(List.of(ns("solrdel\\..*", true, false), ns("solrdeldb.items", false, false)), 0), "run");
        awaitLog("run", "Initial dump finished");
        // The count is 4: two items, one in dropped and one in solrdeldb.
        assertEquals(4, solrQuery("jmc", "ns:solrdel.* OR ns:solrdeldb.*").getNumFound());

        db.getCollection("items").deleteOne(Filters.eq("_id", deleted));
        // Dropping a collection and dropping a database must each remove every document of the
        // affected namespaces.
        db.getCollection("dropped").drop();
        mongo.getDatabase("solrdeldb").drop();
        awaitProcessed();

        assertNull(byId(deleted));
        assertTrue(byId(kept) != null);
        assertEquals(0, solrQuery("jmc", "ns:solrdel.dropped").getNumFound());
        assertEquals(0, solrQuery("jmc", "ns:solrdeldb.*").getNumFound());
    }

    @Test
    void renameCollectionIsRefused() throws Exception {
        MongoDatabase db = mongo.getDatabase("solrren");
        db.getCollection("items").insertOne(doc("a", 1));
        start(solrConfig(List.of(ns("solrren\\..*", true, false)), 0), "run");
        awaitLog("run", "Initial dump finished");

        // The refused rename is retried once and logged, and the later insert must still be
        // indexed.
        db.getCollection("items").renameCollection(new MongoNamespace("solrren", "renamed"));
        ObjectId after = new ObjectId();
        db.getCollection("later").insertOne(doc("_id", after));
        awaitProcessed();

        assertTrue(byId(after) != null);
        String log = log("run");
        assertTrue(log.contains("SolrDocManager does not support renameCollection operation"), log);
        // "c" is the oplog operation type for commands.
        assertTrue(log.contains("Retry 1: DocManager[SolrDocManager] failed to process operation: c"), log);
    }

    @Test
    void renameCollectionWithoutContinueOnErrorStopsTheWorker() throws Exception {
        MongoDatabase db = mongo.getDatabase("solrstrict");
        db.getCollection("items").insertOne(doc("a", 1));
        JmcConfig config = solrConfig(List.of(ns("solrstrict\\..*", true, false)), 0);
        // With continueOnError off, the same refusal stops the worker. The later insert is never
        // indexed, and the process exits non-zero after closing DocManagers and the connection.
        config.setContinueOnError(false);
        Process process = start(config, "run");
        awaitLog("run", "Initial dump finished");

        db.getCollection("items").renameCollection(new MongoNamespace("solrstrict", "renamed"));
        ObjectId after = new ObjectId();
        db.getCollection("later").insertOne(doc("_id", after));

        awaitLog("run", "Worker[jmcWorker] stopped unexpectedly");
        assertNull(byId(after));
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertNotEquals(0, process.exitValue());
        String output = output("run");
        assertTrue(output.contains("All DocManagers stopped"), output);
        assertTrue(output.contains("Database connection closed"), output);
    }

    @Test
    void failedStartEndsTheProcess() throws Exception {
        JmcConfig config = solrConfig(List.of(ns("solrstart.items", false, false)), 0);
        config.setMainAddress("127.0.0.1:" + mongoPort);
        Process process = start(config, "run");

        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertNotEquals(0, process.exitValue());
        assertTrue(output("run").contains("The connection string is invalid"), output("run"));
    }

    @Test
    void stopCommitsPendingChanges() throws Exception {
        MongoCollection<Document> items = mongo.getDatabase("solrstop").getCollection("items");
        items.insertOne(doc("a", 1));
        // A 600-second commit interval leaves both the dumped and the tailed document uncommitted
        // until stop, so the query below sees 0 and the one after stop sees 2.
        Process process = start(solrConfig(List.of(ns("solrstop.items", false, false)), 600), "run");
        awaitLog("run", "Initial dump finished");

        ObjectId id = new ObjectId();
        items.insertOne(doc("_id", id));
        awaitProcessed();
        assertEquals(0, solrQuery("jmc", "ns:solrstop.items").getNumFound());

        process.destroy();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(2, solrQuery("jmc", "ns:solrstop.items").getNumFound());
        assertFalse(output("run").contains("Error stopping DocManager"), output("run"));
    }
}
