package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * The channel rows were updated in place and the lists can be redrawn.
 */
public class OnChannelsListDatabaseEntriesUpdatedEvent {
}
