/*
 * Replicates a MongoDB replica set's data into a list of DocManager targets. It first does an
 * optional full copy of the configured collections and GridFS buckets, then tails the oplog and
 * replays each insert, update, remove and command entry to every DocManager in list order.
 * Progress is kept as a single oplog timestamp per replica set in the shared progress map. That
 * timestamp is read at start, advanced after batches, at the end of each drained run and after
 * failures, and used to reopen the tailing cursor after a database error. The flag _running is
 * polled by every loop, so clearing it stops the thread after the current step.
 */
package ua.priratix.jmc;

import com.mongodb.CursorType;
import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.conversions.Bson;

import ua.priratix.jmc.docman.DocManager;
import ua.priratix.jmc.docman.DocManagerException;
import ua.priratix.jmc.model.JmcConfig;
import ua.priratix.jmc.model.JmcConfigNs;

/**
 * Runs as a named thread; run() performs the initial cursor setup once and then loops over the
 * oplog until _running is cleared or retries run out.
 */
public class MongoConnectorWorker extends Thread implements Serializable {
    
    private static final long serialVersionUID = -3246266112059441543L;

    /**
     * The oplog lives in the "local" database as the capped collection "oplog.rs", which only
     * exists on replica set members.
     */
    private static final String OPLOG_DB_NAME = "local";
    private static final String OPLOG_COLLECTION_NAME = "oplog.rs";

    /**
     * Values of the oplog "op" field; any other value, such as "n" for no-ops, is filtered out or
     * ignored.
     */
    private static final String OPERATION_REMOVE = "d";
    private static final String OPERATION_INSERT = "i";
    private static final String OPERATION_UPDATE = "u";
    private static final String OPERATION_COMMAND = "c";

    /**
     * Oplog entry field names: "o" carries the document or command, and "o2" carries the target id
     * for updates.
     */
    private static final String FIELD_TIMESTAMP = "ts";
    private static final String FIELD_OPERATION = "op";
    private static final String FIELD_NAMESPACE = "ns";
    private static final String FIELD_SUBJECT = "o";
    private static final String FIELD_OPERAND = "o2";
    
    private static final Logger LOG = Logger.getLogger(MongoConnectorWorker.class.getName());
    
    /**
     * Used as the cursor's maxAwaitTime, so an idle tryNext() blocks on the server for up to this
     * many seconds before returning null.
     */
    private static final int OPLOG_CHECK_INTERVAL_SEC = 5;
    
    /**
     * Volatile because setRunning() is called from other threads while this thread reads the flag
     * in every loop.
     */
    private volatile boolean _running = true;
    
    /**
     * Timestamp of the last oplog entry recorded as processed, as the packed long of a
     * BsonTimestamp; -1 means nothing has been recorded yet.
     */
    private long _checkpoint = -1;
    
    /**
     * Shared with the caller and keyed by replica set name; each checkpoint change is written here
     * so that progress outlives this worker.
     */
    private Map<String, Long> _oplogProgress;
    
    private List<DocManager> _docManagers;
    
    private final JmcConfig _config;
    
    private String _replicaSetName;
    
    private MongoClient _dbClient;
    
    /**
     * Counts consecutive database failures; it is reset to 0 as soon as a tryNext() call succeeds,
     * so only unbroken runs of failures reach the retry limit.
     */
    private int _cursorRetryNum = 0;

    public MongoConnectorWorker(JmcConfig config, Map<String, Long> oplogProgress, List<DocManager> docManagers, MongoClient dbClient, String replicaSetName) {
        this.setName("jmcWorker");
        _config = config;
        _oplogProgress = oplogProgress;
        _docManagers = docManagers;
        _dbClient = dbClient;
        _replicaSetName = replicaSetName;
    }

    @Override
    public void run() {
        LOG.finer("Worker thread started...");

        //get initial cursor
        LOG.finer("Getting cursor");
        MongoCursor<Document> cursor = null; 
        
        // Setup failures end the thread before the loop starts, because _running is set to false
        // and the while body never runs.
        try{
            cursor = initAndGetCursor();
        }catch(MongoConnectorException mcex){
            this._running = false;
            LOG.log(Level.SEVERE, "Cursor initialization error: {0}", mcex.getMessage());
        }catch(Exception e){
            this._running = false;
            LOG.log(Level.SEVERE, "Cursor initialization error - can not proceed", e);
        }
        
        while( _running ){
            try{
                // A null cursor here means setup failed or a previous cursor was dropped after a
                // MongoException, so a new one is opened from the saved checkpoint.
                if(cursor == null){
                    LOG.finer(MessageFormat.format("Retry {0}: Getting cursor", this._cursorRetryNum));
                    // The cursor starts after the checkpoint entry, which was already processed. A
                    // _checkpoint of -1 gives 0, and then the cursor starts from the oldest entry.
                    cursor = getOpLogCursor(this._checkpoint + 1);
                }
                this.runWithCursor(cursor);
            }catch(MongoException mex){
                String msgTmpl = "Database connection exception";
                // The first failure after a healthy cursor is logged without the retry prefix;
                // later consecutive failures show their retry number.
                if(_cursorRetryNum > 0){
                    msgTmpl = "Retry {0}: " + msgTmpl;
                }
                LOG.log(Level.SEVERE, MessageFormat.format(msgTmpl, this._cursorRetryNum), mex);
                //retry abnormaly ended cursor
                _cursorRetryNum++;
                // With a retry count of 3, failures 1 to 3 reopen the cursor after the delay, and
                // the fourth consecutive failure stops the thread.
                if(_cursorRetryNum <= this._config.getRetryCount()){
                    if(cursor != null){
                        cursor.close();
                    }
                    cursor = null;
                    threadSleepSec(_config.getRetryDelaySec());
                }else{
                    this._running = false;
                    LOG.severe("Retries limit reached, can not recover, exiting...");
                }
            }
        }
        if(cursor != null){
            cursor.close();
        }
    }

