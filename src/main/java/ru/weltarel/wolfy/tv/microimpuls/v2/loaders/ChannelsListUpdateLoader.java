/*
 * Reuses the legacy channels loader's request parameters and listener delivery, but parses the
 * response with ApiResponseParser.updateChannels instead of parseChannels.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import ru.weltarel.wolfy.tv.microimpuls.model.ApiResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;

/**
 * Загрузчик обновления списка каналов
 */
public class ChannelsListUpdateLoader extends LegacyChannelsListLoader {

    public ChannelsListUpdateLoader(Context context, IChannelsListLoadedListener requestDoneListener) {
        super(context, requestDoneListener);
    }

    /**
     * Overriding this hook alone changes the parsing, since parseResponse calls parseChannelsList;
     * the Boolean still reaches the listener through the inherited deliverResult.
     */
    @Override
    protected Boolean parseChannelsList(Context context, InputStream response) throws IOException {
        return ApiResponseParser.updateChannels(context, response);
    }

    @Override
    protected Object parseResponse(Context context, InputStream inStream) throws IOException {
        return this.parseChannelsList(context, inStream);
    }
}
