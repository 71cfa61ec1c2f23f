/*
 * Profile dialog for a channel user, built through Builder. The constructor fills in the avatar,
 * nickname, level and role from the wrapped channel user. It compares the user with the signed-in
 * uid to decide which actions appear: "start chat" for anyone else, and "kick" only for the owner
 * of a thread whose type is not 0. Each action closes the dialog and then calls the listener, if
 * one is set. Tapping the root only closes the dialog.
 */
package com.zalterix.chat;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zalterix.account.AccountService;
import com.zalterix.amino.R;
import com.zalterix.chat.rtc.ChannelUserWrapper;
import com.zalterix.model.ChatThread;
import com.zalterix.model.User;
import com.zalterix.util.Utils;
import com.zalterix.util.dialog.AlertDialog;
import com.zalterix.widget.NVImageView;

/**
 * A channel user's profile: avatar, name, level and role, with "start chat" for another user and
 * "remove" for the thread's owner; the actions go to the VVProfileClickListener.
 */
public class VVChatUserDialog extends AlertDialog {

    /**
     * Of these methods, the dialog itself calls only onStartChat and onKickUser.
     */
    public interface VVProfileClickListener {
        void onStartChat(User user);

        void onKickUser(User user);

        void onStopPresenting();

        void onRemoveFromPresenter();

        void onRemoveFromChat();
    }

    /**
     * Collects the dialog's inputs; build() passes the Builder itself to the dialog, which keeps
     * it in the public builder field.
     */
    public static class Builder {
        private final Context context;
        private final ChannelUserWrapper user;
        private String threadId;
        private int channelType;
        private ChatThread thread;
        private VVProfileClickListener listener;
        private boolean needVideoFrameWhenFlag;
        private boolean muteVideoWhenBlockUser;

        public Builder(Context context, ChannelUserWrapper user) {
            this.context = context;
            this.user = user;
        }

        /**
         * Not chainable, unlike the other setters. The thread set here decides whether "kick" is
         * shown.
         */
        public void configUserDialog(String threadId, int channelType, ChatThread thread) {
            this.threadId = threadId;
            this.channelType = channelType;
            this.thread = thread;
        }

        public Builder clickListener(VVProfileClickListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Whether a report of the user carries a frame of the user's video.
         */
        public Builder needVideoFrameWhenFlag(boolean need) {
            this.needVideoFrameWhenFlag = need;
            return this;
        }

        /**
         * Whether blocking the user also mutes the user's video.
         */
        public Builder muteVideoWhenBlockUser(boolean mute) {
            this.muteVideoWhenBlockUser = mute;
            return this;
        }

        public VVChatUserDialog build() {
            return new VVChatUserDialog(this);
        }
    }

    /**
     * Public, so callers can read the settings the dialog was built with.
     */
    public final Builder builder;

    private VVChatUserDialog(final Builder b) {
        super(b.context);
        this.builder = b;
        setContentView(R.layout.dialog_vv_chat_user);
        // The user shown is the profile inside the wrapped channel user; it must not be null,
        // since its fields are read right away.
        final User user = b.user.channelUser.userProfile;
        // The signed-in uid, taken from the account service of the NVContext that the dialog's
        // context resolves to.
        String me = ((AccountService) Utils.getNVContext(b.context).getService("account")).getUserId();
        boolean self = Utils.isEqualsNotNull(user.uid, me);
        ((NVImageView) findViewById(R.id.avatar)).setImageUrl(user.icon);
        ((TextView) findViewById(R.id.nickname)).setText(user.nickname());
        ((TextView) findViewById(R.id.user_info)).setText(getContext().getString(R.string.rtc_user_info, user.level,
                getContext().getString(b.user.channelUser.joinRole == 1 ? R.string.rtc_role_presenter : R.string.rtc_role_audience)));
        View chat = findViewById(R.id.start_chat);
        // You cannot start a chat with yourself, so the button is hidden for your own profile.
        chat.setVisibility(self ? View.GONE : View.VISIBLE);
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Without a listener, the tap only closes the dialog.
                if (b.listener != null) b.listener.onStartChat(user);
            }
        });
        View kick = findViewById(R.id.kick);
        // Visible only when the user is someone else, a thread is set, its type is not 0 and its
        // owner uid equals yours. For example, in a thread of type 0 it stays hidden even for the
        // owner.
        kick.setVisibility(!self && b.thread != null && b.thread.type != 0 && Utils.isEqualsNotNull(b.thread.uid(), me)
                ? View.VISIBLE : View.GONE);
        kick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (b.listener != null) b.listener.onKickUser(user);
            }
        });
        // A tap anywhere on the root closes the dialog without calling the listener.
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
