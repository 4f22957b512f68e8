package com.calnotor.test;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.CharsetUtil;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Plays the remote party on 127.0.0.1: records each request and answers it with the reply
 * function's text.
 */
class LocalHttpServer implements AutoCloseable {

    /**
     * Copy-on-write lists because the server's dispatcher thread appends while the test thread
     * reads. Entry i of paths, bodies and headers always belongs to the same request.
     */
    final HttpServer server;
    final List<String> paths = new CopyOnWriteArrayList<>();
    final List<String> bodies = new CopyOnWriteArrayList<>();
    final List<Headers> headers = new CopyOnWriteArrayList<>();

    LocalHttpServer(Function<String, String> reply) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = IoUtil.read(exchange.getRequestBody(), CharsetUtil.CHARSET_UTF_8);
            paths.add(exchange.getRequestURI().toString());
            bodies.add(body);
            headers.add(exchange.getRequestHeaders());
            byte[] out = reply.apply(body).getBytes(CharsetUtil.CHARSET_UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the UTF-8 byte count, not the character count, so multi-byte replies
            // are not cut short.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Delay 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
