/*
 * Unlike the public tile server, which returns rendered map imagery, this one answers each tile
 * with a generated solid-colour 256×256 PNG; a path without three integers after the leading slash
 * gets 404, and any extra path parts are ignored.
 */
package com.jalvabex.odin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the public map tile server: an HTTP server on 127.0.0.1 that answers GET
 * /z/x/y.png with a PNG made for that tile (one colour from z, x and y), and 404 otherwise.
 * The app is pointed at it through the TileDownloadManager.MAPNIK_BASE_URL_SETTING setting.
 */
public final class StubTileServer implements AutoCloseable {

    private static final int TILE_SIZE = 256;
    private final HttpServer server;
    public final AtomicInteger tilesServed = new AtomicInteger();

    private StubTileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().replace(".png", "").split("/");
            byte[] body;
            try {
                body = png(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            tilesServed.incrementAndGet();
        });
        server.start();
    }

    /** Starts the server and points the app's Mapnik downloads at it. */
    public static StubTileServer start() throws IOException {
        StubTileServer tiles = new StubTileServer();
        System.setProperty(TileDownloadManager.MAPNIK_BASE_URL_SETTING, tiles.baseUrl());
        return tiles;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        System.clearProperty(TileDownloadManager.MAPNIK_BASE_URL_SETTING);
        server.stop(0);
    }

    /** A solid RGB tile whose colour is made from the tile's z, x and y. */
    static byte[] png(int z, int x, int y) throws IOException {
        // Channels wrap as bytes; tile z=3, x=1, y=2 gives RGB 67, 37, 106.
        byte r = (byte) (40 + z * 9), g = (byte) (x * 37), b = (byte) (y * 53);
        byte[] raw = new byte[TILE_SIZE * (1 + TILE_SIZE * 3)];
        for (int row = 0; row < TILE_SIZE; row++) {
            int at = row * (1 + TILE_SIZE * 3);
            for (int col = 0; col < TILE_SIZE; col++) {
                raw[at + 1 + col * 3] = r;
                raw[at + 2 + col * 3] = g;
                raw[at + 3 + col * 3] = b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) idat.write(buf, 0, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(TILE_SIZE).putInt(TILE_SIZE).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes());
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
