/*
 * Retrofit interface with one synchronous GET returning the parsed channel configuration, resolved
 * against the adapter's base URL.
 */
package cz.drasatia.teletext.api;

import cz.drasatia.teletext.data.ChannelsConfigResponse;

import retrofit.http.GET;

public interface ApiClient {

    @GET("/teletext/v1/channelsconfig.json")
    ChannelsConfigResponse getAllChannels();
}
