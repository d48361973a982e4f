package com.almedex.assistant;

import java.io.IOException;

// SKELETON: to be written (issue 6)
final class LiveWs {
    volatile String lastClose = "eof";
    LiveWs(String host, String pathAndQuery, String extraHeaderLines, int timeoutMs) throws IOException { throw new IOException("todo"); }
    synchronized void send(String text) throws IOException { }
    void timeout(int ms) { }
    String receive() throws IOException { return null; }
    void close() { }
}
