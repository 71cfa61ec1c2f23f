/*
 * Runs the bottom bar of a live voice, video, avatar or screening-room channel shown over a chat
 * thread. It chooses which control strip is visible from the main signalling channel's type, the
 * local join role and whether the text input is open: the audience strip, the audio presenter
 * strip, the video presenter strip, the screening-room menu or the keyboard row. It sends button
 * taps to the rtc, call-screen and screen-room services. Channel, role, permission, invite and
 * thread-change callbacks registered in onCreate mostly lead to updateRtcViews, updateJoinButton
 * or updateScreenRoomView, and onDestroy removes those registrations. Joining as a presenter runs
 * as a chain: requestToJoinChannelWithStranger, then requestToJoinChannel, which may open the
 * avatar picker or add the user as a thread member first, then requestToBePresenter. Along the way
 * the isJoining, forceDisableJoin and isUserInvited flags set the join button's state.
 */
package com.zalterix.chat.video.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.account.AccountService;
import com.zalterix.amino.R;
import com.zalterix.app.FragmentWrapperActivity;
import com.zalterix.chat.ChannelFlagHelper;
import com.zalterix.chat.ChatInputFragment;
import com.zalterix.chat.ChatListFragment;
import com.zalterix.chat.call.CallScreenService;
import com.zalterix.chat.p2a.AvatarPickerActivity;
import com.zalterix.chat.post.ThreadPost;
import com.zalterix.chat.post.ThreadPostActivity;
import com.zalterix.chat.rtc.ChannelUserWrapper;
import com.zalterix.chat.rtc.RtcService;
import com.zalterix.chat.screenroom.SRPermissionActionChangeListener;
import com.zalterix.chat.screenroom.SRRoleChangeListener;
import com.zalterix.chat.screenroom.ScreenRoomPermissionFragment;
import com.zalterix.chat.screenroom.ScreenRoomService;
import com.zalterix.chat.screenroom.widgets.SRBottomMenuLayout;
import com.zalterix.chat.screenroom.widgets.SRVideoController;
import com.zalterix.chat.signalling.ChannelUser;
import com.zalterix.chat.signalling.SignallingChannel;
import com.zalterix.chat.video.ChannelChangeListener;
import com.zalterix.chat.video.RtcMainActivity;
import com.zalterix.chat.video.avatar.AvatarLaunchHelper;
import com.zalterix.chat.video.view.AvChatJoinButton;
import com.zalterix.chat.video.view.CheckableImageView;
import com.zalterix.chat.video.view.VoiceCallHelper;
import com.zalterix.model.ChatThread;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.modulization.CommunityConfigHelper;
import com.zalterix.notification.Notification;
import com.zalterix.notification.NotificationListener;
import com.zalterix.services.PushInviteHelper;
import com.zalterix.util.Callback;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.Log;
import com.zalterix.util.NVToast;
import com.zalterix.util.SoftKeyboard;
import com.zalterix.util.StatisticHelper;
import com.zalterix.util.ToolTipHelper;
import com.zalterix.util.Utils;
import com.zalterix.util.dialog.ActionSheetDialog;
import com.zalterix.util.dialog.AlertDialog;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;
import com.zalterix.util.statistics.StatisticsService;
import com.zalterix.video.model.ChannelActionCallback;
import com.zalterix.video.model.ChannelActionError;
import com.zalterix.video.model.ChannelActionResult;
import com.zalterix.widget.ACMAlertDialog;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Builds on ChatInputFragment, which supplies edit, mediaPicker, the join-thread dialog and the
 * base onClick. This class adds the channel controls around that input and listens for channel,
 * screen-room, invite, thread and notification events.
 */
