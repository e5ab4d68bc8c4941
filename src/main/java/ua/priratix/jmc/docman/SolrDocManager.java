package ua.priratix.jmc.docman;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mongodb.client.gridfs.model.GridFSFile;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BaseHttpSolrClient;
import org.apache.solr.client.solrj.impl.Http2SolrClient;
import org.apache.solr.client.solrj.request.ContentStreamUpdateRequest;
import org.apache.solr.client.solrj.request.StreamingUpdateRequest;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.util.ContentStreamBase;
import org.bson.Document;

import ua.priratix.jmc.MongoUtils;
import ua.priratix.jmc.model.JmcConfigDocManager;

/**
 * Mirrors MongoDB oplog operations into one Solr core, tagging every indexed document with the
 * source namespace ("ns") and oplog timestamp ("_ts").
 */
public class SolrDocManager implements DocManager {

	private static final Logger LOG = Logger.getLogger(SolrDocManager.class.getName());

	private static final String MONGO_OPERATION_SET = "$set";
	private static final String MONGO_OPERATION_UNSET = "$unset";

	private final JmcConfigDocManager _config;
	private final Http2SolrClient _solrClient;
	private final Gson _gson;

	public SolrDocManager(JmcConfigDocManager config) {
		_config = config;
		_solrClient = new Http2SolrClient.Builder(_config.getBaseUrl()).build();
		_gson = initAndGetGson();
		LOG.info(MessageFormat.format("DocManager[{0}] initialized for Solr base url: {1}",
				this.getClass().getSimpleName(),
				_config.getBaseUrl()
		));
	}

	@Override
	public void insert(Document document, String namespace, long timestamp) {
		try {
			setJmcMeta(document, namespace, timestamp);
			insertInner(MongoUtils.toJson(document), namespace);
		} catch (SolrServerException | IOException | BaseHttpSolrClient.RemoteSolrException ex) {
			// Failures are rethrown unchecked and carry the doc manager and document id.
			throw new DocManagerException(
					"Error sending document to Solr",
					ex
			).setDocManager(getConfig().getDocManager())
					.setDocId(MongoUtils.getDocId(document));
		}
	}

	/**
	 * Inserts or re-inserts document. Used for 'update' route as well.
	 */
	private void insert(Map<String, Object> updateDoc, String namespace, long timestamp) throws SolrServerException, IOException {
		setJmcMeta(updateDoc, namespace, timestamp);
		String jsonString;
		// bson Documents keep Mongo's JSON form. Other maps, such as a stored SolrDocument, go
		// through Gson.
		if (updateDoc instanceof Document) {
			jsonString = MongoUtils.toJson((Document) updateDoc);
		} else {
			jsonString = getGson().toJson(updateDoc);
		}
		insertInner(jsonString, namespace);

	}

	/**
	 * Sends one JSON document to the JSON docs update handler of the configured core.
	 */
	private void insertInner(String documentJson, String namespace) throws SolrServerException, IOException, BaseHttpSolrClient.RemoteSolrException {
		StreamingUpdateRequest updateRequest = new StreamingUpdateRequest(
				"/update/json/docs",
				documentJson,
				"application/json"
		);
		// An interval of 0 commits on every request. Otherwise Solr commits within the interval,
		// e.g. 5 s gives commitWithin 5000 ms.
		updateRequest.setParam("commit", getConfig().getAutoCommitIntervalSec() == 0 ? "true" : "false");
		updateRequest.setCommitWithin(getConfig().getAutoCommitIntervalSec() * 1000);

		updateRequest.process(getSolrClient(), getCoreName(namespace));
	}

