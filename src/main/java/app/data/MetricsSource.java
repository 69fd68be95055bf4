/*
 * Declares getters for a list of names, a count and a list of numeric values.
 */
package app.data;

import java.util.List;

public interface MetricsSource {
    List<String> getNames();
    int getCount();
    List<Number> getValues();
}
