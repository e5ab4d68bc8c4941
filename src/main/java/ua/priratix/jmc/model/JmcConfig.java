/*
 * Holds the replication settings read from a JSON file and answers questions about its namespace
 * list. getConfigFromPath builds an instance with Gson, which matches JSON keys to field names.
 * The keys must therefore be log and dbAuth, not the getter names, and keys missing from the file
 * keep the fields' initial values. lookup, isGridFsNamespace, getIncludedDatabases and
 * isAnyNamespaceNameUseRegex all walk the namespaces list, so it must be set before any of them
 * runs.
 */
package ua.priratix.jmc.model;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class JmcConfig {

    /**
     * Gson builds the object through the implicit no-argument constructor, so retryCount 10,
     * retryDelaySec 5 and continueOnError true survive when the file omits them. The try block
     * closes the file whether parsing succeeds or throws.
     */
    public static JmcConfig getConfigFromPath(String pathToConfig) throws FileNotFoundException, IOException {
        Gson gson = new Gson();
        try (JsonReader reader = new JsonReader(new FileReader(pathToConfig))) {
            return gson.fromJson(reader, JmcConfig.class);
        }
    }

    public String toJson() {
        // Gson skips null fields by default, so an unset log or dbAuth is left out rather than
        // written as null.
        return new Gson().toJson(this);
    }

    public boolean isGridFsNamespace(String nsName) {
        JmcConfigNs namespaceConfig = lookup(nsName);
        return namespaceConfig != null && namespaceConfig.isGridFs();
    }

    public JmcConfigNs lookup(String name) {
        // The first namespace in list order wins, so when a regex entry and an exact entry both
        // fit, whichever comes first decides. Regex entries must match the whole name because
        // matches() is used. Returns null when nothing fits, which isGridFsNamespace turns into
        // false.
        return getNamespaces().stream()
                .filter(namespace -> namespace.isNameUseRegex()
                        ? namespace.getPattern().matcher(name).matches()
                        : namespace.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    // Database part of each namespace name, i.e. the text before the first dot
    public List<String> getIncludedDatabases() {
        // Each name needs a dot, or indexOf gives -1 and substring throws; regex names are cut the
        // same way. distinct keeps first-seen order, so shop.orders, shop.users, logs.app gives
        // [shop, logs].
        return getNamespaces().stream()
                .map(namespace -> namespace.getName().substring(0, namespace.getName().indexOf(".")))
                .distinct()
                .collect(Collectors.toList());
    }

    public boolean isAnyNamespaceNameUseRegex() {
        // anyMatch stops at the first regex namespace; an empty list gives false.
        return getNamespaces().parallelStream()
                .anyMatch(JmcConfigNs::isNameUseRegex);
    }

    private String mainAddress;
    private String oplogFile;
    private boolean noDump;
    private int batchSize;
    private int retryCount = 10;
    private int retryDelaySec = 5;
    private boolean continueOnError = true;
    /**
     * Read and written under the JSON key log, although its accessors are named getLogging and
     * setLogging; dbAuth likewise pairs with getAuthentication.
     */
    private JmcConfigLogging log;
    private JmcConfigDbAuth dbAuth;
    private List<JmcConfigNs> namespaces;
    private List<JmcConfigDocManager> docManagers;

    public String getMainAddress() {
        return mainAddress;
    }

    public void setMainAddress(String mainAddress) {
        this.mainAddress = mainAddress;
    }

    public String getOplogFile() {
        return oplogFile;
    }

    public void setOplogFile(String oplogFile) {
        this.oplogFile = oplogFile;
    }

    public boolean isNoDump() {
        return noDump;
    }

    public void setNoDump(boolean noDump) {
        this.noDump = noDump;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryDelaySec() {
        return retryDelaySec;
    }

    public void setRetryDelaySec(int retryDelaySec) {
        this.retryDelaySec = retryDelaySec;
    }

    public boolean isContinueOnError() {
        return continueOnError;
    }

    public void setContinueOnError(boolean continueOnError) {
        this.continueOnError = continueOnError;
    }

    public JmcConfigLogging getLogging() {
        return log;
    }

    public void setLogging(JmcConfigLogging logging) {
        this.log = logging;
    }

    public JmcConfigDbAuth getAuthentication() {
        return dbAuth;
    }

    public void setAuthentication(JmcConfigDbAuth dbAuth) {
        this.dbAuth = dbAuth;
    }

    public List<JmcConfigNs> getNamespaces() {
        return namespaces;
    }

    public void setNamespaces(List<JmcConfigNs> namespaces) {
        this.namespaces = namespaces;
    }

    public List<JmcConfigDocManager> getDocManagers() {
        return docManagers;
    }

    public void setDocManagers(List<JmcConfigDocManager> docManagers) {
        this.docManagers = docManagers;
    }

    @Override
    public int hashCode() {
        // Folds the same eleven fields that equals compares, each step multiplying by 13 and then
        // adding; booleans add 1 or 0, and int overflow just wraps. A new field must be added here
        // and in equals together.
        int hash = 7;
        hash = 13 * hash + Objects.hashCode(this.mainAddress);
        hash = 13 * hash + Objects.hashCode(this.oplogFile);
        hash = 13 * hash + (this.noDump ? 1 : 0);
        hash = 13 * hash + this.batchSize;
        hash = 13 * hash + this.retryCount;
        hash = 13 * hash + this.retryDelaySec;
        hash = 13 * hash + (this.continueOnError ? 1 : 0);
        hash = 13 * hash + Objects.hashCode(this.log);
        hash = 13 * hash + Objects.hashCode(this.dbAuth);
        hash = 13 * hash + Objects.hashCode(this.namespaces);
        hash = 13 * hash + Objects.hashCode(this.docManagers);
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
        final JmcConfig other = (JmcConfig) obj;
        // Primitives are checked first as a cheap early exit. References then use null-tolerant
        // Objects.equals, and the two lists compare element by element in order.
        if (this.noDump != other.noDump) {
            return false;
        }
        if (this.batchSize != other.batchSize) {
            return false;
        }
        if (this.retryCount != other.retryCount) {
            return false;
        }
        if (this.retryDelaySec != other.retryDelaySec) {
            return false;
        }
        if (this.continueOnError != other.continueOnError) {
            return false;
        }
        if (!Objects.equals(this.mainAddress, other.mainAddress)) {
            return false;
        }
        if (!Objects.equals(this.oplogFile, other.oplogFile)) {
            return false;
        }
        if (!Objects.equals(this.log, other.log)) {
            return false;
        }
        if (!Objects.equals(this.dbAuth, other.dbAuth)) {
            return false;
        }
        if (!Objects.equals(this.namespaces, other.namespaces)) {
            return false;
        }
        if (!Objects.equals(this.docManagers, other.docManagers)) {
            return false;
        }
        return true;
    }

}
