/*
 * Event holding an ordered map from integer keys to strings for child clients; it starts as null
 * and stays null until setChildClients is called.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import android.support.annotation.Nullable;

import java.util.LinkedHashMap;

public class OnChildClientsListLoadedEvent {

    private LinkedHashMap<Integer, String> childClients = null;

    @Nullable
    public LinkedHashMap<Integer, String> getChildClients() {
        return childClients;
    }

    public void setChildClients(@Nullable LinkedHashMap<Integer, String> childClients) {
        this.childClients = childClients;
    }
}
