package com.garmetro.map.view;

/**
 * ProgressDialog's default progress text: "progress/max", e.g. "30/100".
 */
final class DefaultNumberFormatter implements ProgressDialog.ProgressNumberFormatter {

    DefaultNumberFormatter() {
    }

    @Override
    public final String format(int progress, int max) {
        return progress + "/" + max;
    }
}
