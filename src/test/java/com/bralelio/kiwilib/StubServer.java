/*
 * Runs the Python stub as a child process for one test and waits for its banner. It then copies
 * everything the stub prints into lines on a background thread and points the library's kiwi.*
 * system properties at it; after destroys the process.
 */
package com.bralelio.kiwilib;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts stubs/kiwi_server.py for one test, points the library's server settings at it and keeps
 * the lines it prints.
 */
class StubServer extends ExternalResource {
    private static final String ADDRESS = "http://127.0.0.1:8090";
    final List<String> lines = new CopyOnWriteArrayList<>();
    private Process process;

    @Override
    protected void before() throws IOException {
        // Standard error is merged into the output, so the script's errors show up in lines and in
        // the banner check.
        process = new ProcessBuilder("python3", "stubs/kiwi_server.py", "--port", "8090").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = out.readLine();
        if (first == null || !first.startsWith("kiwi stub server")) {
            throw new IllegalStateException("the stub server did not start: " + first);
        }
        new Thread(() -> {
            try {
                // The loop ends at end of stream, which comes once the process exits or is
                // destroyed.
                for (String line; (line = out.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
        }).start();
        System.setProperty("kiwi.server", ADDRESS);
        System.setProperty("kiwi.bufferServer", ADDRESS);
        System.setProperty("kiwi.mergeServer", ADDRESS);
        System.setProperty("kiwi.socketHost", "127.0.0.1");
    }

    @Override
    protected void after() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Does a substring match over every line so far; the copy-on-write list lets this iterate
     * while the reader thread appends.
     */
    boolean printed(String text) {
        for (String line : lines) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
