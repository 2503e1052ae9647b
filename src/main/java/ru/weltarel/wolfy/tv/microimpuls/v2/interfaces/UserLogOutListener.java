/*
 * Single-method callback for the user choosing to log out; marked deprecated.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces;

@Deprecated
public interface UserLogOutListener {
    void onUserSetsLogOut();
}