    /**
     * Drains the cursor in rounds; each round waits for at least one entry, processes every entry
     * available without further waiting, then records the checkpoint. MongoExceptions propagate to
     * run() for cursor recreation, and other failures are handled here according to
     * continueOnError.
     */
    private void runWithCursor(MongoCursor<Document> cursor) throws MongoException{
        while( this._running ){
            // Fresh per round: the timestamp stays -1 until an entry is processed or skipped, and
            // that keeps updateCheckpoint from recording anything when the round did no work.
            AtomicLong timestamp = new AtomicLong(-1);
            AtomicInteger removedDocs = new AtomicInteger(0), upsertDocs = new AtomicInteger(0), addedDocs = new AtomicInteger(0);
            boolean failed = false;
            try {
                // On a TailableAwait cursor this waits up to OPLOG_CHECK_INTERVAL_SEC for a new
                // entry, so the continue below does not spin.
                Document entry = cursor.tryNext();
                _cursorRetryNum = 0;
                if (entry == null) {
                    LOG.finest("Last entry is the one we already processed. Up to date. Sleeping...");
                    continue;
                }
                LOG.finest("Processing new oplog entries...");
                int opNum = 0;
                while( this._running && entry != null){
                    try {
                        opNum++;
                        LOG.log(Level.FINEST, "Iterating through cursor, document number in this cursor is {0}", opNum);
                        this.processOpLogOperation(entry, timestamp, addedDocs, removedDocs, upsertDocs);
                        // Checkpoints mid-round every batchSize entries; with a batch size of 100,
                        // the timestamp reached is saved after the 100th, 200th and later entries,
                        // which bounds how much is replayed after a crash.
                        if(opNum % this._config.getBatchSize() == 0 ){
                            this.updateCheckpoint(timestamp.get());
                        }
                        entry = cursor.tryNext();
                    }catch(DocManagerException ex){
                        // With continueOnError the failed entry is left behind and the loop moves
                        // to the next one; its timestamp is not recorded unless a later entry
                        // succeeds or is skipped.
                        if(this._config.isContinueOnError()){
                            entry = cursor.tryNext();
                            LOG.log(Level.SEVERE, MessageFormat.format("Document[{0}] processing error, skipping it and proceeding with the next one...", ex.getDocId()), ex);
                        }else{
                            LOG.log(
                                Level.SEVERE, 
                                MessageFormat.format("Document[{0}] processing error", ex.getDocId()), 
                                ex
                            );
                            // DocManagerException is thrown from inside a forEach lambda, so it is
                            // unchecked; it leaves the inner loop and falls to one of the outer
                            // handlers.
                            throw ex;
                        }
                    }
                }

                // Saves progress once the round has drained every entry available, so the next
                // round and any reopened cursor begin after it.
                if(timestamp.get() != -1) {
                    LOG.finest("Updating checkpoint after processing new oplog entries");
                    this.updateCheckpoint(timestamp.get());
                }
                
            }catch(MongoConnectorException ex){
                LOG.log(Level.SEVERE, "Document processing exception", ex);
                // On a processing error the cursor itself is still usable, so with continueOnError
                // the round ends, the thread waits the retry delay and reads on with the same
                // cursor.
                if(this._config.isContinueOnError()){
                    threadSleepSec(this._config.getRetryDelaySec());
                }else{
                    this._running = false;
                }
                failed = true;
            } catch (MongoException mex){
                //save progress made before the failure, the reopened cursor starts after it
                this.updateCheckpoint(timestamp.get());
                throw mex;
            }catch(Exception ex){
                LOG.log(Level.SEVERE, "Worker thread exception", ex);
                if(this._config.isContinueOnError()){
                    threadSleepSec(this._config.getRetryDelaySec());
                }else{
                    this._running = false;
                }
                failed = true;
            }finally{
                // Counts are per round and include each DocManager separately, so one insert sent
                // to two managers counts as two additions.
                LOG.finest(MessageFormat.format("Documents added={0}, updated={1}, removed={2}", addedDocs.get(), upsertDocs.get(), removedDocs.get()));
            }
            //save progress made before the failure
            if(failed && timestamp.get() != -1) {
                LOG.finest("Updating checkpoint after exception");
                this.updateCheckpoint(timestamp.get());
            }
        }
    }

