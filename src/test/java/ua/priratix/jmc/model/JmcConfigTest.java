/*
 * Checks JmcConfig loading, its JSON round trip and namespace lookup. The first test reads
 * conf/jmc.json relative to the working directory, writes it back through toJson into a temporary
 * folder, and expects an equal config with an equal hash code. The other tests build configs in
 * memory from entries made by ns.
 */
package ua.priratix.jmc.model;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ua.priratix.jmc.ConnectorTestSupport.ns;

class JmcConfigTest {

    @Test
    void sampleConfigLoadsAndWritesBackEqual(@TempDir Path dir) throws Exception {
        JmcConfig config = JmcConfig.getConfigFromPath("conf/jmc.json");
        assertEquals("jmc", config.getAuthentication().getUsername());
        assertEquals("INFO", config.getLogging().getLevel());
        assertTrue(config.isGridFsNamespace("docs.fs"));

        Path copy = dir.resolve("copy.json");
        Files.writeString(copy, config.toJson());
        JmcConfig readBack = JmcConfig.getConfigFromPath(copy.toString());
        assertEquals(config, readBack);
        assertEquals(config.hashCode(), readBack.hashCode());
    }

    @Test
    void lookupTakesTheFirstWholeMatchInListOrder() {
        JmcConfigNs exact = ns("shop.orders", false, false);
        JmcConfigNs pattern = ns("shop\\..*", true, true);
        JmcConfig config = new JmcConfig();
        config.setNamespaces(List.of(exact, pattern));

        assertSame(exact, config.lookup("shop.orders"));
        assertSame(pattern, config.lookup("shop.items"));
        // The pattern must match the whole name: myshop.items contains a match but is rejected,
        // and shop lacks the dot the pattern needs.
        assertNull(config.lookup("myshop.items"));
        assertNull(config.lookup("shop"));
        assertTrue(config.isGridFsNamespace("shop.fs"));

        // With the order swapped, the pattern is now found first for shop.orders, so list order
        // decides between matches.
        config.setNamespaces(List.of(pattern, exact));
        assertSame(pattern, config.lookup("shop.orders"));
    }

    @Test
    void includedDatabasesAreDistinctInFirstSeenOrder() {
        JmcConfig config = new JmcConfig();
        config.setNamespaces(List.of(ns("shop.orders", false, false), ns("docs.fs", false, true), ns("shop.items", false, false)));

        // shop appears twice but is listed once, ahead of docs, in the order it was first seen.
        assertEquals(List.of("shop", "docs"), config.getIncludedDatabases());
    }
}
