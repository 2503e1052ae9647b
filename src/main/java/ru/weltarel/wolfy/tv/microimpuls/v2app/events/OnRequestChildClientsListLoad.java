/*
 * Event with no data; posting it is the whole request.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnRequestChildClientsListLoad {

    public OnRequestChildClientsListLoad() {
    }
}