	@Override
	public void insertBulk(Iterator<Document> documentsIterator, String namespace, long timestamp) {
		List<Document> documentsBatch = new ArrayList<>();
		try {
			while(documentsIterator.hasNext()) {
				Document document = documentsIterator.next();
				setJmcMeta(document, namespace, timestamp);
				documentsBatch.add(document);

				// Flush when the batch reaches bulk size or the iterator is exhausted, so the
				// final partial batch is sent too. An empty iterator sends nothing.
				if (documentsBatch.size() == getConfig().getBulkSize() || !documentsIterator.hasNext()) {
					// The batch is sent as one JSON array, e.g. "[{...},{...}]".
					StringJoiner joiner = new StringJoiner(",", "[", "]");
					documentsBatch.stream()
							.map(MongoUtils::toJson)
							.forEach(joiner::add);
					StreamingUpdateRequest updateRequest = new StreamingUpdateRequest(
							"/update/json/docs",
							joiner.toString(),
							"application/json"
					);
					updateRequest.setParam("commit", getConfig().getAutoCommitIntervalSec() == 0 ? "true" : "false");
					updateRequest.setCommitWithin(getConfig().getAutoCommitIntervalSec() * 1000);

					updateRequest.process(getSolrClient(), getCoreName(namespace));

					// Cleared only after a successful send. On failure the catch below still
					// holds, and reports, the ids of the batch that failed.
					documentsBatch.clear();
				}
			}
		} catch (SolrServerException | IOException | BaseHttpSolrClient.RemoteSolrException ex) {
			StringJoiner joiner = new StringJoiner(",", "[", "]");
			documentsBatch.stream()
					.map(MongoUtils::getDocId)
					.forEach(joiner::add);
			throw new DocManagerException(
					"Error sending document to Solr",
					ex
			).setDocManager(getConfig().getDocManager())
					.setDocId(joiner.toString());
		}
	}

	@Override
	public void insertFile(GridFSFile file, InputStream is, String namespace, long timestamp) {
		try {
			ContentStreamUpdateRequest updateRequest = new ContentStreamUpdateRequest("/update/extract");
			updateRequest.addContentStream(new ContentStreamBase() {
				@Override
				public InputStream getStream() throws IOException {
					// The same caller-owned stream is returned on every call, so its content can
					// be read only once.
					return is;
				}
			});

			// Literal fields indexed alongside the extracted content
			// TODO what if clash?
			updateRequest.setParam("literal.ns", namespace);
			updateRequest.setParam("literal._ts", String.format("%d", timestamp));

			// The file's ObjectId, as a hex string, becomes the document's unique key.
			updateRequest.setParam("literal." + _config.getUniqueKey(), file.getObjectId().toHexString());
			updateRequest.setParam("literal.filename", file.getFilename());
			updateRequest.setParam("literal.length", String.valueOf(file.getLength()));
			updateRequest.setParam("literal.uploadDate", MongoUtils.dateToIsoStringConverter(file.getUploadDate()));
			// map the lowercased extracted field name back to uploadDate
			updateRequest.setParam("fmap.uploaddate", "uploadDate");
			// index the metadata fields too
			if (file.getMetadata() != null) {
				// TODO figure out a better way to do this since we are converting back and forth
				// between Document and HashMap
				Map<String, Object> meta = getGson().fromJson(MongoUtils.toJson(file.getMetadata()), HashMap.class);
				meta.forEach((key, value) -> {
					if (value != null) {
						updateRequest.setParam("literal.metadata." + key, String.valueOf(value));
						// This is probably a bad idea, especially since any nested fields will get ignored
						updateRequest.setParam("fmap.metadata_" + key.toLowerCase(), "metadata." + key);
					}
				});
			}

			// The file body is sent as raw bytes for content extraction.
			updateRequest.addHeader("Content-type", "application/octet-stream");
			updateRequest.setParam("commit", getConfig().getAutoCommitIntervalSec() == 0 ? "true" : "false");
			updateRequest.setCommitWithin(getConfig().getAutoCommitIntervalSec() * 1000);

			updateRequest.process(getSolrClient(), getCoreName(namespace));
		} catch (SolrServerException | IOException | BaseHttpSolrClient.RemoteSolrException ex) {
			throw new DocManagerException(
					"Error sending file to Solr",
					ex
			).setDocManager(getConfig().getDocManager())
					.setDocId(file.getObjectId().toHexString());
		}
	}

