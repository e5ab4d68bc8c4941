/*
 * No-op document manager that only logs each call at INFO level and keeps the configuration it was
 * built with. It writes nothing anywhere, so it can stand in for a real manager when the flow of
 * change events is to be watched without side effects. The configuration is serialised to JSON
 * with Gson once, in the constructor, purely for the log line.
 */
package ua.priratix.jmc.docman;

import com.google.gson.Gson;
import com.mongodb.client.gridfs.model.GridFSFile;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.logging.Logger;

import org.bson.Document;

import ua.priratix.jmc.model.JmcConfigDocManager;

public class DummyDocManager implements DocManager {

    private static final long serialVersionUID = 2615485035702670370L;

    private static final Logger LOG = Logger.getLogger(DummyDocManager.class.getName());

    private JmcConfigDocManager _config;

    /**
     * The configuration is logged before it is stored. Gson is handed the object as is, so a null
     * configuration is still accepted.
     */
    public DummyDocManager(JmcConfigDocManager config) {
        LOG.info(MessageFormat.format("Initialization > Initialized with config: {0}", (new Gson()).toJson(config)));
        _config = config;
    }

    @Override
    public void close() throws Exception {
        LOG.info("DocManager close() method called");
    }

    @Override
    public void handleCommand(Document document, String namespace, long timestamp) {
        // The whole command document is formatted into the message through its toString.
        LOG.info(MessageFormat.format("Command > Namespace: {0}, Command: {1}, timestamp: {2}", namespace, document, timestamp));
    }

    @Override
    public void insertFile(GridFSFile file, InputStream is, String namespace, long timestamp) {
        // Only the filename is logged. The content stream is neither read nor closed, so the
        // caller keeps ownership of it. A null file fails here, because getFilename is called on
        // it.
        LOG.info(MessageFormat.format("Insert file > Namespace: {0}, Filename: {1}, timestamp: {2}", namespace, file.getFilename(), timestamp));
    }

    @Override
    public void remove(String id, String namespace, long timestamp) {
        LOG.info(MessageFormat.format("Remove > Namespace: {0}, id: {1}, timestamp: {2}", namespace, id, timestamp));
    }

    @Override
    public void update(String id, Document document, String namespace, long timestamp) {
        // Unlike insert, only the id is logged and the update document is left out.
        LOG.info(MessageFormat.format("Update > Namespace: {0}, id: {1}, timestamp: {2}", namespace, id, timestamp));
    }

    @Override
    public void insert(Document document, String namespace, long timestamp) {
        LOG.info(MessageFormat.format("Upsert > Namespace: {0}, Document: {1}, timestamp: {2}", namespace, document, timestamp));
    }

    @Override
    public void insertBulk(Iterator<Document> documentsIterator, String namespace, long timestamp) {
        // The iterator is never advanced, so no documents are consumed from it and the count is
        // not logged.
        LOG.info(MessageFormat.format("Upsert bulk > Namespace: {0}, timestamp: {1}", namespace, timestamp));
    }

    @Override
    public JmcConfigDocManager getConfig() {
        return _config;
    }

}
