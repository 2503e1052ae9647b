package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Asks to show the exit dialog.
 */
public class DisplayExitDialogRequestEvent {
}
