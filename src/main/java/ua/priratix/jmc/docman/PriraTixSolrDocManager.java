/*
 * Solr document manager that places each namespace in its own Solr core, creating the core on
 * demand. Every write and command first resolves the core name from the namespace and checks
 * whether that core may be used. Only then is the call passed on to the inherited Solr handling.
 * The result of each check is cached per core name in a concurrent map for the life of the
 * instance. Core names come either from a regex with one capture group applied to the namespace,
 * or from the inherited lookup, as the "coreNameUseRegex" argument decides.
 */
package ua.priratix.jmc.docman;

import com.mongodb.client.gridfs.model.GridFSFile;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BaseHttpSolrClient;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.response.CoreAdminResponse;
import org.bson.Document;

import ua.priratix.jmc.model.JmcConfigDocManager;

public class PriraTixSolrDocManager extends SolrDocManager {

    private static final Logger LOG = Logger.getLogger(PriraTixSolrDocManager.class.getName());

    /**
     * Maps a core name to whether operations on it go ahead. A false entry is never retried, so
     * that namespace is skipped until a new instance is built.
     */
    private final Map<String, Boolean> _coresList = new ConcurrentHashMap<>();

    /**
     * Set only in regex mode. It is compiled once, from the core name that the superclass
     * configuration returns.
     */
    private Pattern _coreNamePattern;

    public PriraTixSolrDocManager(JmcConfigDocManager config) {
        super(config);
        if (getCoreNameUseRegex()) {
            _coreNamePattern = Pattern.compile(getCoreNamePattern());
            LOG.info(MessageFormat.format("DocManager[{0}] configured to capture Core name from namespace using pattern: ''{1}''", getClass().getSimpleName(), getCoreNamePattern()));
        }
    }

    @Override
    public void insert(Document document, String namespace, long timestamp) {
        if (coreForNsCreateIfNotExistsAndGetStatusIfOnline(namespace, timestamp)) {
            super.insert(document, namespace, timestamp);
        }
    }

    @Override
    public void insertBulk(Iterator<Document> documentsIterator, String namespace, long timestamp) {
        if (coreForNsCreateIfNotExistsAndGetStatusIfOnline(namespace, timestamp)) {
            super.insertBulk(documentsIterator, namespace, timestamp);
        }
    }

    @Override
    public void insertFile(GridFSFile file, InputStream is, String namespace, long timestamp) {
        if (coreForNsCreateIfNotExistsAndGetStatusIfOnline(namespace, timestamp)) {
            boolean ftIndexIgnore = false;
            // A missing file or missing metadata counts as not ignored, and the file is passed on.
            if (file != null 
                    && file.getMetadata() != null) {
                ftIndexIgnore = file.getMetadata().getBoolean("ftIndexIgnore", false);
            }
            if (ftIndexIgnore) {
                LOG.fine(MessageFormat.format("GridFSFile[{0}][{1}] marked to be ignored by FT-indexing, skipping it...", file.getObjectId().toHexString(), namespace));
            } else {
                super.insertFile(file, is, namespace, timestamp);
            }
        }
    }

    @Override
    public void update(String id, Document document, String namespace, long timestamp) {
        if (coreForNsCreateIfNotExistsAndGetStatusIfOnline(namespace, timestamp)) {
            super.update(id, document, namespace, timestamp);
        }
    }

    @Override
    public void remove(String id, String namespace, long timestamp) {
        if (coreForNsCreateIfNotExistsAndGetStatusIfOnline(namespace, timestamp)) {
            super.remove(id, namespace, timestamp);
        }
    }

    @Override
    public void handleCommand(Document document, String namespace, long timestamp) {
        if (coreForNsCreateIfNotExistsAndGetStatusIfOnline(namespace, timestamp)) {
            super.handleCommand(document, namespace, timestamp);
        }
    }

    /**
     * Resolution order: a name error skips the call, a cached answer is returned at once, a live
     * core is cached as enabled, and otherwise the core is created only when "autoCreateCores" is
     * true. The slow path runs only on the first call for each core name.
     */
    private boolean coreForNsCreateIfNotExistsAndGetStatusIfOnline(String namespace, long timestamp) {
        String coreName = null;
        try {
            coreName = getCoreName(namespace);
        } catch (DocManagerException dme) {
            LOG.warning(MessageFormat.format("Core name error, skipping operation for namespace[{0}] and timestamp[{1}]. Exception: {2}", namespace, timestamp, dme.getMessage()));
            return false;
        }
        if (_coresList.containsKey(coreName)) {
            boolean presentAndEnabled = _coresList.get(coreName);
            if (presentAndEnabled) {
                LOG.log(Level.FINEST, "Core[{0}] is present and enabled for operation", coreName);
            } else {
                LOG.log(Level.FINEST, "Core[{0}] is present but marked as not active", coreName);
            }
            return presentAndEnabled;
        }
        LOG.log(Level.FINE, "Core[{0}] is not present in cores list, checking whether it is available in Solr", coreName);
        if (isCoreExistsAndOnline(coreName)) {
            LOG.log(Level.FINE, "Core[{0}] is avalable in Solr, marking it as enabled", coreName);
            _coresList.put(coreName, true);
            return true;
        }
        if (!isAutoCreateCores()) {
            LOG.log(Level.FINE, "Core[{0}] is not avalable in Solr and auto-create cores is disabled. Marking core as disabled.", coreName);
            _coresList.put(coreName, false);
            return false;
        }
        LOG.log(Level.FINE, "Core[{0}] is not available in Solr and auto-creates cores is enabled. Proceeding with core creation...", coreName);
        boolean isCoreCreateResult = createCore(coreName);
        if (isCoreCreateResult) {
            LOG.log(Level.INFO, "Core[{0}] was successfully created in Solr, waiting for it to become online...", coreName);
            boolean isCoreAvailable = false;
            int retryNum = 0;
            // With the default 12 retries the core is pinged up to 13 times. A sleep follows every
            // failed ping, including the last, so waiting can take up to 13 × 5 = 65 seconds.
            while (!isCoreAvailable && retryNum <= getWaitOnlineRetryCount()) {
                isCoreAvailable = isCoreExistsAndOnline(coreName);
                if (!isCoreAvailable) {
                    retryNum++;
                    threadSleepSec(getWaitOnlineRetryDelaySec());
                }
            }
            // Whatever the outcome, it is cached, so a core that came up too late stays disabled.
            _coresList.put(coreName, isCoreAvailable);
            if (isCoreAvailable) {
                LOG.log(Level.INFO, "Core[{0}] is online, marking it as enabled", coreName);
            } else {
                LOG.severe(MessageFormat.format("Core[{0}] didn''t become online after {1} retries with {2}sec delay between each, marking it as disabled", 
                        coreName, getWaitOnlineRetryCount(), getWaitOnlineRetryDelaySec()));
            }
            return isCoreAvailable;
        } else {
            LOG.log(Level.SEVERE, "Core[{0}] creation error, marking it as disabled", coreName);
            _coresList.put(coreName, false);
            return false;
        }
    }

