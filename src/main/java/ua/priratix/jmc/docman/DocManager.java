/*
 * Contract for a sink that receives a stream of MongoDB changes: single and bulk document inserts,
 * GridFS files with their content stream, updates and removals by id, and commands. Each call
 * carries a namespace and timestamp. Implementations must also be closeable and expose their
 * configuration.
 */
package ua.priratix.jmc.docman;

import com.mongodb.client.gridfs.model.GridFSFile;

import java.io.InputStream;
import java.util.Iterator;

import org.bson.Document;

import ua.priratix.jmc.model.JmcConfigDocManager;

public interface DocManager extends AutoCloseable {

    void insert(Document doc, String namespace, long timestamp);

    void insertFile(GridFSFile file, InputStream is, String namespace, long timestamp);

    void insertBulk(Iterator<Document> documentsIterator, String namespace, long timestamp);

    void update(String id, Document document, String namespace, long timestamp);

    void remove(String id, String namespace, long timestamp);

    void handleCommand(Document document, String namespace, long timestamp);
    
    JmcConfigDocManager getConfig();
    
}
