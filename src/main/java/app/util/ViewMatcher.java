/*
 * Predicate deciding whether a given View matches some criterion.
 */
package app.util;

import android.view.View;

public interface ViewMatcher {
    boolean matches(final View view);
}