public class VideoOverlyChatInputFragment extends ChatInputFragment
        implements SRPermissionActionChangeListener, SRRoleChangeListener,
        SRVideoController.VideoControllerVisibleChangeListener, ChannelChangeListener, RtcMainActivity.OnThreadChangedListener,
        VVchatPermissionInviteListener, NotificationListener {

    /**
     * Request code for the avatar picker. onActivityResult matches it to resume the join once the
     * picker returns.
     */
    private static final int REQUEST_CODE_PICKERAVATAR = 201;

    RtcService rtcService;
    AccountService account;
    CommunityConfigHelper communityConfigHelper;
    /**
     * Told whenever the options panel or a screen-room panel opens or closes, with the key
     * "chatInput" each time. It is set from outside and can stay null, so every call is
     * null-checked.
     */
    VideoAttachmentVisibleChangeListener attachmentVisibleChangeListener;
    private CallScreenService callScreenService;
    PushInviteHelper pushInviteHelper;
    private CheckableImageView cImgVideo, cImgVoice;
    private TextView tvVideo, tvVoice, tvFlipCamera;
    private View cameraContainer, micContainer, flipContainer;
    private View inputContainer;
    /**
     * The presenter's options panel with the mic, camera and flip buttons. toggleVideoController
     * shows or hides it, and dismiss, showChatInputLayout and the prop and beauty buttons hide it.
     */
    private View videoController;

    private View audienceContainer;
    private View audienceInput;
    private AvChatJoinButton audienceJoin;
    private View audioContainer;
    private View audioInput, audioMedia, audienceMedia, videoMedia;
    private CheckableImageView audioMute, speakerView;
    private View videoContainer;
    private View videoInput;
    private View videoProps, videoBeauty, videoMoreOptions;
    private SRBottomMenuLayout srBottomMenu;
    /**
     * Set when the thread-membership request fails, which keeps the join button disabled. Only
     * onInvited clears it.
     */
    private boolean forceDisableJoin;

    /**
     * True while a join request is in flight. The join button shows it as a busy state until the
     * membership or presenter request answers.
     */
    private boolean isJoining;
    /**
     * Set by an organizer invite. joinEnabled then returns true without checking permission or the
     * presenter count.
     */
    private boolean isUserInvited;

    /**
     * Limits the promote-to-presenter dialog to one showing. It is saved and restored so
     * recreating the fragment does not show the dialog again.
     */
    private boolean promptPresenterShowed;
    private static final String KEY_PROMPT_PRESENTER_SHOWED = "presenter_showed";

    public ToolTipHelper toolTipHelper;

    /**
     * Channel type taken from the launch arguments, not from the live channel. The branches below
     * read 1 as audio, 3 as avatar, 4 as video and 5 as screening room.
     */
    private int channelType;

    private AvatarLaunchHelper avatarLaunchHelper;
    private ScreenRoomService screenRoomService;

    /**
     * Created in onViewCreated and disposed in onDestroy. It hides the text input again once the
     * keyboard closes.
     */
    SoftKeyboard.KeyboardObserver keyboardObserver;

    Handler handler;
    private View srContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        channelType = getIntParam("channel_type");
        // Statistics label for the parent. It comes from the launch argument, so it stays fixed
        // even if the live channel's type differs.
        source = channelType == 5 ? "Screening Room" : "VV Chat";

        rtcService = getService("rtc");
        account = getService("account");
        communityConfigHelper = new CommunityConfigHelper(this);
        // The community config arrives asynchronously and the menu may not be inflated yet, hence
        // the null check. updateScreenRoomView applies the same avatar flag again whenever it
        // configures the menu.
        communityConfigHelper.onFetched = new Runnable() {
            @Override
            public void run() {
                if (srBottomMenu != null) srBottomMenu.setAvatarEnabled(communityConfigHelper.isAvatarChatEnable());
            }
        };

        // Keyed by thread id, so only changes to this thread's channel reach the listener.
        rtcService.registerChannelChangeListener(getThreadId(), this);

        avatarLaunchHelper = new AvatarLaunchHelper(this);

        toolTipHelper = new ToolTipHelper();

        // With a host activity other than RtcMainActivity, thread changes, media-pick state and
        // the video controller are simply not wired up.
        if (getActivity() instanceof RtcMainActivity) {
            ((RtcMainActivity)getActivity()).registerOnThreadChangedListener(this);
        }

        // Forwards the media picker's pending-result flag to RtcMainActivity. Null values are
        // ignored.
        mediaPicker.setRequestActivityResultCallback(new Callback<Boolean>() {
            @Override
            public void call(Boolean obj) {
                if (obj != null && getActivity() instanceof RtcMainActivity) {
                    ((RtcMainActivity)getActivity()).setMediaPickRequestingResult(obj);
                }
            }
        });

        // Restores the one-time flag so a rotation does not show the promote dialog again.
        if (savedInstanceState != null ) {
           promptPresenterShowed = savedInstanceState.getBoolean(KEY_PROMPT_PRESENTER_SHOWED);
        }

        callScreenService = getService("callScreen");
        pushInviteHelper = getService("pushInvite");
        pushInviteHelper.addOrganizerInviteListener(this);

        rtcService.addSRRoleChangeListener(this);

        screenRoomService = getService("screenRoom");
        screenRoomService.addSRPermissionListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rtc_chat_input_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The parent binds its own views, such as edit, before this method uses them.
        super.onViewCreated(view, savedInstanceState);
        inputContainer = view.findViewById(R.id.input_container);
        // Passing null still makes the container clickable. Taps on its empty area are therefore
        // consumed instead of reaching the video underneath.
        inputContainer.setOnClickListener(null);
        edit.clearFocus();

        // Three strips (audience, audio presenter, video presenter) share the same media, chat and
        // option handlers. Each one routes its taps to onClick by view id.
        audienceContainer = view.findViewById(R.id.bottom_audience_container);
        audienceMedia = view.findViewById(R.id.audience_media);
        audienceMedia.setOnClickListener(this);
        audienceInput = view.findViewById(R.id.audience_chat_button);
        audienceInput.setOnClickListener(this);
        audienceJoin = view.findViewById(R.id.audience_join);
        audienceJoin.setOnClickListener(this);

        audioContainer = view.findViewById(R.id.bottom_audio_container);
        audioMedia = view.findViewById(R.id.audio_media);
        audioMedia.setOnClickListener(this);
        audioInput = view.findViewById(R.id.audio_chat_button);
        audioInput.setOnClickListener(this);
        audioMute = view.findViewById(R.id.audio_mute);
        audioMute.setOnClickListener(this);
        speakerView = view.findViewById(R.id.audio_speaker);
        speakerView.setOnClickListener(this);

        videoContainer = view.findViewById(R.id.bottom_presenter_container);
        videoMedia = view.findViewById(R.id.video_media);
        videoMedia.setOnClickListener(this);
        videoInput = view.findViewById(R.id.video_reply);
        videoInput.setOnClickListener(this);
        videoProps = view.findViewById(R.id.video_props);
        videoProps.setOnClickListener(this);
        videoBeauty = view.findViewById(R.id.video_beauty);
        videoBeauty.setOnClickListener(this);
        videoMoreOptions = view.findViewById(R.id.video_more_options);
        videoMoreOptions.setOnClickListener(this);

        // The menu must be found before initSRBottomContainer attaches its item listener.
        srBottomMenu = view.findViewById(R.id.bottom_sr_container);
        initSRBottomContainer();
        videoController = view.findViewById(R.id.bottom_controller_container);
        videoContainer.setOnClickListener(null);
        micContainer = view.findViewById(R.id.mic_container);
        cImgVoice = view.findViewById(R.id.mic_indicator);
        tvVoice = view.findViewById(R.id.mic_text);
        micContainer.setOnClickListener(this);
        cameraContainer = view.findViewById(R.id.camera_container);
        cImgVideo = view.findViewById(R.id.camera_indicator);
        tvVideo = view.findViewById(R.id.camera_text);
        cameraContainer.setOnClickListener(this);
        flipContainer = view.findViewById(R.id.flip_camera_container);
        tvFlipCamera = view.findViewById(R.id.flip_camera_text);
        flipContainer.setOnClickListener(this);

        // When the keyboard closes, the input row is hidden after 100 ms and updateRtcViews brings
        // the control strips back. The isAdded check skips this if the fragment was detached
        // during the delay.
        keyboardObserver = SoftKeyboard.observeKeyboard(edit, new Callback<Boolean>() {
            @Override
            public void call(Boolean obj) {
                if (!obj) {
                    Utils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                if (inputContainer != null) {
                                    inputContainer.setVisibility(View.GONE);
                                }
                                updateRtcViews(rtcService.getMainSigChannel());
                            }

                        }
                    }, 100);
                }
            }
        });

        view.findViewById(R.id.audience_more_options).setOnClickListener(this);

        // Sets the initial bar from whatever main channel already exists, then the join button's
        // enabled and busy state.
        updateRtcViews(rtcService.getMainSigChannel());
        updateJoinButton();
        ScreenRoomService srs = getService("screenRoom");
        // Seeds the menu's mic icon from the screen-room service's own mic flag rather than from
        // the rtc user status.
        srBottomMenu.updateVoiceMutedStatus(srs.getLocalMicMuted());

        // Applies the current orientation now. Later rotations arrive through
        // onConfigurationChanged, which handles them only for screening rooms.
        setLandscape(Utils.isLandscape(getContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller listener is attached only while resumed. onPause removes it again.
        if (getActivity() instanceof RtcMainActivity && ((RtcMainActivity) getActivity()).getVideoController() != null) {
            ((RtcMainActivity) getActivity()).getVideoController().addControllerVisibleChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() instanceof RtcMainActivity && ((RtcMainActivity) getActivity()).getVideoController() != null) {
            ((RtcMainActivity) getActivity()).getVideoController().removeControllerVisibleChangeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the listeners and the keyboard observer set up in onCreate and onViewCreated.
        if (getActivity() instanceof RtcMainActivity) {
            ((RtcMainActivity)getActivity()).unregisterOnThreadChangedListener(this);
        }
        if (rtcService != null) {
            rtcService.unRegisterChannelChangeListener(getStringParam("id"), this);
            rtcService.removeSRRoleChangeListener(this);
        }
        if (keyboardObserver != null) {
            keyboardObserver.dispose();
        }
        pushInviteHelper.removeOrganizerInviteListener(this);
        super.onDestroy();
        screenRoomService.removeSRPermissionListener(this);
    }

    /**
     * Only one listener is kept. A later call replaces the earlier one.
     */
    public void setAttachmentVisibleChangeListener(VideoAttachmentVisibleChangeListener attachmentVisibleChangeListener) {
        this.attachmentVisibleChangeListener = attachmentVisibleChangeListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
       // Persists the one-time promote flag that onCreate reads back.
       outState.putBoolean(KEY_PROMPT_PRESENTER_SHOWED,promptPresenterShowed);
    }

    @Override
    protected ChatListFragment getChatListFragment() {
        // The cast throws if the parent fragment is not a ChatListFragment.
        return (ChatListFragment)getParentFragment();
    }

    /**
     * Closes the presenter options panel and any screen-room panel, and reports each panel's
     * resulting visibility. Panels that are already hidden cause no callback.
     */
    public void dismiss() {
        if(videoController.getVisibility() == View.VISIBLE){
            hideControllerView();
            if (attachmentVisibleChangeListener != null) {
                attachmentVisibleChangeListener.onVisibleChanged("chatInput", videoController.getVisibility() == View.VISIBLE);
            }
        }
        if (srBottomMenu.containsVisibleAttachView()) {
            srBottomMenu.hideAttachViews();
            if (attachmentVisibleChangeListener != null) {
                attachmentVisibleChangeListener.onVisibleChanged("chatInput", srBottomMenu.getControllerContainer().getVisibility() == View.VISIBLE );
            }
        }
    }

    @Override
    public void onClick(View v) {
        String mute = null;
        switch (v.getId()) {
            case R.id.audience_media:
            case R.id.audio_media:
            case R.id.video_media:
                showMediaPicker();
                break;
            case R.id.audience_chat_button:
            case R.id.audio_chat_button:
            case R.id.video_reply:
                onChatInputClicked();
                break;
            case R.id.audience_join:
                if (audienceJoin.isJoinButtonStatusEnabled()) {
                    hideToolTip();
                    requestToJoinChannelWithStranger();
                }
                break;
            case R.id.audio_mute:
                // When the call-screen service reports status 1, the mute button switches that
                // service's music playback and the rtc speaker instead of the local voice. Its
                // checked state is read back from the service.
                if (callScreenService != null && callScreenService.getCurStatus() == 1) {
                    callScreenService.switchMusicPlayStatus();
                    audioMute.setChecked(callScreenService.isMuteOn());
                    rtcService.toggleSpeaker();
                } else {
                    rtcService.toggleLocalVoice();
                }
                mute = "Mute Mic";
                break;
            case R.id.audio_speaker:
                // Same status-1 split for the speaker button: the call-screen service's speaker or
                // the rtc speaker.
                if (callScreenService != null && callScreenService.getCurStatus() == 1) {
                    callScreenService.switchSpeaker();
                    speakerView.setChecked(callScreenService.isSpeakerOn());
                } else {
                    rtcService.toggleSpeaker();
                }

                break;
            case R.id.video_props:
                onPropClicked();
                break;
            case R.id.video_beauty:
                onBeautyClicked();
                break;
            case R.id.video_more_options:
                toggleVideoController();
                break;
            case R.id.mic_container:
                rtcService.toggleLocalVoice();
                mute = "Mute Mic";
                // Refreshes the options panel so the icons and labels match the state after the
                // toggle.
                updateControllerViews();
                break;
            case R.id.camera_container:
                rtcService.toggleLocalVideo();
                mute = "Mute Video";
                updateControllerViews();
                break;
            case R.id.flip_camera_container:
                rtcService.switchCamera();
                updateControllerViews();
                break;
        }
        super.onClick(v);
        if (mute != null) {
            ChannelUserWrapper localUser = rtcService.getMainChannelLocalUserWrapper();
            // Example: tapping the camera while it is live mutes the video, so isVideoMuted is
            // true and one event with the target "Mute Video" is sent. Tapping it again unmutes
            // and sends nothing.
            if (localUser != null && localUser.userStatus != null
                    && ((mute == "Mute Video" && localUser.userStatus.isVideoMuted())
                    || (mute == "Mute Mic" && localUser.userStatus.isVoiceMuted()))) {
                        ((StatisticsService) getService("statistics")).event("Mute Myself VV Chat")
                                .skipAmplitude()
                                .param("Type", RtcMainActivity.statChannelType(getIntParam("channel_type")))
                                .param("Chat Type", StatisticHelper.getChatThreadType(JacksonUtils.readAs(getStringParam("thread"), ChatThread.class),null))
                                .param("Target", mute)
                                .userPropInc("Mute Myself VV Chat Total")
                                .skipAmplitude();

            }
        }
    }

    @Override
    protected void onUserJoinedThread() {
        super.onUserJoinedThread();
        showChatInputLayout();
        if (edit != null) {
            edit.requestFocus();
            Utils.post(new Runnable() {
                @Override
                public void run() {
                    SoftKeyboard.showSoftKeyboard(edit);
                }
            });
        }
    }

    /**
     * A thread of type 2 whose membership status is not 1 gets the parent's join dialog before
     * typing. Any other thread, including a null one, opens the input directly.
     */
    private void onChatInputClicked() {
        ChatThread thread = getThread();
        if (thread != null && thread.type == 2 && thread.membershipStatus != 1) {
            showJoinChatDialog(true);
        } else {
            showChatInputLayout();
        }
    }

    /**
     * Swaps this fragment for a sibling tagged "chatPicker" in the same manager. If no such
     * fragment exists, only the options panel closes.
     */
    private void onPropClicked() {
        FragmentManager fm = getFragmentManager();
        hideControllerView();
        Fragment f = fm.findFragmentByTag("chatPicker");
        if (f != null) {
            fm.beginTransaction().show(f).hide(this).commit();
        }
    }

    /**
     * Same swap for the sibling tagged "chatBeauty".
     */
    private void onBeautyClicked() {
        FragmentManager fm = getFragmentManager();
        hideControllerView();
        Fragment fBeauty = fm.findFragmentByTag("chatBeauty");
        if (fBeauty != null) {
            fm.beginTransaction().show(fBeauty).hide(this).commit();
        }
    }

    @Override
    protected int requestJoinThreadLayoutId() {
        return R.layout.dialog_request_send_message;
    }

    /**
     * Picks the hint text by type (4 video, 3 avatar, 5 screening room, anything else audio). The
     * tooltip is anchored to the join button inside the root's overlay_main view. It shows only
     * when joining is enabled and the current user passes checkPermission.
     */
    private void popupToolTip(int channelType) {
        int textId = R.string.audio_chat_join_hint_message;
        if (channelType == 4) {
            textId = R.string.video_chat_join_hint_message;
        } else if (channelType == 3) {
            textId = R.string.avatar_chat_join_hint_message;
        } else if (channelType == 5) {
            textId = R.string.screen_room_join_hint_message;
        }
        if (getView() != null && getView().getRootView() != null) {
            if (joinEnabled() && checkPermission(account.hasAccount() ? account.getUserId() : null)) {
                toolTipHelper.showToolTip(audienceJoin, getView().getRootView().findViewById(R.id.overlay_main), textId);
            }
        }
    }

    private void hideToolTip() {
        toolTipHelper.hideToolTip();
    }

    /**
     * Central visibility switch for the strips. Example: audio channel (type 1), local role 2,
     * input closed. The audio strip shows, the video strip hides, and the audience strip and join
     * button show. Mute hides because the user is not a presenter, while the speaker and audio
     * chat buttons show.
     */
    private void updateRtcViews(SignallingChannel sig) {
        if (isAdded()) {
            // A null channel or a channel of type 0 hides every strip, including the text input.
            if (sig != null && sig.channelType != 0) {
                // This local variable shadows the field. Here the live channel's type decides,
                // while the field holds the launch argument.
                int channelType = sig.channelType;
                ChannelUserWrapper userWrapper = rtcService.getMainChannelLocalUserWrapper();
                boolean isPresenter = sig.joinRole == 1;
                boolean isAudience = sig.joinRole == 2;
                boolean isAudio = channelType == 1;
                boolean isVideo = channelType == 4 || channelType == 3;
                boolean isScreenRoom = channelType == 5;
                // While the text input is open, each strip stays hidden so the keyboard row owns
                // the bar.
                boolean isInputVisible = inputContainer.getVisibility() == View.VISIBLE;

                audioContainer.setVisibility(isAudio && (isPresenter || isAudience) && !isInputVisible ? View.VISIBLE : View.GONE);
                videoContainer.setVisibility(isVideo && isPresenter && !isInputVisible ? View.VISIBLE : View.GONE);
                audienceContainer.setVisibility(!isPresenter && !isScreenRoom && !isInputVisible ? View.VISIBLE : View.GONE);
                audienceJoin.setVisibility(!isPresenter && sig.channelType != 5 && !isInputVisible ? View.VISIBLE : View.GONE);

                // The host flag comes from the local user's channelUser. It is false when the
                // wrapper or its user is missing.
                updateScreenRoomView(sig, userWrapper != null && userWrapper.channelUser != null && userWrapper.channelUser.isHost);
                // Runs on every update, but promptPresenterShowed stops the dialog after its first
                // showing.
                checkNeedShowPromotePresenter(sig);

                audienceJoin.updateIndicator(isVideo);
                boolean showVoiceMute = !isVideo && isPresenter;
                audioMute.setVisibility(showVoiceMute ? View.VISIBLE : View.GONE);
                if (callScreenService != null && callScreenService.getCurStatus() == 1) {
                    audioMute.setChecked(callScreenService.isMuteOn());
                } else {
                    // Outside call-screen status 1, mute shows checked only for non-video channels
                    // where the local status says the voice is muted.
                    audioMute.setChecked(!isVideo && userWrapper != null && userWrapper.userStatus != null && userWrapper.userStatus.isVoiceMuted());
                }
                speakerView.setVisibility(!isVideo && (isPresenter || isAudience) ? View.VISIBLE : View.GONE);
                boolean isChecked = false;
                if (callScreenService != null && callScreenService.getCurStatus() == 1) {
                    isChecked = callScreenService.isSpeakerOn();
                } else {
                    isChecked = userWrapper != null && userWrapper.userStatus != null && userWrapper.userStatus.isSpeakerMode();
                }
                speakerView.setChecked(isChecked);
                audioInput.setVisibility(!isVideo && (isPresenter || isAudience) ? View.VISIBLE : View.GONE);

                // Beauty appears only for type 4, and props for types 3 and 4.
                videoBeauty.setVisibility(channelType == 4 ? View.VISIBLE : View.GONE);
                videoProps.setVisibility(channelType == 3 || channelType == 4 ? View.VISIBLE : View.GONE);
            } else {
                audienceContainer.setVisibility(View.GONE);
                audioContainer.setVisibility(View.GONE);
                videoContainer.setVisibility(View.GONE);
                inputContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void updateViews() {
        edit.setVisibility(View.VISIBLE);
    }

    @Override
    public void onJoinChannel(SignallingChannel signallingChannel) {

    }

    @Override
    public void onLeaveChannel(SignallingChannel signallingChannel) {

    }

    @Override
    public void onChannelStatusChange(SignallingChannel signallingChannel) {
        updateRtcViews(signallingChannel);
    }

    @Override
    public void onChannelUserListChanged(SignallingChannel signallingChannel, Collection<ChannelUser> oUserList, Collection<ChannelUser> nUserList) {
       // A change in the user list can change the presenter count that joinEnabled compares
       // against 7, so the button is refreshed.
       if (isAdded()){
           updateJoinButton();
       }
    }

    @Override
    public void onChannelForceQuit(SignallingChannel signallingChannel, int reason) {

    }

    @Override
    public void onUserJoined(SignallingChannel signallingChannel, ChannelUser user) {
        // In a private voice call that this user launched, the mute button appears once
        // VoiceCallHelper counts at least 2 presenters. This callback never hides it again.
        if (isPrivateVoiceCall()) {
            VoiceCallHelper voiceCallHelper = new VoiceCallHelper(getContext());
            boolean showAudioMute = voiceCallHelper.getPresenterCount(signallingChannel == null ? null : signallingChannel.userList) >= 2;
            if (showAudioMute && audioMute != null) {
                audioMute.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onUserWrapperListChanged(SparseArray<ChannelUserWrapper> userWrapperList) {

    }

    @Override
    public void onUserStatusDataChanged(ChannelUserWrapper userWrapper) {
        // The bar is redrawn only for voice channels (type 1) and only for the local user's own
        // status. Remote users' status changes therefore leave it alone.
        if (isAdded() && rtcService.getMainSigChannel() != null &&    rtcService.getMainSigChannel().channelType == 1 && isMe(userWrapper) && userWrapper.userStatus != null) {
            updateRtcViews(rtcService.getMainSigChannel());
        }
        // In a screening room the menu's mic and the controls' own mic show the local voice state.
        if (srBottomMenu != null && channelType == 5 && isMe(userWrapper)) {
            srBottomMenu.updateVoiceMutedStatus(userWrapper.userStatus.isVoiceMuted());
            updateScreenRoomController();
        }
    }

    @Override
    public void onUserStatusDataChanged(SparseArray<ChannelUserWrapper> userWrapperList) {

    }

    @Override
    public void onLocalMuteUserListChanged(Set<String> userList) {

    }

    @Override
    public void onNetworkChanged(int networkStatus) {

    }

    @Override
    public void onTotalVolumeChanged(int totalVolume) {

    }

    @Override
    public void onUserRoleChanged(SignallingChannel signallingChannel, ChannelUser user) {
        if (isAdded()) {
            updateRtcViews(signallingChannel);
        }
    }

    @Override
    public void onVolumeArraysChanged(SparseArray<ChannelUserWrapper> userWrapperList) {

    }

    @Override
    public void onGetAgoraInfo(SignallingChannel signallingChannel) {

    }

    @Override
    public void onError(int type, String errorMsg) {

    }

    private void updateJoinButton() {
        updateJoinButton(false);
    }

    private void updateJoinButton(boolean forceEnable) {
        // Example: after an invite, forceEnable is true, so the button is enabled and not busy
        // even if forceDisableJoin was set. Without forcing, the button is enabled only when not
        // force-disabled and joinEnabled is true. The tooltip hides whenever joinEnabled is false,
        // even if forced.
        audienceJoin.changeJoinButtonEnableStatus(forceEnable || (!forceDisableJoin && joinEnabled()));
        if (!joinEnabled()) {
            hideToolTip();
        }
        audienceJoin.updateJoinStatus(forceEnable ? false : isJoining);
        // Hides the join button for invited private voice calls, for the creator and for screening
        // rooms. This overrides the visibility set by updateRtcViews.
        if ((getBooleanParam("invite") && isPrivateVoiceCall()) || getBooleanParam("creator") || (rtcService.getMainSigChannel() != null && rtcService.getMainSigChannel().channelType == 5)) {
            audienceJoin.setVisibility(View.GONE);
        }
    }

    private void checkNeedShowPromotePresenter(final SignallingChannel signallingChannel) {
        // Shows the dialog only when all of these hold: it has not been shown yet, the user is not
        // the creator, the local role is 2, the channel has at least one presenter,
        // checkPermission passes, and the screen is not a relaunch.
        if (!promptPresenterShowed && !getBooleanParam("creator") && signallingChannel.joinRole == 2 && containPresenter(signallingChannel) && checkPermission(account.hasAccount() ? account.getUserId() : null) && !getBooleanParam("relaunch")) {
            final SignallingChannel  sig = rtcService.getMainSigChannel();
            final AlertDialog promoteDialog =  new AlertDialog(getContext());
            promoteDialog.setContentView(R.layout.request_be_presenter_note);
            TextView negativeButton = promoteDialog.findViewById(R.id.as_visitor);
            boolean isVideo = channelType == 4 || channelType == 3 || channelType == 5;
            boolean isSilent = getThread() != null && getThread().alertOption == 2;
            boolean isPrivate = getThread() != null && getThread().type == 0;
            boolean isPrivateSilentMode = isSilent && isPrivate;
            // For a thread of type 0 with alertOption 2, the negative button reads Cancel and
            // leaves the channel. Otherwise it reads View only for types 3, 4 and 5 and Listen
            // only for other types, based on the launch type.
            negativeButton.setText(isPrivateSilentMode ? R.string.cancel : (isVideo ? R.string.view_only : R.string.listen_only));
            promoteDialog.findViewById(R.id.as_visitor).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promoteDialog.dismiss();
                    if (isPrivateSilentMode) {
                        if (getActivity() instanceof RtcMainActivity) {
                            ((RtcMainActivity) getActivity()).leaveChannel(null);
                        }
                    } else if (sig != null) {
                        // Records in the rtc service that the tooltip was shown for this thread,
                        // then shows it.
                        rtcService.setJoinToolTipShown(sig.threadId);
                        popupToolTip(channelType);
                    }
                }
            });
            promoteDialog.findViewById(com.zalterix.lib.R.id.join).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promoteDialog.dismiss();
                    hideToolTip();
                    requestToJoinChannelWithStranger();
                }
            });
            promoteDialog.show();
            // Set once the dialog is shown, so later updates skip it even if it is closed without
            // a choice.
            promptPresenterShowed = true;

        }
    }

    @Override
    public ChatThread getThread() {
        ChatThread chatThread = null;
        if (getActivity() instanceof RtcMainActivity) {
            chatThread = ((RtcMainActivity)getActivity()).getThread();
        }
        if (chatThread == null) {
            chatThread = JacksonUtils.readAs(getStringParam("thread"), ChatThread.class);

        }
        return chatThread;
    }

    @Override
    public void onThreadChanged() {
        // Membership and the member list come from the thread, so the join button is recomputed
        // after the thread changes.
        super.onThreadChanged();
        updateJoinButton();
    }

    /**
     * Returns true as soon as one user has role 1. A null channel counts as having no presenter.
     */
    private boolean containPresenter(SignallingChannel signallingChannel) {
        boolean bContainPresenter = false;
        if (signallingChannel != null) {
            for (ChannelUser u : signallingChannel.userList) {
                if (u.joinRole == 1 ) {
                    bContainPresenter = true;
                    break;
                }
            }
        }

        return bContainPresenter;
    }

    /**
     * Example: a video channel already holding 7 presenters gives 7 < 7, which is false, so
     * joining is off unless the user was invited. With 6 presenters, checkPermission decides.
     */
    private boolean joinEnabled() {
        SignallingChannel sig = rtcService.getMainSigChannel();
        if (sig !=null && sig.channelType == 1) {
            // voice calls have no presenter limit
            return isUserInvited  || checkPermission(account.hasAccount() ? account.getUserId() : null);
        }
        return isUserInvited || (getPresenterCountInChannel(sig) < 7  && checkPermission(account.hasAccount() ? account.getUserId() : null));
    }
    /**
     * Matches the main channel's channelUid against the wrapper's. A missing service, wrapper or
     * channel gives false.
     */
    private boolean isMe(ChannelUserWrapper channelUserWrapper) {
        boolean isMe = false;
        if (rtcService != null && channelUserWrapper != null) {
            SignallingChannel mainChannel = rtcService.getMainSigChannel();
            if (mainChannel != null && mainChannel.channelUid == channelUserWrapper.channelUid) {
                isMe = true;
            }
        }
        return isMe;
    }

    /**
     * A null thread or a thread of type 2 first shows a stranger notice whose text depends on the
     * launch type (voice by default). Join proceeds and No thanks just closes the notice. Every
     * other thread proceeds directly.
     */
    private void requestToJoinChannelWithStranger() {
        ChatThread thread = getThread();
        if (thread == null || thread.type == 2) {
            final AlertDialog strangerNoteDialog =  new AlertDialog(getContext());
            strangerNoteDialog.setContentView(R.layout.dialog_stranger_note);
            int resId = R.string.stranger_note_content_1_voice;
            if (channelType == 3) {
                resId = R.string.stranger_note_content_1_avatar;
            } else if (channelType == 4) {
                resId = R.string.stranger_note_content_1_video;
            } else if (channelType == 5) {
                resId = R.string.stranger_note_content_1_screen_room;
            }
            String contentText = getString(resId);
            ((TextView)strangerNoteDialog.findViewById(R.id.stranger_note_content)).setText(contentText);
            TextView negativeButton = strangerNoteDialog.findViewById(R.id.no_thanks);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    strangerNoteDialog.dismiss();
                }
            });
            strangerNoteDialog.findViewById(com.zalterix.lib.R.id.join).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    strangerNoteDialog.dismiss();
                    requestToJoinChannel();
                }
            });
            strangerNoteDialog.show();

        } else {
            requestToJoinChannel();
        }
    }

    /**
     * For an avatar channel (type 3) whose helper asks for an avatar first, this opens the picker
     * with the floating window disabled. onActivityResult calls this method again on success.
     * Otherwise it marks the join as busy and, if membership is not 1, adds the user to the thread
     * before requesting the presenter role.
     */
    private void requestToJoinChannel(){
        SignallingChannel sig = rtcService.getMainSigChannel();
        if (sig != null && sig.channelType == 3 && avatarLaunchHelper.shouldShowAvatarFirst()) {
            Intent intent = new Intent(getContext(), AvatarPickerActivity.class);
            intent.putExtra("pick_avatar_only", true);
            if (getActivity() instanceof RtcMainActivity) {
                ((RtcMainActivity) getActivity()).forceSetAllowFloatingWindow(false);
            }
            startActivityForResult(intent, REQUEST_CODE_PICKERAVATAR);
        } else {
            final ChatThread chatThread = getThread();
            isJoining = true;
            updateJoinButton();
            if (chatThread != null && chatThread.membershipStatus != 1) {
                AccountService account = getService("account");
                String myUid = account.getUserId();
                // POSTs to /chat/thread/{threadId}/member/{uid} on the chat server. The local
                // account variable shadows the field.
                ApiRequest req = ApiRequest.builder().chatServer()
                        .post().path("/chat/thread/" + getThreadId() + "/member/" + myUid)
                        .build();
                ApiService api = getService("api");
                api.exec(req, new ApiResponseListener<ApiResponse>(ApiResponse.class) {
                    @Override
                    public void onFinish(ApiRequest req, ApiResponse resp) throws Exception {
                        super.onFinish(req, resp);
                        // Broadcasts a copy of the thread with membership 1 as an "update"
                        // notification so other listeners see the new membership, then continues
                        // to the presenter request.
                        ChatThread t = (ChatThread)chatThread.clone();
                        t.membershipStatus = 1;
                        Notification n = new Notification("update", t);
                        sendNotification(n);
                        requestToBePresenter();
                        isJoining = false;
                        updateJoinButton();
                    }

                    @Override
                    public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message, ApiResponse resp, Throwable t) {
                        super.onFail(req, statusCode, headers, message, resp, t);
                        NVToast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        isJoining = false;
                        forceDisableJoin = true;
                        updateJoinButton();
                    }
                });
            } else {
                requestToBePresenter();
            }
        }
    }

    private void toggleVideoController() {
        // Fills the panel from the current mute state before showing it, so it never opens stale.
        if (videoController.getVisibility() == View.VISIBLE) {
            hideControllerView();
        } else {
            updateControllerViews();
            showControllerView();
        }
    }

    /**
     * Copies the local user's voice and video mute flags into the panel icons and label colours. A
     * missing status counts as unmuted, and the flip label always uses the unchecked colour.
     */
    private void updateControllerViews() {
        if(isAdded()) {
            ChannelUserWrapper localUser = rtcService.getMainChannelLocalUserWrapper();
            if (localUser != null) {
                boolean isVoiceMuted = (localUser.userStatus != null && localUser.userStatus.isVoiceMuted());
                boolean isVideoMuted = (localUser.userStatus != null && localUser.userStatus.isVideoMuted());
                cImgVideo.setChecked(isVideoMuted);
                tvVideo.setTextColor(getResources().getColorStateList(isVideoMuted ? R.color.selector_rtc_checked : R.color.selector_rtc_unchecked));
                cImgVoice.setChecked(isVoiceMuted);
                tvVoice.setTextColor(getResources().getColorStateList(isVoiceMuted ? R.color.selector_rtc_checked : R.color.selector_rtc_unchecked));
                tvFlipCamera.setTextColor(getResources().getColorStateList(R.color.selector_rtc_unchecked));
            }
        }
    }

    private void requestToBePresenter() {
        // Any non-null result clears the busy state. The presenter-limit error also shows a toast.
        // A null result leaves isJoining unchanged.
        rtcService.requestToBePresenter(new ChannelActionCallback<ChannelActionResult>() {
            @Override
            public void call(ChannelActionResult obj) {
                if (obj != null) {
                    if (obj.error == ChannelActionError.ERROR_REQUEST_TO_BE_PRESENTER) {
                        NVToast.makeText(getContext(), getContext().getString(R.string.channel_presenter_limit_note_voice) , Toast.LENGTH_LONG).show();
                    }
                    isJoining = false;
                    updateJoinButton();
                }
            }
        });
    }

    /**
     * Hides every strip, the options panel and the screen-room panels, then opens the text input
     * with the keyboard. The keyboard observer reverses this once the keyboard closes.
     */
    private void showChatInputLayout(){
        videoContainer.setVisibility(View.GONE);
        audioContainer.setVisibility(View.GONE);
        srBottomMenu.setVisibility(View.GONE);
        audienceContainer.setVisibility(View.GONE);
        inputContainer.setVisibility(View.VISIBLE);
        videoController.setVisibility(View.GONE);
        edit.requestFocus();
        SoftKeyboard.showSoftKeyboard(edit);
        srBottomMenu.hideAttachViews();


    }

    private void showMediaPicker() {
        // Marks the picker request with add set to true and stores picked media under the chat's
        // photo directory.
        Bundle info = new Bundle();
        info.putBoolean("add", true);
        mediaPicker.pickMedia(chat.getPhotoDir(), info, 0, 3);
    }

    private void showControllerView() {
        // Paired with hideControllerView. Both report the new state to the attachment listener.
        videoController.setVisibility(View.VISIBLE);
        if (attachmentVisibleChangeListener != null) {
            attachmentVisibleChangeListener.onVisibleChanged("chatInput", true);
        }
    }

    private void hideControllerView() {
        videoController.setVisibility(View.GONE);
        if (attachmentVisibleChangeListener != null) {
            attachmentVisibleChangeListener.onVisibleChanged("chatInput", false);
        }
    }

    /**
     * Counts users with joinRole 1. A null channel or user list gives 0.
     */
    public int getPresenterCountInChannel(SignallingChannel sig) {
        int presenterCount = 0;
        if (sig != null && sig.userList !=null) {
            for (ChannelUser c : sig.userList) {
                if (c.joinRole == 1) {
                    presenterCount++;
                }
            }
        }
        return presenterCount;
    }

    /**
     * Example: a thread of type 2 whose avchatMemberUidList is ["a","b"]. The uid "b" is allowed,
     * "c" is refused, and an empty uid is refused. A missing or empty list allows any non-empty
     * uid, and types 0 and 1 skip the list. A null thread allows every uid, even a null one.
     */
    public boolean checkPermission(String uid) {
        boolean allowed = true;
        ChatThread chatThread = getThread();
        if (chatThread != null) {
            if (TextUtils.isEmpty(uid)) {
                allowed = false;
            } else if (!(chatThread.type == 0 || chatThread.type == 1)) {
                // a non-empty member list restricts who may join the call
                JsonNode node = JacksonUtils.nodePath(chatThread.extensions, "avchatMemberUidList");
                int n = node == null ? 0 : node.size();
                if (n != 0) {
                    allowed = false;
                    for (int i = 0; i < n; i++) {
                        String id = node.get(i).textValue();
                        if (Utils.isEqualsNotNull(uid, id)) {
                            allowed = true;
                            break;
                        }
                    }
                }
            }
        }
        return allowed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful avatar pick resumes the join. Any other result leaves the user in the
        // audience, with the floating window allowed again.
        if(requestCode == REQUEST_CODE_PICKERAVATAR) {
            if (getActivity() instanceof RtcMainActivity) {
                ((RtcMainActivity) getActivity()).forceSetAllowFloatingWindow(true);
            }
            if (resultCode == Activity.RESULT_OK) {
                requestToJoinChannel();
            }
        }
    }

    private boolean isPrivateVoiceCall() {
        // True only when VoiceCallHelper treats the thread as a private call for the launch type
        // and this user launched it, either by the creator argument or by rtcService.isLauncher.
        boolean isLauncher = getBooleanParam("creator") || rtcService.isLauncher;
        VoiceCallHelper voiceCallHelper = new VoiceCallHelper(getContext());
        return voiceCallHelper.isPrivateCall(getThread(), getIntParam("channel_type")) && isLauncher;
    }

    private void showOrganizerInviteDialog() {
        final AlertDialog alertDialog = new AlertDialog(getContext());
        alertDialog.setContentView(R.layout.dialog_organizer_invite);
        alertDialog.findViewById(R.id.ignore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // Join here goes straight to requestToJoinChannel and skips the stranger notice.
        alertDialog.findViewById(com.zalterix.lib.R.id.join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                requestToJoinChannel();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onInvited() {
        if (isAdded()){
            // Sets isUserInvited before the button update, so both the forced state and later
            // joinEnabled checks allow joining.
            isUserInvited = true;
            forceDisableJoin = false;
            updateJoinButton(true);
            showOrganizerInviteDialog();
        }
    }

    @Override
    public void onNotification(Notification n) {
        if ("update".equals(n.action) && n.obj instanceof ChatThread) {
            if (Utils.isEquals(((ChatThread)n.obj).id(), getThreadId())) {

            }
        }
    }

    @Override
    public void onScreenRoomRoleChange(boolean isHost) {
        SignallingChannel channel = rtcService.getMainSigChannel();
        updateScreenRoomView(channel, isHost);
    }

    private void initSRBottomContainer() {
        // Maps the menu's item codes to actions. Codes 3 to 7 mirror the presenter buttons: props,
        // beauty, mic, camera and flip.
        srBottomMenu.setItemClickListener(new SRBottomMenuLayout.ItemClickListener() {
            @Override
            public void onClickEvent(int type) {
                switch (type){
                    case 0: // chat input
                        onChatInputClicked();
                        break;
                    case 1: // voice mute
                        // A host in a screening room who tries to unmute without a wired headset
                        // first sees an echo hint, once per screen-room service, and the mic stays
                        // muted. The next tap toggles it.
                        SignallingChannel sc = rtcService.getMainSigChannel();
                        if (sc != null && sc.channelType == 5 && rtcService.getMainChannelLocalUserWrapper() != null
                                && rtcService.getMainChannelLocalUserWrapper().channelUser.isHost) {
                            ScreenRoomService srs = getService("screenRoom");
                            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

                            if (!srs.isEchoHintShowed && audioManager != null && !audioManager.isWiredHeadsetOn() && srs.getLocalMicMuted()) {
                                ACMAlertDialog dlg = new ACMAlertDialog(getContext());
                                dlg.setMessage(R.string.echo_hint);
                                dlg.addButton(com.zalterix.lib.R.string.got_it, null);
                                dlg.show();
                                srs.isEchoHintShowed = true;
                            } else {
                                srs.toggleHostMic();
                                ChannelUserWrapper cu = rtcService.getMainChannelLocalUserWrapper();
                                if (cu != null && cu.userStatus != null) {
                                    // Writes the new mute state into the local status and pushes
                                    // it with updateMyStatusData so other users see it, then
                                    // updates the menu icon.
                                    cu.userStatus.setVoiceMuted(srs.getLocalMicMuted());
                                }
                                rtcService.updateMyStatusData();
                                srBottomMenu.updateVoiceMutedStatus(srs.getLocalMicMuted());
                            }
                        } else {
                            // A non-host, or any channel that is not a screening room, gets a
                            // plain rtc voice toggle.
                            rtcService.toggleLocalVoice();
                            break;
                        }
                        break;
                    case 2: // screen room permissions
                        srBottomMenu.hideHostControllerContainer();
                        // Opens the permission screen in a wrapper activity, passing the thread as
                        // JSON.
                        Intent intent = FragmentWrapperActivity.intent(ScreenRoomPermissionFragment.class);
                        intent.putExtra("thread", JacksonUtils.writeAsString(getThread()));
                        startActivity(intent);
                        break;
                    case 3:
                        onPropClicked();
                        break;
                    case 4:
                        onBeautyClicked();
                        break;
                    case 5:
                        rtcService.toggleLocalVoice();
                        updateScreenRoomController();
                        break;
                    case 6:
                        rtcService.toggleLocalVideo();
                        updateScreenRoomController();
                        break;
                    case 7:
                        rtcService.switchCamera();
                        break;
                    case 8: // report
                        srBottomMenu.hideControllerContainer();
                        if (attachmentVisibleChangeListener != null) {
                            attachmentVisibleChangeListener.onVisibleChanged("chatInput" , false);
                        }

                        //report start
                        final ChannelUserWrapper cu = rtcService.getScreenRoomHostUser();
                        final SignallingChannel channel = rtcService.getMainSigChannel();

                        ActionSheetDialog dlg = new ActionSheetDialog(getContext());
                        dlg.addItem(R.string.flag_video, 0);
                        dlg.addItem(R.string.flag_a_participant, 0);
                        dlg.addItem(R.string.flag_message, 0);
                        dlg.setOnClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case 0:
                                        if (channel != null && cu != null) {
                                            Log.d("VideoProcess", "user uid " +cu.channelUid);
                                            // The last argument to flagUserInChannel is true only
                                            // when the reported user is not marked as host.
                                            final int hostFlag = cu.channelUser != null && cu.channelUser.isHost ? 1 : 0;
                                            final ChannelFlagHelper flagHelper = new ChannelFlagHelper(VideoOverlyChatInputFragment.this);
                                            flagHelper.flagUserInChannel(channel.ndcId, cu.channelUser != null ? cu.channelUser.userProfile : null, channel.channelType, channel.threadId, cu.channelUid, true,  hostFlag == 0);
                                            flagHelper.setHintLanguage(getString(R.string.flag_message_hint_no_option));
                                        }
                                        break;
                                    case 1:
                                        AlertDialog dlg = new AlertDialog(getContext());
                                        dlg.setTitle(getContext().getString(R.string.flag_notify_title));
                                        dlg.setMessage(getContext().getString(R.string.flg_participant_info));
                                        dlg.setTitleColor(Color.rgb(0, 206, 125));
                                        dlg.addButton(android.R.string.ok, AlertDialog.STYLE_POSITIVE, null);
                                        dlg.show();
                                        break;
                                    case 2:
                                        dlg = new AlertDialog(getContext());
                                        dlg.setTitle(getContext().getString(R.string.flag_notify_title));
                                        dlg.setMessage(getContext().getString(R.string.flg_message_info));
                                        dlg.setTitleColor(Color.rgb(0, 206, 125));
                                        dlg.addButton(android.R.string.ok, AlertDialog.STYLE_POSITIVE, null);
                                        dlg.show();
                                        break;
                                }
                            }
                        });
                        dlg.show();
                        //Report end
                        break;
                    case 9: // post bulletin
                        srBottomMenu.hideHostControllerContainer();
                        // Opens the post editor with the welcome field focused. Group threads
                        // (type 1) also pass the user id and the thread JSON.
                        ThreadPost post = new ThreadPost(getThread());
                        Intent i = new Intent(getContext(), ThreadPostActivity.class);
                        i.putExtra("focusWelcome", true);
                        i.putExtra("threadId", getThreadId());
                        if (getThread() != null && getThread().type == 1) {
                            i.putExtra("isGroupChat", true);
                            i.putExtra("userId", ((AccountService)getService("account")).getUserId());
                            i.putExtra("thread", JacksonUtils.writeAsString(getThread()));
                        }
                        i.putExtra("post", JacksonUtils.writeAsString(post));
                        startActivity(i);

                        break;
                    case 10: // host controls
                        // Threads of type 0 open the permission screen directly. Other threads
                        // toggle the host panel and notify the listener only when it becomes
                        // visible.
                        if (getThread() != null && getThread().type == 0) {
                            Intent permissionIntent = FragmentWrapperActivity.intent(ScreenRoomPermissionFragment.class);
                            permissionIntent.putExtra("thread", JacksonUtils.writeAsString(getThread()));
                            startActivity(permissionIntent);
                            break;
                        } else {
                            srBottomMenu.toggleHostControllerContainer();
                            if (srBottomMenu.isHostControllerContainerVisible() && attachmentVisibleChangeListener != null) {
                                attachmentVisibleChangeListener.onVisibleChanged("chatInput", true);
                            }
                        }
                        break;

                    case 11: // controller menu
                        // Notifies the listener only when the panel opens. Closing it sends no
                        // callback here.
                        srBottomMenu.toggleControllerContainer();

                        if (srBottomMenu.isControllerContainerVisible() && attachmentVisibleChangeListener != null) {
                            attachmentVisibleChangeListener.onVisibleChanged("chatInput", true);
                        }
                        break;
                }

            }
        });


    }

    private void updateScreenRoomView(SignallingChannel channel, boolean isHost) {
        // Acts only when the live channel is type 5. Any other or null channel hides the menu. The
        // menu shows only after rtcService.isScreenRoomRoleSet and while the input is closed.
        if (srBottomMenu != null && isAdded() && channel != null && channel.channelType == 5) {
            boolean isInputVisible = inputContainer.getVisibility() == View.VISIBLE;
            // Uses the launch type from the field, so the menu shows only when both the live
            // channel and the launch argument are type 5.
            boolean isScreenRoom = channelType == 5;

            srBottomMenu.setVisibility(isScreenRoom && rtcService.isScreenRoomRoleSet && !isInputVisible ? View.VISIBLE : View.GONE) ;
            boolean isPresenter = channel.joinRole == 1;
            // 1: host, 2: presenter, 3: audience
            int role = isPresenter ? (isHost ? 1 : 2) : 3;
            // Any open text input is closed whenever a screening-room update runs.
            if (inputContainer != null && inputContainer.getVisibility() == View.VISIBLE) {
                inputContainer.setVisibility(View.GONE);
            }
            srBottomMenu.setAvatarEnabled(communityConfigHelper.isAvatarChatEnable());
            srBottomMenu.setSrPermissionActionType(screenRoomService.getPermissionAction());
            srBottomMenu.setThreadOwner(getThread() != null && Utils.isEqualsNotNull(account.getUserId(), getThread().uid()));
            srBottomMenu.configUserRole(role);
            updateScreenRoomController();
        } else if (srBottomMenu != null) {
            srBottomMenu.setVisibility(View.GONE);
        }
    }

    private void updateScreenRoomController() {
        // Pushes the local voice and video mute flags into the menu's controls. A missing status
        // counts as unmuted.
        if(isAdded()) {
            ChannelUserWrapper localUser = rtcService.getMainChannelLocalUserWrapper();
            if (localUser != null) {
                boolean isVideoMuted = (localUser.userStatus != null && localUser.userStatus.isVideoMuted());
                boolean isVoiceMuted = (localUser.userStatus != null && localUser.userStatus.isVoiceMuted());
                srBottomMenu.updateControllerViews(isVoiceMuted, isVideoMuted);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only screening rooms re-lay the menu on rotation, closing the keyboard as well.
        if (channelType == 5) {
            setLandscape(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
            if (edit != null) {
                SoftKeyboard.hideSoftKeyboard(edit);
            }
        }
    }

    private void setLandscape(boolean landScape) {
        // Closes open panels before switching layouts, so none is left sized for the old
        // orientation.
        srBottomMenu.hideAttachViews();
        srBottomMenu.setLandscape(landScape);
    }

    @Override
    public void onVideoControllerVisibleChanged(boolean isVisible) {

    }

    @Override
    public void onThreadActionChanged(int curAction) {
        if (isAdded()) {
            updateScreenRoomView(rtcService.getMainSigChannel(), rtcService.isScreenRoomHost());
        }
    }
}