    /**
     * Hands one oplog entry to every DocManager and records its timestamp. Skipped entries still
     * advance the timestamp, so filtered entries are never read again after a checkpoint.
     */
    private void processOpLogOperation(Document entry, AtomicLong timestamp, AtomicInteger addedDocs, AtomicInteger removedDocs, AtomicInteger upsertDocs){
        if (shouldSkipEntry(entry)) {
            timestamp.set(entry.get(FIELD_TIMESTAMP, BsonTimestamp.class).getValue());
            return;
        }
        
        final String operation = entry.get(FIELD_OPERATION, "");
        final String namespace = entry.get(FIELD_NAMESPACE, "");
        final long oplogTimestamp = entry.get(FIELD_TIMESTAMP, BsonTimestamp.class).getValue();
        // The managers are visited in list order, and each gets up to retryCount + 1 attempts. If
        // one runs out of attempts, the exception leaves forEach and the managers after it do not
        // receive this entry.
        this._docManagers.forEach((DocManager docManager) -> {
            boolean docManagerOpSuccess = false;
            int retryNum = 0;
            while(!docManagerOpSuccess && retryNum <= this._config.getRetryCount()){
                try{
                    this.processOpLogOperation(docManager, entry, operation, namespace, oplogTimestamp);
                    // Set after each manager's success; the timestamp counts as reached once at
                    // least one manager has applied the entry.
                    timestamp.set(oplogTimestamp);
                    if(OPERATION_REMOVE.equals(operation)){ 
                        removedDocs.incrementAndGet();
                    }else if (OPERATION_INSERT.equals(operation)) {
                        addedDocs.incrementAndGet();
                    }else if(OPERATION_UPDATE.equals(operation)){
                        upsertDocs.incrementAndGet();
                    }
                    docManagerOpSuccess = true;
                } catch(Throwable th) {
                    String msgTmpl = "DocManager[{0}] failed to process operation: {1}";
                    if(retryNum > 0){
                        msgTmpl = "Retry {2}: " + msgTmpl;
                    }
                    LOG.log(Level.SEVERE, MessageFormat.format(msgTmpl, docManager.getClass().getSimpleName(), operation, retryNum), th);
                    retryNum++;
                    if(retryNum <= this._config.getRetryCount()){
                        //sleep and process again
                        threadSleepSec( this._config.getRetryDelaySec());
                    }else{
                        // The document id is taken from "o2" for updates and from "o" otherwise;
                        // see getDocIdFromOpLogEntry.
                        throw new DocManagerException(th)
                                .setDocManager(docManager.getClass().getSimpleName())
                                .setDocId(getDocIdFromOpLogEntry(entry));
                    }
                    
                }
            }
        });
        // Progress is logged whenever the combined counts of this round reach a multiple of 1000.
        if((upsertDocs.get() + addedDocs.get() + removedDocs.get()) % 1000 == 0){
            LOG.finer(MessageFormat.format("Documents added={0}, updated={1}, removed={2}", addedDocs.get(), upsertDocs.get(), removedDocs.get()));
        }
        LOG.finest("Document procesing by all DocManagers completed");
    }
    
