package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zalterix.chat.p2a.model.P2ACharacter;
import com.zalterix.chat.signalling.ChannelUser;
import com.zalterix.chat.signalling.SignallingChannel;
import com.zalterix.model.User;
import com.zalterix.util.Callback;
import com.zalterix.util.Utils;
import com.zalterix.video.ui.UserStatusData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the RTC signalling server and the media engine (not rebuilt), in process.
 * The server keeps one channel per thread: its type, its members with their channel uids (given
 * in join order), roles (1 presenter, 2 audience), the screening-room host, mute states, volumes
 * and network quality. It refuses presenters beyond presenterLimit (a presenter join beyond it
 * joins as audience), ends a channel when no presenter is left in it (an audience join where no
 * channel runs is answered as ended), and answers and pushes every
 * event on the main thread, as the socket would. A run adds, removes or promotes other
 * participants, sets statuses, volumes and network quality, force-quits and raises exceptions
 * through the static methods. The engine part keeps what the app set (mic, camera, filter,
 * beauty, avatar character, ringback) and gives plain camera frames.
 */
public class RtcStandIn {
    /**
     * A connected app: what the server pushes to it.
     */
    public interface Client {
        void onChannel(SignallingChannel channel);

        void onUserStatus(String threadId, int channelUid, boolean voiceMuted, boolean videoMuted, int networkQuality);

        /**
         * Every member's status (uid = channel uid), sent to a joiner.
         */
        void onUserStatuses(String threadId, List<UserStatusData> statuses);

        void onVolumes(String threadId, Map<Integer, Integer> volumeByChannelUid);

        void onNetwork(String threadId, int quality);

        void onForceQuit(String threadId, int code);

        void onException(String threadId, int code, String message);

        /**
         * The media session of the channel is ready.
         */
        void onMediaReady(String threadId);
    }

    /**
     * Answer to a join: the channel as the joiner sees it, or the error.
     */
    public interface JoinAnswer {
        void onJoined(SignallingChannel channel);

        void onFailed(int code, String message);
    }

    public static final int ERROR_IN_OTHER_CHANNEL = 1;

    public static int presenterLimit = 7;

    private static class Member {
        User profile;
        int channelUid;
        int role;
        boolean host;
        boolean voiceMuted;
        boolean videoMuted;
        int network;
        int volume;
    }

    private static class Channel {
        String threadId;
        int ndcId;
        int type;
        int nextUid = 1;
        final Map<String, Member> members = new LinkedHashMap<>();
    }

    private static final Map<String, Channel> channels = new HashMap<>();
    private static final Map<String, Client> clients = new HashMap<>();

    // ---- media engine state ----
    public static boolean micMuted;
    public static boolean cameraMuted;
    /**
     * The camera's video is not sent to the others; the local camera still runs.
     */
    public static boolean videoSendMuted;
    public static boolean frontCamera = true;
    public static boolean cameraLandscape;
    public static boolean hostStreamMode;
    public static boolean ringbackPlaying;
    public static String filterName;
    public static float beautySmooth;
    public static float beautyThin;
    public static float beautyEnlargeEye;
    public static P2ACharacter character;

    public static synchronized void connect(String uid, Client client) {
        clients.put(uid, client);
    }

    /**
     * Forgets every channel, client and engine setting.
     */
    public static synchronized void reset() {
        channels.clear();
        clients.clear();
        presenterLimit = 7;
        micMuted = cameraMuted = cameraLandscape = hostStreamMode = ringbackPlaying = false;
        frontCamera = true;
        filterName = null;
        beautySmooth = beautyThin = beautyEnlargeEye = 0;
        character = null;
        videoSendMuted = false;
    }

    // ---- requests from the app ----

