/*
 * Runs the connector with PriraTixSolrDocManager against the real Solr, where a regex over each
 * namespace picks its core. It checks that cores are created on demand and that GridFS files are
 * indexed unless flagged. It also checks that a namespace with no core name, or with a missing
 * core and no auto-creation, is skipped while others still get indexed.
 */
package ua.priratix.jmc;

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.junit.jupiter.api.Test;
import ua.priratix.jmc.model.JmcConfigNs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * PriraTixSolrDocManager end to end: a Solr core per namespace, in the real Solr of stubs/.
 */
class PriraTixSolrDocManagerJobsTest extends ConnectorTestSupport {

    /**
     * Waits for the dump before returning, so the queries that follow see its results.
     */
    private void start(List<JmcConfigNs> namespaces, Map<String, Object> args) throws Exception {
        start(config(namespaces, docManager("ua.priratix.jmc.docman.PriraTixSolrDocManager", solrUrl(), args)), "run");
        awaitLog("run", "Initial dump finished");
    }

    private static Object coreStatus(String core) throws Exception {
        // Returns the status entry's "name", and a null here means the core does not exist.
        return CoreAdminRequest.getStatus(core, solrClient).getCoreStatus(core).get("name");
    }

    @Test
    void coreFromNamespaceIsCreatedOnDemand() throws Exception {
        mongo.getDatabase("ptx_alpha").getCollection("items").insertMany(List.of(doc("a", 1), doc("a", 2)));
        mongo.getDatabase("ptxnone").getCollection("items").insertOne(doc("a", 3));
        GridFSBucket bucket = GridFSBuckets.create(mongo.getDatabase("ptx_files"));
        bucket.uploadFromStream("indexed.txt", new ByteArrayInputStream("some text".getBytes(StandardCharsets.UTF_8)));
        bucket.uploadFromStream("ignored.txt", new ByteArrayInputStream("other text".getBytes(StandardCharsets.UTF_8)),
                new GridFSUploadOptions().metadata(doc("ftIndexIgnore", true)));

        // The regex captures "alpha" from ptx_alpha.items and "files" from ptx_files.fs.files.
        // ptxnone.items has no underscore after ptx, so no core name is found and the operation is
        // skipped.
        start(List.of(ns("ptx\\w*\\.items", true, false), ns("ptx_files.fs", false, true)),
                Map.of("coreName", "^ptx_(\\w+)\\.", "coreNameUseRegex", true, "autoCreateCores", true,
                        "autoCreateWaitOnlineRetryCount", 3, "autoCreateWaitOnlineRetryDelaySec", 1));

        assertEquals(2, solrQuery("alpha", "ns:ptx_alpha.items").getNumFound());
        // The file ignored.txt carries ftIndexIgnore in its metadata, so indexed.txt is the only
        // file document.
        assertEquals(List.of("indexed.txt"), solrQuery("files", "*:*").get(0).get("filename"));
        assertEquals(1, solrQuery("files", "*:*").getNumFound());
        assertTrue(log("run").contains("Core name error, skipping operation for namespace[ptxnone.items]"), log("run"));
    }

    @Test
    void missingCoreWithoutAutoCreateIsDisabledWhileOthersGoOn() throws Exception {
        mongo.getDatabase("jmc").getCollection("ptx").insertOne(doc("a", 1));
        mongo.getDatabase("ptxmissing").getCollection("items").insertOne(doc("a", 2));

        // The regex gives "jmc" for jmc.ptx, a core the tests query, and "ptxmissing" for
        // ptxmissing.items. Without autoCreateCores the second core stays absent, while jmc.ptx is
        // still indexed.
        start(List.of(ns("jmc.ptx", false, false), ns("ptxmissing.items", false, false)),
                Map.of("coreName", "^(\\w+)\\.", "coreNameUseRegex", true));

        assertEquals(1, solrQuery("jmc", "ns:jmc.ptx").getNumFound());
        assertNull(coreStatus("ptxmissing"));
    }
}
