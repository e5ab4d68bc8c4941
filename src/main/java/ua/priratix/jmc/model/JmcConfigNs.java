package ua.priratix.jmc.model;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * One entry of the config's namespaces list: an exact namespace name or, with nameUseRegex, a
 * pattern for namespace names.
 */
public class JmcConfigNs {

    private String name;
    private boolean nameUseRegex;
    private boolean gridFs;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNameUseRegex() {
        return nameUseRegex;
    }

    public void setNameUseRegex(boolean nameUseRegex) {
        this.nameUseRegex = nameUseRegex;
    }

    public boolean isGridFs() {
        return gridFs;
    }

    public void setGridFs(boolean gridFs) {
        this.gridFs = gridFs;
    }

    /**
     * Compiled from the name on each call, so no field holds it for Gson to read or write.
     */
    public Pattern getPattern() {
        return Pattern.compile(name);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 29 * hash + Objects.hashCode(this.name);
        hash = 29 * hash + (this.nameUseRegex ? 1 : 0);
        hash = 29 * hash + (this.gridFs ? 1 : 0);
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
        final JmcConfigNs other = (JmcConfigNs) obj;
        if (this.nameUseRegex != other.nameUseRegex) {
            return false;
        }
        if (this.gridFs != other.gridFs) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        return true;
    }

}
