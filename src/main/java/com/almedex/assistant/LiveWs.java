/*
 * A small WebSocket client (RFC 6455) over TLS for the Live session, on plain JDK sockets. The
 * constructor connects to host:443 with SNI, sends the upgrade request with the caller's extra
 * header lines and checks the 101 reply. send writes one masked text frame and is synchronized,
 * because the mic thread and the session thread both send. receive returns one whole message:
 * text and binary frames are decoded as UTF-8, continuations are joined and pings answered; a
 * close frame or the end of the stream gives null, with the reason left in lastClose.
 */
package com.almedex.assistant;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class LiveWs {
    static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    final SSLSocket sock;
    final InputStream in;
    final OutputStream out;
    final SecureRandom rnd = new SecureRandom();
    /** "code reason" of the close frame, or "eof" when the stream just ended. */
    volatile String lastClose = "eof";
    /** open: the handshake succeeded, so a close frame may be sent. */
    volatile boolean open, closed;
    final Object closeLock = new Object();

    /**
     * extraHeaderLines holds whole "Name: value\r\n" lines (or ""), sent as they are. timeoutMs
     * covers the connect and the handshake, and stays the read timeout until timeout() changes it.
     */
    LiveWs(String host, String pathAndQuery, String extraHeaderLines, int timeoutMs) throws IOException {
        Socket raw = new Socket();
        try {
            raw.connect(new InetSocketAddress(host, 443), timeoutMs);
            raw.setSoTimeout(timeoutMs);
        } catch (IOException e) {
            raw.close();
            throw e;
        }
        // Layering on a connected socket with the host name sends SNI; the name is also checked
        // against the certificate.
        sock = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(raw, host, 443, true);
        try {
            SSLParameters p = sock.getSSLParameters();
            p.setEndpointIdentificationAlgorithm("HTTPS");
            sock.setSSLParameters(p);
            sock.startHandshake();
            in = new BufferedInputStream(sock.getInputStream());
            out = sock.getOutputStream();
            byte[] nonce = new byte[16];
            rnd.nextBytes(nonce);
            String key = Base64.getEncoder().encodeToString(nonce);
            out.write(("GET " + pathAndQuery + " HTTP/1.1\r\nHost: " + host + "\r\n"
                    + "Upgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n"
                    + extraHeaderLines + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Status line, e.g. "HTTP/1.1 101 Switching Protocols"; anything else is thrown as is
            // so that the caller can look for " 403" or " 404".
            String status = line();
            if (!status.startsWith("HTTP/1.1 101")) throw new IOException(status);
            String accept = null;
            for (String h; !(h = line()).isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Sec-WebSocket-Accept"))
                    accept = h.substring(c + 1).trim();
            }
            String want = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
            if (!want.equals(accept)) throw new IOException("bad Sec-WebSocket-Accept");
            open = true;
        } catch (IOException e) {
            close();
            throw e;
        } catch (Exception e) {
            close();
            throw new IOException(e.toString(), e);
        }
    }

    /** One header line of the handshake reply, without its CRLF. */
    String line() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException("handshake: eof");
            if (c != '\r') b.write(c);
        }
        return b.toString("UTF-8");
    }

    synchronized void send(String text) throws IOException {
        frame(1, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes one final, masked frame (client frames must be masked). */
    synchronized void frame(int opcode, byte[] p) throws IOException {
        int n = p.length;
        ByteArrayOutputStream b = new ByteArrayOutputStream(n + 14);
        b.write(0x80 | opcode);
        // 7-bit length up to 125, then 126 + 16-bit, then 127 + 64-bit, each with the mask bit.
        if (n < 126) b.write(0x80 | n);
        else if (n < 65536) { b.write(0x80 | 126); b.write(n >> 8); b.write(n); }
        else {
            b.write(0x80 | 127);
            for (int s = 56; s >= 0; s -= 8) b.write((int) ((long) n >> s));
        }
        byte[] mask = new byte[4];
        rnd.nextBytes(mask);
        b.write(mask, 0, 4);
        byte[] m = new byte[n];
        for (int i = 0; i < n; i++) m[i] = (byte) (p[i] ^ mask[i & 3]);
        b.write(m, 0, n);
        out.write(b.toByteArray());
        out.flush();
    }

    void timeout(int ms) {
        try { sock.setSoTimeout(ms); } catch (IOException ignored) { }
    }

    /** One whole message as text; null on a close frame or the end of the stream. */
    String receive() throws IOException {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        try {
            for (;;) {
                int b0 = in.read();
                if (b0 < 0) { lastClose = "eof"; return null; }
                int b1 = read1();
                int op = b0 & 0x0f;
                long len = b1 & 0x7f;
                if (len == 126) len = (read1() << 8) | read1();
                else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | read1(); }
                if (len > Integer.MAX_VALUE) throw new IOException("frame too long");
                byte[] mask = (b1 & 0x80) != 0 ? read(4) : null;
                byte[] p = read((int) len);
                if (mask != null) for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
                if (op == 8) {
                    // Close: two bytes of code, then the reason, e.g. "1008 models/x is not found".
                    String why = p.length >= 2
                            ? (((p[0] & 0xff) << 8) | (p[1] & 0xff))
                              + (p.length > 2 ? " " + new String(p, 2, p.length - 2, StandardCharsets.UTF_8) : "")
                            : "1005";
                    lastClose = why;
                    close();
                    return null;
                }
                if (op == 9) { frame(10, p); continue; } // ping → pong with the same data
                if (op == 10) continue;
                // 1 text, 2 binary (the server sends its JSON as binary), 0 continuation.
                msg.write(p, 0, p.length);
                if ((b0 & 0x80) != 0) return msg.toString("UTF-8");
            }
        } catch (EOFException e) {
            lastClose = "eof";
            return null;
        }
    }

    int read1() throws IOException {
        int c = in.read();
        if (c < 0) throw new EOFException();
        return c;
    }

    byte[] read(int n) throws IOException {
        byte[] b = new byte[n];
        for (int o = 0; o < n; ) {
            int r = in.read(b, o, n - o);
            if (r < 0) throw new EOFException();
            o += r;
        }
        return b;
    }

    /** Best-effort close frame, then the socket; safe to call more than once and from any thread. */
    void close() {
        synchronized (closeLock) {
            if (closed) return;
            closed = true;
        }
        if (open) try { frame(8, new byte[]{0x03, (byte) 0xe8}); } catch (Exception ignored) { }
        try { sock.close(); } catch (Exception ignored) { }
    }
}
