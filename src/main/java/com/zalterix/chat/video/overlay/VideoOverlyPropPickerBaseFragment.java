package com.zalterix.chat.video.overlay;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.chat.p2a.P2AHelper;
import com.zalterix.chat.rtc.RtcService;
import com.zalterix.chat.util.ChatService;
import com.zalterix.chat.video.TakeShotCaptureListener;
import com.zalterix.chat.video.overlay.prop.PropLoopManager;
import com.zalterix.media.MediaPickerFragment;
import com.zalterix.model.Media;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.notification.Notification;
import com.zalterix.notification.NotificationListener;
import com.zalterix.pushservice.PropInfoLite;
import com.zalterix.util.Log;
import com.zalterix.util.NVToast;
import com.zalterix.util.dialog.AlertDialog;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;
import com.zalterix.util.statistics.StatisticsService;
import com.zalterix.widget.BottomDrawerContainer;
import com.zalterix.widget.NVImageView;
import com.zalterix.widget.NVPagerTabLayout;
import com.zalterix.widget.NVViewPager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Prop picker drawer: a tab and a prop strip for each prop set of its data type. A tap downloads a
 * prop when needed, then selects it (saved as autoSave says) and hands its character to the
 * channel's RtcChatManager; a long tap on a deletable avatar asks, then deleteP2aProp; the create
 * item makes an avatar from a shot of the local camera where the activity takes one
 * (NotifyShotCaptureListener), else from a picked photo. Showing and hiding the picker is told to
 * an activity that is a PropConfigVisibilityChangeListener. Creation progress (PropLoopManager) and
 * deletions (P2AHelper) come over the notification bus. Subclasses name the layout, whose root is a
 * BottomDrawerContainer holding "tabs" and "viewpager", and the hooks.
 */
