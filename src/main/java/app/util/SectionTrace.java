package app.util;

import android.os.Trace;

import tracing.TraceNames;

/* Trace section names of 124 characters or more are cut and end in an ellipsis. */
public abstract class SectionTrace implements AutoCloseable {
    private static final String ELLIPSIZE_STRING = "..." ;

    /**
     * Names under 124 characters pass unchanged; longer ones keep their first 124 characters plus
     * "...", so 127 in total.
     */
    public static String truncate(String sectionName) {
        if (sectionName.length() < 124) return sectionName;
        return sectionName.substring(0, 124).concat(ELLIPSIZE_STRING);
    }

    public static void beginSection(String sectionName) {
        Trace.beginSection(TraceNames.format(truncate(sectionName)));
    }

}
