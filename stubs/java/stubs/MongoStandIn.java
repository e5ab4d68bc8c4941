/*
 * Acts as the primary of a MongoDB replica set on top of mongo-java-server's in-memory backend;
 * where it behaves differently from a real server, the difference is noted at that point.
 */
package stubs;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.ServerVersion;
import de.bwaldvogel.mongo.backend.Cursor;
import de.bwaldvogel.mongo.backend.aggregation.Aggregation;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.BsonTimestamp;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.oplog.Oplog;

/**
 * STAND-IN for a MongoDB replica set primary, for runs and tests (no MongoDB server can be
 * installed here). It is mongo-java-server's in-memory backend with only what the connector's own
 * calls need added: isMaster/hello answers as the primary of a replica set, SCRAM-SHA-256 login
 * against the one user given at start, a tailable-await find on local.oplog.rs that stays open,
 * oplog records for dropDatabase and renameCollection, and, as a primary's oplog holds it, the
 * insert into admin.system.users that created the user given at start.
 * <p>
 * Usage: MongoStandIn [port] [setName] [user] [password] (defaults 27017 rs0 jmc jmc), listening
 * on 127.0.0.1.
 */
public class MongoStandIn extends MemoryBackend {

    private static final String OPLOG_NS = "local.oplog.rs";
    private static final int ITERATIONS = 4096;

    private final String _setName;
    private final String _user;
    private final String _password;
    private final Map<Long, ScramConversation> _conversations = new ConcurrentHashMap<>();
    private final AtomicInteger _conversationIds = new AtomicInteger();
    private final SecureRandom _random = new SecureRandom();
    private String _hostAndPort;
    private StandInOplog _oplog;

