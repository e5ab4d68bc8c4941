/*
 * Runtime error for document managers that can carry the name of the manager and the id of the
 * affected document. The setters return the same instance, so both can be chained onto a freshly
 * built exception before it is thrown.
 */
package ua.priratix.jmc.docman;

import ua.priratix.jmc.MongoConnectorException;

public class DocManagerException extends MongoConnectorException {

    private static final long serialVersionUID = -8315025731854726737L;

    /**
     * Both fields stay null until a setter is called, and toString then prints them as "null".
     */
    private String _docManager;
    private String _docId;

    public DocManagerException() {
        super("Document Manager exception");
    }

    public DocManagerException(String message) {
        super(message);
    }

    public DocManagerException(Throwable cause) {
        super(cause);
    }

    public DocManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getDocManager() {
        return _docManager;
    }

    public DocManagerException setDocManager(String docManager) {
        _docManager = docManager;
        return this;
    }

    public String getDocId() {
        return _docId;
    }

    public DocManagerException setDocId(String docId) {
        _docId = docId;
        return this;
    }

    @Override
    public String toString() {
        // For example, setDocManager("solr").setDocId("42") adds " (DocManager[solr]; id[42])"
        // after the message of the base exception.
        return super.toString() + " (DocManager[" + getDocManager() + "]; id[" + getDocId() + "])";
    }

}
