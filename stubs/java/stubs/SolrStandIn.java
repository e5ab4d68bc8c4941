package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;

/**
 * Launcher of the real Solr 8.11.4 (solr-core and solr-cell from Maven) for runs and tests. Each
 * start copies the solr home of stubs/solr (solr.xml, the core "jmc" and the config set
 * "priratix") to a new temporary folder, so every start has empty cores.
 * <p>
 * Usage: SolrStandIn [port] (default 8983), listening on 127.0.0.1, context /solr.
 */
public class SolrStandIn {

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8983);
    }

    public static JettySolrRunner start(int port) throws Exception {
        Path home = Files.createTempDirectory("solr-home");
        Path source = Paths.get("stubs", "solr");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            files = walk.collect(Collectors.toList());
        }
        for (Path file : files) {
            Path target = home.resolve(source.relativize(file).toString());
            if (Files.isDirectory(file)) {
                Files.createDirectories(target);
            } else {
                Files.copy(file, target);
            }
        }
        JettySolrRunner solr = new JettySolrRunner(home.toString(), JettyConfig.builder().setPort(port).setContext("/solr").build());
        solr.start();
        return solr;
    }
}
