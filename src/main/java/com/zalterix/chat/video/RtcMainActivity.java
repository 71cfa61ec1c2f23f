/*
 * Runs the full-screen voice, video, avatar and screening-room call screen for one chat thread,
 * whose id comes from the intent's "id" extra. onCreate gathers the shared services, then either
 * offers to leave another ongoing channel, reports an ended channel, or checks eligibility and
 * login before initRtc builds the views and joins. Once joined, callbacks from rtcService,
 * callScreenService and screenRoomService arrive on this activity and are forwarded to whichever
 * layout currently serves as dataUpdateHandler. Leaving the screen either exits the channel
 * through leaveChannel, or finishes the activity and hands the call to a floating window through
 * finishWithFloatingAndNotification. The static instance reference lets a newly started screen
 * finish the one it replaces.
 */
package com.zalterix.chat.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mmin18.widget.RealtimeBlurView;
import com.zalterix.account.AccountService;
import com.zalterix.app.FragmentWrapperActivity;
import com.zalterix.app.NVActivity;
import com.zalterix.chat.ChatFragment;
import com.zalterix.chat.ThreadResponse;
import com.zalterix.chat.VVChatUserDialog;
import com.zalterix.chat.call.CallScreenService;
import com.zalterix.chat.call.CallStatusChangeListener;
import com.zalterix.chat.invite.ChatInviteFragment;
import com.zalterix.chat.rtc.ChannelUserWrapper;
import com.zalterix.chat.rtc.RtcEligibleHelper;
import com.zalterix.chat.rtc.RtcService;
import com.zalterix.chat.rtc.SignallingExceptionListener;
import com.zalterix.chat.screenroom.SRHostStatusListener;
import com.zalterix.chat.screenroom.SRPermissionActionChangeListener;
import com.zalterix.chat.screenroom.SRRoleChangeListener;
import com.zalterix.chat.screenroom.ScreenRoomService;
import com.zalterix.chat.screenroom.VideoButtonClickListener;
import com.zalterix.chat.screenroom.playlist.PlaylistFragment;
import com.zalterix.chat.screenroom.utils.ScreenRoomHelper;
import com.zalterix.chat.screenroom.widgets.GLVideoView;
import com.zalterix.chat.screenroom.widgets.SRParticipantsListLayout;
import com.zalterix.chat.screenroom.widgets.SRVideoController;
import com.zalterix.chat.screenroom.widgets.ScreenRoomMainLayout;
import com.zalterix.chat.screenroom.widgets.VideoPlayView;
import com.zalterix.chat.screenroom.widgets.VideoWatchOverlayLayout;
import com.zalterix.chat.signalling.ChannelUser;
import com.zalterix.chat.signalling.ProcessKillMonitorService;
import com.zalterix.chat.signalling.SignallingChannel;
import com.zalterix.chat.util.ChatHelper;
import com.zalterix.chat.util.ChatService;
import com.zalterix.chat.video.background.RtcBackgroundHelper;
import com.zalterix.chat.video.layout.RtcBaseLayout;
import com.zalterix.chat.video.layout.RtcDataUpdateHandler;
import com.zalterix.chat.video.layout.SoundWaveView;
import com.zalterix.chat.video.layout.VideoMainContainer;
import com.zalterix.chat.video.layout.VideoMainLayout;
import com.zalterix.chat.video.layout.VideoParticipantLayout;
import com.zalterix.chat.video.layout.VoiceCallingLayout;
import com.zalterix.chat.video.layout.VoiceMainLayout;
import com.zalterix.chat.video.layout.VoiceParticipantLayout;
import com.zalterix.chat.video.overlay.AudienceLayout;
import com.zalterix.chat.video.overlay.ChannelInviteMemberListFragment;
import com.zalterix.chat.video.overlay.NotifyShotCaptureListener;
import com.zalterix.chat.video.overlay.ParticipantsListFragment;
import com.zalterix.chat.video.overlay.PropConfigVisibilityChangeListener;
import com.zalterix.chat.video.overlay.VideoOverLayTabFragment;
import com.zalterix.chat.video.overlay.entry.OverlayFunctionHintView;
import com.zalterix.chat.video.view.VoiceCallHelper;
import com.zalterix.config.ConfigService;
import com.zalterix.lib.R;
import com.zalterix.livelayer.LiveLayerService;
import com.zalterix.model.ChatMessage;
import com.zalterix.model.ChatThread;
import com.zalterix.model.NVObject;
import com.zalterix.model.User;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.notification.Notification;
import com.zalterix.notification.NotificationListener;
import com.zalterix.share.ShareViewHelper;
import com.zalterix.theme.ThemePackService;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.LiveLayerUtils;
import com.zalterix.util.Log;
import com.zalterix.util.NVToast;
import com.zalterix.util.RequestOrientationListener;
import com.zalterix.util.ScreenRotateHelper;
import com.zalterix.util.StatisticHelper;
import com.zalterix.util.ToolTipHelper;
import com.zalterix.util.Utils;
import com.zalterix.util.ViewUtils;
import com.zalterix.util.dialog.ActionSheetDialog;
import com.zalterix.util.dialog.AlertDialog;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;
import com.zalterix.util.image.Screenshot;
import com.zalterix.util.statistics.StatisticsEventBuilder;
import com.zalterix.util.statistics.StatisticsService;
import com.zalterix.util.ws.WsException;
import com.zalterix.video.model.ChannelActionCallback;
import com.zalterix.video.model.ChannelActionError;
import com.zalterix.video.model.ChannelActionResult;
import com.zalterix.video.ui.UserStatusData;
import com.zalterix.video.ui.floating.FloatingPermissionUtils;
import com.zalterix.widget.NVImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Acts as the listener for call status, signalling errors, screen-room role, host and permission
 * changes, notifications and orientation requests. It registers itself with each service and
 * unregisters in onDestroy, so every callback must tolerate arriving while the activity is
 * finishing.
 */