	@Override
	public void update(String id, Document document, String namespace, long timestamp) {
		/*
		 	In any case whether it's $set or $unset - the whole document is sent back

		 	Ignore updates for namespace if
		 	- namespace given in "skipUpdateNsSuffixes" argument matches end of an incoming update op namespace
		 */
		try {

			// Suffix match, e.g. suffix ".logs" skips updates to "app.logs".
			for (String suffix : getSkipUpdateNsSuffixes()) {
				if (namespace.endsWith(suffix)) {
					LOG.fine(MessageFormat.format("Namespace[{0}] is ignored for updates, skipping...", namespace));
					return;
				}
			}

			// Commit first so the lookup sees earlier writes from this stream. If the document is
			// still absent, the lookup is retried once after another commit.
			getSolrClient().commit(getCoreName(namespace));

			SolrDocument solrDoc = getSolrClient().getById(getCoreName(namespace), id);
			if (solrDoc == null) {
				getSolrClient().commit(getCoreName(namespace));
				solrDoc = getSolrClient().getById(getCoreName(namespace), id);
			}

			if (solrDoc == null) {
				// Attempt to recover by inserting
				if (isUpdateSpecContainsNewDocument(document) && Objects.equals(id, MongoUtils.getDocId(document))) {
					LOG.info(MessageFormat.format("Document[{0}] was not located in Solr for Update operation. As update spec contains a new document - recovering by performing Insert instead", id));
					insert(document, namespace, timestamp);
					return;
				} else {
					throw new DocManagerException(MessageFormat.format("Update operation error, document[{0}] is missing in Solr", id));
				}
			}

			// The stored meta fields are dropped. insert() sets them again from this call's
			// namespace and timestamp.
			solrDoc.remove("ns");
			solrDoc.remove("_ts");

			Map<String, Object> newDoc = applyUpdate(solrDoc, document);

			// Reset _version_ so Solr overwrites the stored document without a version check
			newDoc.put("_version_", 0);

			insert(newDoc, namespace, timestamp);
		} catch (SolrServerException | IOException | BaseHttpSolrClient.RemoteSolrException ex) {
			throw new DocManagerException(
					"Error applying updates to document in Solr",
					ex
			).setDocManager(getConfig().getDocManager())
					.setDocId(id);
		}
	}

	/**
	 * Cases:
	 * <li>oplog writes posts of new document in "o: {...}"</li>
	 * <li>oplog writes mongo-style update with operations like "$set" and others inside "o: {}"</li>
	 */
	private boolean isUpdateSpecContainsNewDocument(Document updateSpec) {
		return !updateSpec.containsKey(MONGO_OPERATION_SET) && !updateSpec.containsKey(MONGO_OPERATION_UNSET);
	}

	/**
	 * Updates Solr doc according to MongoDB logic. To prevent wipe-outs documents must be replaced, not re-indexed in Solr.
	 */
	private Map<String, Object> applyUpdate(SolrDocument solrDocForUpdate, Document updateSpec) {

		// A full-document spec replaces the stored document. Only the unique key is carried over,
		// and updateSpec itself is modified and returned.
		if (isUpdateSpecContainsNewDocument(updateSpec)) {
			// if new document - strictly use json paths
			updateSpec.put(_config.getUniqueKey(), solrDocForUpdate.get(_config.getUniqueKey()));
			return updateSpec;
		}

		// $set runs before $unset, so a key named in both ends up removed.
		if (updateSpec.containsKey(MONGO_OPERATION_SET)) {
			Document setOperations = updateSpec.get(MONGO_OPERATION_SET, Document.class);
			setOperations.forEach((key, value) -> {
				/*
				If you amend update doc with "key : ...nested keys" - then we need to remove any fields where key path is contained within
				 */
				List<String> keysToRemove = new ArrayList<>();
				solrDocForUpdate.keySet().forEach(docKey -> {
					// Matches the field itself or its dotted children only: key "a" removes "a"
					// and "a.b" but keeps "ab". charAt cannot overrun because a non-equal docKey
					// that starts with key is longer than key.
					if (docKey.startsWith(key) && (docKey.equals(key) || docKey.charAt(key.length()) == '.')) {
						keysToRemove.add(docKey);
					}
				});
				keysToRemove.forEach(solrDocForUpdate::remove);
				// The value is stored as given, so a nested document lands as one field value
				// rather than being flattened into dotted keys.
				solrDocForUpdate.put(key, value);
			});
		}

		/*
		$unset removes the field and every nested field under its dotted path; the given value is ignored.
		 */
		if (updateSpec.containsKey(MONGO_OPERATION_UNSET)) {
			Document unsetOperations = updateSpec.get(MONGO_OPERATION_UNSET, Document.class);
			unsetOperations.forEach((key, value) -> {
				List<String> keysToRemove = new ArrayList<>();
				solrDocForUpdate.keySet().forEach(docKey -> {
					// 'equals' - if removal by full field path   /   else char test - if terminal JSON key in Mongo
					if (docKey.startsWith(key) && (docKey.equals(key) || docKey.charAt(key.length()) == '.')) {
						keysToRemove.add(docKey);
					}
				});
				keysToRemove.forEach(solrDocForUpdate::remove);
			});
		}

		return solrDocForUpdate;
	}

