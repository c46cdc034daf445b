/*
 * Pairs one row's list of cell strings with a separator string, both kept as given.
 */
package com.torlelin.monitor.energy;

import java.util.List;

class TableRow {
    final List<String> cells;
    final String separator;

    TableRow(List<String> cells, String separator) {
        this.cells = cells;
        this.separator = separator;
    }
}
