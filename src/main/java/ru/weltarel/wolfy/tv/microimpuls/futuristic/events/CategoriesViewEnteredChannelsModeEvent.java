package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * The categories screen now shows one category's channels.
 */
public class CategoriesViewEnteredChannelsModeEvent {
}
