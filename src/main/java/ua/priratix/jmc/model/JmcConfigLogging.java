/*
 * Holds a log level name and a log file name as plain strings that stay null until set. Equality
 * and hashing cover both fields, so two logging settings compare by content.
 */
package ua.priratix.jmc.model;

import java.util.Objects;

/**
 * Logging settings, under the config's "log" key.
 */
public class JmcConfigLogging {

    private String level;
    private String filename;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Uses the same scheme with seed 7 and multiplier 31, level first, and a null field
        // contributes 0.
        hash = 31 * hash + Objects.hashCode(this.level);
        hash = 31 * hash + Objects.hashCode(this.filename);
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
        // Requires an exact class match, so subclass instances never compare equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final JmcConfigLogging other = (JmcConfigLogging) obj;
        if (!Objects.equals(this.level, other.level)) {
            return false;
        }
        if (!Objects.equals(this.filename, other.filename)) {
            return false;
        }
        return true;
    }

}