	@Override
	public void remove(String id, String namespace, long timestamp) {
		try {
			// without an auto commit interval the deletion is committed explicitly
			getSolrClient().deleteById(getCoreName(namespace), id, getConfig().getAutoCommitIntervalSec() * 1000);
			if (getConfig().getAutoCommitIntervalSec() == 0) {
				getSolrClient().commit(getCoreName(namespace));
			}
		} catch (SolrServerException | IOException | BaseHttpSolrClient.RemoteSolrException ex) {
			throw new DocManagerException(
					"Error removing document from Solr",
					ex
			).setDocManager(getConfig().getDocManager())
					.setDocId(id);
		}
	}

	@Override
	public void handleCommand(Document document, String namespace, long timestamp) {
		/*
		"namespace" - the input to most commands is <DATABASE>.$cmd, but for some a collection namespace may be given e.g. <DATABASE>.<COLLECTION>
			 */
		try {
			if (document.get("dropDatabase") != null) {
				// Deletes every namespace of the database, e.g. "shop.$cmd" gives the prefix query
				// "ns:shop.*".
				getSolrClient().deleteByQuery(getCoreName(namespace), "ns:" + namespace.split("\\.")[0] + ".*",  getConfig().getAutoCommitIntervalSec() * 1000);
				if (getConfig().getAutoCommitIntervalSec() == 0) {
					getSolrClient().commit(getCoreName(namespace));
				}
			}

			if (document.get("renameCollection") != null) {
				// Rejected with IllegalArgumentException rather than DocManagerException, and only
				// after any dropDatabase in the same command has already run.
				throw new IllegalArgumentException("SolrDocManager does not support renameCollection operation");
			}

			if (document.get("create") != null) {
				// TODO we could create an alias here mapping to a single thread core
			}

			if (document.get("drop") != null) {
				// Deletes every document of the dropped collection, e.g. "shop.$cmd" with {drop: "orders"}
				// gives query "ns:shop.orders".
				getSolrClient().deleteByQuery(getCoreName(namespace), "ns:" + namespace.split("\\.")[0] + "." + document.get("drop"),  getConfig().getAutoCommitIntervalSec() * 1000);
				if (getConfig().getAutoCommitIntervalSec() == 0) {
					getSolrClient().commit(getCoreName(namespace));
				}
			}
		} catch (SolrServerException | IOException | BaseHttpSolrClient.RemoteSolrException ex) {
			throw new DocManagerException(
					"Error performing command handling",
					ex
			).setDocManager(getConfig().getDocManager());
		}
	}

	/**
	 * TODO: think about nested documents conflicts in "ns" and "_ts" field names.
	 */
	private void setJmcMeta(Map<String, Object> document, String namespace, long timestamp) {
		document.put("ns", namespace);
		document.put("_ts", timestamp);
	}

	private Gson initAndGetGson() {
		return new GsonBuilder()
				.disableHtmlEscaping()
				.create();
	}

	@Override
	public void close() throws SolrServerException, IOException {
		// Pending changes are committed before the client is closed. A null namespace is accepted
		// because getCoreName ignores it.
		getSolrClient().commit(getCoreName(null));
		getSolrClient().close();
	}

	@Override
	public final JmcConfigDocManager getConfig() {
		return _config;
	}

	/**
	 * TODO: think about returning derivative from given namespace or dynamic alias usage
	 */
	public String getCoreName(String namespace) {
		// The namespace is ignored. Every namespace maps to the single core named by the
		// "coreName" argument.
		return (String) getConfig().getArgs().get("coreName");
	}

	/**
	 * Namespace suffixes for which update operations are ignored.
	 */
	public List<String> getSkipUpdateNsSuffixes() {
		// With no "skipUpdateNsSuffixes" argument, the list is empty and no namespace is skipped.
		return (List<String>) getConfig().getArgs().getOrDefault("skipUpdateNsSuffixes", new ArrayList<>());
	}

	Http2SolrClient getSolrClient() {
		return _solrClient;
	}

	public Gson getGson() {
		return _gson;
	}
}
