/*
 * Builds one text line for each user of the main signalling channel, read once when the view is
 * created, under a title chosen by the channel type param.
 */
package com.zalterix.chat.video.overlay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.chat.rtc.RtcService;
import com.zalterix.chat.signalling.ChannelUser;
import com.zalterix.chat.signalling.SignallingChannel;

import java.util.ArrayList;

/**
 * Everyone in the channel (param "key_channel_type" names its kind): name, role and the host.
 */
public class ParticipantsListFragment extends NVFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rtc_user_list, container, false);
        // 5, 4 and 3 pick their own titles; any other value uses the voice title.
        int type = getIntParam("key_channel_type");
        ((TextView) v.findViewById(R.id.list_title)).setText(type == 5 ? R.string.rtc_participants_screen_room
                : type == 4 ? R.string.rtc_participants_video : type == 3 ? R.string.rtc_participants_avatar
                : R.string.rtc_participants_voice);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        // No main channel gives an empty list.
        SignallingChannel channel = ((RtcService) getService("rtc")).getMainSigChannel();
        for (ChannelUser u : channel == null ? new ArrayList<ChannelUser>() : channel.userList) {
            // Users without a profile show their channelUid; joinRole 1 shows presenter and every
            // other role audience, so uid 42 with joinRole 2 gives "42 · " followed by the
            // audience string.
            String line = (u.userProfile == null ? String.valueOf(u.channelUid) : u.userProfile.nickname()) + " · "
                    + getString(u.joinRole == 1 ? R.string.rtc_role_presenter : R.string.rtc_role_audience);
            // The host gets a third part.
            adapter.add(u.isHost ? line + " · " + getString(R.string.rtc_role_host) : line);
        }
        ((ListView) v.findViewById(R.id.user_list)).setAdapter(adapter);
        return v;
    }
}