public abstract class VideoOverlyPropPickerBaseFragment extends NVFragment implements PropInfoManager.PropInfoCallback,
        PropPickerRecyclerView.PropInfoGetter, NotificationListener, MediaPickerFragment.OnResultListener {

    PropInfoManager propInfoManager;
    private BottomDrawerContainer containerView;
    private NVPagerTabLayout tabLayout;
    private NVViewPager viewPager;
    private final List<PropPickerRecyclerView> pages = new ArrayList<>();
    private final List<PropInfoSet> shownSets = new ArrayList<>();
    /**
     * A prop tapped before it was downloaded: selected once its download is done, and kept as
     * pendingSave says.
     */
    private String pendingSelect;
    private boolean pendingSave;
    /**
     * Avatars whose making finished while this picker was open, until they are selected.
     */
    private final Set<String> newProps = new HashSet<>();
    private MediaPickerFragment photoPicker;
    /**
     * Whether the activity was told that the picker shows.
     */
    private boolean configShown;

    protected abstract int getLayoutResId();

    protected abstract boolean autoSave();

    protected abstract void onPropNameSelected(String propName);

    protected abstract boolean selectPropStatEnable();

    protected abstract void deleteP2aProp(PropInfo info);

    /**
     * The prop sets to load: avatars only (mask) unless a subclass says otherwise.
     */
    protected String getDataType() {
        return PropInfoManager.DATA_TYPE_MASK;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        propInfoManager = new PropInfoManager(this, getDataType());
        propInfoManager.registerPropDownloadCallback(new PropInfoManager.PropDownloadCallback() {
            @Override
            public void onPropDownloadStatus() {
                onDownloadStatus();
            }
        });
        propInfoManager.refreshPropInfo(this);
    }

    @Override
    public void onDestroy() {
        // A picker that goes while it shows (the screen closed or minimised) is hidden for the activity.
        if (configShown) {
            ((PropConfigVisibilityChangeListener) getActivity()).onPropConfigDismiss();
        }
        propInfoManager.unregisterPropDownloadCallback();
        propInfoManager.stopAllLoop();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerView = (BottomDrawerContainer) inflater.inflate(getLayoutResId(), container, false);
        containerView.setDismissListener(new BottomDrawerContainer.DismissListener() {
            @Override
            public void onDismiss() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // In the channel the chat input comes back; on a screen of its own the picker stays.
                FragmentManager fm = getFragmentManager();
                Fragment input = fm.findFragmentByTag("chatInput");
                if (input != null) {
                    fm.beginTransaction().show(input).hide(VideoOverlyPropPickerBaseFragment.this).commit();
                } else {
                    containerView.setTranslationY(0);
                }
            }
        });
        return containerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.tabs);
        viewPager = view.findViewById(R.id.viewpager);
        showSets();
        tabLayout.addPagerListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && containerView != null) {
            containerView.setTranslationY(0);
            containerView.setAnimation(AnimationUtils.loadAnimation(getContext(), com.zalterix.lib.R.anim.slide_in_bottom));
        }
        if (getActivity() instanceof PropConfigVisibilityChangeListener && configShown == hidden) {
            configShown = !hidden;
            if (hidden) {
                ((PropConfigVisibilityChangeListener) getActivity()).onPropConfigDismiss();
            } else {
                ((PropConfigVisibilityChangeListener) getActivity()).onPropConfigShow();
            }
        }
    }

    /**
     * One page a set, from the manager's current sets; pages already made are kept for the sets at
     * their positions.
     */
    private void showSets() {
        int current = viewPager.getCurrentItem();
        shownSets.clear();
        shownSets.addAll(propInfoManager.getPropInfoSets());
        while (pages.size() > shownSets.size()) {
            pages.remove(pages.size() - 1);
        }
        for (int i = 0; i < shownSets.size(); i++) {
            if (i == pages.size()) {
                PropPickerRecyclerView page = new PropPickerRecyclerView(getContext(), null);
                page.setItemClickListener(itemClickListener);
                page.setToolTipRootView(containerView);
                pages.add(page);
            }
            pages.get(i).setData(shownSets.get(i), this);
        }
        viewPager.setAdapter(new PropSetPagerAdapter());
        tabLayout.setViewPager(viewPager);
        viewPager.setCurrentItem(current);
        selectPage(viewPager.getCurrentItem());
    }

    private void selectPage(int position) {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).onPageSelected(i == position);
            tabLayout.getChildTabAt(i).setAlpha(i == position ? 1.0f : 0.5f);
        }
    }

    private void notifyPages(boolean all) {
        for (PropPickerRecyclerView page : pages) {
            page.notifyDataChanged(all);
        }
    }

    private final ItemClickListener<PropInfo> itemClickListener = new ItemClickListener<PropInfo>() {
        @Override
        public void onItemClick(PropInfo info) {
            onClickPropItem(info);
        }

        @Override
        public void onItemLongClick(final PropInfo info) {
            if (info.isDeletable()) {
                confirmDelete(info);
            }
        }
    };

    private void confirmDelete(final PropInfo info) {
        AlertDialog dialog = new AlertDialog(getContext());
        dialog.setMessage(getString(R.string.rtc_chat_prop_delete_confirm));
        dialog.addButton(R.string.chat_cancel, AlertDialog.STYLE_NEGATIVE, null);
        dialog.addButton(R.string.rtc_chat_prop_delete, AlertDialog.STYLE_POSITIVE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteP2aProp(info);
            }
        });
        dialog.show();
    }

    /**
     * A tapped prop: the user's choice, kept as autoSave says.
     */
    protected void onClickPropItem(PropInfo info) {
        putOn(info, autoSave());
    }

    /**
     * The create item starts making an avatar and a "none" item clears the selection. An avatar
     * still being made, or whose making failed, has nothing to wear yet. A prop that the picker
     * puts on by itself (save false) is worn but not kept.
     */
    protected void putOn(PropInfo info, boolean save) {
        pendingSelect = null;
        if (info instanceof PropInfoStub) {
            if (((PropInfoStub) info).stubType == PropInfoStub.STUB_TYPE_CREATE_P2A) {
                startCreateAvatar();
            } else {
                selectProp(null, save);
            }
            return;
        }
        if (info.isPropCreating() || info.status == PropInfo.P2A_TASK_STATUS_FAILED && info.type == 1) {
            return;
        }
        if (propInfoManager.getDownloadStatus(info).downloadStatus == 2) {
            selectProp(info.id, save);
        } else {
            pendingSelect = info.id;
            pendingSave = save;
            propInfoManager.startDownloadProp(info);
            notifyPages(false);
        }
    }

    protected void selectProp(String propId) {
        selectProp(propId, autoSave());
    }

    private void selectProp(String propId, boolean save) {
        propInfoManager.selectProp(propId, save);
        newProps.remove(propId);
        PropInfo prop = propInfoManager.getSelectedProp();
        onPropNameSelected(prop == null ? "None" : prop.name);
        ((RtcService) getService("rtc")).getRtcManager().setP2ACharacter(propInfoManager.getP2ACharacterByPropId(propId));
        if (prop != null && selectPropStatEnable()) {
            ((StatisticsService) getService("statistics")).event("Select Prop").param("Prop Id", prop.id);
        }
        notifyPages(false);
    }

    /**
     * Takes a shot of the local camera where the activity gives one, else picks a photo
     * (onPickMediaResult); either is sent to be made into an avatar.
     */
    private void startCreateAvatar() {
        if (getActivity() instanceof NotifyShotCaptureListener) {
            ((NotifyShotCaptureListener) getActivity()).notifyShotCapture(new TakeShotCaptureListener() {
                @Override
                public void onShotCaptureReady(Bitmap shot) {
                    if (shot == null || getContext() == null) {
                        return;
                    }
                    ByteArrayOutputStream photo = new ByteArrayOutputStream();
                    shot.compress(Bitmap.CompressFormat.PNG, 100, photo);
                    postPhoto(photo.toByteArray());
                }
            });
            return;
        }
        if (photoPicker == null) {
            photoPicker = new MediaPickerFragment();
            getChildFragmentManager().beginTransaction().add(photoPicker, "avatarPhoto").commitNow();
        }
        photoPicker.listener = this;
        ChatService chat = getService("chat");
        photoPicker.pickMedia(chat.getPhotoDir(), new Bundle(), 0, 1);
    }

    /**
     * The server makes a new avatar of the photo; the refresh that follows lists it while it is
     * being made and starts polling its task.
     */
    @Override
    public void onPickMediaResult(List<Media> list, Bundle info) {
        if (list.isEmpty() || list.get(0).type != 100) {
            return;
        }
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        try (InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(list.get(0).url))) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                photo.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.w("avatar photo not read: " + e);
            return;
        }
        postPhoto(photo.toByteArray());
    }

    private void postPhoto(byte[] photo) {
        ApiService api = getService("api");
        api.exec(ApiRequest.builder().path("/chat/props/p2a").verify(1).post()
                .param("photo", Base64.encodeToString(photo, Base64.NO_WRAP)).build(),
                new ApiResponseListener<ApiResponse>(ApiResponse.class) {
                    @Override
                    public void onFinish(ApiRequest req, ApiResponse resp) {
                        propInfoManager.refreshPropInfo(VideoOverlyPropPickerBaseFragment.this);
                    }

                    @Override
                    public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message,
                                       ApiResponse resp, Throwable t) {
                        if (getContext() != null) {
                            NVToast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void onDownloadStatus() {
        if (pendingSelect != null) {
            PropInfo prop = propInfoManager.getPropById(pendingSelect);
            int status = prop == null ? -1 : propInfoManager.getDownloadStatus(prop).downloadStatus;
            if (status == 2 || status == -1) {
                pendingSelect = null;
            }
            if (status == 2) {
                selectProp(prop.id, pendingSave);
            }
        }
        notifyPages(false);
    }

    @Override
    public void onPropInfoFinish() {
        if (viewPager != null) {
            showSets();
        }
    }

    @Override
    public void onPropInfoFail() {
        Log.w("prop sets not loaded");
    }

    @Override
    public void onNotification(Notification notification) {
        if (PropLoopManager.ACTION_PROP_TASK.equals(notification.action)) {
            PropInfoLite lite = (PropInfoLite) notification.obj;
            if (propInfoManager.updatePropInfo(lite)) {
                if (lite.status == PropInfo.P2A_TASK_STATUS_SUCCESS) {
                    newProps.add(lite.id);
                    // The refresh caches the sets with the avatar made, so a choice of it outlives a relaunch.
                    propInfoManager.refreshPropInfo(this);
                }
                notifyPages(false);
            }
        } else if (P2AHelper.ACTION_PROP_DELETED.equals(notification.action)) {
            if (propInfoManager.deletePropInfo((PropInfo) notification.obj)) {
                notifyPages(true);
            }
        }
    }

    @Override
    public PropDownloader.DownloadStatusInfo getDownloadStatus(PropInfo info) {
        return propInfoManager.getDownloadStatus(info);
    }

    @Override
    public boolean isPropSelected(PropInfo info) {
        return propInfoManager.isPropSelected(info);
    }

    @Override
    public boolean isPropNew(PropInfo info) {
        return newProps.contains(info.id);
    }

    private class PropSetPagerAdapter extends PagerAdapter implements NVPagerTabLayout.CustomPagerTabView {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public View getPageTabView(int position) {
            View tab = getLayoutInflater().inflate(R.layout.rtc_chat_prop_tab, tabLayout, false);
            ((NVImageView) tab.findViewById(R.id.prop_group_icon)).setImageUrl(shownSets.get(position).icon);
            return tab;
        }
    }
}
