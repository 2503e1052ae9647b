/*
 * Holds the chosen channel id for the TV service; the login subscriber has an empty body, so a
 * login result changes nothing here.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

public class ServiceModuleTvProgram extends ServiceModule<ServiceModuleTvProgram.Callback> {

    /**
     * -1 until setCurrentChannelId is called.
     */
    private int currentChannelId = -1;

    public ServiceModuleTvProgram(TvService tvService) {
        super(tvService);
    }

    public int getCurrentChannelId() {
        return currentChannelId;
    }

    @Subscribe
    public void onEvent(OnLoadedLoginEvent event) {
    }


    public void setCurrentChannelId(int currentChannelId) {
        this.currentChannelId = currentChannelId;
    }

    public interface Callback {
    }
}
