/*
 * A total and an items list that starts out null.
 */
package io.almezo.models;

import java.util.ArrayList;

public class MessageList {
    public int total;
    public ArrayList<Message> items;
}