    public static void join(final User profile, final int ndcId, final String threadId, final int type, final int role,
                            final JoinAnswer answer) {
        Utils.post(new Runnable() {
            @Override
            public void run() {
                for (Channel c : channels.values()) {
                    if (!c.threadId.equals(threadId) && c.members.containsKey(profile.uid)) {
                        answer.onFailed(ERROR_IN_OTHER_CHANNEL, "Already in the channel of another chat");
                        return;
                    }
                }
                Channel c = channels.get(threadId);
                if (c == null) {
                    c = new Channel();
                    c.threadId = threadId;
                    c.ndcId = ndcId;
                    c.type = type;
                    channels.put(threadId, c);
                }
                if (!c.members.containsKey(profile.uid)) addMember(c, profile, role);
                answer.onJoined(snapshot(c, profile.uid));
                pushChannel(c, profile.uid);
                // A channel ends when no presenter is in it: an audience join where no channel runs
                // is answered as an ended channel (the force quit comes after this answer).
                if (presenters(c) == 0) forceQuit(threadId, 0);
                Client client = clients.get(profile.uid);
                if (client == null) return;
                List<UserStatusData> statuses = new ArrayList<>();
                for (Member m : c.members.values()) {
                    UserStatusData status = new UserStatusData(m.channelUid, null, m.volume);
                    status.voiceMuted = m.voiceMuted;
                    status.videoMuted = m.videoMuted;
                    status.networkQuality = m.network;
                    statuses.add(status);
                }
                client.onUserStatuses(threadId, statuses);
                client.onMediaReady(threadId);
            }
        });
    }

    public static void leave(final String uid, final String threadId, final Callback<Boolean> answer) {
        Utils.post(new Runnable() {
            @Override
            public void run() {
                removeParticipant(threadId, uid);
                if (answer != null) answer.call(true);
            }
        });
    }

    /**
     * Answers true when the member became a presenter, false at the presenter limit.
     */
    public static void requestPresenter(final String uid, final String threadId, final Callback<Boolean> answer) {
        Utils.post(new Runnable() {
            @Override
            public void run() {
                Channel c = channels.get(threadId);
                Member m = c == null ? null : c.members.get(uid);
                boolean ok = m != null && (m.role == 1 || presenters(c) < presenterLimit);
                if (ok && m.role != 1) setRole(threadId, uid, 1);
                answer.call(ok);
            }
        });
    }

    public static void updateStatus(final String uid, final String threadId, final boolean voiceMuted, final boolean videoMuted) {
        Utils.post(new Runnable() {
            @Override
            public void run() {
                setUserStatus(threadId, uid, voiceMuted, videoMuted, -1);
            }
        });
    }

    // ---- what a run does ----

    /**
     * Another participant joins (role 1 presenter, 2 audience); answers its channel uid.
     */
    public static synchronized int addParticipant(String threadId, String uid, String nickname, int role) {
        Channel c = channels.get(threadId);
        if (c == null) throw new IllegalStateException("no channel for " + threadId);
        User u = new User();
        u.uid = uid;
        u.nickname = nickname;
        Member m = addMember(c, u, role);
        pushChannel(c, null);
        return m.channelUid;
    }

    /**
     * The participant leaves. When no presenter is left, the channel ends: the others are
     * force-quit with code 0.
     */
    public static synchronized void removeParticipant(String threadId, String uid) {
        Channel c = channels.get(threadId);
        if (c == null) return;
        Member m = c.members.remove(uid);
        if (m == null) return;
        if (m.host) {
            for (Member o : c.members.values()) {
                if (o.role == 1) {
                    o.host = true;
                    break;
                }
            }
        }
        if (presenters(c) == 0) {
            channels.remove(threadId);
            push(c, null, client -> client.onForceQuit(threadId, 0));
        } else {
            pushChannel(c, null);
        }
    }

    /**
     * Gives the participant a role; a presenter takes the screening room when it has no host.
     */
    public static synchronized void setRole(String threadId, String uid, int role) {
        Channel c = channels.get(threadId);
        Member m = c == null ? null : c.members.get(uid);
        if (m == null) return;
        m.role = role;
        if (role != 1) m.host = false;
        if (role == 1 && c.type == 5 && host(c) == null) m.host = true;
        pushChannel(c, null);
    }

