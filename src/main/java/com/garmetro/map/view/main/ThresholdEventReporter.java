/*
 * Sends one analytics event per percentage threshold crossed, formatting the threshold into the
 * pattern. The thresholds are pushed largest first, so the top of the stack is always the smallest
 * one still pending.
 */
package com.garmetro.map.view.main;

import com.garmetro.map.thirdPart.Analytics;

import java.util.Stack;

final class ThresholdEventReporter {
    private String formatPattern;
    private Stack<Integer> thresholds = new Stack<>();

    private ThresholdEventReporter(String formatPattern) {
        this.formatPattern = formatPattern;

        thresholds.push(30);
        thresholds.push(20);
        thresholds.push(10);
        thresholds.push(5);
        thresholds.push(3);
        thresholds.push(2);
        thresholds.push(1);
    }

    private boolean reportThresholds(int currentPercentage) {
        // For example, 12 fires events for 1, 2, 3, 5 and 10 and pops them, so a repeated 12 fires
        // nothing. The method returns true once 30 has been reported.
        while (!thresholds.isEmpty() && currentPercentage >= thresholds.peek()) {
            Analytics.onEvent(String.format(formatPattern, thresholds.peek()));
            thresholds.pop();
        }

        return thresholds.isEmpty();
    }
}