    /**
     * Sends one entry to one DocManager by operation type. Entries for GridFS ".files" collections
     * are treated as files: the file is read back from the bucket and streamed to the manager
     * rather than passing the oplog document.
     */
    private void processOpLogOperation(DocManager docManager, Document entry, final String operation, final String namespace, long timestamp){
        LOG.finer(MessageFormat.format("DocManager[{0}]: Operation for this entry is: {1}", docManager.getClass().getSimpleName(), operation));
        if (operation == null) {
            LOG.fine("Operation is NULL, nothing to process...");
            return;
        }

        switch (operation) {
            case OPERATION_INSERT: {
                Document document = entry.get(FIELD_SUBJECT, new Document());
                // Reaching here means shouldSkipEntry returned false, so a ".files" namespace has
                // already passed the configured GridFS check.
                if(this.isGridFsFile(entry)){
                    GridFSBucket bucket = this.getDatabaseBucketForNs(namespace);
                    GridFSFile file = bucket.find(Filters.eq( "_id", document.get("_id"))).first();
                    // The oplog only records the file metadata insert; the content is read from
                    // the live bucket now, and a file deleted since then is absent.
                    if (file == null){
                        LOG.warning(MessageFormat.format("File[{0}][{1}] not found in DB, possible reason: file was already removed by the time this oplog entry was processed. Skipping this file", MongoUtils.getDocId(document), namespace));
                    }else{
                        // The download stream is closed by try-with-resources once the manager
                        // returns, whether or not it succeeds.
                        try(InputStream is = bucket.openDownloadStream(file.getObjectId())){
                            docManager.insertFile(file, is, namespace, timestamp);
                        } catch (IOException ex) {
                            String msg = MessageFormat.format("Error reading file[{0}][{1}] from DB", MongoUtils.getDocId(document), namespace);
                            LOG.log(Level.SEVERE, msg, ex);
                            throw new MongoConnectorException(msg, ex);
                        }
                    }
                }else{
                    docManager.insert(document, namespace, timestamp);
                }
                break;
            }
            case OPERATION_UPDATE: {
                // For an update, "o2" holds the selector with the target _id, and "o" holds the
                // update spec or replacement document passed as is.
                docManager.update(MongoUtils.getDocId(entry.get(FIELD_OPERAND, Document.class)), entry.get(FIELD_SUBJECT, Document.class), namespace, timestamp);
                break;
            }
            case OPERATION_REMOVE: {
                //remove document
                docManager.remove(MongoUtils.getDocId(entry.get(FIELD_SUBJECT, Document.class)), namespace, timestamp);
                break;
            }
            case OPERATION_COMMAND: {
                // Namespace here is "db.$cmd"; the command document, such as a drop or create, is
                // forwarded unchanged and the manager decides what to do with it.
                Document document = entry.get(FIELD_SUBJECT, new Document());
                docManager.handleCommand(document, namespace, timestamp);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Copies every selected collection and GridFS bucket to every DocManager and returns the oplog
     * timestamp to resume tailing from, or -1 on failure. The newest timestamp is taken before
     * copying, so changes made during the copy are replayed from the oplog afterwards.
     */
    private long dumpCollections() {
        long timestamp = this.getNewestOplogTimestamp();
        // An unreadable or empty oplog gives -1, which initAndGetCursor treats as a failed dump.
        if(timestamp == -1) return -1;
        
        boolean dumpSuccess = true;
        
        List<String> documentNsList = new ArrayList<>();
        List<String> gridFsNsList = new ArrayList<>();
        
        this.getAndPopulateNamespaces(documentNsList, gridFsNsList);
        
        LOG.finer(MessageFormat.format("Document collections to be dumped: {0}", documentNsList));
        LOG.finer(MessageFormat.format("GridFS collections to be dumped: {0}", gridFsNsList));
        
        // Each manager's failure is collected rather than thrown, so the remaining managers still
        // get their copy before the dump is judged.
        Queue<Exception> exceptions = new ConcurrentLinkedQueue<>();
        this._docManagers.forEach( docManager -> this.dumpCollections(docManager, documentNsList, gridFsNsList, exceptions, timestamp) );
        if(!exceptions.isEmpty()){
            dumpSuccess = false;
            while(!exceptions.isEmpty()){
                LOG.log(Level.SEVERE, "Exception during collections dump", exceptions.poll());
            }
        }
        if(!dumpSuccess){
            LOG.severe("Failed during dump collection, cannot recover");
            this._running = false;
            return -1;
        }

        return timestamp;
    }

    /**
     * Fills the two output lists with namespaces to copy. Document collections go in when the
     * config lookup finds them, and GridFS ".files" collections go in when their "db.bucket" base
     * is a configured GridFS namespace. Databases come from regex or plain name matching, the
     * include list, or, when that is empty, every database on the server.
     */
    private void getAndPopulateNamespaces(List<String> docNsList, List<String> gridFsNsList) {
        List<String> includedDatabaseList = new ArrayList<>();
        if(this._config.isAnyNamespaceNameUseRegex()) {
            List<String> databaseNames = this._dbClient.listDatabaseNames().into(new ArrayList<>());
            
            databaseNames.forEach(dbName ->{
                this._config.getNamespaces().forEach(namespaceConfig -> {
                    if (namespaceConfig.isNameUseRegex()) {
                        // The regex splits on a backslash followed by a dot, so a regex name
                        // written as "app\.users" yields the database pattern "app".
                        String namespaceDbNameRegex = namespaceConfig.getName().split("\\\\\\.")[0];
                        Pattern dbNamePattern = Pattern.compile(namespaceDbNameRegex);
                        if (dbNamePattern.matcher(dbName).matches()) {
                            includedDatabaseList.add(dbName);
                        }
                    }else {
                        // A plain name is cut at its first dot, so "shop.orders" gives the
                        // database "shop".
                        String namespaceDbName = namespaceConfig.getName().substring(0, namespaceConfig.getName().indexOf("."));
                        if(dbName.equals(namespaceDbName)) {
                            includedDatabaseList.add(dbName);
                        }
                    }
                });
            });
            
        }else {
            includedDatabaseList.addAll(this._config.getIncludedDatabases());
        }
        
        // An empty list, whether from no matches or an empty include list, falls back to every
        // database on the server.
        if (includedDatabaseList.isEmpty()) {
            this._dbClient.listDatabaseNames().into(includedDatabaseList);
        }
        
        // distinct() is needed because several namespace configs can match the same database and
        // add it more than once.
        includedDatabaseList.stream().distinct().forEach((String databaseName) -> {
            if ("config".equals(databaseName) || "local".equals(databaseName)) {
                return;
            }
            List<String> collectionsListPerDB = this._dbClient.getDatabase(databaseName).listCollectionNames().into(new ArrayList<>());
            collectionsListPerDB.forEach((String collectionName) -> {
                if (collectionName.startsWith("system.")) {
                    return;
                }
                // Chunk collections are never copied directly; file content is read through the
                // bucket of the matching ".files" collection.
                if (collectionName.endsWith(".chunks")) {
                    return;
                }
                String namespace = databaseName + "." + collectionName;

                if (collectionName.endsWith(".files")) {
                    // For "db.fs.files" the base is "db.fs", the form checked by
                    // isGridFsNamespace.
                    String gridFsNameBase = namespace.substring(0, namespace.indexOf(".files"));
                    if (this._config.isGridFsNamespace(gridFsNameBase)) {
                        gridFsNsList.add(namespace);
                    }
                }

                // This check is separate from the GridFS one, so a ".files" collection can end up
                // in both lists.
                JmcConfigNs namespaceConfig = this._config.lookup(namespace);
                if (namespaceConfig != null) {
                    docNsList.add(namespace);
                }
            });
        });
    }
    
    /**
     * Runs the document copy and then the file copy for one manager. Any exception is queued for
     * dumpCollections, and the files step is not reached if the documents step fails.
     */
    private void dumpCollections(DocManager docManager, List<String> namespaceList, List<String> gridFsNsList, Queue<Exception> exceptions, long timestamp) {
        try {
            this.dumpDocsAll(docManager, namespaceList, timestamp);
            this.dumpFilesEach(docManager, gridFsNsList, timestamp);
        } catch( Exception ex ){
            exceptions.add(ex);
        }
    }
    
    /**
     * Tries one bulk insert per namespace. With continueOnError, a failure falls back to a
     * one-by-one pass over the whole namespace list starting from the first namespace; without it,
     * the failure is rethrown.
     */
    private void dumpDocsAll(DocManager docManager, List<String> namespaceList, long timestamp){
        String docManagerName = docManager.getClass().getSimpleName();
        
        try {
            LOG.info(MessageFormat.format("DocManager[{0}] performing bulk insert", docManagerName));

            //try to do bulk insert for each namespace
            for (String namespace : namespaceList) {
                MongoCollection sourceCollection = this.getCollectionForNs(namespace);
                // countDocuments() is run only for the log message and adds one count query per
                // namespace.
                LOG.info(MessageFormat.format("DocManager[{0}] performing bulk insert approximately {1} docs from namespace[{2}]", docManagerName, sourceCollection.countDocuments(), namespace));
                docManager.insertBulk(this.getCollectionCursor(sourceCollection), namespace, timestamp);
            }
        }catch(Exception ex) {

            if(!this._config.isContinueOnError()){
                throw ex;
            }else{
                LOG.log(
                    Level.SEVERE, 
                    MessageFormat.format("DocManager[{0}] caught exception during bulk insert, re-insert documents one-by-one", docManagerName), 
                    ex
                );
                
                //do insert doc by doc
                this.dumpDocsEach(docManager, namespaceList, timestamp);
            }
        }
    }
    
    /**
     * Inserts each document of each namespace separately so that one bad document can be logged
     * and counted without ending the copy. It stops early when _running is cleared.
     */
    private void dumpDocsEach(DocManager docManager, List<String> namespaceList, long timestamp){
        String docManagerName = docManager.getClass().getSimpleName();
        LOG.info(MessageFormat.format("DocManager[{0}] performing insert of documents one-by-one", docManagerName));
        for (String namespace : namespaceList) {
            LOG.info(MessageFormat.format("DocManager[{0}] performing insert of documents one-by-one for namespace[{1}]", docManagerName, namespace));
            MongoCollection sourceCollection = this.getCollectionForNs(namespace);
            
            long totalDocs = sourceCollection.countDocuments();
            long counter = 0;
            long counterFailed = 0;
            
            Iterator<Document> docsIterator = this.getCollectionCursor(sourceCollection);
            while( docsIterator.hasNext() && this._running) {
                Document doc = docsIterator.next();
                try{
                    docManager.insert(doc, namespace, timestamp);
                    counter++;
                }catch(Exception ex){
                    if(!this._config.isContinueOnError()){
                        throw ex;
                    }
                    LOG.severe(MessageFormat.format("DocManager[{0}] could not insert document[{1}] from namespace[{2}]", docManagerName, MongoUtils.getDocId(doc), namespace));
                    counterFailed++;
                }
                // Logs progress every 1000 successful inserts; failed inserts do not advance the
                // counter.
                if(counter % 1000 == 0){
                    LOG.info(MessageFormat.format("DocManager[{0}] inserted {1} documents of aproximatedly {2} from namespace[{3}]", docManagerName, counter, totalDocs, namespace));
                }
            }
            if(counter != 0){
                LOG.info(MessageFormat.format("DocManager[{0}] inserted {1} documents of aproximatedly {2} from namespace[{3}]", docManagerName, counter, totalDocs, namespace));
            }
            if(counterFailed != 0){
                LOG.severe(MessageFormat.format("DocManager[{0}] failed to inserted {1} documents from namespace[{2}]", docManagerName, counterFailed, namespace));
            }
        }
    }
    
    /**
     * Streams every file of each GridFS bucket to the manager one at a time, with the same
     * continueOnError rules as dumpDocsEach, and logs progress every 100 files.
     */
    private void dumpFilesEach(DocManager docManager, List<String> gridFsNsList, long timestamp) throws Exception{
        String docManagerName = docManager.getClass().getSimpleName();
        LOG.info(MessageFormat.format("DocManager[{0}] performing insert of files one-by-one", docManagerName));
        for (String gridFsNs : gridFsNsList) {
            long totalFiles = this.getCollectionForNs(gridFsNs).countDocuments();
            LOG.info(MessageFormat.format("DocManager[{0}] performing insert of approximately {1} files from namespace[{2}] one-by-one", docManagerName, totalFiles, gridFsNs));
            long counter = 0;
            long counterFailed = 0;
            GridFSBucket bucket = this.getDatabaseBucketForNs(gridFsNs);
            // The namespace here still ends in ".files", which getDatabaseBucketForNs requires in
            // order to derive the bucket name.
            Iterator<GridFSFile> filesIterator = bucket.find().cursor();
            while(filesIterator.hasNext() && this._running){
                GridFSFile file = filesIterator.next();
                try(InputStream is = bucket.openDownloadStream(file.getObjectId())){
                    docManager.insertFile(file, is, gridFsNs, timestamp);
                    counter++;
                }catch(Exception ex){
                    String msg = MessageFormat.format("DocManager[{0}] Error inserting file[{1}][{2}]: {3}", docManagerName, file.getObjectId().toHexString(), gridFsNs, ex.toString());
                    if(!this._config.isContinueOnError()){
                        LOG.log(Level.SEVERE, msg);
                        throw ex;
                    }
                    LOG.log(Level.WARNING, msg);
                    counterFailed++;
                }
                if(counter % 100 == 0){
                    LOG.info(MessageFormat.format("DocManager[{0}] inserted {1} (out of approx. {2}) files from namespace[{3}]", docManagerName, counter, totalFiles, gridFsNs));
                }
            }
            if(counter != 0){
                LOG.info(MessageFormat.format("DocManager[{0}] inserted {1} (out of approx. {2}) files from namespace[{3}]", docManagerName, counter, totalFiles, gridFsNs));
            }
            if(counterFailed != 0){
                LOG.severe(MessageFormat.format("DocManager[{0}] failed to inserted {1} (out of approx. {2}) files from namespace[{3}]", docManagerName, counterFailed, totalFiles, gridFsNs));
            }
        }
    }

    /**
     * Decides whether an oplog entry is irrelevant. The order matters: migrations, no-ops and
     * entries without a dot are rejected before the namespace is parsed, GridFS ".files" entries
     * are narrowed to their "db.bucket" base, and commands are accepted before the namespace
     * lookup.
     */
    private boolean shouldSkipEntry(Document entry){
        //check fromMigrate
        if (entry.get("fromMigrate", false)) {
            return true; // from a chunk migration
        }

        //Ignoring No-ops
        if (entry.get(MongoConnectorWorker.FIELD_OPERATION, "n").equals("n")) {
            return true;
        }

        //check if namspace is valid and have valid collection name
        String ns = entry.get(MongoConnectorWorker.FIELD_NAMESPACE, "");
        if (!ns.contains(".")) {
            return true;
        }
        
        // The limit of 2 keeps later dots in the collection part, so "db.fs.files" gives
        // "fs.files" rather than "fs".
        String coll = ns.split("\\.", 2)[1];
        
        //Ignore system collections
        if (coll.startsWith("system.")) {
            return true;
        }
        
        //Ignore chunk files
        if (coll.endsWith(".chunks")) {
            return true;
        }
        
        //check if it's gridFS file
        if (coll.endsWith(".files")) {
            // After this, ns is "db.fs", and the namespace lookup below uses that base rather than
            // the ".files" name.
            ns = ns.substring(0, ns.indexOf(".files"));
            if (!this._config.isGridFsNamespace(ns)) {
                return true;
            }
        }
        
        // commands should be sent to all collections;
        if (coll.equals("$cmd")) {
            return false;
        }

        JmcConfigNs namespaceConfig = this._config.lookup(ns);
        if (namespaceConfig == null) {
            LOG.finer(MessageFormat.format("Skipping oplog entry: {0} is not in the namespace configuration", ns));
            return true;
        }

        return false;
    }

   

    /**
     * Repeats the namespace parsing of shouldSkipEntry to decide whether an accepted insert
     * belongs to a GridFS bucket.
     */
    private boolean isGridFsFile(Document entry){
        //check fromMigrate
        if (entry.get("fromMigrate", false)) {
            return false; // from a chunk migration
        }

        //Ignoring No-ops
        if (entry.get(MongoConnectorWorker.FIELD_OPERATION, "n").equals("n")) {
            return false;
        }

        //check if namspace is valid and have valid collection name
        String ns = entry.get(MongoConnectorWorker.FIELD_NAMESPACE, "");
        if (!ns.contains(".")) {
            return false;
        }
        
        String coll = ns.split("\\.", 2)[1];

        //Ignore system collections
        if (coll.startsWith("system.")) {
            return false;
        }
        
        //chunk files
        if (coll.endsWith(".chunks")) {
            return  true;
        }
        
        //check if it's gridFS file
        if (coll.endsWith(".files")) {
            ns = ns.substring(0, ns.indexOf(".files"));
            if (this._config.isGridFsNamespace(ns)) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Builds the first tailing cursor. With no checkpoint it either tails the whole oplog (noDump)
     * or runs the initial dump and uses the dump's timestamp. It then checks that the checkpoint
     * is still inside the oplog and consumes the checkpoint entry itself, which was already
     * processed.
     */
    private MongoCursor initAndGetCursor(){
        long timestamp = readAndSetCheckpoint();
        if(timestamp == -1){
            // noDump returns early, so no oldest-timestamp check is done and the cursor covers
            // every non-noop entry still in the oplog.
            if(this._config.isNoDump()){
                return getOpLogCursor(-1);
            }else{
                LOG.info("Initial dump is starting...");
                timestamp = this.dumpCollections();
                LOG.info("Initial dump finished");
                // updateCheckpoint ignores -1, so a failed dump records nothing before the
                // exception below.
                this.updateCheckpoint(timestamp);
                if(timestamp == -1){
                    throw new MongoConnectorException("Error performing dump, can not recover");
                }
            }
        }
       
        long oldestTs = this.getOldestOplogTimestamp();
        // If the oplog has rolled past the checkpoint, entries between the two are gone and an
        // incremental sync cannot resume.
        if(timestamp != -1 && timestamp < oldestTs){
            throw new MongoConnectorException("Last entry is no longer in OpLog, cannot proceed with sync. Consider performing initial dump to perform a full sync");
        }
        
        MongoCursor<Document> cursor = getOpLogCursor(timestamp);
        // The cursor query is gte the checkpoint, so in the normal case this first entry is the
        // checkpoint entry itself and reading it here skips it.
        Document firstOpLogEntry = cursor.tryNext();
        if (firstOpLogEntry == null){
            LOG.warning(MessageFormat.format("The checkpoint[{0}] is not present in this oplog (oplog is behind given checkpoint), it may take time for oplog to get to the checkpoint", timestamp));
        }else{
            long firstLogEntryTimestamp = firstOpLogEntry.get(MongoConnectorWorker.FIELD_TIMESTAMP, BsonTimestamp.class).getValue();
            // A first entry newer than the checkpoint means the checkpoint entry is not in this
            // oplog, so what was just read is new work.
            if (firstLogEntryTimestamp > timestamp){
                String msg = "Not handled: Connected to a new primary which did not replicate the checkpoint[{0}] and which has new changes in its oplog (starting with timestamp[{1}]) to process. Changes (from {0} to {1}) may be lost";
                LOG.warning(MessageFormat.format(msg, timestamp, firstLogEntryTimestamp));
                // That first entry was not processed yet, so the cursor is reopened to start with it.
                cursor.close();
                cursor = getOpLogCursor(timestamp);
            }
        }
        
        return cursor;
    }
    
    
    /**
     * Opens a tailable-await cursor over non-noop oplog entries with timestamps at or after the
     * given one; -1 means the whole oplog. The bound is inclusive, which is why callers either
     * pass checkpoint + 1 or discard the first entry.
     */
    private MongoCursor getOpLogCursor(long timestamp) {
        Bson noopQuery = MongoConnectorWorker.getExcludeNonopFilter();
        Bson query;
        if (timestamp == -1) {
            query = noopQuery;
        }else{
            Bson tsQuery = Filters.gte(FIELD_TIMESTAMP, new BsonTimestamp(timestamp));
            query = Filters.and(noopQuery, tsQuery);
        }

        return this.getOpLogCollection().find(query)
                    .cursorType(CursorType.TailableAwait)
                    .maxAwaitTime(OPLOG_CHECK_INTERVAL_SEC, TimeUnit.SECONDS) //wait for changes for this time before return no data
                    .cursor();
    }
    
    /**
     * A missing key for this replica set name gives -1, which makes initAndGetCursor treat the
     * worker as starting fresh.
     */
    private long readAndSetCheckpoint(){
        this._checkpoint = this._oplogProgress.getOrDefault(this._replicaSetName, -1L);
        LOG.info(MessageFormat.format("Last processed checkpoint: {0}={1}", this._replicaSetName, this._checkpoint));
        return this._checkpoint;
    }
    
    /**
     * Skips -1 and unchanged values, so the repeated calls from runWithCursor write to the shared
     * map only when the checkpoint moves.
     */
    private void updateCheckpoint(long timestamp){
        if(timestamp != -1 && timestamp != this._checkpoint){
            this._checkpoint = timestamp;
            this._oplogProgress.put(this._replicaSetName, timestamp);
            LOG.finer(MessageFormat.format("OpLog checkpoint updated to {0}", timestamp));
        } else{
            LOG.finest("No checkpoint to update");
        }
    }
    
    
    private Iterator<Document> getCollectionCursor(MongoCollection collection){
        return collection.find().cursor();
    }
    
    
    private long getOldestOplogTimestamp(){
        return this.getOplogTimestamp(false);
    }
    private long getNewestOplogTimestamp(){
        return this.getOplogTimestamp(true);
    }
    
    /**
     * Reads a single oplog timestamp by sorting non-noop entries on ts in one direction. The
     * negative limit asks for one document in a single batch. Any failure, including an empty
     * oplog where next() throws, is logged and returned as -1.
     */
    private long getOplogTimestamp(boolean newest){
        try{
            Bson sortOrder = newest 
                ? Sorts.orderBy(Sorts.descending(MongoConnectorWorker.FIELD_TIMESTAMP))
                : Sorts.orderBy(Sorts.ascending(MongoConnectorWorker.FIELD_TIMESTAMP));

            Document result = this
                .getOpLogCollection()
                .find(getExcludeNonopFilter())
                .sort(sortOrder)
                .limit(-1)
                .cursor()
                .next();
                            
            long timestamp = result.get(MongoConnectorWorker.FIELD_TIMESTAMP, BsonTimestamp.class).getValue();
            LOG.info(MessageFormat.format("{0} oplog entry has timestamp {1}", (newest ? "Newest" : "Oldest") , timestamp));
            return timestamp;
        }catch(Exception ex){
            LOG.log(Level.SEVERE, MessageFormat.format("Can not get [{0}] oplog timesatmp", (newest ? "Newest" : "Oldest")), ex);
            return -1;
        }
    }


    private MongoDatabase getDatabase(String dbName) {
        return _dbClient.getDatabase(dbName);
    }

    private GridFSBucket getDatabaseBucket(String dbName, String collectionName) {
        return GridFSBuckets.create(this.getDatabase(dbName), collectionName);
    }
    
    private GridFSBucket getDatabaseBucketForNs(String namespace) {
        if(!namespace.endsWith(".files")){
            throw new IllegalArgumentException(MessageFormat.format("Can not get GridFSBucket for namespace[{0}]", namespace));
        }
        // The bucket name is what lies between the first dot and ".files": "db.fs.files" gives
        // database "db" and bucket "fs", "db.my.fs.files" bucket "my.fs".
        String[] path = namespace.substring(0, namespace.length() - ".files".length()).split("\\.", 2);
        String dbName = path[0];
        String collectionName = path[1];
        return this.getDatabaseBucket(dbName, collectionName);
    }
    

    private MongoCollection getCollection(String dbName, String collName) {
        return this.getDatabase(dbName).getCollection(collName);
    }
    
    /**
     * The limit of 2 splits only at the first dot, so "db.fs.files" opens collection "fs.files" in
     * database "db".
     */
    private MongoCollection getCollectionForNs(String namespace){
        String[] path = namespace.split("\\.", 2);
        return this.getCollection(path[0], path[1]);
    }
    
    private MongoCollection<Document> getOpLogCollection() {
        return this.getDatabase(OPLOG_DB_NAME).getCollection(OPLOG_COLLECTION_NAME);
    }
    
    /**
     * Entries with op "n" are no-ops, so they are excluded in the query as well as in
     * shouldSkipEntry.
     */
    private static Bson getExcludeNonopFilter() {
        return Filters.ne(MongoConnectorWorker.FIELD_OPERATION, "n");
    }

    /**
     * Used only to label DocManagerException; an update's "o" may be an update spec without _id,
     * so its id is read from "o2".
     */
    private String getDocIdFromOpLogEntry(Document opLogEntry){
        if(OPERATION_UPDATE.equals(opLogEntry.get(FIELD_OPERATION, ""))){
            return MongoUtils.getDocId(opLogEntry.get(FIELD_OPERAND, Document.class));
        }else{
            return MongoUtils.getDocId(opLogEntry.get(FIELD_SUBJECT, Document.class));
        }
    }

    /**
     * An interrupt is logged and not rethrown, so the caller carries on after a shortened sleep;
     * stopping the worker relies on _running, not on interruption.
     */
    private void threadSleepSec(int sleepSec){
        try{
            Thread.sleep(sleepSec * 1000);
        }catch(InterruptedException ex){
            LOG.log(Level.SEVERE, "Interrupted during sleeping...", ex);
        }
    }
    
    public boolean isRunning(){
        return this._running;
    }
    
    /**
     * Setting false stops the loops at their next check; a worker waiting in tryNext() can take up
     * to OPLOG_CHECK_INTERVAL_SEC to notice.
     */
    public void setRunning(boolean running){
        this._running = running;
    }
}