    /**
     * A participant's mute states and network quality (0 good, 1 bad, 2 broken; -1 keeps it).
     */
    public static synchronized void setUserStatus(String threadId, String uid, boolean voiceMuted, boolean videoMuted, int network) {
        Channel c = channels.get(threadId);
        Member m = c == null ? null : c.members.get(uid);
        if (m == null) return;
        m.voiceMuted = voiceMuted;
        m.videoMuted = videoMuted;
        if (network >= 0) m.network = network;
        final int channelUid = m.channelUid, quality = m.network;
        push(c, uid, client -> client.onUserStatus(threadId, channelUid, voiceMuted, videoMuted, quality));
    }

    /**
     * A participant's volume, 0..255; every member gets the channel's volumes.
     */
    public static synchronized void setVolume(String threadId, String uid, int volume) {
        Channel c = channels.get(threadId);
        Member m = c == null ? null : c.members.get(uid);
        if (m == null) return;
        m.volume = volume;
        Map<Integer, Integer> volumes = new HashMap<>();
        for (Member o : c.members.values()) volumes.put(o.channelUid, o.volume);
        push(c, null, client -> client.onVolumes(threadId, volumes));
    }

    /**
     * The connection quality of the channel's clients: 0 good, 1 bad, 2 broken, 3 not stable.
     */
    public static synchronized void setNetworkQuality(String threadId, int quality) {
        Channel c = channels.get(threadId);
        if (c != null) push(c, null, client -> client.onNetwork(threadId, quality));
    }

    /**
     * The server ends the channel with the code (99: the private call limit).
     */
    public static synchronized void forceQuit(String threadId, int code) {
        Channel c = channels.remove(threadId);
        if (c != null) push(c, null, client -> client.onForceQuit(threadId, code));
    }

    public static synchronized void raiseException(String threadId, int code, String message) {
        Channel c = channels.get(threadId);
        if (c != null) push(c, null, client -> client.onException(threadId, code, message));
    }

    // ---- media engine ----

    /**
     * The camera's current frame, a plain picture (no frame while the camera is off).
     */
    public static Bitmap captureFrame() {
        if (cameraMuted) return null;
        Bitmap frame = cameraLandscape ? Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
        frame.eraseColor(frontCamera ? Color.rgb(200, 170, 150) : Color.rgb(90, 120, 90));
        return frame;
    }

    // ---- server internals ----

    private static Member addMember(Channel c, User profile, int role) {
        Member m = new Member();
        m.profile = profile;
        m.channelUid = c.nextUid++;
        m.role = role == 1 && presenters(c) >= presenterLimit ? 2 : role;
        m.host = m.role == 1 && c.type == 5 && host(c) == null;
        c.members.put(profile.uid, m);
        return m;
    }

    private static int presenters(Channel c) {
        int n = 0;
        for (Member m : c.members.values()) if (m.role == 1) n++;
        return n;
    }

    private static Member host(Channel c) {
        for (Member m : c.members.values()) if (m.host) return m;
        return null;
    }

    private static SignallingChannel snapshot(Channel c, String uid) {
        SignallingChannel s = new SignallingChannel();
        s.threadId = c.threadId;
        s.ndcId = c.ndcId;
        s.channelType = c.type;
        List<ChannelUser> users = new ArrayList<>();
        for (Member m : c.members.values()) {
            ChannelUser u = new ChannelUser();
            u.userProfile = m.profile;
            u.channelUid = m.channelUid;
            u.joinRole = m.role;
            u.isHost = m.host;
            users.add(u);
            if (m.profile.uid.equals(uid)) {
                s.channelUid = m.channelUid;
                s.joinRole = m.role;
            }
        }
        s.userList = users;
        return s;
    }

    private interface Push {
        void to(Client client);
    }

    /**
     * Sends to the clients of the channel's members, except the one named, on the main thread.
     */
    private static void push(Channel c, String except, Push push) {
        for (String to : c.members.keySet()) {
            Client client = clients.get(to);
            if (client != null && !to.equals(except)) Utils.post(() -> push.to(client));
        }
    }

    /**
     * Pushes the channel, as each member sees it, to its members' clients except the one named.
     */
    private static void pushChannel(Channel c, String except) {
        for (String to : c.members.keySet()) {
            Client client = clients.get(to);
            if (client == null || to.equals(except)) continue;
            SignallingChannel s = snapshot(c, to);
            Utils.post(() -> client.onChannel(s));
        }
    }
}
