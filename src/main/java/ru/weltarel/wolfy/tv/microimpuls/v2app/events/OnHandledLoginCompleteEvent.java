package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * The login was handled and the next screen started.
 */
public class OnHandledLoginCompleteEvent {
}
