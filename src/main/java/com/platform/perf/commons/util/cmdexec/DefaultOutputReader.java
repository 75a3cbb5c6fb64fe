package com.platform.perf.commons.util.cmdexec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * DefaultOutputReader is a default implementation of ICommandOutputReader.
 * It just stores the output into the buffer, and writes it to the logger
 * when the debug level is turned on.
 */
public class DefaultOutputReader
        implements ICommandOutputReader {
    private Logger logger = null;
    /**
     * Output accumulates across calls to read until cleanBuffer is called, so one instance used
     * for both stdout and stderr mixes their output.
     */
    private StringBuffer buffer = new StringBuffer();

    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final int BUFFER_SIZE = 1024;

    private String charset = null;

    /**
     * Construct a new imstance of DefaultOutputReader
     */
    public DefaultOutputReader() {
        this(LogManager.getLogger(DefaultOutputReader.class), null);
    }

    /**
     * Construct a new imstance of DefaultOutputReader
     *
     * @param logger the reference of Logger used for debug output.
     */
    public DefaultOutputReader(Logger logger) {
        this(logger, null);
    }

    /**
     * Construct a new imstance of DefaultOutputReader
     *
     * @param charset the charset this reader should use for the process output.
     */
    public DefaultOutputReader(String charset) {
        this(LogManager.getLogger(DefaultOutputReader.class), charset);
    }


    /**
     * Construct a new imstance of DefaultOutputReader
     *
     * @param logger  the reference of Logger, this logger will write
     *                output to it's stream when the debug level is turned on.
     * @param charset the charset this reader should use for the process output.
     */
    public DefaultOutputReader(Logger logger, String charset) {
        // A null charset falls back to UTF-8, and an unknown charset name fails with an
        // IOException on the first read.
        this.charset = (charset == null ? DEFAULT_CHARSET : charset);
        this.logger = logger;
    }

    /**
     * Read the whole process's output into the buffer.
     *
     * @param input the *NOT NULL* input stream, which contains the process's output.
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void read(InputStream input)
            throws IOException {
        BufferedReader reader = null;
        char[] buff = new char[BUFFER_SIZE];
        int len = 0;

        try {
            reader = new BufferedReader(new InputStreamReader(input, charset));
            // A read of -1 ends the loop at end of stream, which comes only when the process
            // closes the stream or it is closed.
            while ((len = reader.read(buff)) > 0) {
                buffer.append(buff, 0, len); //save the output to the buffer
            }

            if (logger.isDebugEnabled()) {
                // The whole buffer is logged, including output kept from earlier calls.
                logger.debug(buffer);
            }
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                    // Closing the reader also closes the process stream handed in by the caller.
                    reader = null;
                }
                catch (Exception e) {
                    //ignore it
                }
            }
        }
    }

    public StringBuffer getBuffer() {
        return buffer;
    }

    public void cleanBuffer() {
        // Clears output kept from earlier commands before the reader is used again.
        buffer.setLength(0);
    }
}
