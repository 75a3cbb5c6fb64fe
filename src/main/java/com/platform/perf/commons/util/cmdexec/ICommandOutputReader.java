package com.platform.perf.commons.util.cmdexec;

import java.io.IOException;
import java.io.InputStream;

/**
 * ICommandOutputReader is used to read output from the process.
 * It provides the flexibility to allow the user to read and process
 * the process output line-by-line or just read them all.
 */
public interface ICommandOutputReader {
    /**
     * read the process's output and handle it.
     *
     * @param input the *NOT NULL* input stream, which contains the process's output.
     * @throws IOException if an I/O error occurs
     */
    public void read(InputStream input)
            throws IOException;
}
