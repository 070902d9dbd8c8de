/*
 * Wraps items only; unlike AssetList, items stays null until assigned.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ConversationList {
    public ArrayList<Conversation> items;
}
