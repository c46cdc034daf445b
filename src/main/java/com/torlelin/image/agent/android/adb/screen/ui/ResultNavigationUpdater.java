/*
 * Syncs the navigation controls with the dialog's cached matches and moves the current index,
 * spareCounter. With no results or a null first entry, both buttons are disabled and the index
 * text is cleared. Otherwise null keeps the index, false steps forward and true steps back, each
 * wrapping around. The 1-based index and the total are then shown and that match is selected in
 * the snapshot.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

final class ResultNavigationUpdater implements Runnable {

    private PropertiesDialog dialog;
    private Boolean direction;

    ResultNavigationUpdater(PropertiesDialog dialog, Boolean n) {
        this.dialog = dialog;
        this.direction = n;
    }

    @Override
    public final void run() {
        if (dialog.cachedElements == null || dialog.cachedElements.length == 0 || dialog.cachedElements[0] == null) {
            dialog.nextButton.setEnabled(false);
            dialog.previousButton.setEnabled(false);
            dialog.filterField.setText("");
            dialog.matchCountLabel.setText("/ -");
        } else {
            dialog.nextButton.setEnabled(true);
            dialog.previousButton.setEnabled(true);

            // A null direction keeps the index unless a new, shorter result list leaves it past
            // the end; it is then reset to the first match.
            if (direction == null && dialog.spareCounter > dialog.cachedElements.length - 1) {
                dialog.spareCounter = 0;
            }

            if (direction != null) {
                if (direction == false) {
                    dialog.spareCounter++;

                    if (dialog.spareCounter > dialog.cachedElements.length - 1) {
                        dialog.spareCounter = 0;
                    }
                } else if (direction == true) {
                    // For example, with 4 results at index 0, stepping back wraps to 3, shown as
                    // "4" and "/  4".
                    dialog.spareCounter--;

                    if (dialog.spareCounter < 0) {
                        dialog.spareCounter = dialog.cachedElements.length - 1;
                    }
                }
            }

            dialog.filterField.setText(String.valueOf(dialog.spareCounter + 1));
            dialog.matchCountLabel.setText("/  " + dialog.cachedElements.length);
            dialog.snapshot.select(dialog.cachedElements[dialog.spareCounter]);
        }
    }
}
