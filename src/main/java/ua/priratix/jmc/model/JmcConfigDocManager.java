/*
 * Holds one document-manager entry of the configuration, filled in by Gson as an element of the
 * docManagers list. Keys missing from the JSON keep the initial values: bulkSize 10, uniqueKey
 * "_id", autoCommitIntervalSec 0, and null for the strings and args. equals and hashCode cover all
 * six fields, so entries with identical settings are interchangeable as set members or map keys.
 */
package ua.priratix.jmc.model;

import java.util.Map;
import java.util.Objects;

public class JmcConfigDocManager {

    private String docManager;
    private String baseUrl;
    private int bulkSize = 10;
    private String uniqueKey = "_id";
    private int autoCommitIntervalSec;
    /**
     * Free-form extra settings. In an Object-valued map Gson reads JSON numbers as Double by
     * default, so a 5 in the file comes back as 5.0.
     */
    private Map<String, Object> args;

    public String getDocManager() {
        return docManager;
    }

    public void setDocManager(String docManager) {
        this.docManager = docManager;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public int getBulkSize() {
        return bulkSize;
    }

    public void setBulkSize(int bulkSize) {
        this.bulkSize = bulkSize;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public int getAutoCommitIntervalSec() {
        return autoCommitIntervalSec;
    }

    public void setAutoCommitIntervalSec(int autoCommitIntervalSec) {
        this.autoCommitIntervalSec = autoCommitIntervalSec;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public void setArgs(Map<String, Object> args) {
        this.args = args;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.docManager);
        hash = 53 * hash + Objects.hashCode(this.baseUrl);
        hash = 53 * hash + this.bulkSize;
        hash = 53 * hash + Objects.hashCode(this.uniqueKey);
        // Objects.hashCode boxes the int, and Integer's hash is the value itself, so this adds
        // autoCommitIntervalSec exactly as bulkSize is added above.
        hash = 53 * hash + Objects.hashCode(this.autoCommitIntervalSec);
        hash = 53 * hash + Objects.hashCode(this.args);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final JmcConfigDocManager other = (JmcConfigDocManager) obj;
        if (this.bulkSize != other.bulkSize) {
            return false;
        }
        if (!Objects.equals(this.docManager, other.docManager)) {
            return false;
        }
        if (!Objects.equals(this.baseUrl, other.baseUrl)) {
            return false;
        }
        if (!Objects.equals(this.uniqueKey, other.uniqueKey)) {
            return false;
        }
        // Objects.equals boxes both ints to Integer and compares them by value, so this acts like
        // the != test used for bulkSize.
        if (!Objects.equals(this.autoCommitIntervalSec, other.autoCommitIntervalSec)) {
            return false;
        }
        if (!Objects.equals(this.args, other.args)) {
            return false;
        }
        return true;
    }

}
