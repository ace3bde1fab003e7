package esnode;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * Stand-in for an Elasticsearch server (none is installed here): starts the real 7.9.3 engine as
 * one single-node cluster on localhost, its data under a folder of its own.
 * Arguments: [http port, default 9200] [home folder, default es-home].
 */
public class ElasticsearchNode {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        Path home = Paths.get(args.length > 1 ? args[1] : "es-home");
        start(port, home);
        System.out.println("Elasticsearch stand-in listening on http://localhost:" + port);
        // the node's threads are daemons
        Thread.currentThread().join();
    }

    public static Node start(int port, Path home) throws Exception {
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        String name = "es-manage-node";
        Settings settings = Settings.builder()
                .put("path.home", home.toAbsolutePath().toString())
                .put("cluster.name", "es-manage")
                .put("node.name", name)
                .put("http.port", port)
                .put("discovery.type", "single-node")
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .build();
        Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> name),
                List.of(Netty4Plugin.class), true) {
        };
        node.start();
        return node;
    }
}
