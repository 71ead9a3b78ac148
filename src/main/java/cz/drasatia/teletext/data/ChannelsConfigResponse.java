/*
 * Holds a channel configuration revision together with its channel list.
 */
package cz.drasatia.teletext.data;

import java.util.ArrayList;

public class ChannelsConfigResponse {
    public int revision;
    public ArrayList<ChannelDataItem> channels;
}