    public MongoStandIn(String setName, String user, String password) {
        _setName = setName;
        _user = user;
        _password = password;
        version(ServerVersion.MONGO_5_0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        start(port, args.length > 1 ? args[1] : "rs0", args.length > 2 ? args[2] : "jmc", args.length > 3 ? args[3] : "jmc");
    }

    /**
     * Many event loop threads, since a tailing getMore waits on its connection's thread.
     */
    public static MongoServer start(int port, String setName, String user, String password) {
        MongoStandIn backend = new MongoStandIn(setName, user, password);
        backend._hostAndPort = "127.0.0.1:" + port;
        MongoServer server = new MongoServer(backend);
        server.enableOplog();
        // The recorded user document holds only _id, user and db, with no credentials, unlike the
        // admin.system.users documents of a real server.
        backend._oplog.add("i", "admin.system.users", new Document("_id", "admin." + user).append("user", user).append("db", "admin"), null);
        server.bind(new InetSocketAddress("127.0.0.1", port), 1, 64);
        return server;
    }

    @Override
    protected Oplog createOplog() {
        MongoCollection<Document> collection = (MongoCollection<Document>) resolveDatabase("local").createCollectionOrThrowIfExists("oplog.rs");
        _oplog = new StandInOplog(collection);
        return _oplog;
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        if (command.equalsIgnoreCase("ismaster") || command.equalsIgnoreCase("hello")) {
            Document response = super.handleCommand(channel, databaseName, "ismaster", query);
            response.put("secondary", Boolean.FALSE);
            response.put("setName", _setName);
            response.put("hosts", List.of(_hostAndPort));
            if (query.containsKey("saslSupportedMechs")) {
                response.put("saslSupportedMechs", List.of("SCRAM-SHA-256"));
            }
            return response;
        } else if (command.equalsIgnoreCase("saslStart")) {
            return saslStart(query);
        } else if (command.equalsIgnoreCase("saslContinue")) {
            return saslContinue(query);
        } else if (command.equalsIgnoreCase("find") && (databaseName + "." + query.get("find")).equals(OPLOG_NS)
                && Boolean.TRUE.equals(query.get("tailable"))) {
            // Only the find's filter is used: sort, projection and limit are ignored. A getMore on
            // this cursor waits for data whether or not awaitData was set, whereas MongoDB waits
            // only for awaitData cursors.
            TailingCursor cursor = new TailingCursor(getCursorRegistry().generateCursorId(), (Document) query.getOrDefault("filter", new Document()));
            getCursorRegistry().add(cursor);
            int batchSize = ((Number) query.getOrDefault("batchSize", 101)).intValue();
            return cursorResponse("firstBatch", cursor.takeDocuments(batchSize), cursor.getId());
        } else if (command.equalsIgnoreCase("getMore")
                && getCursorRegistry().getCursor(((Number) query.get("getMore")).longValue()) instanceof TailingCursor cursor) {
            int batchSize = ((Number) query.getOrDefault("batchSize", 101)).intValue();
            long deadline = System.currentTimeMillis() + ((Number) query.getOrDefault("maxTimeMS", 1000)).longValue();
            List<Document> batch = cursor.takeDocuments(batchSize);
            while (batch.isEmpty() && System.currentTimeMillis() < deadline && channel.isActive()) {
                sleep(20);
                batch = cursor.takeDocuments(batchSize);
            }
            return cursorResponse("nextBatch", batch, cursor.getId());
        }
        Document response = super.handleCommand(channel, databaseName, command, query);
        if (command.equalsIgnoreCase("dropDatabase")) {
            _oplog.command(databaseName, new Document("dropDatabase", 1));
        } else if (command.equalsIgnoreCase("renameCollection")) {
            String from = query.get(command).toString();
            _oplog.command(from.substring(0, from.indexOf('.')), new Document("renameCollection", from).append("to", query.get("to")));
        }
        return response;
    }

    private static Document cursorResponse(String batchKey, List<Document> batch, long cursorId) {
        Document cursor = new Document("id", cursorId).append("ns", OPLOG_NS).append(batchKey, batch);
        return new Document("cursor", cursor).append("ok", 1.0);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private Document saslStart(Document query) {
        // Only SCRAM-SHA-256 is accepted, while a real server also offers SCRAM-SHA-1.
        if (!"SCRAM-SHA-256".equals(query.get("mechanism"))) {
            throw new MongoServerError(2, "BadValue", "Unsupported mechanism " + query.get("mechanism"));
        }
        String clientFirst = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
        String clientFirstBare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
        Map<String, String> attributes = parse(clientFirstBare);
        if (!_user.equals(attributes.get("n").replace("=2C", ",").replace("=3D", "="))) {
            throw authenticationFailed();
        }
        // A new random salt is drawn for each conversation, whereas a real server uses the salt
        // stored with the user. The server's part of the nonce is this same salt in Base64.
        byte[] salt = new byte[16];
        _random.nextBytes(salt);
        String nonce = attributes.get("r") + Base64.getEncoder().encodeToString(salt);
        String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
        long conversationId = _conversationIds.incrementAndGet();
        _conversations.put(conversationId, new ScramConversation(clientFirstBare + "," + serverFirst, nonce, salt));
        return saslResponse(conversationId, false, serverFirst);
    }

    private Document saslContinue(Document query) {
        long conversationId = ((Number) query.get("conversationId")).longValue();
        ScramConversation conversation = _conversations.remove(conversationId);
        String clientFinal = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
        Map<String, String> attributes = parse(clientFinal);
        if (conversation == null || !conversation._nonce.equals(attributes.get("r"))) {
            throw authenticationFailed();
        }
        String authMessage = conversation._messages + "," + clientFinal.substring(0, clientFinal.lastIndexOf(",p="));
        byte[] saltedPassword = pbkdf2(_password, conversation._salt);
        byte[] storedKey = sha256(hmac(saltedPassword, "Client Key"));
        byte[] clientKey = Base64.getDecoder().decode(attributes.get("p"));
        byte[] clientSignature = hmac(storedKey, authMessage);
        for (int i = 0; i < clientKey.length && i < clientSignature.length; i++) {
            clientKey[i] ^= clientSignature[i];
        }
        if (!MessageDigest.isEqual(sha256(clientKey), storedKey)) {
            throw authenticationFailed();
        }
        byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
        return saslResponse(conversationId, true, "v=" + Base64.getEncoder().encodeToString(serverSignature));
    }

    private static MongoServerError authenticationFailed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }

    private static Document saslResponse(long conversationId, boolean done, String payload) {
        return new Document("conversationId", (int) conversationId)
                .append("done", done)
                .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)))
                .append("ok", 1.0);
    }

    private static Map<String, String> parse(String message) {
        Map<String, String> attributes = new HashMap<>();
        for (String part : message.split(",")) {
            if (part.length() > 1 && part.charAt(1) == '=') {
                attributes.put(part.substring(0, 1), part.substring(2));
            }
        }
        return attributes;
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static byte[] hmac(byte[] key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static final class ScramConversation {

        private final String _messages;
        private final String _nonce;
        private final byte[] _salt;

        private ScramConversation(String messages, String nonce, byte[] salt) {
            _messages = messages;
            _nonce = nonce;
            _salt = salt;
        }
    }

    /**
     * Returns, on each call, the oplog entries after the last one it returned that match the
     * find's filter.
     */
    private final class TailingCursor implements Cursor {

        private final long _id;
        private final Document _filter;
        private BsonTimestamp _last;

        private TailingCursor(long id, Document filter) {
            _id = id;
            _filter = filter;
        }

        @Override
        public long getId() {
            return _id;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public synchronized List<Document> takeDocuments(int numberToReturn) {
            List<Document> batch = new ArrayList<>();
            Document query = new Document("$query", _filter).append("$orderby", new Document("ts", 1));
            for (Document entry : _oplog.collection().handleQuery(query)) {
                BsonTimestamp ts = (BsonTimestamp) entry.get("ts");
                if (batch.size() < numberToReturn && (_last == null || ts.compareTo(_last) > 0)) {
                    batch.add(entry);
                }
            }
            if (!batch.isEmpty()) {
                _last = (BsonTimestamp) batch.get(batch.size() - 1).get("ts");
            }
            return batch;
        }
    }

    /**
     * Records each change as a replica set primary does: ts, op, ns, o and, for updates, o2.
     */
    private final class StandInOplog implements Oplog {

        private final MongoCollection<Document> _collection;
        private long _lastSecond;
        private int _increment;

        private StandInOplog(MongoCollection<Document> collection) {
            _collection = collection;
        }

        MongoCollection<Document> collection() {
            return _collection;
        }

        private synchronized void add(String op, String namespace, Document o, Document o2) {
            if (OPLOG_NS.equals(namespace)) {
                return;
            }
            long second = getClock().instant().getEpochSecond();
            _increment = second > _lastSecond ? 1 : _increment + 1;
            _lastSecond = Math.max(second, _lastSecond);
            // Entries carry only ts, op, ns, o and o2, while a MongoDB 5.0 oplog entry also has
            // fields such as t, v, wall and ui.
            Document entry = new Document("ts", new BsonTimestamp((_lastSecond << 32) | _increment))
                    .append("op", op)
                    .append("ns", namespace)
                    .append("o", o);
            if (o2 != null) {
                entry.append("o2", o2);
            }
            _collection.addDocument(entry);
        }

        void command(String databaseName, Document command) {
            add("c", databaseName + ".$cmd", command, null);
        }

        @Override
        public void handleInsert(String namespace, List<Document> documents) {
            documents.forEach(document -> add("i", namespace, document.cloneDeeply(), null));
        }

        @Override
        public void handleUpdate(String namespace, Document selector, Document query, List<Object> modifiedIds) {
            modifiedIds.forEach(id -> add("u", namespace, query, new Document("_id", id)));
        }

        @Override
        public void handleDelete(String namespace, Document query, List<Object> deletedIds) {
            deletedIds.forEach(id -> add("d", namespace, new Document("_id", id), null));
        }

        @Override
        public void handleDropCollection(String namespace) {
            int dot = namespace.indexOf('.');
            command(namespace.substring(0, dot), new Document("drop", namespace.substring(dot + 1)));
        }

        @Override
        public Cursor createCursor(Document changeStreamDocument, String namespace, Aggregation aggregation) {
            // A real replica set supports change streams, but here every request for one throws.
            throw new UnsupportedOperationException("change streams are not part of this stand-in");
        }
    }
}
