package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * The channel and category lists are loaded and can be shown.
 */
public class OnChannelsAndCategoriesListStateSetsActiveEvent {
}
