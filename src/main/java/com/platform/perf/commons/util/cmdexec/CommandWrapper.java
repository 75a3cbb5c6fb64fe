package com.platform.perf.commons.util.cmdexec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * CommandWrapper provide a convenient way of executing external native command.
 * The aim of this class is to make the this task as easy as it is and avoid tricky problems.
 * This class can avoid the pipe full problem(always happened) of java.lang.Process.
 */
public final class CommandWrapper
        implements ITimeoutListener {
    /**
     * Without a reader of its own, a stream is read and dropped, so a chatty process cannot block
     * on a full pipe.
     */
    private static final ICommandOutputReader DISCARD = input -> input.transferTo(OutputStream.nullOutputStream());

    private ICommandOutputReader stdoutReader = DISCARD;

    private ICommandOutputReader stderrReader = DISCARD;

    private Logger logger = null;

    private Process process = null;

    /**
     * All stream readers go into this group so one interrupt on a timeout reaches every one of
     * them.
     */
    private ThreadGroup readerThreads = null;

    /**
     * Creates a new instance of CommandWrapper
     */
    public CommandWrapper() {
        // Instance fields hold the running process, so one wrapper should run only one command at
        // a time.
        this(LogManager.getLogger(CommandWrapper.class));
    }

    /**
     * Creates a new instance of CommandWrapper
     *
     * @param logger the reference of log4j's Logger
     */
    public CommandWrapper(Logger logger) {
        this.logger = logger;
        readerThreads = new ThreadGroup("readerThreads");
    }

    /**
     * Execute the command just like <code>Runtime.exec()</code> does.
     * But it will not let a pipe full exception happened.
     *
     * @param cmd   the commandline array, same as the <code>java.lang.Runtime.exce(...)</code> receives
     * @param envp  the environment params, same as the <code>java.lang.Runtime.exce(...)</code> receives
     * @return the return code
     * @throws IOException if an I/O error occurs.
     */
    public int exec(String[] cmd, String[] envp)
            throws IOException {
        // -1 disables the timeout.
        return exec(cmd, envp, -1);
    }

    /**
     * Execute the command just like <code>Runtime.exec()</code> does.
     * But it will not let a pipe full exception happened.
     *
     * @param cmd    the commandline array, same as the <code>java.lang.Runtime.exce(...)</code> receives
     * @param envp   the environment params, same as the <code>java.lang.Runtime.exce(...)</code> receives
     * @param timeOut the max time the process live, then it will be killed.
     *                if timeOut is 0 or less, it means wait forever.
     * @return the return code
     * @throws IOException if an I/O error occurs.
     */
    public int exec(String[] cmd, String[] envp, long timeOut)
            throws IOException {
        int retValue = -1;
        if (logger.isDebugEnabled()) {
            String fullCmd = "Command to execute: ";
            for (String arg : cmd) {
                fullCmd += arg + " ";
            }

            logger.debug(fullCmd);
        }

        // Throws before the try block, so a failed start leaves nothing to clean up.
        process = Runtime.getRuntime().exec(cmd, envp);
        InputStream stdout = null;
        InputStream stderr = null;
        Thread stdoutReaderThread = null;
        Thread stderrReaderThread = null;
        try {
            if (stdoutReader != null) {
                stdout = process.getInputStream();
                // Readers start before waitFor so the process cannot stall writing to a full pipe
                // while this thread waits.
                stdoutReaderThread = new Thread(readerThreads, new OutputReader(stdoutReader, stdout));
                stdoutReaderThread.start();
            }

            if (stderrReader != null) {
                stderr = process.getErrorStream();
                stderrReaderThread = new Thread(readerThreads, new OutputReader(stderrReader, stderr));
                stderrReaderThread.start();
            }

            Thread timeCounter = null;
            if (timeOut > 0) {
                timeCounter = new Thread(new TimeCounter(this, timeOut));
                timeCounter.start();
            }
            try {
                // process can be set to null by fireTimeout on the timer thread at any moment, so
                // it is read once.
                Process running = process;
                if (running != null) {
                    running.waitFor();
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            synchronized (this) {
                if (process != null && !process.isAlive()) {
                    // If the timeout killed the process, this field is already null and -1 is
                    // returned instead of an exit code; so is it when the wait was interrupted.
                    retValue = process.exitValue();
                } else {
                    retValue = -1;
                }
            }

            // Joining the readers makes sure all output is consumed before the exit code is
            // returned.
            if (stdoutReaderThread != null) {
                try {
                    stdoutReaderThread.join();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (stderrReaderThread != null) {
                try {
                    stderrReaderThread.join();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (timeCounter != null) {
                // Stops the timer's sleep so it does not fire against a later command run by this
                // wrapper.
                timeCounter.interrupt();
                timeCounter = null;
            }
        }
        finally {
            try {
                if (process != null) {
                    // process.destroy runs on every path, including when waitFor was interrupted
                    // and the process may still be running.
                    process.destroy();
                    process = null;
                }
            }
            catch (Exception e) {
            }
            try {
                if (stderr != null) {
                    stderr.close();
                    stderr = null;
                }
            }
            catch (Exception e) {
            }
            try {
                if (stdout != null) {
                    stdout.close();
                    stdout = null;
                }
            }
            catch (Exception e) {
            }
        }

        return retValue;
    }

    /**
     * This method will set the stderr output reader of the process,
     * which will be used to handle stderr stream. If you don't call this one,
     * the stderr stream will just be ignored.
     *
     * @param stderrReader the reader for stderr stream.
     */
    public void setStderrReader(ICommandOutputReader stderrReader) {
        this.stderrReader = stderrReader;
    }

    /**
     * This method will set the stdout output reader of the process
     * which will be used to handle stdout stream. If you don't call this one,
     * the stdout stream will just be ignored.
     *
     * @param stdoutReader the reader for stdout stream
     */
    public void setStdoutReader(ICommandOutputReader stdoutReader) {
        this.stdoutReader = stdoutReader;
    }

    @Override
    public synchronized void fireTimeout(long timeOut) {
        // Runs on the timer thread; exec reads the exit code under the same lock. A process that
        // has ended is left alone.
        if (process != null && process.isAlive()) {
            process.destroy();
            process = null;

            readerThreads.interrupt();
            synchronized (this) {
                // Nothing in exec waits on this monitor.
                notifyAll();
            }

            logger.warn("The process run out of time and got killed (TimeOut: " + timeOut + " milliseconds).");
        }
    }

    private class TimeCounter implements Runnable {
        private long timeOut = 0;
        private ITimeoutListener timeoutListener = null;

        public TimeCounter(ITimeoutListener timeoutListener, long timeOut) {
            this.timeoutListener = timeoutListener;
            this.timeOut = timeOut;
        }

        /**
         * @see Runnable#run()
         */
        @Override
        public void run() {
            try {
                // A timeout above zero is the wall-clock limit in milliseconds, counted from the
                // start of the timer.
                Thread.sleep(timeOut);
                timeoutListener.fireTimeout(timeOut);
            }
            catch (InterruptedException e) {
                //we have got interrupted, do nothing.
            }
        }
    }

    private class OutputReader implements Runnable {
        private ICommandOutputReader reader;
        private InputStream input;

        public OutputReader(ICommandOutputReader reader, InputStream input) {
            this.reader = reader;
            this.input = input;
        }

        @Override
        public void run() {
            try {
                reader.read(input);
            }
            catch (IOException ex) {
                // Reader failures are only logged, so exec still returns the exit code.
                logger.error(ex); //to catch the exception raised by the reader
            }
        }
    }
}
