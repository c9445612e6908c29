/*
 * Carries a single message string, msg, with no behaviour of its own.
 */
package com.garmetro.map.entity;

public class FeedbackEntity {

    public String msg;

}
