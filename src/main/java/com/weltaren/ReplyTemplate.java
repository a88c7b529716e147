/*
 * Plain mutable holder for one reply message: a key, title, message text and enabled flag, all set
 * by the constructor.
 */
package com.weltaren;

public class ReplyTemplate {
    public String key;
    public String title;
    public String message;
    public boolean enabled;

    public ReplyTemplate(String key, String title, String message, boolean enabled) {
        this.key = key;
        this.title = title;
        this.message = message;
        this.enabled = enabled;
    }

}
