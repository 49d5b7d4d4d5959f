/*
 * Holds the text parts of one push message as plain strings, set one at a time and never checked;
 * type and action have setters only, so they are read back only through toString.
 */
package ru.garreza.bayerconferenceprague2018.datastore.model;

/**
 * The parts of a push message that a notification shows.
 */
public class NotificationContent {
    private String short_text;
    private String message;
    private String type;
    private String action;
    private String sent_time;

    public String getShort_text() {
        return short_text;
    }

    public void setShort_text(String short_text) {
        this.short_text = short_text;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getSent_time() {
        return sent_time;
    }

    public void setSent_time(String sent_time) {
        this.sent_time = sent_time;
    }

    @Override
    public String toString() {
        // Joins all five fields into one line of the form "type=…, action=…, short_text=…,
        // message=…, sent_time=…"; a field never set prints as null.
        return "type=" + type + ", action=" + action + ", short_text=" + short_text + ", message=" + message + ", sent_time=" + sent_time;
    }
}
