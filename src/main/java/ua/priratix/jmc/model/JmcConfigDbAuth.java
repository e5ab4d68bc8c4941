/*
 * Holds a username and password as plain mutable strings that stay null until set. Equality and
 * hashing cover both fields, so two instances are equal, and hash alike, exactly when both strings
 * match, with null matching null.
 */
package ua.priratix.jmc.model;

import java.util.Objects;

/**
 * Database credentials, under the config's "dbAuth" key.
 */
public class JmcConfigDbAuth {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public int hashCode() {
        // Starts from 7 and folds in each field with multiplier 37, username first. A null field
        // adds 0 through Objects.hashCode.
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.username);
        hash = 37 * hash + Objects.hashCode(this.password);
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
        // Uses a class match rather than instanceof, so a subclass instance never equals a plain
        // one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final JmcConfigDbAuth other = (JmcConfigDbAuth) obj;
        if (!Objects.equals(this.username, other.username)) {
            return false;
        }
        if (!Objects.equals(this.password, other.password)) {
            return false;
        }
        return true;
    }

}
