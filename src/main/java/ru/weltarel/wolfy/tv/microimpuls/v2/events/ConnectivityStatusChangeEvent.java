/*
 * Carries no data; its type alone signals that connectivity changed.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class ConnectivityStatusChangeEvent { }
