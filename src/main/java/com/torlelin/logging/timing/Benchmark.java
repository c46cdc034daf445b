/*
 * Times a TimedAction with a StopWatch and logs the elapsed milliseconds at debug level. When no
 * name is given, the caller is described from the current stack: class, method and line, and on
 * success up to 15 more frames. An exception is logged together with the time so far and then
 * rethrown.
 */
package com.torlelin.logging.timing;

import com.torlelin.logging.LoggerFactory;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class Benchmark {

    private static Logger _log = LoggerFactory.getLogger(Benchmark.class);

    public static void measure(String benchmarkName, TimedAction timedAction) {
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();
        try {
            timedAction.execute();
        } catch (Throwable e) {
            stopwatch.stop();
            String mName = benchmarkName == null ? getCallerInfo(0, false).getLeft() + " has worked " : benchmarkName + ' ';
            _log.debug(mName + stopwatch.getTime() + "ms and has thrown an exception:", e);
            // Rethrowing a Throwable compiles here because execute declares no checked exceptions,
            // so callers still need no throws clause.
            throw e;
        }
        stopwatch.stop();
        String logMessage;
        if (benchmarkName == null) {
            Pair<String, String> callerInfo = getCallerInfo(0, true);
            logMessage = callerInfo.getLeft() + " has worked " + stopwatch.getTime() + "ms. It's called from:\n" + callerInfo.getRight();
        } else {
            logMessage = benchmarkName + " " + stopwatch.getTime() + "ms.";
        }
        _log.debug(logMessage);
    }

    private static Pair<String, String> getCallerInfo(int level, boolean dumpStack) {
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // Skips the top 4 + level frames of the current thread's trace and names the next one.
            final int current = 4 + level;
            final StackTraceElement caller = stackTrace[current];
            StringBuffer sb = new StringBuffer();
            if (dumpStack) {
                final int upTo = 16;
                // Appends the frames after the caller, from current+1 up to but not including
                // current+16 and never past the end of the trace, so at most 15 lines.
                for (int i = current + 1; i < (current + upTo) && i < stackTrace.length; ++i) {
                    sb.append("            ").append(stackTrace[i].toString()).append('\n');
                }
            }
            return Pair.of(caller.getClassName() + '.' + caller.getMethodName() + "():" + caller.getLineNumber(), sb.toString());
        } catch (Exception e) {
            // A trace shorter than the index throws and ends here, so the log line carries an
            // empty caller name.
            return Pair.of("", "");
        }
    }
}
