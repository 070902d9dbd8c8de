/*
 * Pairs a user and content text with a time.
 */
package io.almezo.models;

import java.util.Date;

public class Review {
    public User user;
    public String content;
    public Date time;
}
