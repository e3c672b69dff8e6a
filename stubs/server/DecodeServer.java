/*
 * Stand-in for the decoding server, which needs the card maker's security module and is not
 * rebuilt here. It frames each message by its 4-byte header (command, x, length high, length low)
 * and answers as the app's two exchanges expect: 17 and 18 with 00 01 00 00 and the request's first
 * 15 payload bytes; 19 (the 214- and 256-byte blocks) keeps the 256-byte block and answers 90 00;
 * 20 (the 1024-byte block) answers 90 00; an 18 after a 20 answers 1, the kept block's first 30
 * bytes and zeros, 65 bytes in all.
 * Run it with `java stubs/server/DecodeServer.java [port]` (9000 by default), or in-process with
 * start(port).
 */
package server;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class DecodeServer implements Runnable, Closeable
{
    private final ServerSocket server;

    public DecodeServer(final int port) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(final String[] args) throws IOException {
        new DecodeServer(args.length > 0 ? Integer.parseInt(args[0]) : 9000).run();
    }

    /** Serves on a background thread until close(). */
    public static DecodeServer start(final int port) throws IOException {
        final DecodeServer s = new DecodeServer(port);
        daemon(s);
        return s;
    }

    private static void daemon(final Runnable r) {
        final Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        try {
            while (true) {
                final Socket client = this.server.accept();
                daemon(() -> serve(client));
            }
        }
        catch (IOException e) {
            // closed
        }
    }

    public void close() throws IOException {
        this.server.close();
    }

    private static void serve(final Socket client) {
        byte[] kept = new byte[0];
        boolean uploaded = false;
        try (Socket c = client) {
            final DataInputStream in = new DataInputStream(c.getInputStream());
            final OutputStream out = c.getOutputStream();
            final byte[] header = new byte[4];
            while (true) {
                in.readFully(header);
                final byte[] body = new byte[length(header, 2)];
                in.readFully(body);
                byte[] answer = null;
                if (header[0] == 18 && uploaded) {
                    answer = new byte[65];
                    answer[0] = 1;
                    System.arraycopy(kept, 0, answer, 1, Math.min(30, kept.length));
                }
                else if (header[0] == 17 || header[0] == 18) {
                    answer = new byte[19];
                    answer[1] = 1;
                    System.arraycopy(body, 0, answer, 4, Math.min(15, body.length));
                }
                else if (header[0] == 19) {
                    final int first = length(body, 0);
                    kept = Arrays.copyOfRange(body, first + 4, first + 4 + length(body, first + 2));
                    answer = new byte[] {(byte)0x90, 0};
                }
                else if (header[0] == 20) {
                    uploaded = true;
                    answer = new byte[] {(byte)0x90, 0};
                }
                if (answer != null) {
                    out.write(answer);
                }
            }
        }
        catch (IOException e) {
            // the client left
        }
    }

    private static int length(final byte[] b, final int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }
}