public class RtcMainActivity extends NVActivity implements CallStatusChangeListener, SignallingExceptionListener, SRHostStatusListener, SRPermissionActionChangeListener, SRRoleChangeListener, VideoButtonClickListener, ChannelAutoEndingListener,
        ChannelChangeListener, NotifyShotCaptureListener, PropConfigVisibilityChangeListener, NotificationListener, RequestOrientationListener {


    private RtcService rtcService;


    /**
     * Participant grid for voice channels (channelType 1); configRtcDataHandleView makes it the
     * dataUpdateHandler for that type.
     */
    private VoiceParticipantLayout audioLayout;
    /**
     * Participant grid for avatar and video channels (channelType 3 or 4), and the
     * dataUpdateHandler for those types.
     */
    private VideoParticipantLayout videoLayout;
    /**
     * Intent read from the KEY_PENDING_INTENT extra in onCreate; onResume starts it at most once
     * and then clears it.
     */
    private Intent pendingIntent;
    public Handler handler;

    private AlertDialog presenterNotExistedDialog;
    private AlertDialog privateCallLimitDialog;
    AlertDialog retryPrivateCallDialog;

    private Button btnAdd;
    private Button btnRemove;
    /**
     * Layout that currently receives user-list, status and volume updates. configRtcDataHandleView
     * reassigns it whenever channelType changes, and it stays null until the first assignment.
     */
    private RtcDataUpdateHandler dataUpdateHandler;

    private View audioContainer;
    private View videoContainer;
    private View landingContainer;
    private ScreenRoomMainLayout screenRoomContainer;
    private VideoMainContainer videoParticipantContainer;

    private View networkContainer;
    private TextView tvNetworkStatus;
    private View networkClose;
    private AccountService account;
    public AccountService accountService;

    /**
     * Set when the network quality callback reports 2 and cleared on 3; while set, the toasts for
     * lower quality are suppressed so only the banner shows.
     */
    private boolean isConnectionLost;
    /**
     * Video mute state saved by onPropConfigShow so onPropConfigDismiss can restore it after the
     * prop panel closes.
     */
    private boolean preStatusMuted;

    /**
     * Action names passed to the live layer service by onUserRoleChanged; onCreate adds "Chatting"
     * once.
     */
    public final List<String> actions = new ArrayList<String>();
    public final HashMap<String, Object> params = new HashMap<String, Object>();
    public String liveLayerTarget;
    private ConfigService configService;
    private int ndcId;

    private SharedPreferences sharedPreferences;
    private RtcEligibleHelper rtcEligibleHelper;
    /**
     * Whether leaving the screen may turn the call into a floating window. It starts from the
     * KEY_FORCE_FLOATING_WINDOW extra and is switched off while child screens opened for a result
     * are in front.
     */
    boolean allowFloatingWindow = true;
    private FloatingPermissionUtils floatingPermissionUtils;
    public static final String KEY_CHANNEL_TYPE = "channel_type";
    public static final String KEY_FORCE_PRESENTER = "forcePresenter";
    public static final String KEY_FORCE_FLOATING_WINDOW = "forceDisableFloatingWindow";


    private SoundWaveView soundWaveView;
    private CallScreenService callScreenService;
    /**
     * Set on the first status change that has a main channel; it keeps the start statistic to one
     * per activity and lets leaveChannel log the leave statistic.
     */
    private boolean statStarted;

    private ScreenRoomHelper screenRoomHelper;
    private ChatThread chatThread;
    private ScreenRoomService screenRoomService;

    private OverlayFunctionHintView functionHintView;
    public Button btnFullscreen;
    private static final String TAG = "RtcMainActivity";

    private View btnClose;
    private View btnMini;
    private View inviteView;
    public View topButtons;
    /**
     * Role last reported through onScreenRoomRoleChange for a screening room.
     */
    boolean isScreenRoomHost;

    private View btnCancelPrivateCall;
    private SRVideoController videoController;
    /**
     * True when the user joins as audience (joinRole 2) rather than presenter; configChannelParams
     * computes it.
     */
    private boolean isPreview;

    public boolean hasBeautyShown;
    public ToolTipHelper toolTipHelper;
    private final String VIDEO_FRAGMENT_TAG = "videoOverlay";
    private VideoOverLayTabFragment videoOverLayTabFragment;

    /**
     * Points at the activity that last completed initRtc. A new instance finishes the previous one
     * and cancels its pending floating window, and onDestroy clears the field only when it still
     * refers to itself.
     */
    public static WeakReference<RtcMainActivity> instance;
    private static final String PLAYLIST_FRAGMENT_TAG = "playlist";

    /**
     * Page of the overlay pager, updated only in screening rooms. Page 1 is the one on which the
     * landscape participant column stays visible.
     */
    int pagerPosition = 1;
    private int cellCount = 0;

    /**
     * Set while the overlay permission screen is open so that a community pause broadcast does not
     * finish the activity into a floating window.
     */
    boolean isRequestingPermission = false;
    boolean mediaPickRequestingResult = false;
    /**
     * Makes the invite tooltip hide request fire only once, the first time the channel holds more
     * than one user.
     */
    boolean inviteToolTipHiddenSent = false;

    private VoiceMainLayout voiceMainLayout;
    private VoiceCallingLayout callingLayout;
    private VideoMainLayout videoMainLayout;
    private VoiceCallingLayout videoCallLayout;
    private VoiceCallHelper voiceCallHelper;
    ScreenRotateHelper screenRotateHelper;
    boolean mLandScape;


    /**
     * Request code for the invite member list; tryToShowMinWindow also uses it for the overlay
     * permission screen, so both results arrive in the same onActivityResult branch.
     */
    static final int INVITE = 0x66;
    static final int PARTICIPANT = 0x67;

    public static final String KEY_IS_RELAUNCH = "relaunch";
    private final int VIEW_PROFILE_CODE = 0x65;
    public static final String KEY_PREVIEW_MODE = "preview";
    public static final String KEY_PRE_HINT_SHOWED = "vvFunctionHintShowed";
    public static final String KEY_PENDING_INTENT = "vvCallPendingIntent";
    /**
     * Handles both registered local broadcasts. A community pause matching the current community
     * floats the call, and an account change that leaves no account exits the channel.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_community_pause".equals(intent.getAction())) {
                if (isFinishing()) {
                    return;
                }
                ConfigService config = getService("config");
                int cid = config.getCommunityId();
                // A pause for another community is ignored; an intent without "cid" yields -1 and
                // is treated the same way.
                if (intent.getIntExtra("cid", -1) != cid) {
                    return;
                }
                // The call is not floated while the overlay permission screen or a media picker is
                // expected to return, nor when floating is switched off.
                if (!isRequestingPermission
                        && !mediaPickRequestingResult
                        && allowFloatingWindow) {
                    finishWithFloatingAndNotification();
                }
            } else if ("com.zalterix.action.ACCOUNT_CHANGED".equals(intent.getAction())) {
                if (!account.hasAccount()) {
                    leaveChannel(null);
                }
            }
        }
    };
    /**
     * Actions offered by the user profile dialog. Only starting a chat and kicking do anything;
     * the three presenter and removal hooks are empty.
     */
    VVChatUserDialog.VVProfileClickListener vvProfileClickListener = new VVChatUserDialog.VVProfileClickListener() {


        @Override
        public void onStartChat(User user) {
            // With an account, the uid goes to the headless ChatInviteFragment added by initRtc.
            // Without one, a "chat" intent carrying the uid is passed to the login flow.
            AccountService accountService = getService("account");
            if (accountService.hasAccount()) {
                ChatInviteFragment f = (ChatInviteFragment) getSupportFragmentManager().findFragmentByTag("chatInvite");
                if (f != null) {
                    f.startChat(user.uid());
                }
            } else {
                Intent intent = new Intent("chat");
                intent.putExtra("uid", user.uid());
                ensureLogin(intent);
            }
        }


        @Override
        public void onKickUser(User user) {
            // A new KickUserHelper is built for each kick with the thread held at that moment.
            KickUserHelper kickUserHelper = new KickUserHelper(RtcMainActivity.this, chatThread);
            kickUserHelper.showKickDialog(user);
        }

        @Override
        public void onStopPresenting() {

        }

        @Override
        public void onRemoveFromPresenter() {

        }

        @Override
        public void onRemoveFromChat() {

        }
    };
    /**
     * Opens the profile dialog for a tapped tile, but only when the wrapper carries a user
     * profile; tiles without a profile ignore taps.
     */
    RtcBaseLayout.UserClickedListener userClickedListener = new RtcBaseLayout.UserClickedListener() {
        @Override
        public void onUserClicked(final ChannelUserWrapper user, final String threadId) {
            User u = user.channelUser == null ? null : user.channelUser.userProfile;

            if (u != null) {
                VVChatUserDialog.Builder builder = new VVChatUserDialog.Builder(RtcMainActivity.this, user);
                builder.configUserDialog(getStringParam("id"), channelType, getThread());
                builder.clickListener(vvProfileClickListener)
                        .needVideoFrameWhenFlag(channelType != 5 ? true : screenRoomService.getPermissionAction() == 3);
                VVChatUserDialog dlg = builder.build();
                dlg.show();
            }

        }
    };

    /**
     * Listeners are notified when checkThreadInfoStatus fetches the thread; registering the same
     * listener twice notifies it twice.
     */
    public void registerOnThreadChangedListener(OnThreadChangedListener listener) {
        onThreadChangedListener.add(listener);
    }

    public void unregisterOnThreadChangedListener(OnThreadChangedListener listener) {
        onThreadChangedListener.remove(listener);
    }

    public interface OnThreadChangedListener {
        public void onThreadChanged();
    }

    /**
     * The order of steps matters: services and listeners are set up before setContentView, and the
     * channel checks come after it, because the dialogs and initRtc need the layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        actions.add("Chatting");
        screenRotateHelper = new ScreenRotateHelper(this, this);
        accountService = getService("account");
        handler = new Handler();
        toolTipHelper = new ToolTipHelper();
        configService = getService("config");
        account = getService("account");
        rtcService = getService("rtc");

        callScreenService = getService("callScreen");
        // Parses the thread from the intent's "thread" JSON; if the extra is missing, chatThread
        // starts null until sendGetThreadRequest or a notification supplies it.
        chatThread = JacksonUtils.readAs(getStringParam("thread"), ChatThread.class);
        screenRoomService = getService("screenRoom");
        screenRoomHelper = new ScreenRoomHelper(this);
        screenRoomService.addSRPermissionListener(this);
        screenRoomService.addSRHostStatusListener(this);
        rtcService.setMainChannelChatThread(this.chatThread);
        voiceCallHelper = new VoiceCallHelper(getContext());


        // A relaunched screen keeps the thread and permission state the services already hold;
        // only a fresh launch resets them and fetches the thread again.
        if (!getBooleanParam(KEY_IS_RELAUNCH)) {
            screenRoomService.setMainChannelChatThread(getThread(), screenRoomHelper.getDefaultScreenRoomPermission());
            sendGetThreadRequest();
        }

        this.ndcId = configService.getCommunityId();
        this.floatingPermissionUtils = new FloatingPermissionUtils(this);
        this.rtcEligibleHelper = new RtcEligibleHelper(this);
        this.sharedPreferences = getService("prefs");
        registerLocalReceiver(receiver, new IntentFilter("action_community_pause"));
        registerLocalReceiver(receiver, new IntentFilter("com.zalterix.action.ACCOUNT_CHANGED"));
        this.rtcService.addChannelAutoEndingListener(this);
        setContentView(com.zalterix.amino.R.layout.activity_rtc);
        // The force flag in the intent wins over the default of true; setAllowFloatingWindow later
        // keeps it from being switched back on.
        this.allowFloatingWindow = !getBooleanParam(KEY_FORCE_FLOATING_WINDOW);

        pendingIntent = getIntent().getParcelableExtra(KEY_PENDING_INTENT);

        // Another thread's channel still active: the user is asked whether to leave it first. A
        // dead channel has already been exited inside isDeadChannel, so only the ended message is
        // left to show.
        if (hasAnotherOngoingChannel()) {
            showSwitchChannelDialog();
        } else if (isDeadChannel()) {
            showPresenterNotExistedDialog();
        } else {
            // When not eligible, eligibleClickListener leaves the channel and finishes.
            if (this.rtcEligibleHelper.checkEligible(this.eligibleClickListener)) {
                // Eligible users continue. A signed-in user joins at once; otherwise a
                // "joinChannel" login is started and onLoginResult resumes with
                // checkThreadInfoStatus and initRtc.
                this.rtcService.channelShowingMode = 0;
                if (this.account.hasAccount()) {
                    checkThreadInfoStatus();
                    initRtc();
                } else {
                    this.ensureLogin(new Intent("joinChannel"));
                }
                rtcService.setIsChannelCreator(getBooleanParam("creator"));
                // ProcessKillMonitorService is started only once eligibility passes, never for the
                // switch or ended-channel paths.
                Intent intent = new Intent(RtcMainActivity.this, ProcessKillMonitorService.class);
                startService(intent);

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pending intent is cleared whether or not it was launched, so a later resume never
        // starts it again.
        if (pendingIntent != null) {
            if (getBooleanParam(KEY_IS_RELAUNCH)) {
                // Uses the later of the device clock and ApiService.timestamp(), so a device clock
                // running behind the server cannot keep an expired intent alive.
                long localTime = System.currentTimeMillis() < ApiService.timestamp() ? ApiService.timestamp() : System.currentTimeMillis();
                long expireTime = pendingIntent.getLongExtra("expireTime", 0) ;  //秒
                // expireTime is multiplied by 1000 before it is compared with the millisecond
                // clock. For example, if expireTime*1000 is 5000 ms earlier than localTime, the
                // intent is dropped; 0 means it never expires. A failure to start it is ignored.
                if(expireTime == 0 || expireTime * 1000 >= localTime) {
                    try {
                        startActivity(pendingIntent);
                    } catch (Exception e) {
                    }
                }
            }
            pendingIntent = null;
        }
        // Only screening rooms follow device rotation, so the rotate helper is started for type 5
        // and stopped again in onPause.
        if (channelType == 5) {
            screenRotateHelper.start();
        }
        if (rtcService.getRtcManager() != null) {
            // Filter parameters are restored through Utils.post, after the resume pass has
            // finished, and only when an RTC manager exists.
            Utils.post(new Runnable() {
                @Override
                public void run() {
                    rtcService.getRtcManager().resumeFuFilterParams();
                }
            });

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen while overlays are permitted turns the call into a floating window.
        // This does not happen when the activity is already finishing, a media pick result is
        // pending, or floating is disabled by the intent, forceSetAllowFloatingWindow or setAllowFloatingWindow.
        if (!isFinishing()
                && this.floatingPermissionUtils != null
                && this.floatingPermissionUtils.canDrawOverlays()
                && !mediaPickRequestingResult
                && allowFloatingWindow) {
            finishWithFloatingAndNotification();
        }
        screenRotateHelper.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only when it still points here, so a newer screen that has
        // replaced this one stays registered.
        if (instance != null && instance.get() == this) {
            instance = null;
        }

        if (handler != null) {
            // Drops the pending tooltip runnables posted on this activity's handler. The
            // floating-window runnable runs on Utils' handler and is not affected.
            handler.removeCallbacksAndMessages(null);
        }
        unregisterLocalReceiver(receiver);
        super.onDestroy();
        if (rtcService != null) {
            // Listeners are unregistered by the thread id from the intent, the same key that
            // tryToJoinChannel registered them with.
            rtcService.unRegisterChannelChangeListener(getStringParam("id"), this);
            rtcService.removeSRRoleChangeListener(this);
            rtcService.removeChannelAutoEndingListener(this);
            rtcService.unRegisterRtcExceptionListener(getStringParam("id"), this);
        }
        callScreenService.unregisterStatusChangeListener(this);


        screenRoomService.removeSRPermissionListener(this);
        screenRoomService.removeSRHostStatusListener(this);
        // The overlay layout is looked up again after super.onDestroy to remove the playlist and
        // loading listeners that initViews added.
        VideoWatchOverlayLayout videoWatchOverlayLayout = findViewById(com.zalterix.amino.R.id.viewer_overlay_layout);
        screenRoomService.removePlayListChangeListener(videoWatchOverlayLayout);
        screenRoomService.removeSRHostLoadingListener(videoWatchOverlayLayout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only screening rooms change layout on rotation. In landscape the tooltip and viewer
        // invite areas are hidden and the player fills its parent; in portrait the player uses the
        // fixed video_player_height.
        if (channelType == 5) {
            mLandScape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            View toolTipContainer = getToolTipContainer();
            if (toolTipContainer != null) {
                toolTipContainer.setVisibility(mLandScape ? View.GONE : View.VISIBLE);
            }
            View viewerInviteLayout = findViewById(com.zalterix.amino.R.id.viewer_invite_layout);
            if (viewerInviteLayout != null) {
                viewerInviteLayout.setVisibility(mLandScape ? View.GONE : View.VISIBLE);
            }
            View videoPlayContainer = findViewById(com.zalterix.amino.R.id.video_player_view);
            if (videoPlayContainer != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoPlayContainer.getLayoutParams();
                layoutParams.height = mLandScape ? FrameLayout.LayoutParams.MATCH_PARENT : getContext().getResources().getDimensionPixelSize(com.zalterix.amino.R.dimen.video_player_height);
                videoPlayContainer.requestLayout();
            }
            SRVideoController viewerController = findViewById(com.zalterix.amino.R.id.viewer_video_controller);
            viewerController.setLandScape(mLandScape);
            screenRoomContainer.setLandscape(mLandScape);
            rtcService.setCameraLandScape(mLandScape);
            // Rotation can change whether the participant column should show, so it is
            // recalculated after the landscape flag is stored.
            updateSRParticipantsVisibility();
        }

    }

    /**
     * While true, onPause and the community pause broadcast do not float the call, so a pending
     * picker result can still return to this activity.
     */
    public void setMediaPickRequestingResult(boolean mediaPickRequestingResult) {
        this.mediaPickRequestingResult = mediaPickRequestingResult;
    }
    public void setAllowFloatingWindow(boolean allowFloatingWindow) {
        // A screen whose intent switched floating off stays off; only forceSetAllowFloatingWindow overrides it.
        this.allowFloatingWindow = allowFloatingWindow && !getBooleanParam(KEY_FORCE_FLOATING_WINDOW);
    }
    /**
     * Sets the flag as given, ignoring the intent's force-disable extra.
     */
    public void forceSetAllowFloatingWindow(boolean allowFloatingWindow) {
        this.allowFloatingWindow = allowFloatingWindow;
    }

    @Override
    public void onNotification(Notification notification) {
        // Reacts only to "update" or "edit" notifications for this thread whose payload is a
        // ChatThread; every other notification is ignored.
        if (Utils.isEquals(getThreadId(), notification.id)) {
            if ("update".equals(notification.action) || "edit".equals(notification.action)) {
                if (notification.obj instanceof ChatThread) {
                    setChatThread((ChatThread) notification.obj);
                }
            }
        }
    }

    @Override
    public void onChannelNeedEnd() {

    }

    private void updateCallingLayout(SignallingChannel signallingChannel, int curStatus) {
        updateCallingLayout(signallingChannel, curStatus, false);
    }

    /**
     * A private-call launcher sees the calling UI, while everyone else gets the in-call layout
     * with no target and status 2. The channel counts as full when it holds exactly two users or
     * the service says it was full before; for example, two users and no call-screen thread force
     * status 2.
     */
    private void updateCallingLayout(SignallingChannel signallingChannel, int curStatus, boolean withAnimation) {
        if (isPrivateCallLauncher()) {
            boolean isChannelFull = (signallingChannel != null && signallingChannel.userList.size() == 2) || (rtcService != null && rtcService.isPrivateMainChannelFullBefore());
            if ((callScreenService == null || TextUtils.isEmpty(callScreenService.getThreadId())) && isChannelFull) {
                curStatus = 2;
            } else if (callScreenService != null && !isChannelFull && signallingChannel != null) {
                // While the call still waits for the other side, the call screen is bound to this
                // channel's community and thread.
                callScreenService.configCallScreenService(signallingChannel.ndcId, signallingChannel.threadId);
            }
            ChatHelper chatHelper = new ChatHelper(this);
            User target = chatHelper.getPrivateChatTargetUser(getThread());

            if (videoOverLayTabFragment != null) {
                // Pager scrolling is disabled while the status is 1 and enabled again for any
                // other status.
                videoOverLayTabFragment.setDisableScrollable(curStatus == 1);
            }
            if (isVoiceType()) {
                voiceMainLayout.updateViews(isPrivateCallLauncher(), target, curStatus, withAnimation);
            } else if (isVideoType()) {
                videoMainLayout.updateViews(isPrivateCallLauncher(), target, curStatus, withAnimation);
            }
            // A relaunched launcher that comes back with status 8 gets the retry dialog
            // immediately.
            if(curStatus == 8 && getBooleanParam(KEY_IS_RELAUNCH)) {
                showRetryPrivateCall();
            }

        } else {
            if (this.isVoiceType()) {
                voiceMainLayout.updateViews(false, null, 2);
            } else if (isVideoType()) {
                videoMainLayout.updateViews(false, null, 2);
            }
        }
        boolean hide = rtcService.isPrivateMainChannelFullBefore() || curStatus == 2;     //如果曾经进入过audioChannel,则不显示
        btnCancelPrivateCall.setVisibility(isPrivateCallLauncher() && !hide ? View.VISIBLE : View.GONE);
    }

    /**
     * Ignored once finishing. Here fullness counts presenters rather than all users, or uses the
     * service's earlier-full flag; once the channel has been full, statuses 7, 8 and 10 no longer
     * end the call.
     */
    @Override
    public void onCallStatusChanged(int newStatus) {
        if (isFinishing() || rtcService == null) {
            return;
        }
        boolean isChannelFull = (rtcService.getMainSigChannel() != null && voiceCallHelper.getPresenterCount(rtcService.getMainSigChannel().userList) == 2) || rtcService.isPrivateMainChannelFullBefore();
        if (isVoiceType()) {
            if (callingLayout != null) {
                callingLayout.updateStatus(newStatus);
            }
        } else if (isVideoType()) {
            if (videoCallLayout != null) {
                videoCallLayout.updateStatus(newStatus);
            }
        }

        // Status 2 redraws the calling layout with animation and closes any retry dialog that is
        // still open.
        if (newStatus == 2) {
            updateCallingLayout(rtcService.getMainSigChannel(), newStatus, true);
            if (retryPrivateCallDialog != null && retryPrivateCallDialog.isShowing()) {
                retryPrivateCallDialog.dismiss();
            }
        } else if (newStatus == 8 && !isChannelFull) {
            // The message type follows the call's channel type: 1 gives 52, 3 gives 58, 4 gives
            // 55, and any other type keeps the default of 52. The retry dialog then leaves the
            // channel without finishing.
            int messageType = 52;
            switch (getCallChannelType()) {
                case 1:
                    messageType = 52;
                    break;
                case 3:
                    messageType = 58;
                    break;
                case 4:
                    messageType = 55;
                    break;
            }
            sendCallScreenMessage(messageType);
             showRetryPrivateCall();
        } else if (newStatus == 7 && !isChannelFull) {
            // Statuses 7 and 10 leave the channel but keep the screen for 1500 ms before
            // finishing; for 7 the cancel button is made unclickable so it cannot send a second
            // cancel in that gap.
            if (btnCancelPrivateCall != null) {
                btnCancelPrivateCall.setClickable(false);
            }
            leaveChannel(null, false);
            Utils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            }, 1500);
        } else if (newStatus == 10 && !isChannelFull) {
            leaveChannel(null, false);
            Utils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            }, 1500);
        }
    }

    /**
     * Exits the channel without finishing, then shows a non-cancelable dialog, reusing one only if
     * it is already on screen. Cancel ends the call without another message, since a message was
     * usually sent already. Retry calls tryToJoinChannel, which joins again only when the screen
     * was not relaunched.
     */
    private void showRetryPrivateCall() {
        leaveChannel(null, false);
        if (retryPrivateCallDialog == null || !retryPrivateCallDialog.isShowing()) {
            retryPrivateCallDialog = new AlertDialog(getContext());
            retryPrivateCallDialog.setContentView(com.zalterix.amino.R.layout.dialog_call_retry);
            retryPrivateCallDialog.findViewById(com.zalterix.amino.R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryPrivateCallDialog.dismiss();
                    cancelPrivateCall(false);
                }
            });
            retryPrivateCallDialog.setCancelable(false);
            retryPrivateCallDialog.findViewById(com.zalterix.amino.R.id.retry).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryPrivateCallDialog.dismiss();
                    tryToJoinChannel();
                }
            });
            retryPrivateCallDialog.show();
        }
    }

    @Override
    public void onScreenRoomRoleChange(boolean isHost) {
        this.isScreenRoomHost = isHost;
        if (this.screenRoomContainer != null) {
            this.screenRoomContainer.setupRoomRole(isHost ? 1 : 0);
        }
        if (videoOverLayTabFragment != null) {
            SRVideoController controller = findViewById(isHost ? com.zalterix.amino.R.id.video_controller : com.zalterix.amino.R.id.viewer_video_controller);
            videoOverLayTabFragment.setScrollCheckListener(controller);
        }
        if (!isHost) {
            SRVideoController controller = findViewById(com.zalterix.amino.R.id.viewer_video_controller);
            controller.showAndAutoHide();
        } else if (!getBooleanParam(KEY_IS_RELAUNCH)) {
            openPlaylist();
        }
        SignallingChannel signallingChannel = rtcService.getMainSigChannel();
        updateParticipantLayout(signallingChannel);
    }

    @Override
    public void openPlaylist() {
        // The tag lookup keeps a second playlist from being stacked. commitAllowingStateLoss lets
        // the fragment be added even after the state has been saved.
        if (!isDestroyed() && !isFinishing()) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag(PLAYLIST_FRAGMENT_TAG);
            if (f != null) {
                return;
            }
            f = new PlaylistFragment();
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.activity_push_bottom_in, R.anim.activity_push_bottom_out)
                    .add(com.zalterix.amino.R.id.screen_room_playlist_entry, f, PLAYLIST_FRAGMENT_TAG).commitAllowingStateLoss();
        }
    }


    @Override
    public void requestOrientation(int requestedOrientation) {
        // Rotation requests from the helper are applied only in screening rooms; other channel
        // types keep their orientation.
        if (channelType == 5) {
            this.setRequestedOrientation(requestedOrientation);
        }
    }

    @Override
    public void mini() {
        tryToShowMinWindow("Navbar");
    }

    @Override
    public void close() {
        // When the call status is 1, a cancel message is sent and the status set to 3 before the
        // leave confirmation, even if the user then declines to leave.
        if (callScreenService != null) {
            if (callScreenService.getCurStatus() == 1) {
                sendCancelMessage();
                callScreenService.updateStatus(3);
            }
        }
        leaveChannelWithConfirm("Navbar");
    }

    @Override
    public void onThreadActionChanged(int curAction) {
        if (!isFinishing()) {
            updateScreenRoomAction();
        }
    }

    private void updateScreenRoomAction() {
        if (this.screenRoomContainer != null) {
            this.screenRoomContainer.setupRoomPermission(this.screenRoomService.getPermissionAction());
        }
    }

    @Override
    public void onHostMutedChanged(boolean mute) {
        if (this.screenRoomContainer != null) {
            this.screenRoomContainer.updateHostMuteStatus(mute);
        }
    }

    @Override
    public void onHostMicIndicatorLevelChanged(float level) {
        // The level is clamped to 0..1 and scaled to 0..256 before being mapped to a volume step.
        // For example, 0.5 gives 128, and 1.3 is clamped to 1 and gives 256. Nothing is updated
        // while the host is muted.
        if (!this.screenRoomService.isSrHostMuted()) {
            if (level > 1) {
                level = 1;
            }
            if (level < 0) {
                level = 0;
            }
            final int curVolume = (int) (256 * level);
            if (this.screenRoomContainer != null) {
                this.screenRoomContainer.updateHostVolumeLevel(UserStatusData.getVolumeLevel(curVolume));
            }
        }
    }

    @Override
    public void onHostVideoProgress(float v) {
        SRVideoController controller = findViewById(com.zalterix.amino.R.id.video_controller);
        VideoPlayView videoPlayView = findViewById(com.zalterix.amino.R.id.video_player_view);
        // The progress, play state and buffering state are applied only when both the host
        // controller and the player view exist.
        if (controller != null && videoPlayView != null) {
            controller.setProgress(v);
            controller.setPlaying(screenRoomService.isPlaying());
            videoPlayView.onBuffering(screenRoomService.isBuffering());
        }

    }


    @Override
    public void notifyShotCapture(TakeShotCaptureListener takeShotCaptureListener) {
        // The listener is always answered: with null when there is no service or no local
        // renderer, or else by the renderer itself.
        if (rtcService == null) {

            takeShotCaptureListener.onShotCaptureReady(null);
        } else {

            RtcChatManager chatManager = rtcService.getRtcManager();
            CameraRenderer cameraRenderer = chatManager.getLocalUserSurfaceView();
            if (cameraRenderer == null) {
                takeShotCaptureListener.onShotCaptureReady(null);

            } else {
                cameraRenderer.notifyShotCapture(takeShotCaptureListener);
            }
        }
    }

    @Override
    public void onRtcException(int rtcExceptionCode, WsException wsException) {
        // Only exception code 106 is handled. It shows the server's message in a dialog that
        // cannot be cancelled, and "got it" leaves the channel and finishes.
        if(rtcExceptionCode == 106) {
            final AlertDialog dlg = new AlertDialog(getContext());
            dlg.setContentView(com.zalterix.amino.R.layout.dialog_rtc_exception);
            ((TextView)dlg.findViewById(com.zalterix.amino.R.id.content)).setText(wsException.message);
            dlg.findViewById(com.zalterix.amino.R.id.got_it).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveChannel(null);
                }
            });
            dlg.setCancelable(false);
            dlg.show();
        }
    }

    @Override
    public void onPropConfigShow() {
        ChannelUserWrapper localUser = rtcService.getMainChannelLocalUserWrapper();
        // The current mute state must be saved before video is muted, otherwise dismissing the
        // panel would restore the muted state; a missing local user counts as unmuted.
        preStatusMuted = localUser != null && localUser.userStatus != null ? localUser.userStatus.isVideoMuted() : false;
        rtcService.muteVideoWithoutChangeStatus(true);
        // For avatar and video channels the top buttons fade out, face detection is hidden and
        // pager scrolling is locked while the prop panel is open.
        if (channelType == 3 || channelType == 4) {
            View topLayout = findViewById(com.zalterix.amino.R.id.top_buttons);
            ViewUtils.fadeHide(topLayout);
            if (videoLayout != null) {
                videoLayout.setHideFaceDetectView(true);
            }
            if(videoOverLayTabFragment != null) {
                videoOverLayTabFragment.setDisableScrollable(true);
            }
        }

    }


    /**
     * Maps a channel type to the label used in statistics. Types other than 1, 3, 4 and 5 give
     * null, and callers skip the start event in that case.
     */
    public static String statChannelType(int type) {
        return (type == 1) ? "Voice"
                : ((type == 4) ? "Video"
                : (type == 3) ? "Avatar"
                : (type == 5) ? "Screening Room"
                : null);
    }

    @Override
    public void onPropConfigDismiss() {
        // Restores the mute state saved in onPropConfigShow, then reverses the avatar and video
        // view changes.
        rtcService.muteVideoWithoutChangeStatus(preStatusMuted);
        if (channelType == 3 || channelType == 4) {
            View topLayout = findViewById(com.zalterix.amino.R.id.top_buttons);
            ViewUtils.fadeShow(topLayout);
            if (videoLayout != null) {
                videoLayout.setHideFaceDetectView(false);
            }
            if(videoOverLayTabFragment != null) {
                videoOverLayTabFragment.setDisableScrollable(false);
            }
        }

    }

    private void checkThreadInfoStatus() {
        // Fetches the thread only when the intent has an id but no "thread" JSON. The response is
        // written back into the intent, so later getStringParam("thread") calls see it; the
        // chatThread field is left unchanged.
        if (getStringParam("thread") == null && !TextUtils.isEmpty(getStringParam("id"))) {
            ApiService api = getService("api");
            ApiRequest req = ApiRequest.builder().chatServer().path("/chat/thread/" + getStringParam("id")).build();
            api.exec(req, new ApiResponseListener<ThreadResponse>(ThreadResponse.class) {
                @Override
                public void onFinish(ApiRequest req, ThreadResponse resp) throws Exception {
                    if (!isDestroyed() && !isFinishing()) {
                        getIntent().putExtra("thread", JacksonUtils.safeWriteAsString(resp.object()));
                        updateInviteButton(rtcService.getMainSigChannel());
                        for (OnThreadChangedListener listener : onThreadChangedListener) {
                            listener.onThreadChanged();
                        }
                        rtcService.setAttachInfo(new String[]{getStringParam("id"), JacksonUtils.safeWriteAsString(resp.object())});
                    }

                }

                @Override
                public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message, ApiResponse resp, Throwable t) {
                    // On failure the server message is shown as a toast; the intent keeps no
                    // thread.
                    NVToast.makeText(getContext(), message, Toast.LENGTH_LONG)
                            .show();
                }

            });
        }
    }

    private List<OnThreadChangedListener> onThreadChangedListener = new ArrayList<OnThreadChangedListener>();

    private void configChannelParams() {
        // The intent's type is overridden by the live main channel's type whenever that channel
        // belongs to this thread, which covers a relaunch into a channel whose type has changed.
        channelType = getIntParam(KEY_CHANNEL_TYPE);

        if(isCurrentOngoingChannel() && rtcService != null && rtcService.getMainSigChannel() != null){
            channelType = rtcService.getMainSigChannel().channelType;
        }

        // forcePresenter wins; otherwise the preview or invite flag makes the user audience. On a
        // relaunch an existing audience role (joinRole 2) keeps preview mode even without those
        // flags.
        isPreview = !getBooleanParam(KEY_FORCE_PRESENTER) && (getBooleanParam(KEY_PREVIEW_MODE) || getBooleanParam("invite"));
        if (getBooleanParam(KEY_IS_RELAUNCH)) {
            SignallingChannel sig = rtcService.getMainSigChannel();
            if (sig != null && sig.joinRole == 2) {
                isPreview = true;
            }
        }
    }

    private void updateSRParticipantsVisibility() {
        boolean isLandscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The participant column is hidden only in landscape on a pager page other than 1. Hiding
        // shrinks it to 1 x 1 px at the end edge; landscape on page 1 gives a full-height column
        // at the end edge; portrait places a full-width strip under the player by using the player
        // height as the top margin.
        boolean hideParticipantsLayout = pagerPosition != 1 && isLandscape;
        if(screenRoomContainer != null ) {
            if(screenRoomContainer.participantsListLayout != null) {
                screenRoomContainer.participantsListLayout.setHideViews(hideParticipantsLayout);
                if(hideParticipantsLayout) {
                    FrameLayout.LayoutParams pLp = (FrameLayout.LayoutParams) screenRoomContainer.participantsListLayout.getLayoutParams();
                    pLp.topMargin = 0;
                    pLp.height = 1;
                    pLp.width = 1;
                    pLp.gravity = Gravity.END;
                    screenRoomContainer.participantsListLayout.setLayoutParams(pLp);
                } else if(isLandscape) {
                    FrameLayout.LayoutParams pLp = (FrameLayout.LayoutParams) screenRoomContainer.participantsListLayout.getLayoutParams();
                    pLp.topMargin = 0;
                    pLp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    pLp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    pLp.gravity = Gravity.END;
                    screenRoomContainer.participantsListLayout.setLayoutParams(pLp);
                } else {
                    FrameLayout.LayoutParams pLp = (FrameLayout.LayoutParams) screenRoomContainer.participantsListLayout.getLayoutParams();
                    pLp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    pLp.height = getContext().getResources().getDimensionPixelSize(com.zalterix.amino.R.dimen.participant_layout_height);
                    pLp.topMargin = getContext().getResources().getDimensionPixelSize(com.zalterix.amino.R.dimen.video_player_height);
                    pLp.gravity = Gravity.BOTTOM;
                    screenRoomContainer.participantsListLayout.setLayoutParams(pLp);

                }
            }
            if(screenRoomContainer.hostItem != null) {
                // The host tile is moved to the top exactly when the column is hidden.
                screenRoomContainer.hostItem.setHostOnTop(hideParticipantsLayout);
            }
        }
    }

    private void initRtc() {
        // Can also run after a login or a channel switch, so it does nothing once the activity is
        // closing.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        configChannelParams();
        rtcService.setAttachInfo(new String[]{getStringParam("id"), getStringParam("thread")});
        FragmentManager fm = getSupportFragmentManager();
        // Reuses an overlay fragment the fragment manager already holds, so running initRtc again
        // after a channel switch does not add a duplicate.
        videoOverLayTabFragment = (VideoOverLayTabFragment) fm.findFragmentByTag(VIDEO_FRAGMENT_TAG);
        if (videoOverLayTabFragment == null) {
            videoOverLayTabFragment = new VideoOverLayTabFragment();
            fm.beginTransaction().add(com.zalterix.amino.R.id.channel_overlay, videoOverLayTabFragment, VIDEO_FRAGMENT_TAG).commitAllowingStateLoss();
        }

        videoOverLayTabFragment.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page changes matter only in screening rooms, where the participant column
                // depends on the page.
                if (isScreenRoomType()) {
                    pagerPosition = position;
                    updateSRParticipantsVisibility();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // ChatInviteFragment is added without a container as a headless helper; onStartChat finds
        // it by the "chatInvite" tag.
        Fragment f = getSupportFragmentManager().findFragmentByTag("chatInvite");
        if (f == null) {
            ChatInviteFragment cf = new ChatInviteFragment();
            Bundle args = new Bundle();
            args.putString("Source", channelType == 5 ? "Screening Room" : "VV Chat");
            cf.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(cf, "chatInvite").commitAllowingStateLoss();
        }



       // A fresh launch drops the call screen's local status monitor; a relaunch keeps the
       // existing one so the call state carries over.
       if (!getBooleanParam(KEY_IS_RELAUNCH)) {
           callScreenService.removeLocalStatusMonitor();
       }
       callScreenService.registerStatusChangeListener(this);




        // The views must exist before joining, because join callbacks update them right away.
        initViews();
        tryToJoinChannel();

        // A different live instance is finished, and its pending floating-window runnable is
        // cancelled first so no floating window appears on top of this screen.
        if (instance != null && instance.get() != null && instance.get() != this) {
            instance.get().removeCallbacks();
            instance.get().finish();
            instance = null;
        }
        instance = new WeakReference<>(this);
        this.rtcService.cleaningAttachedWindows();
    }

    private void tryToJoinChannel() {
        // Listeners are registered on every path, relaunch included, so a relaunched screen still
        // receives events from the channel it rejoined without calling joinChannel.
        rtcService.registerChannelChangeListener(getStringParam("id"), this);
        rtcService.registerRtcExceptionListener(getStringParam("id"), this);
        rtcService.addSRRoleChangeListener(this);
        if (!getBooleanParam(KEY_IS_RELAUNCH)) {
            joinChannel();
        }
    }
    private void removeCallbacks() {
        if(showFloatingRunnable != null) {
            Utils.handler.removeCallbacks(showFloatingRunnable);
        }
    }

    private View getToolTipContainer() {
        return findViewById(com.zalterix.amino.R.id.tooltip_container);
    }

    /**
     * Needs both the tooltip container and the invite view; the hint is anchored to the invite
     * view.
     */
    private void popupToolTip() {
        if (getToolTipContainer() != null && inviteView != null) {
            toolTipHelper.showToolTip(inviteView, getToolTipContainer(), com.zalterix.amino.R.string.create_chat_nobody_hint_message, false);
        }
    }

    private void hideToolTip() {
        toolTipHelper.hideToolTip();
    }

    /**
     * The invite hint shows only in a screening room whose invite button is visible, to the
     * creator, while the user is alone, and only once per rtcService, since the flag lives on the
     * service. The flag is checked again after the 1 s delay so two posted runnables show it only
     * once.
     */
    private void showInviteToolTip() {
        if (channelType == 5 && inviteView != null && inviteView.getVisibility() == View.VISIBLE && !rtcService.inviteToolTipShown && getBooleanParam("creator")) {
            if (rtcService != null) {
                if (rtcService.isCurrentOnlyOneInChannel()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (!rtcService.inviteToolTipShown) {
                                rtcService.inviteToolTipShown = true;
                                popupToolTip();
                            }
                        }
                    }, 1000L);
                }
            }
        }
    }

    private void hideInviteToolTip() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideToolTip();
            }
        }, 1000L);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Posted on Utils' global handler rather than this activity's handler, so it still runs after
     * finish and onDestroy have cleared the activity handler.
     */
    Runnable showFloatingRunnable = new Runnable() {
        @Override
        public void run() {
            showFloatingWindow();
        }
    };

    private void joinChannel() {
        this.rtcService.setMainChannelChatThread(getThread());
        String channelId = getStringParam("id");
        // Preview users join as audience (role 2) and all others as presenter (role 1). The type
        // then selects the join call; any other channel type, such as 0, joins nothing.
        int joinRole = this.isPreview ? 2 : 1;
        if (channelType == 4) {
            if (joinRole == 1) {
                this.rtcService.joinVideoAsPresenter(this.ndcId, channelId);
            } else {
                this.rtcService.joinVideoAsAudience(this.ndcId, channelId);
            }
        } else if (channelType == 1) {
            if (joinRole == 1) {
                this.rtcService.joinAudioAsPresenter(this.ndcId, channelId);
            } else {
                this.rtcService.joinAudioAsAudience(this.ndcId, channelId);
            }
        } else if (channelType == 3) {
            if (joinRole == 1) {
                this.rtcService.joinAvatarAsPresenter(this.ndcId, channelId);
            } else {
                this.rtcService.joinAvatarAsAudience(this.ndcId, channelId);
            }
        } else if (channelType == 5) {
            if (joinRole == 1) {
                this.rtcService.joinScreenRoomAsPresenter(this.ndcId, channelId);
            } else {
                this.rtcService.joinScreenRoomAsAudience(this.ndcId, channelId);
            }
        }
    }


    /**
     * Set by configChannelParams and possibly updated by onChannelStatusChange; 0 until initRtc
     * runs.
     */
    private int channelType;

    private boolean isVoiceType() {
        return this.channelType == 1;
    }

    private boolean isVideoType() {
        return this.channelType == 3 || this.channelType == 4;
    }
    private boolean isScreenRoomType() {
        return this.channelType == 5;
    }


    View.OnClickListener channelOperatorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.close:
                    close();
                    break;
                case com.zalterix.amino.R.id.mini:
                    mini();
                    break;
                case com.zalterix.amino.R.id.cancel_private_call:
                    cancelPrivateCall(true);
                    break;
            }
        }
    };

    /**
     * Leaves without finishing and sets the call status to 3; with shouldSendMsg it posts a cancel
     * message (53 for voice or any other type, 59 for avatar, 56 for video). The screen then
     * closes 1500 ms later unless it is already finishing.
     */
    private void cancelPrivateCall(boolean shouldSendMsg) {
        leaveChannel(null, false);
        callScreenService.updateStatus(3);
        if (shouldSendMsg) {
            int messageType = 53;
            switch (getCallChannelType()) {
                case 1:
                    messageType = 53;
                    break;
                case 3:
                    messageType = 59;
                    break;
                case 4:
                    messageType = 56;
                    break;
            }
            sendCallScreenMessage(messageType);
        }
        Utils.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    finish();
                }
            }
        }, 1500L);
    }

    /**
     * Reads the intent, or the ongoing channel of this thread, rather than the channelType field.
     */
    private int getCallChannelType() {
        int channelType = getIntParam(KEY_CHANNEL_TYPE);
        if(isCurrentOngoingChannel() && rtcService != null && rtcService.getMainSigChannel() != null){
            channelType = rtcService.getMainSigChannel().channelType;
        }
        return channelType;
    }

    /**
     * Clicked from the eligibility prompt: leaves the channel, which already finishes, and then
     * calls finish again.
     */
    private final View.OnClickListener eligibleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            leaveChannel(null);
            finish();
        }
    };


    public void sendCallScreenMessage(int type) {
        ChatService chatService = getService("chat");
        // VoiceCallHelper builds the message; if it has no author, the signed-in user's id is
        // filled in before the message is posted.
        ChatMessage chatMessage = voiceCallHelper.getCallChatMessage(getThreadId(), type);

        AccountService accountService = getService("account");
        if (chatMessage.author == null) {
            chatMessage.author = new User();
            chatMessage.author.uid = accountService.getUserId();
        }
        chatService.postMessage(chatMessage);
    }




    private void leaveChannelWithConfirm(final String source) {
        final SignallingChannel mainSig = rtcService.getMainSigChannel();
        // With no main channel there is nothing to confirm, so the exit request is sent and the
        // screen closes at once.
        if (mainSig == null) {
            rtcService.exitAvChannel(ndcId, getThreadId());
            finish();
        } else {
            final String accountUid = this.account.getUserId();
            String organizerId = getThread() != null ? getThread().uid() : null;
            boolean isOrganizer = Utils.isEquals(organizerId, accountUid);
            boolean isScreenHost = rtcService.getMainChannelLocalUserWrapper() != null && rtcService.getMainChannelLocalUserWrapper().channelUser != null && rtcService.getMainChannelLocalUserWrapper().channelUser.isHost && mainSig.channelType == 5;
            // A screening-room host, or the organizer of a type-2 thread, who still has company
            // gets the organizer dialog. A non-voice presenter gets a type-specific note first.
            // Voice users and non-presenters leave immediately.
            if ((isScreenHost || isOrganizer && getThread().type == 2) && mainSig.userList != null && mainSig.userList.size() > 1) {
                showOrganizerLeaveConfirmDialog(mainSig);
            } else if (mainSig.channelType != 1 && mainSig.joinRole == 1) {
                final AlertDialog alertDialog = new AlertDialog(getContext());
                alertDialog.setContentView(com.zalterix.amino.R.layout.dialog_leavel_channel_note);
                int strId = com.zalterix.amino.R.string.leave_channel_note_audio;
                if (mainSig.channelType == 3) {
                    strId = com.zalterix.amino.R.string.leave_channel_note_avatar;
                } else if (mainSig.channelType == 4) {
                    strId = com.zalterix.amino.R.string.leave_channel_note_video;
                } else if (mainSig.channelType == 5) {
                    strId = com.zalterix.amino.R.string.leave_channel_note_screen_room;
                }

                ((TextView) alertDialog.findViewById(com.zalterix.amino.R.id.content)).setText(getString(strId));
                alertDialog.findViewById(com.zalterix.amino.R.id.yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        // The confirmed leave passes the caller's source, so the leave statistic
                        // records where it began.
                        leaveChannel(source);
                    }
                });
                alertDialog.findViewById(com.zalterix.amino.R.id.no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            } else {
                leaveChannel(source);
            }
        }

    }

    /**
     * The confirmed leave passes a null source, so no leave statistic is logged on this path.
     */
    private void showOrganizerLeaveConfirmDialog(SignallingChannel sig) {
        final AlertDialog alertDialog = new AlertDialog(getContext());
        alertDialog.setContentView(com.zalterix.amino.R.layout.dialog_leavel_channel_note);
        int strId = com.zalterix.amino.R.string.rtc_organizer_quit;
        if (sig.channelType == 3) {
            strId = com.zalterix.amino.R.string.rtc_organizer_quit_avatar;
        } else if (sig.channelType == 4) {
            strId = com.zalterix.amino.R.string.rtc_organizer_quit_video;
        } else if(sig.channelType == 5) {
            strId = com.zalterix.amino.R.string.rtc_organizer_quit_screen_room;
        }
        ((TextView) alertDialog.findViewById(com.zalterix.amino.R.id.content)).setText(getString(strId));
        alertDialog.findViewById(com.zalterix.amino.R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                leaveChannel(null);
            }
        });
        alertDialog.findViewById(com.zalterix.amino.R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void initViews() {
        topButtons = findViewById(com.zalterix.amino.R.id.top_buttons);
        landingContainer = findViewById(com.zalterix.amino.R.id.rtc_landing);
        SignallingChannel sig = this.rtcService.getMainSigChannel();
        // The landing view stays until a main channel exists; the overlay stays hidden until then,
        // and onJoinChannel shows it.
        landingContainer.setVisibility(sig == null ? View.VISIBLE : View.GONE);
        findViewById(com.zalterix.amino.R.id.channel_overlay).setVisibility(sig == null ? View.GONE : View.VISIBLE);
        videoContainer = findViewById(com.zalterix.amino.R.id.rtc_video_layout);
        videoParticipantContainer = findViewById(com.zalterix.amino.R.id.participant_container);
        videoLayout = findViewById(com.zalterix.amino.R.id.video_layout);
        videoLayout.setVVProfileClickListener(vvProfileClickListener);
        videoLayout.setUserClickedListener(userClickedListener);
        audioContainer = findViewById(com.zalterix.amino.R.id.rtc_audio_layout);
        audioLayout = findViewById(com.zalterix.amino.R.id.participant_layout);
        audioLayout.setVVProfileClickListener(vvProfileClickListener);
        audioLayout.setUserClickedListener(userClickedListener);

        this.screenRoomContainer = findViewById(com.zalterix.amino.R.id.rtc_screen_room_layout);
        audienceLayout = screenRoomContainer.findViewById(com.zalterix.amino.R.id.audience_layout);
        // Floating is switched off while the participant list is open, and onActivityResult
        // switches it back on when the PARTICIPANT result returns.
        audienceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = FragmentWrapperActivity.intent(ParticipantsListFragment.class);
                intent.putExtra("key_channel_type", getIntParam(KEY_CHANNEL_TYPE));
                intent.putExtra("thread", JacksonUtils.writeAsString(RtcMainActivity.this.getThread()));
                intent.putExtra("id", RtcMainActivity.this.getThreadId());
                setAllowFloatingWindow(false);
                startActivityForResult(intent, PARTICIPANT);
            }
        });
        this.inviteView = findViewById(com.zalterix.amino.R.id.invite);

        this.inviteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideToolTip();
                if (RtcMainActivity.this.getThread() != null) {
                    SignallingChannel signallingChannel = rtcService.getMainSigChannel();
                    if (signallingChannel != null) {
                        boolean canInvite = true;
                        // In a type-2 thread only the organizer who joined as presenter opens the
                        // invite list; everyone else gets the thread link copied instead. Other
                        // thread types always open the list.
                        if (RtcMainActivity.this.getThread().type == 2) {
                            canInvite = Utils.isEqualsNotNull(RtcMainActivity.this.getThread().uid(), accountService.getUserId()) && signallingChannel.joinRole == 1;
                        }
                        if (canInvite) {
                            Intent intent = FragmentWrapperActivity.intent(ChannelInviteMemberListFragment.class);
                            intent.putExtra("channel_type", getIntParam(KEY_CHANNEL_TYPE));
                            intent.putExtra("thread", JacksonUtils.writeAsString(RtcMainActivity.this.getThread()));
                            intent.putExtra("id", RtcMainActivity.this.getThreadId());
                            setAllowFloatingWindow(false);
                            startActivityForResult(intent, INVITE);
                        } else {
                            ShareViewHelper share = new ShareViewHelper(RtcMainActivity.this);
                            share.source = RtcMainActivity.this.channelType == 5 ? "Screening Room" : "VV Chat";
                            share.copyLink(RtcMainActivity.this.getThread(), RtcMainActivity.this.getString(com.zalterix.amino.R.string.chat_thread_link_copied));
                        }
                    }
                }
            }
        });

        SignallingChannel signallingChannel = rtcService.getMainSigChannel();
        updateParticipantLayout(signallingChannel);
        updateInviteButton(signallingChannel);
        RtcBackgroundHelper rtcBackgroundHelper = new RtcBackgroundHelper(this);
        RtcBackgroundHelper.BlurDrawable blurDrawable = rtcBackgroundHelper.getDynamicThemeBg();
        // The blur overlay is shown unless the theme background is already blurred.
        if (blurDrawable != null) {
            ((NVImageView) findViewById(com.zalterix.amino.R.id.bg)).setImageDrawable(blurDrawable.drawable);
        }
        findViewById(com.zalterix.amino.R.id.blur).setVisibility(blurDrawable != null && blurDrawable.blurred ? View.GONE : View.VISIBLE);
        if (this.audioLayout != null) {
            this.audioLayout.setThreadId(getStringParam("id"));
            this.audioLayout.setLocalUid(account.getUserId());
            // A relaunch takes the launcher flag stored on the service; a fresh launch takes
            // "creator" from the intent and stores it for later relaunches.
            this.audioLayout.setIsLauncher(getBooleanParam(KEY_IS_RELAUNCH) ? rtcService.isLauncher : getBooleanParam("creator"));
        }
        if (this.videoLayout != null) {
            this.videoLayout.setThreadId(getStringParam("id"));
            this.videoLayout.setLocalUid(account.getUserId());
            videoLayout.setIsLauncher(getBooleanParam(KEY_IS_RELAUNCH) ? rtcService.isLauncher : getBooleanParam("creator"));
        }
        if (!getBooleanParam(KEY_IS_RELAUNCH)) {
            rtcService.isLauncher = getBooleanParam("creator");
        }


        btnAdd = findViewById(com.facebook.R.id.add);
        btnRemove = findViewById(com.zalterix.amino.R.id.remove);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChannelUser channelUser = new ChannelUser();
                channelUser.joinRole = 1;
                channelUser.userProfile = new User();
                channelUser.userProfile.icon = "http://cdn.example/sample/avatar_00.jpg";
                channelUser.channelUid = cellCount;
                channelUser.userProfile.nickname = cellCount + "";
                ChannelUserWrapper channelUserWrapper = new ChannelUserWrapper(channelUser, cellCount, new UserStatusData(cellCount, new SurfaceView(getContext()), 0));
                SparseArray<ChannelUserWrapper> userList = rtcService.getMainChannelUserWrapperList();
                userList.put(cellCount++, channelUserWrapper);
                dataUpdateHandler.notifyUserWrapperListChanged(rtcService.getMainSigChannel(), userList);
            }
        });
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SparseArray<ChannelUserWrapper> userList = rtcService.getMainChannelUserWrapperList();
                userList.remove(--cellCount);
                dataUpdateHandler.notifyUserWrapperListChanged(rtcService.getMainSigChannel(), userList);
            }
        });

        // Connects the screening-room UI to screenRoomService for video buttons, playback and
        // participant taps, then applies the current permission and, if already known, the role.
        this.screenRoomContainer.setVideoButtonClickListener(this);
        this.screenRoomContainer.setUpVideoPlayListener(this.screenRoomService);
        this.screenRoomContainer.setParticipantItemClickListener(srItemClickListener);
        updateScreenRoomAction();
        if (this.rtcService.isScreenRoomRoleSet) {
            this.screenRoomContainer.setupRoomRole(this.rtcService.isScreenRoomHost() ? 1 : 0);
        }
        // One GLVideoView is shared through the service. An existing one is detached from its old
        // parent; a new one is inflated with the application context, not this activity, since the
        // service keeps it beyond this screen.
        GLVideoView glVideoView = this.screenRoomService.getGlVideoView();
        FrameLayout frameLayout = findViewById(com.zalterix.amino.R.id.gl_video_container);
        if (glVideoView != null) {
            ViewUtils.removeFromParent(glVideoView);
        } else {
            glVideoView = (GLVideoView) LayoutInflater.from(getApplicationContext()).inflate(com.zalterix.amino.R.layout.sr_gl_video_layout, frameLayout, false);
        }
        screenRoomService.setGlVideoView(glVideoView);
        VideoPlayView videoPlayView = findViewById(com.zalterix.amino.R.id.video_player_view);
        videoPlayView.setGlVideoView(glVideoView);
        // After the view is attached, the service is told the play state changed, and the current
        // buffering and seek state are copied into the player view.
        screenRoomService.notifyVideoPlayChanged();
        videoPlayView.onBuffering(screenRoomService.isBuffering());
        videoPlayView.onUserSeeked(screenRoomService.isCurrentUserSeeked());

        this.videoController = findViewById(com.zalterix.amino.R.id.video_controller);
        videoController.setPlayActionListener(screenRoomService);
        videoController.setOnSeekPositionChangedListener(screenRoomService);
        SRVideoController viewerController = findViewById(com.zalterix.amino.R.id.viewer_video_controller);
        viewerController.setVideoButtonClickListener(this);
        videoController.setChatThread(chatThread);
        viewerController.setChatThread(chatThread);
        VideoWatchOverlayLayout videoWatchOverlayLayout = findViewById(com.zalterix.amino.R.id.viewer_overlay_layout);
        // Seeds the overlay with the current playlist, then registers it for later changes;
        // onDestroy removes both listeners.
        videoWatchOverlayLayout.onPlayListChanged(screenRoomService.getPlayList());
        screenRoomService.addPlayListChangeListener(videoWatchOverlayLayout);
        screenRoomService.addSRHostLoadingListener(videoWatchOverlayLayout);

        this.networkContainer = findViewById(com.zalterix.amino.R.id.network_container);
        this.tvNetworkStatus = findViewById(com.zalterix.amino.R.id.network_status);
        this.networkClose = findViewById(com.zalterix.amino.R.id.network_close);
        networkClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkContainer.setVisibility(View.GONE);
            }
        });
        this.btnClose = findViewById(R.id.close);
        this.btnMini = findViewById(com.zalterix.amino.R.id.mini);
        this.btnClose.setOnClickListener(channelOperatorListener);
        this.btnMini.setOnClickListener(channelOperatorListener);

        this.soundWaveView = findViewById(com.zalterix.amino.R.id.all_sound_indicator);
        this.functionHintView = findViewById(com.zalterix.amino.R.id.function_hint);
        View avMainLayout = findViewById(com.zalterix.amino.R.id.av_main_layout);
        if (videoOverLayTabFragment != null) {
            videoOverLayTabFragment.setAvMainLayout(avMainLayout);
        }

        this.voiceMainLayout = findViewById(com.zalterix.amino.R.id.voice_main_layout);
        this.callingLayout = findViewById(com.zalterix.amino.R.id.call_layout);
        this.videoMainLayout = findViewById(com.zalterix.amino.R.id.rtc_video_layout);
        this.videoCallLayout = findViewById(com.zalterix.amino.R.id.video_call_layout);
        btnCancelPrivateCall = findViewById(com.zalterix.amino.R.id.cancel_private_call);
        btnCancelPrivateCall.setClickable(true);
        btnCancelPrivateCall.setOnClickListener(channelOperatorListener);
        // updateViews relies on every layout field above being assigned, so it runs last.
        updateViews(rtcService.getMainSigChannel());
        if (rtcService.getMainSigChannel() != null && rtcService.getMainSigChannel().channelType == 5) {
            rtcService.setHostStreamMode(false);
        }


    }

    /**
     * A tap on a participant opens the profile dialog, where blocking mutes video unless the
     * participant is the host. A tap on an empty joinable slot requests a presenter seat.
     */
    private SRParticipantsListLayout.ParticipantItemClickListener srItemClickListener = new SRParticipantsListLayout.ParticipantItemClickListener() {
        @Override
        public void onParticipantItemClicked(ChannelUserWrapper channelUserWrapper, boolean isJoinable) {
            if (channelUserWrapper != null) {
                boolean isHost = channelUserWrapper.channelUser != null && channelUserWrapper.channelUser.isHost;
                VVChatUserDialog.Builder builder = new VVChatUserDialog.Builder(RtcMainActivity.this, channelUserWrapper);
                builder.configUserDialog(getThreadId(), channelType, chatThread);
                builder.clickListener(vvProfileClickListener).muteVideoWhenBlockUser(!isHost);
                int curAction = screenRoomService.getPermissionAction();
                boolean needVideoFrameWhenDisabled = curAction == 3;
                builder.needVideoFrameWhenFlag(needVideoFrameWhenDisabled);
                VVChatUserDialog dlg = builder.build();
                dlg.show();
            } else {
                if (isJoinable) {
                    // With permission action 2, the request asks for no video (muted). Otherwise
                    // the user picks: voice sets participantOption 2 and enables video muted;
                    // video sets participantOption 1 and enables video unmuted.
                    if (screenRoomService.getPermissionAction() == 2) {
                        requestToJoinChannel(false, true);
                    } else {
                        final ActionSheetDialog dlg = new ActionSheetDialog(getContext());
                        dlg.setTitle(getString(com.zalterix.amino.R.string.choose_your_participant_mode));
                        dlg.addItem(com.zalterix.amino.R.string.voice, 0);
                        dlg.addItem(com.zalterix.amino.R.string.video, 0);
                        dlg.setOnClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    screenRoomService.participantOption = 2;
                                    requestToJoinChannel(true, true);
                                } else if (which == 1) {
                                    screenRoomService.participantOption = 1;
                                    requestToJoinChannel(true, false);

                                }
                            }
                        });
                        dlg.show();
                    }
                }
            }
        }
    };
    private void updateViews(SignallingChannel signallingChannel) {
        // The handler is chosen by configRtcDataHandleView before the lists are pushed, since that
        // call swaps dataUpdateHandler.
        videoContainer.setVisibility(isVideoType() || isScreenRoomType() ? View.VISIBLE : View.GONE);
        // Video and screening rooms share videoContainer; the top buttons are hidden only for
        // screening rooms, which have their own controls.
        audioContainer.setVisibility(isVoiceType() ? View.VISIBLE : View.GONE);
        screenRoomContainer.setVisibility(isScreenRoomType() ? View.VISIBLE : View.GONE);
        topButtons.setVisibility(isScreenRoomType() ? View.GONE : View.VISIBLE);
        configRtcDataHandleView();
        if (signallingChannel != null && dataUpdateHandler != null) {

            dataUpdateHandler.notifyLocalMuteUserListChanged(rtcService.getMutedUserList());
            SparseArray<ChannelUserWrapper> userList = rtcService.getMainChannelUserWrapperList();
            dataUpdateHandler.notifyUserWrapperListChanged(signallingChannel, userList);
        }
        // Replays a role that was set earlier, which happens on relaunch, so the room shows the
        // right host or viewer state.
        if (rtcService.isScreenRoomRoleSet) {
            onScreenRoomRoleChange(rtcService.isScreenRoomHost());
        }
        updateSoundWave(signallingChannel);
        updateCallingLayout(signallingChannel, callScreenService.getCurStatus());
    }

    private void updateSoundWave(SignallingChannel signalingChannel) {
        // For a private voice call started by this user, the wave shows once two presenters are in
        // the channel or it was full before. Otherwise it shows only in a voice channel the user
        // has joined with a nonzero role.
        soundWaveView.setVisibility(
                isPrivateCallLauncher() && signalingChannel != null && signalingChannel.channelType == 1
                    ? (getPresenterCount(signalingChannel.userList) == 2 || (rtcService!= null && rtcService.isPrivateMainChannelFullBefore())) ? View.VISIBLE : View.GONE
                    : signalingChannel == null || signalingChannel.joinRole == 0 || signalingChannel.channelType != 1 ? View.GONE : View.VISIBLE);    //私有voice的情况下,接听状态才可见
    }

    public boolean isPrivateCallLauncher() {
        // Creator means the intent flag or the launcher flag on the service; both need a private
        // call for the intent's channel type.
        boolean isCreator = getBooleanParam("creator") || rtcService.isLauncher;
        return isCreator && isPrivateVoiceCall();
    }
    private boolean isPrivateVoiceCall() {
        return this.voiceCallHelper.isPrivateCall(getThread(), getIntParam(KEY_CHANNEL_TYPE));
    }

    private int getPresenterCount(Collection<ChannelUser> list) {
        return voiceCallHelper.getPresenterCount(list);
    }

    /**
     * Leave exits with source "Alert"; a launcher also marks the call status 3 and posts the
     * cancel message. Minimize tries the floating window, and a tap outside the dialog's content
     * dismisses it.
     */
    private void showExitChannelHintDialog() {
        final AlertDialog alertDialog = new AlertDialog(getContext());
        int resId = com.zalterix.amino.R.string.leave_channel_note_info_voice;
        if (channelType == 3) {
            resId = com.zalterix.amino.R.string.leave_channel_note_info_avatar;
        } else if (channelType == 4) {
            resId = com.zalterix.amino.R.string.leave_channel_note_info_video;
        } else if (channelType == 5) {
            resId = com.zalterix.amino.R.string.leave_channel_note_info_screen_room;
        }
        alertDialog.setTitle(getString(resId));
        alertDialog.addButton(getString(com.zalterix.amino.R.string.leave_chat_room), AlertDialog.STYLE_NEGATIVE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveChannel("Alert");
                if (RtcMainActivity.this.isPrivateCallLauncher()) {
                    callScreenService.updateStatus(3);
                    sendCancelMessage();
                }
            }
        });
        alertDialog.addButton(getString(com.zalterix.amino.R.string.minimize_the_view), AlertDialog.STYLE_POSITIVE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToShowMinWindow("Alert");
            }
        });
        alertDialog.findViewById(com.zalterix.amino.R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void sendCancelMessage() {
        // Same type mapping as cancelPrivateCall: avatar 59, video 56, and voice or any other type
        // 53.
        int messageType = 53;
        switch (getCallChannelType()) {
            case 1:
                messageType = 53;
                break;
            case 3:
                messageType = 59;
                break;
            case 4:
                messageType = 56;
                break;
        }
        sendCallScreenMessage(messageType);
    }

    public void leaveChannel(final String source) {
        leaveChannel(source, true);
    }

    /**
     * The exit request goes out before finishing. The statistic needs both a source and a started
     * session, so null-source leaves and leaves before the first status change are not logged.
     */
    public void leaveChannel(String source, boolean directFinish) {
        this.rtcService.exitAvChannel(this.configService.getCommunityId(), getStringParam("id"));
        if (directFinish) {
            finish();
        }
        if (statStarted && source != null) {
            ((StatisticsService) getService("statistics"))
                    .event("Leave VV Chat")
                    .param("Type", statChannelType(this.channelType))
                    .param("Chat Type", StatisticHelper.getChatThreadType(JacksonUtils.readAs(getStringParam("thread"), ChatThread.class), null))
                    .userPropInc("Leave VV Chat Total")
                    .source(source)
                    .skipAmplitude();
        }
    }




    @Override
    public void onJoinChannel(final SignallingChannel channel) {
        Log.d(TAG, "receive onJoinChannel "+ channel.toString());
        findViewById(com.zalterix.amino.R.id.channel_overlay).setVisibility(View.VISIBLE);
    }

    private boolean shouldReportActiveStatus(SignallingChannel channel) {
        return channel != null &&
                channel.joinRole != 0 &&
                channel.threadId != null &&
                getThread() != null && LiveLayerUtils.isStatusOk(getThread());
    }

    @Override
    public void onLeaveChannel(SignallingChannel channel) {
        Log.d(TAG, "receive onLeaveChannel "+ channel.toString());
    }


    @Override
    public void onChannelStatusChange(SignallingChannel channel) {
        Log.d(TAG, "receive onChannelStatusChange "+ channel.toString());
        if (isDestroyed() || isFinishing()) {
            return;
        }
        final SignallingChannel mSig = rtcService.getMainSigChannel();
        if (mSig != null) {
            if (mSig.channelType != this.channelType && this.channelType != 0 && mSig.channelType != 0) {
                this.channelType = channel.channelType;
                updateViews(channel);
            }
        }
        showFunctionHintLayout(mSig);
        updateAttachedViews(rtcService.getMainChannelUserWrapperList());
        // A private-call launcher binds the call screen to the "__communityId" extra and this
        // thread on every status change.
        if (isPrivateCallLauncher() && callScreenService != null) {
            callScreenService.configCallScreenService(getIntParam("__communityId"), getThreadId());
        }
        if (mSig != null && !statStarted) {
            statStarted = true;
            StatisticsService st = getService("statistics");
            if (statChannelType(channelType) != null) {
                // The first status change with a main channel logs "Starts A VV Chat" for creators
                // or "Enters Active VV Chat" otherwise, unless the type has no statistics label.
                StatisticsEventBuilder builder = getBooleanParam("creator") ?
                        st.event("Starts A VV Chat").userPropInc("Starts A VV Chat Total") :
                        st.event("Enters Active VV Chat").userPropInc("Enters Active VV Chat Total");
                builder.param("Type", statChannelType(channelType))
                        .param("Chat Type", StatisticHelper.getChatThreadType(JacksonUtils.readAs(getStringParam("thread"), ChatThread.class), null))
                        .source(getStringParam("Source"));
            }
        }
        updateInviteButton(channel);
        showInviteToolTip();

    }

    @Override
    public void onChannelUserListChanged(SignallingChannel signallingChannel, Collection<ChannelUser> oldUserList, Collection<ChannelUser> newUserList) {
        Log.d(TAG, "receive onChannelUserListChanged "+ signallingChannel.toString());

        if (isDestroyed() || isFinishing()) {
            return;
        }
        updateAttachedViews(rtcService.getMainChannelUserWrapperList());
        // The presenter counts before and after are passed on, but only the channel is used for
        // the audience refresh.
        updateParticipantLayout(signallingChannel, voiceCallHelper.getPresenterCount(oldUserList), voiceCallHelper.getPresenterCount(newUserList));
        showInviteToolTip();
        if(!inviteToolTipHiddenSent && rtcService.getMainSigChannel() != null && rtcService.getMainSigChannel().userList.size() > 1) {
            inviteToolTipHiddenSent = true;
            hideInviteToolTip();
        }
    }

    @Override
    public void onChannelForceQuit(SignallingChannel signallingChannel, int exitCode) {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        leaveChannel(null, false);
        if (exitCode == 99) {
            showPrivateCallLimitDialog(channelType);
        } else {
            if (privateCallLimitDialog == null || !privateCallLimitDialog.isShowing()) {
                if (isPrivateCallLauncher() && callScreenService != null && callScreenService.isEnding()) {
                    return;  //如果已在通话挂断,视为用户自己离开频道
                }
                showPresenterNotExistedDialog();
            }
        }
        if (callScreenService != null) {
            callScreenService.updateStatus(6);
        }
    }

    @Override
    public void onUserJoined(SignallingChannel signallingChannel, ChannelUser channelUser) {

    }

    @Override
    public void onUserWrapperListChanged(SparseArray<ChannelUserWrapper> userWrapperList) {
        Log.d(TAG, "receive onUserWrapperListChanged "+ (userWrapperList == null ? "null" : userWrapperList.size()));
        if (isDestroyed() || isFinishing()) {
            return;
        }
        updateAttachedViews(userWrapperList);
    }

    @Override
    public void onUserStatusDataChanged(ChannelUserWrapper userWrapper) {
        Log.d(TAG, "receive onUserStatusDataChanged "+ (userWrapper == null ? "null" : userWrapper.toString()));
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // In preview mode the landing view goes away as soon as a wrapper reports status 0.
        if (isPreview && userWrapper != null && userWrapper.status == 0 && landingContainer != null) {
            landingContainer.setVisibility(View.GONE);
        }
        SignallingChannel sig = rtcService.getMainSigChannel();
        if (dataUpdateHandler != null) {
            dataUpdateHandler.notifyUserDataChanged(sig, userWrapper);
        }
        // When the host's status changes, the viewer overlay shows or hides its bad-connection
        // hint.
        boolean isHost = rtcService.isScreenRoomHost(userWrapper);
        if (isHost && userWrapper != null && userWrapper.userStatus != null) {
            VideoWatchOverlayLayout videoWatchOverlayLayout = findViewById(com.zalterix.amino.R.id.viewer_overlay_layout);
            if (videoWatchOverlayLayout != null) {
                videoWatchOverlayLayout.onHostBadConnection(userWrapper.userStatus.isBadNetwork());
            }
        }
    }

    @Override
    public void onUserStatusDataChanged(SparseArray<ChannelUserWrapper> userWrapperList) {
        Log.d(TAG, "receive onUserStatusDataChanged "+ (userWrapperList == null ? "null" : userWrapperList.size()));
        if (isDestroyed() || isFinishing()) {
            return;
        }
        SignallingChannel sig = rtcService.getMainSigChannel();
        if (dataUpdateHandler != null) {
            dataUpdateHandler.notifyUserDataListChanged(sig, userWrapperList);
        }
    }
    @Override
    public void onLocalMuteUserListChanged(Set<String> userList) {
        if (dataUpdateHandler != null) {
            dataUpdateHandler.notifyLocalMuteUserListChanged(userList);
        }
    }

    @Override
    public void onNetworkChanged(int networkQuality) {
        updateNetWorkStatus(networkQuality);

    }

    @Override
    public void onTotalVolumeChanged(int totalVolume) {
        if(this.soundWaveView != null) {
            // Volume is scaled by 255 to fit the wave's range, so 51 gives 0.2 and 255 gives 1.0.
            this.soundWaveView.updateAmplitude(totalVolume / 255f);
        }
    }

    @Override
    public void onUserRoleChanged(SignallingChannel signallingChannel, ChannelUser newChannelUser) {
        if(newChannelUser != null) {
            if(this.videoLayout != null) {
                this.videoLayout.setLocalChannelUid(newChannelUser.channelUid);
            }
            if(this.audioLayout != null) {
                this.audioLayout.setLocalChannelUid(newChannelUser.channelUid);
            }
        }
        // A presenter (role 1) gets a minimum amplitude of 0.2, so the wave keeps moving during
        // silence.
        if(newChannelUser != null && newChannelUser.joinRole == 1) {
            if(this.soundWaveView != null) {
                this.soundWaveView.setKeepRunningAmp(0.2f);

            }
        }

        // Activity is reported to the live layer only for a joined channel, with a thread id and a
        // thread that passes LiveLayerUtils.isStatusOk; the target is built from object type 12
        // and the thread id.
        if (shouldReportActiveStatus(signallingChannel)) {
            LiveLayerService liveLayerService = getService("liveLayer");
            liveLayerTarget = NVObject.objectTypeName(12) + "/" + getThread().id();
            params.put("threadType", getThread().type);
            params.put("channelType", channelType);
            liveLayerService.reportActive(actions, liveLayerTarget, params);
        }
        // A launcher whose call screen is unbound or bound to this thread moves to status 1 when
        // it becomes presenter, but only if the channel was never full.
        if (isPrivateCallLauncher() && (callScreenService.getThreadId() == null || Utils.isEqualsNotNull(callScreenService.getThreadId(), getThreadId()))) {
            if (!rtcService.isPrivateMainChannelFullBefore() && newChannelUser != null && newChannelUser.joinRole == 1) {
                callScreenService.updateStatus(1, getIntParam("__communityId"), getThreadId());
            }
        }
        updateInviteButton(signallingChannel);
        showInviteToolTip();
    }

    @Override
    public void onVolumeArraysChanged(SparseArray<ChannelUserWrapper> audioVolumeInfo) {
        if(dataUpdateHandler != null) {
            dataUpdateHandler.onVolumeArraysChanged(audioVolumeInfo);
        }
    }

    @Override
    public void onGetAgoraInfo(SignallingChannel signallingChannel) {
        if (landingContainer != null) {
            landingContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        NVToast.makeText(getContext(), errMsg, Toast.LENGTH_LONG)
                .show();
    }

    private void updateAttachedViews(SparseArray<ChannelUserWrapper> userList) {
        SignallingChannel sig = rtcService.getMainSigChannel();
        // Updates are pushed only while a main channel exists, since the handlers need it
        // alongside the list.
        if (sig != null) {
            if(dataUpdateHandler != null) {

                dataUpdateHandler.notifyUserWrapperListChanged(sig, userList);
            }
            updateSoundWave(sig);
        }
    }



    public void tryToShowMinWindow(String source) {
        // Floating needs a main channel and the permission helper. With permission already
        // granted, the callback gets null and the call floats at once; otherwise a type-specific
        // explanation opens the settings intent.
        if (this.rtcService != null && this.rtcService.getMainSigChannel() != null && this.floatingPermissionUtils != null) {
            this.floatingPermissionUtils.requestDrawOverlays(new FloatingPermissionUtils.Callback() {
                @Override
                public void call(final Intent obj) {
                    if (obj == null) {
                        finishWithFloatingAndNotification();
                    } else {
                        AlertDialog alertDialog = new AlertDialog(getContext());
                        alertDialog.setTitle(com.zalterix.amino.R.string.floating_permission_title);
                        int resId = com.zalterix.amino.R.string.floating_permission_message_voice;
                        if (channelType == 3) {
                            resId = com.zalterix.amino.R.string.floating_permission_message_avatar;
                        } else if (channelType == 4) {
                            resId = com.zalterix.amino.R.string.floating_permission_message_video;
                        } else if(channelType == 5) {
                            resId = com.zalterix.amino.R.string.floating_permission_message_screen_room;
                        }
                        alertDialog.setMessage(getString(resId));
                        alertDialog.addButton(com.zalterix.amino.R.string.cancel, AlertDialog.STYLE_NEGATIVE, null);
                        alertDialog.addButton(
                                android.R.string.ok, AlertDialog.STYLE_POSITIVE,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Started with the INVITE code, so onActivityResult
                                            // clears isRequestingPermission and floats the call if
                                            // permission was granted. A failure to start is
                                            // ignored, but the flag is still set.
                                            startActivityForResult(obj, INVITE);
                                        } catch (Exception e) {
                                        }
                                        isRequestingPermission = true;
                                    }
                                }
                        );
                        alertDialog.show();
                    }
                }
            });
            // The minimize statistic is logged as soon as the request starts, whatever the user
            // then does with the permission dialog.
            if (source != null) {
                ((StatisticsService) getService("statistics"))
                        .event("Minimize VV Chat")
                        .skipAmplitude()
                        .param("Type", statChannelType(channelType))
                        .param("Chat Type", StatisticHelper.getChatThreadType(JacksonUtils.readAs(getStringParam("thread"), ChatThread.class), null))
                        .userPropInc("Minimize VV Chat Total")
                        .source(source)
                        .skipAmplitude();
            }
        }
    }

    private void finishWithFloatingAndNotification() {
        // The background is captured before finish, while the views still exist. The floating
        // window is shown 250 ms later through showFloatingRunnable.
        saveAudioBackgroundDrawable();
        rtcService.showNotification();
        finish();
        overridePendingTransition(com.zalterix.amino.R.anim.fade_in, com.zalterix.amino.R.anim.fade_out);
        Utils.postDelayed(showFloatingRunnable, 250L);
    }

    private void showFloatingWindow() {
        this.rtcService.setMainChannelChatThread(getThread());
        // Permission is checked again because it could be revoked in the 250 ms gap; a type
        // outside 1, 3, 4 and 5 shows no window.
        if (this.floatingPermissionUtils.canDrawOverlays()) {
            if (isVoiceType()) {
                this.rtcService.showAudioFloatingWindow();
            } else if (isVideoType()) {
                this.rtcService.showVideoFloatingWindow();
            } else if(isScreenRoomType()) {
                this.rtcService.showSRFloatingWindow();
            }
        }
    }

    private void saveAudioBackgroundDrawable() {
        // Voice only: a visible blur view is captured as a bitmap; otherwise the plain background
        // drawable is reused. The service receives null if the capture fails.
        if (isVoiceType()) {
            RealtimeBlurView blurView = findViewById(com.zalterix.amino.R.id.blur);
            Drawable finalDrawable = null;
            if (blurView.getVisibility() == View.VISIBLE) {
                Bitmap bitmap = Screenshot.takeScreenshot(blurView);
                if (bitmap != null) {
                    finalDrawable = new BitmapDrawable(bitmap);
                }
            } else {
                NVImageView bg = findViewById(com.zalterix.amino.R.id.bg);
                finalDrawable = bg.getDrawable();
            }
            rtcService.setAudioBlurredDrawable(finalDrawable);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // INVITE covers both the overlay permission screen and the invite list; in either case the
        // call floats if overlay permission is now held.
        if (requestCode == INVITE) {
            this.isRequestingPermission = false;
            if (this.floatingPermissionUtils.canDrawOverlays()) {
                this.finishWithFloatingAndNotification();
            }
        }
        // Every child screen opened for a result switched floating off before it started, so it is
        // switched back on here.
        if(requestCode == VIEW_PROFILE_CODE) {
            setAllowFloatingWindow(true);
        }
        if(requestCode == INVITE || requestCode == PARTICIPANT) {
            setAllowFloatingWindow(true);
        }


    }

    private void showFunctionHintLayout(SignallingChannel sig) {
        if (sig != null && this.sharedPreferences != null) {
            // The hint shows at most once per preference store, only after joining with a nonzero
            // role and never in a private voice call. The flag is written with commit, so it is
            // saved before the hint appears.
            boolean hintShowed = this.sharedPreferences.getBoolean(KEY_PRE_HINT_SHOWED, false);
            if (!hintShowed && sig.joinRole != 0 && !isPrivateVoiceCall()) {
                this.sharedPreferences.edit().putBoolean(KEY_PRE_HINT_SHOWED, true).commit();
                if (functionHintView != null) {
                    functionHintView.showHint();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes, in order: the beauty panel, then the playlist, then leaves landscape in a
        // screening room. Only after that does it offer the leave dialog.
        if (hasBeautyShown) {
            videoOverLayTabFragment.hideChildFragment();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment f = fragmentManager.findFragmentByTag(PLAYLIST_FRAGMENT_TAG);
            if (f != null && f instanceof PlaylistFragment) {
                ((PlaylistFragment) f).dismiss();
                return;
            }
            if(rtcService.getMainSigChannel() != null && rtcService.getMainSigChannel().channelType == 5) {
                if(mLandScape) {
                    requestOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                }
            }
            showExitChannelHintDialog();
        }
    }

    @Override
    protected void onLoginResult(boolean success, Intent intent) {
        super.onLoginResult(success, intent);
        if (success) {
            // Only a login started with the "joinChannel" action continues to joining.
            if ("joinChannel".equals(intent.getAction())) {
                if (this.account.hasAccount()) {
                    checkThreadInfoStatus();
                    initRtc();
                }
            }
        }
    }


    private boolean hasAnotherOngoingChannel() {
        SignallingChannel sig = rtcService.getMainSigChannel();
        // A null thread id in the intent counts as a different thread, so any active channel then
        // triggers the switch dialog.
        return sig!= null && !Utils.isEqualsNotNull(sig.threadId, getStringParam("id"));
    }
    private boolean isCurrentOngoingChannel() {
        SignallingChannel sig = rtcService.getMainSigChannel();
        return sig!= null && Utils.isEqualsNotNull(sig.threadId, getStringParam("id"));
    }
    private boolean isDeadChannel() {
        boolean res = false;
        SignallingChannel sig = rtcService.getMainSigChannel();
        // A joined channel with type 0 or no users counts as dead. Checking it also exits that
        // channel, so the method must run only once, before the ended dialog.
        if(sig != null && sig.joinRole != 0 && (sig.channelType == 0 || sig.userList == null || sig.userList.size() == 0)) {
            leaveChannel(null, false);
            res = true;
        }
        return res;
    }

    private void showSwitchChannelDialog() {
        final AlertDialog alertDialog = new AlertDialog(getContext());
        final SignallingChannel sig = rtcService.getMainSigChannel();
        // Without an active channel nothing is shown; onCreate calls this only after
        // hasAnotherOngoingChannel found one.
        if(sig != null) {
            int oldType = sig.channelType;
            alertDialog.setContentView(com.zalterix.amino.R.layout.dialog_switch_channel_note);
            int resId = com.zalterix.amino.R.string.switch_channel_note_voice;
            if (oldType == 3) {
                resId = com.zalterix.amino.R.string.switch_channel_note_avatar;
            } else if (oldType == 4) {
                resId = com.zalterix.amino.R.string.switch_channel_note_video;
            } else if (oldType == 5){
                // Being in a screening room while opening another screening room uses a different
                // message than switching to another type.
                if(getIntParam(KEY_CHANNEL_TYPE) == 5) {
                    resId = com.zalterix.amino.R.string.current_in_screen_room_hint;
                } else {
                    resId = com.zalterix.amino.R.string.switch_channel_note_screen_room;
                }
            }
            String message = getString(resId);
            ((TextView) alertDialog.findViewById(com.zalterix.amino.R.id.message)).setText(message);
            alertDialog.findViewById(com.zalterix.amino.R.id.yes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old channel is exited with its own community and thread ids. Only a
                    // successful result cleans up the attached windows and runs initRtc; on
                    // failure the dialog stays open. The dismiss may throw if the window has
                    // already gone, so the error is ignored.
                    rtcService.exitAvChannel(sig.ndcId, sig.threadId, new ChannelActionCallback<ChannelActionResult>() {
                        @Override
                        public void call(ChannelActionResult channelActionResult) {
                            if (channelActionResult != null && channelActionResult.isSuccess) {

                                rtcService.cleaningAttachedWindows();
                                initRtc();
                                try {
                                    alertDialog.dismiss();
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                }
            });
            alertDialog.findViewById(com.zalterix.amino.R.id.no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    finish();
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }


    private void showAlreadyInCurrentChannel() {
        if (!isFinishing() && !isDestroyed()) {
            AlertDialog alertDialog = new AlertDialog(getContext());
            alertDialog.setContentView(com.zalterix.amino.R.layout.dialog_already_in_current_channel);
            int resId = com.zalterix.amino.R.string.already_in_channel_hint_voice;
            if (channelType == 3) {
                resId = com.zalterix.amino.R.string.already_in_channel_hint_avatar;
            } else if (channelType == 4) {
                resId = com.zalterix.amino.R.string.already_in_channel_hint_video;
            } else if (channelType == 5) {
                resId = com.zalterix.amino.R.string.already_in_channel_hint_screen_room;
            }
            ((TextView) alertDialog.findViewById(com.zalterix.amino.R.id.end_hint)).setText(getString(resId));
            alertDialog.findViewById(com.zalterix.amino.R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    private void showPrivateCallLimitDialog(final int type) {
        // A new dialog replaces any earlier one; onChannelForceQuit reads this field to avoid
        // covering it with the ended dialog.
        this.privateCallLimitDialog = new AlertDialog(getContext());
        this.privateCallLimitDialog.setContentView(com.zalterix.amino.R.layout.dialog_private_call_limit);
        boolean isScreenRoom = type == 5;
        ((TextView) this.privateCallLimitDialog.findViewById(com.zalterix.amino.R.id.call_limit)).setText(isScreenRoom ? com.zalterix.amino.R.string.private_call_limit_sr : com.zalterix.amino.R.string.private_call_limit);
        this.privateCallLimitDialog.findViewById(com.zalterix.amino.R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RtcMainActivity.this.privateCallLimitDialog.dismiss();
                RtcMainActivity.this.finish();
            }
        });
        this.privateCallLimitDialog.show();
    }

    private void showPresenterNotExistedDialog() {
        if (!isFinishing() && !isDestroyed()) {
            if (this.presenterNotExistedDialog == null || !this.presenterNotExistedDialog.isShowing()) {
                this.presenterNotExistedDialog = new AlertDialog(getContext());
                this.presenterNotExistedDialog.setContentView(com.zalterix.amino.R.layout.dialog_channel_empty);
                int resId = com.zalterix.amino.R.string.audio_channel_ended;
                // Type 0 means this screen never learned the type, so the service's previous
                // channel type picks the message; the audio message is the default.
                int type = channelType == 0 ? this.rtcService.preChannelType : channelType;
                if (type == 3) {
                    resId = com.zalterix.amino.R.string.avatar_channel_ended;
                } else if (type == 4) {
                    resId = com.zalterix.amino.R.string.video_channel_ended;
                } else if (type == 5) {
                    resId = com.zalterix.amino.R.string.screen_room_channel_ended;
                }
                ((TextView) this.presenterNotExistedDialog.findViewById(com.zalterix.amino.R.id.end_hint)).setText(getString(resId));
                this.presenterNotExistedDialog.findViewById(com.zalterix.amino.R.id.leave).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RtcMainActivity.this.presenterNotExistedDialog.dismiss();
                        RtcMainActivity.this.finish();
                    }
                });
                this.presenterNotExistedDialog.setCancelable(false);
                this.presenterNotExistedDialog.show();
            }
        }
    }


    private void updateNetWorkStatus(int networkQuality) {
        // Quality 2 shows the persistent banner and marks the connection lost; 1 toasts a
        // bad-network message; 3 clears the lost flag and toasts an unstable-network message.
        // While lost, the 1 toasts are held back so only the banner shows.
        String message = null;
        boolean hide = true;
        if (networkQuality == 2) {
            message = getString(com.zalterix.amino.R.string.rtc_network_broken);
            isConnectionLost = true;
            hide = false;
        } else if (networkQuality == 1) {
            message = getString(com.zalterix.amino.R.string.rtc_network_bad);
        } else if (networkQuality == 3) {
            message = getString(com.zalterix.amino.R.string.network_not_stable);
            isConnectionLost = false;
        }
        if (hide) {
            if (!isConnectionLost) {
                NVToast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        } else {

            if (tvNetworkStatus != null) {
                tvNetworkStatus.setText(message);
            }
            if (networkContainer != null) {
                networkContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    public void enterBeautyMode() {
        if (videoParticipantContainer != null) {
            videoParticipantContainer.enterBeautyMode();
        }
    }

    public String getThreadId() {
        return getStringParam("id");
    }

    public ChatThread getThread() {
        return chatThread;
    }

    public void sendGetThreadRequest() {
        if (!TextUtils.isEmpty(getThreadId())) {
            ApiService api = getService("api");
            ApiRequest req = ApiRequest.builder().chatServer().path("/chat/thread/" + getThreadId()).build();
            api.exec(req, new ApiResponseListener<ThreadResponse>(ThreadResponse.class) {
                @Override
                public void onFinish(ApiRequest req, ThreadResponse resp) throws Exception {
                    super.onFinish(req, resp);
                    if (!isFinishing()) {
                        setChatThread(resp.thread);
                        Log.d("SR_ACTION", "get chat thread info ");
                        screenRoomService.updateChatThreadInfo(chatThread);
                    }
                }

                @Override
                public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message, ApiResponse resp, Throwable t) {
                    super.onFail(req, statusCode, headers, message, resp, t);
                }
            });
        }
    }
    public void setChatThread(ChatThread thread) {
        // The service gets the new thread first, so floating windows and later joins use it.
        chatThread = thread;
        if (rtcService != null) {
            rtcService.setMainChannelChatThread(chatThread);
        }
        NVImageView imgBg = findViewById(com.zalterix.amino.R.id.bg);
        // The background is replaced only when it is empty or a plain color, so a themed or
        // blurred image set by initViews stays. Otherwise the thread's media is used, then the
        // theme pack image, then the theme color darkened.
        if (!isFinishing() && imgBg != null && (imgBg.getDrawable() == null || imgBg.getDrawable() instanceof ColorDrawable)) {
            if (chatThread != null) {
                if (chatThread.getBackground() != null) {
                    imgBg.setImageMedia(chatThread.getBackground());
                } else {
                    Drawable themeBackground = themeBackground();
                    if (themeBackground != null) {
                        imgBg.setImageDrawable(themeBackground);
                    } else {
                        imgBg.setImageDrawable(themeColor());
                    }
                }
            }
        }
        // Every fragment implementing ChatFragment.Listener is told the thread changed, and then
        // the screening-room layout.
        if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof ChatFragment.Listener) {
                    ((ChatFragment.Listener) f).onThreadChanged();
                }
            }
        }
        if(screenRoomContainer != null) {
            screenRoomContainer.onThreadChanged(chatThread);
        }

    }

    private Drawable themeBackground() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Short and long sides are passed in that order whatever the orientation, so a 1920 x 1080
        // landscape screen asks for 1080 x 1920, the same as portrait.
        int sw = Math.min(dm.widthPixels, dm.heightPixels);
        int sh = Math.max(dm.widthPixels, dm.heightPixels);
        ConfigService config = getService("config");
        ThemePackService themePackService = getService("themePack");
        return themePackService.getDrawable(config.getCommunityId(), ThemePackService.ThemeObject.BACKGROUND, sw, sh);
    }

    private Drawable themeColor() {
        ConfigService config = getService("config");
        ThemePackService themePackService = getService("themePack");
        int themeColor = themePackService.getThemeColor(config.getCommunityId());
        float[] hsv = new float[3];
        Color.colorToHSV(themeColor, hsv);
        // The HSV value is scaled to 85 %, darkening the color without changing its hue; a value
        // of 1.0 becomes 0.85.
        hsv[2] *= 0.85f;
        int darkThemeColor = Color.HSVToColor(hsv);
        return new ColorDrawable(darkThemeColor);
    }

    public SRVideoController getVideoController() {
        return videoController;
    }


    AudienceLayout audienceLayout;

    private void updateParticipantLayout(SignallingChannel signallingChannel) {
        updateParticipantLayout(signallingChannel, -1, signallingChannel != null ? signallingChannel.userList.size() : 0);
    }
    private void updateParticipantLayout(SignallingChannel sig, int oldCount, int newCount) {
        // The audience strip is refreshed only once a screening-room role is set; with no channel
        // or no role yet it is hidden.
        if (audienceLayout != null) {
            if (sig != null && !isDestroyed() && this.rtcService.isScreenRoomRoleSet) {

                audienceLayout.notifyUserChanged(sig.userList);
            } else {
                audienceLayout.setVisibility(View.GONE);
            }
        }
    }

    private void updateInviteButton(SignallingChannel signallingChannel) {
        updateInviteButton(signallingChannel, -1, signallingChannel == null ? 0 : signallingChannel.userList.size());
    }

    private void updateInviteButton(SignallingChannel signallingChannel, int oldCount, int newCount) {
        if (this.inviteView != null) {
            // With a channel and a thread, types 1 and 2 show the button for any joined role and
            // type 0 only for presenters; other thread types keep the button's current visibility.
            // Without a channel or thread it is GONE.
            if (signallingChannel != null && getThread() != null
                    ) {
                if (getThread().type == 2) {
                    this.inviteView.setVisibility(signallingChannel.joinRole == 0 ? View.INVISIBLE : View.VISIBLE);
                } else if(getThread().type == 0) {
                    this.inviteView.setVisibility(signallingChannel.joinRole != 1 ? View.INVISIBLE : View.VISIBLE);

                } else if(getThread().type == 1) {
                    this.inviteView.setVisibility(signallingChannel.joinRole == 0 ? View.INVISIBLE : View.VISIBLE);

                }
            } else {
                this.inviteView.setVisibility(View.GONE);
            }
        }
    }

    private void requestToJoinChannel(final boolean enableVideo, final boolean muteVideo) {
        // Three steps in order: confirm the promotion, join the chat thread, then ask to become
        // presenter. Each step runs only if the one before succeeds, and hitting the presenter
        // limit shows a toast.
        final ScreenRoomHelper screenRoomHelper = new ScreenRoomHelper(this);
        AccountService accountService = getService("account");
        boolean hasPermission = screenRoomHelper.checkPermission(accountService.getUserId(), getThread());
        if (hasPermission) {
            screenRoomHelper.showPromoteToPresenterDialog(rtcService.getMainSigChannel(), getThread(), new com.zalterix.util.Callback() {
                @Override
                public void call(Object o) {
                    screenRoomHelper.requestToJoinChatThread(getThread(), new com.zalterix.util.Callback<Boolean>() {
                        @Override
                        public void call(Boolean obj) {
                            if (obj != null && obj) {
                                rtcService.requestToBePresenter(new ChannelActionCallback<ChannelActionResult>() {
                                    @Override
                                    public void call(ChannelActionResult obj) {
                                        if (obj != null) {
                                            if (obj.error == ChannelActionError.ERROR_REQUEST_TO_BE_PRESENTER) {
                                                NVToast.makeText(getContext(), getContext().getString(com.zalterix.amino.R.string.channel_presenter_limit_note_voice), Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    }
                                }, enableVideo, muteVideo);
                            }
                        }
                    });
                }

            }, null);
        } else {
            // Without permission to join, only a toast is shown and no request is made.
            NVToast.makeText(getContext(), com.zalterix.amino.R.string.rtc_permission_check, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private int getDataHandleViewType() {
        // Types 3 and 4 map to 2 (video grid), 1 to 1 (voice grid), 5 to 3 (screening room), and
        // anything else to 0.
        int type = 2;
        switch (this.channelType) {
            case 3:
            case 4:
                type = 2;
                break;
            case 1:
                type = 1;
                break;
            case 5:
                type = 3;
                break;
            default:
                type = 0;
                break;
        }
        return type;
    }

    private void configRtcDataHandleView() {
        // For case 0 the previous handler is kept, so an unknown type leaves whichever layout was
        // already receiving updates.
        int dataHandlerType = getDataHandleViewType();
        switch (dataHandlerType) {
            case 1:
                //语音
                this.dataUpdateHandler = this.audioLayout;
                break;
            case 2:
                //视频
                this.dataUpdateHandler = this.videoLayout;
                break;
            case 3:
                //放映厅
                this.dataUpdateHandler = this.screenRoomContainer;
                break;
            default:
                break;
        }
    }


}