    /**
     * A core counts as online only when its ping reports status 0. Any I/O, server or remote error
     * gives false, and the stack trace is logged only when FINEST logging is on.
     */
    boolean isCoreExistsAndOnline(String coreName) {
        try {
            return getSolrClient().ping(coreName).getStatus() == 0;
        } catch (IOException | SolrServerException | BaseHttpSolrClient.RemoteSolrException ex) {
            String msg = MessageFormat.format("Core[{0}] ping error: core is not available or server error", coreName);
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.WARNING, msg, ex);
            } else {
                LOG.log(Level.WARNING, msg);
            }
            return false;
        }
    }

    /**
     * Any exception from the admin request is logged and turned into false, so the caller marks
     * the core disabled.
     */
    boolean createCore(String coreName) {
        try {
            CoreAdminRequest.Create request = new CoreAdminRequest.Create();
            request.setCoreName(coreName);
            // The "priratix" config set must already exist on the Solr server, otherwise creation
            // fails and the core is marked disabled.
            request.setConfigSet("priratix");
            CoreAdminResponse response = request.process(getSolrClient());
            LOG.fine(MessageFormat.format("Core[{0}] creation result status: {1}", coreName, response.getStatus()));
            return response.getStatus() == 0;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, MessageFormat.format("Core[{0}] creation error", coreName), ex);
            return false;
        }
    }

    private void threadSleepSec(int sleepSec) {
        try {
            // An interrupt ends this delay and is logged. The flag is set again, so the remaining
            // delays of the retry loop end at once too.
            Thread.sleep(sleepSec * 1000);
        } catch (InterruptedException ex) {
            LOG.log(Level.SEVERE, "Interrupted during sleeping...", ex);
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() throws SolrServerException, IOException {
        // Only the Solr client is closed here.
        getSolrClient().close();
    }

    @Override
    public final String getCoreName(String namespace) {
        if (getCoreNameUseRegex()) {
            return getCoreNameFromNamespace(namespace);
        } else {
            return super.getCoreName(namespace);
        }
    }

    /**
     * The configured core name doubles as the regex source, obtained by asking the superclass with
     * a null namespace.
     */
    private String getCoreNamePattern() {
        return super.getCoreName(null);
    }

    String getCoreNameFromNamespace(String namespace) throws DocManagerException {
        Matcher matcher = _coreNamePattern.matcher(namespace);
        // The first match anywhere in the namespace is used, and group 1 is the core name. For
        // example, the pattern "^(\w+)\." applied to "shop.orders" yields "shop". A pattern
        // without a capture group makes group(1) throw.
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            throw new DocManagerException(MessageFormat.format("No core name detected in namespace[{0}] using regex[{1}]", namespace, getCoreNamePattern()));
        }
    }

    private boolean getCoreNameUseRegex() {
        // The argument must be stored as a Boolean, and a missing key means false.
        return (boolean) getConfig().getArgs().getOrDefault("coreNameUseRegex", false);
    }

    private boolean isAutoCreateCores() {
        return (boolean) getConfig().getArgs().getOrDefault("autoCreateCores", false);
    }

    private int getWaitOnlineRetryCount() {
        // A missing, non-numeric or non-positive value falls back to 12. Fractions are truncated,
        // so 2.7 becomes 2.
        Object value = getConfig().getArgs().get("autoCreateWaitOnlineRetryCount");
        if (value != null && value instanceof Number && ((Number) value).intValue() > 0) {
            return ((Number) value).intValue();
        }
        return 12;
    }

    private int getWaitOnlineRetryDelaySec() {
        Object value = getConfig().getArgs().get("autoCreateWaitOnlineRetryDelaySec");
        // Truncation happens before the check, so 0.5 becomes 0 and falls back to the default of 5
        // seconds.
        if (value != null && value instanceof Number && ((Number) value).intValue() > 0) {
            return ((Number) value).intValue();
        }
        return 5;
    }

}
