/* Stand-in for the tracing library's label check: a label cut to 127 characters, the most that Android's trace takes. */
package tracing;

public final class TraceNames {
    public static String format(String label) {
        return label.length() > 127 ? label.substring(0, 127) : label;
    }
}
