/*
 * Mutable event for a received account status: status 0, inactive and expireTime -1 until set, and
 * only the status can be read back.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class AccountStatusReceivedEvent {
    int status = 0;
    boolean accountActive = false;
    long expireTime = -1;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setAccountActive(boolean accountActive) {
        this.accountActive = accountActive;
    }
}
