/*
 * Shows the screen-room service's playlist as a list of titles and lets the host add to it or
 * start an entry. update() clears the adapter and refills it from getPlayList() in list order, so
 * a row's position is also that item's index in the service's list. A tap or an add goes to the
 * service, and an add is followed by update() so the new entry shows. dismiss() removes the
 * fragment with a slide-down animation, both after a host tap and from the close button.
 */
package com.zalterix.chat.screenroom.playlist;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.chat.rtc.RtcService;
import com.zalterix.chat.screenroom.ScreenRoomService;

/**
 * The screening room's playlist over the room. The host adds a video (its link and length) and
 * plays one by tapping it, which closes the list; a viewer only sees the list.
 */
public class PlaylistFragment extends NVFragment {
    private ScreenRoomService screenRoomService;
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screenRoomService = getService("screenRoom");
        // The role is read once when the view is built and captured by the listeners below, so a
        // later role change only shows after the view is rebuilt.
        final boolean host = ((RtcService) getService("rtc")).isScreenRoomHost();
        final View v = inflater.inflate(R.layout.fragment_playlist, container, false);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        ListView list = v.findViewById(R.id.playlist);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (host) {
                    // The position indexes straight into getPlayList(), which holds only while the
                    // adapter was last filled from that same list by update().
                    screenRoomService.playVideo(screenRoomService.getPlayList().get(position));
                    dismiss();
                }
            }
        });
        v.findViewById(R.id.playlist_add_row).setVisibility(host ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.playlist_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText url = v.findViewById(R.id.playlist_url);
                EditText minutes = v.findViewById(R.id.playlist_minutes);
                String link = url.getText().toString().trim();
                // An empty link or an empty minutes field adds nothing and leaves both fields as
                // typed.
                if (TextUtils.isEmpty(link) || TextUtils.isEmpty(minutes.getText())) return;
                // The title is the link's last path segment, so a link whose path ends in
                // /videos/clip.mp4 is titled clip.mp4; a link with no path segment uses the whole
                // link as its title.
                String title = Uri.parse(link).getLastPathSegment();
                // Minutes are turned into milliseconds: 5 entered gives 5 × 60000 = 300000.
                screenRoomService.addToPlayList(new PlayListItem(title == null ? link : title, link,
                        Long.parseLong(minutes.getText().toString()) * 60000));
                url.setText(null);
                minutes.setText(null);
                update();
            }
        });
        v.findViewById(R.id.playlist_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Fills the list once so entries already in the service show when the view opens.
        update();
        return v;
    }

    private void update() {
        adapter.clear();
        for (PlayListItem item : screenRoomService.getPlayList()) adapter.add(item.title);
    }

    public void dismiss() {
        // With no fragment manager (the fragment is not attached), nothing is removed;
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(com.zalterix.lib.R.anim.activity_push_bottom_in, com.zalterix.lib.R.anim.activity_push_bottom_out)
                    .remove(this).commitAllowingStateLoss();
        }
    }
}
