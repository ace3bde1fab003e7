/*
 * Base class for the integration tests. Its static block starts one local Elasticsearch node
 * before Spring builds the context, and @DynamicPropertySource points the application at that node
 * and at oss and minio folders under a fresh temp directory in target. The static fields are
 * shared by every subclass in the JVM, so all test classes talk to the same node and must keep to
 * index names of their own. post turns alternating key/value arguments into a JSON body. save
 * stores each document through the service, then refreshes the index so the next search sees them.
 */
package com.ai.bss.es.esmanage;

import com.alibaba.fastjson.JSONObject;
import esnode.ElasticsearchNode;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the Elasticsearch stand-in once for all tests, on a free port, and the service against it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ElasticsearchTestSupport {

    static final Path WORK_DIR;
    static final int ES_PORT;

    static {
        try {
            WORK_DIR = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "es-manage-test");
            // Port 0 has the operating system pick a free port; its number is read and the socket
            // closed so the node can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                ES_PORT = socket.getLocalPort();
            }
            ElasticsearchNode.start(ES_PORT, WORK_DIR.resolve("es-home"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("es.server", () -> "http://localhost:" + ES_PORT);
        registry.add("oss_folder", () -> WORK_DIR.resolve("oss") + "/");
        registry.add("minio.stub.folder", () -> WORK_DIR.resolve("minio").toString());
    }

    @Autowired
    protected TestRestTemplate rest;

    /** POST /es/execute or /es/countSearch with the given RequestEntity fields. */
    protected JSONObject post(String path, Object... keyValues) {
        Map<String, Object> body = new HashMap<>();
        // Arguments alternate key then value; an odd count throws ArrayIndexOutOfBoundsException
        // when the last key is read.
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        return JSONObject.parseObject(rest.postForObject(path, body, String.class));
    }

    /** Saves each document through /es/execute, then makes them searchable. */
    protected void save(String index, String... documents) {
        for (String document : documents) {
            post("/es/execute", "tableName", index, "methods", "SAVE", "entity", document);
        }
        rest.postForObject("http://localhost:" + ES_PORT + "/" + index + "/_refresh", null, String.class);
    }
}
