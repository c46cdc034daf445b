/*
 * Moves the match index spareCounter through dialog.filteredElements and updates the navigation
 * controls. With no usable matches it disables the next and previous buttons and clears the index
 * field. Otherwise it wraps the index, shows the 1-based position over the match count, and
 * selects that element in the dump.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

class FilterNavigationTask implements Runnable {
    final Boolean previous;
    final PropertiesDialog dialog;

    FilterNavigationTask(PropertiesDialog dialog, Boolean b) {
        this.dialog = dialog;
        this.previous = b;
    }

    @Override
    public void run() {
        // A null array, an empty array and a null first entry all count as no matches.
        if (dialog.filteredElements == null || dialog.filteredElements.length == 0 || dialog.filteredElements[0] == null) {
            this.dialog.nextButton
               .setEnabled(false);
            this.dialog.previousButton
               .setEnabled(false);
            this.dialog.filterField
               .setText("");
            this.dialog.matchCountLabel.setText("/ -");
        } else {
            this.dialog.nextButton
               .setEnabled(true);
            this.dialog.previousButton
               .setEnabled(true);

        // null keeps the current index, false moves forward, true moves back (both wrap around)
        if (this.previous == null &&
            this.dialog.spareCounter > this.dialog.filteredElements.length - 1) {
            // An index left over from a longer result set is reset to the first match.
            this.dialog.spareCounter = 0;
        }

        if (this.previous != null) {
            if (!this.previous) {
                this.dialog.spareCounter++;
                if (this.dialog.spareCounter > this.dialog.filteredElements.length - 1) {
                    this.dialog.spareCounter = 0;
                }
            } else if (this.previous) {
                this.dialog.spareCounter--;
                if (this.dialog.spareCounter < 0) {
                    // Stepping back from the first match wraps to the last one; with 3 matches,
                    // index 0 becomes 2.
                    this.dialog.spareCounter = this.dialog.filteredElements.length - 1;
                }
            }
        }

            dialog.filterField.setText(this.dialog.spareCounter + 1 + "");

            dialog.matchCountLabel
               .setText("/  " + this.dialog.filteredElements.length);

            dialog.dump.setSelected(this.dialog.filteredElements[this.dialog.spareCounter]);
        }
    }
}
