package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * Asks to clear the channel tables and load the lists again.
 */
public class RequestInvalidateDatabaseAndReloadChannelsList {
}
