package ua.priratix.jmc;

import com.mongodb.MongoClientSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bson.Document;
import org.bson.codecs.BsonTypeClassMap;
import org.bson.codecs.DocumentCodec;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.json.StrictJsonWriter;
import org.bson.types.ObjectId;

/**
 * Helper class containing custom implementations for standard Mongo serializers
 * and deserializers
 */
public class MongoUtils {

    // ISO-8601
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX";

    // date format according to ISO-8601 standard
    private static final SimpleDateFormat _dateFormatIso8601;
    /**
     * Relaxed mode, with ObjectIds written as plain hex strings and dates as ISO strings, instead
     * of {"$oid":...} and {"$date":...} wrappers.
     */
    public static final JsonWriterSettings JSON_SERIALIZER_SETTINGS;
    private static final DocumentCodec _documentCodec;

    static {
        _dateFormatIso8601 = new SimpleDateFormat(DATE_FORMAT);
        // Formatting is in UTC and X prints "Z" for it. Milliseconds are dropped because the
        // pattern stops at seconds.
        _dateFormatIso8601.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSON_SERIALIZER_SETTINGS = JsonWriterSettings.builder()
                .outputMode(JsonMode.RELAXED)
                .objectIdConverter((ObjectId objectIdValue, StrictJsonWriter writer) -> writer.writeString(objectIdValue.toHexString()))
                .dateTimeConverter((Long dateValue, StrictJsonWriter writer) -> writer.writeString(MongoUtils.dateToIsoStringConverter(new Date(dateValue))))
                .build();

        // Driver default codecs come first and automatic POJO codecs cover the remaining values
        // inside a Document.
        _documentCodec = new DocumentCodec(initAndGetCodecRegistry(), new BsonTypeClassMap());
    }

    // SimpleDateFormat is not thread-safe, so the shared formatter is used by one thread at a time.
    public static synchronized String dateToIsoStringConverter(Date date) {
        return _dateFormatIso8601.format(date);
    }

    private static CodecRegistry initAndGetCodecRegistry() {
        PojoCodecProvider pojoCodecProvider = PojoCodecProvider.builder().automatic(true).build();
        return CodecRegistries.fromRegistries(
                MongoClientSettings.getDefaultCodecRegistry(),
                CodecRegistries.fromProviders(pojoCodecProvider)
        );
    }

    public static String toJson(Document doc) {
        return doc.toJson(JSON_SERIALIZER_SETTINGS, _documentCodec);
    }

    public static String getDocId(Document doc) {
        // An ObjectId gives its hex string, as toJson writes it; any other _id its string form.
        return String.valueOf(doc.get("_id"));
    }

}
