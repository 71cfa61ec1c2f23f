/*
 * Keeps the prop sets for one community and one data type, plus the id of the selected prop. File
 * work goes to PropDownloader and BackgroundDownloader, and polling of props still being created
 * goes to PropLoopManager. refreshPropInfo fetches sets from "/chat/props", starts downloads and
 * loops for P2A props, flags new sets, saves the list through PropInfoPreferenceHelper, inserts
 * stub entries and then installs it with setPropDataSet. For the mask type, the constructor and
 * getDefaultPropId restore the cached sets and the last selected avatar from preferences.
 * getP2ACharacterByPropId builds a P2ACharacter from a prop's local files and config, and download
 * broadcasts reach the one stored callback once registerPropDownloadCallback has run.
 */
package com.zalterix.chat.video.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalterix.app.NVContext;
import com.zalterix.chat.p2a.P2APreferenceHelper;
import com.zalterix.chat.p2a.model.P2ACharacter;
import com.zalterix.chat.video.overlay.prop.PropLoopManager;
import com.zalterix.config.ConfigService;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.modulization.CommunityConfigHelper;
import com.zalterix.pushservice.PropInfoLite;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropInfoManager {
    //头像功能参数，展示全部类型
    public final static String PARAM_ALL = "facialoverlays";
    /**
     * Each PARAM_ value becomes the "type" parameter of the props request; PARAM_MASK is sent for
     * any data type other than DATA_TYPE_ALL.
     */
    public final static String PARAM_MASK = "avatars";
    /**
     * Sent for DATA_TYPE_ALL when the community config reports avatars as disabled.
     */
    public final static String PARAM_ALL_NO_avatar = "facialoverlays_without_avatar";

    /**
     * Only this type restores cached sets and the last avatar in the constructor and
     * getDefaultPropId, and only this type persists a selection in selectProp.
     */
    public final static String DATA_TYPE_MASK = "mask";
    /**
     * After a refresh, this type gets an empty stub at the head of every set.
     */
    public final static String DATA_TYPE_ALL = "all";


    /**
     * Source-retention marker on the dataType parameters; it has no members and checks no values
     * at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DATA_TYPE{}
    

    private NVContext nvContext;
    /**
     * Assigned in the constructor; every loop method still checks it for null before delegating.
     */
    PropLoopManager propLoopManager;
    private PropDownloader propDownloader;
    private BackgroundDownloader backgroundDownloader;
    P2APreferenceHelper p2APreferenceHelper;
    /**
     * Replaced as a whole by setPropDataSet rather than merged, and lookups walk it in order, so
     * the first matching id across sets wins.
     */
    private List<PropInfoSet> propInfoSets = new ArrayList<>();

    //数据集中是否有新增的数据集
    private Set<String> propSetChanged = new HashSet<>();

    /**
     * Assigned only in registerPropDownloadCallback.
     */
    private LocalBroadcastManager lbm;

    private PropDownloadCallback propDownloadCallback;

    //配置保存在本地
    private String selectedProp = null;
    /**
     * Per-community, per-data-type store for the set list, the last selection and the per-set
     * changed flags.
     */
    private final PropInfoPreferenceHelper preferenceHelper;
    private final CommunityConfigHelper communityConfigHelper;
    /**
     * Fixed at construction; it picks the request type, whether selection is persisted and which
     * stubs are inserted.
     */
    private final String dataType;

    //社区id默认取当前社区
    public PropInfoManager(NVContext context, @DATA_TYPE String dataType) {
        // Passing 0 makes the three-argument constructor fall back to the community id from the
        // config service.
        this(context,dataType,0);
    }


    public PropInfoManager(NVContext context, @DATA_TYPE String dataType, int communityId) {
        this.nvContext = context;
        this.propLoopManager = new PropLoopManager(context);
        this.propDownloader = PropDownloader.instance(context.getContext().getApplicationContext());
        this.backgroundDownloader = BackgroundDownloader.instance(context);
        this.p2APreferenceHelper = new P2APreferenceHelper(context.getContext());
        
        // Zero means no community was given, so the current community from the config service is
        // used.
        if (communityId == 0) {
            ConfigService configService = context.getService("config");
            communityId = configService.getCommunityId();
        }
        // Built after communityId is resolved, so the preference data belongs to the real
        // community.
        this.preferenceHelper = new PropInfoPreferenceHelper(context,communityId,dataType);
        this.communityConfigHelper = new CommunityConfigHelper(context, communityId);


        // Must be set before setPropDataSet runs below, because selectProp reads dataType to
        // decide whether to persist.
        this.dataType = dataType;
        //如果是头像，那么优先从本地缓存获取数据集和上一次选择的头像
        if (DATA_TYPE_MASK.equals(dataType)) {
            List<PropInfoSet> cachedSet = preferenceHelper.getPropSetList();
            if (cachedSet != null && !cachedSet.isEmpty()) {
                // The sets are installed before the last avatar is read, so any reset that
                // setPropDataSet makes happens while selectedProp is still null.
                setPropDataSet(cachedSet);
            }
            //选中的只有头像才需要
            selectedProp = preferenceHelper.getLastAvatarSelected();
        }
    }

    /**
     * Asks every set to delete the prop and returns true if at least one set reported a change;
     * there is no early exit, so a prop present in several sets is removed from each.
     */
    public boolean deletePropInfo(PropInfo info) {
        if (propInfoSets == null) {
            return false;
        }

        boolean changed = false;
        for (PropInfoSet set : propInfoSets) {
            if (set.deletePropInfo(info)) {
                changed =  true;
            }
        }
        return changed;
    }

    /**
     * Same pattern as deletePropInfo: every set is offered the update and any single true result
     * makes the return value true.
     */
    public boolean updatePropInfo(PropInfo info) {
        if (propInfoSets == null) {
            return false;
        }

        boolean changed = false;
        for (PropInfoSet set : propInfoSets) {
            if (set.updatePropInfo(info)) {
                changed =  true;
            }
        }
        return changed;
    }

    /**
     * Overload for the lighter push payload; matching and merging are left to PropInfoSet, with
     * the same any-set-changed result.
     */
    public boolean updatePropInfo(PropInfoLite propInfoLite) {
        if (propInfoSets == null) {
            return false;
        }

        boolean changed = false;
        for (PropInfoSet set : propInfoSets) {
            if (set.updatePropInfo(propInfoLite)) {
                changed =  true;
            }
        }
        return changed;
    }


    /**
     * Both the status and the progress actions trigger the same callback; calling this again
     * replaces the stored callback.
     */
    public void registerPropDownloadCallback(PropDownloadCallback callback) {
        this.propDownloadCallback = callback;
        lbm = LocalBroadcastManager.getInstance(nvContext.getContext());
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalterix.action.PROP_DOWNLOAD_STATUS");
        filter.addAction("com.zalterix.action.PROP_DOWNLOAD_PROGRESS");
        lbm.registerReceiver(propDownloaderStatusListener, filter);
    }


    public void stopAllLoop() {
        if (propLoopManager != null) {
            propLoopManager.stopAllLooper();
        }
    }

    public void stopPropLoop(PropInfo propInfo) {
        if (propLoopManager != null) {
            propLoopManager.stopLoop(propInfo);
        }
    }


    public void startPropLoop(PropInfo propInfo) {
        if (propLoopManager != null) {
            propLoopManager.startLoop(propInfo);
        }
    }

    /**
     * lbm is assigned only in registerPropDownloadCallback, so this relies on that call having
     * happened first.
     */
    public void unregisterPropDownloadCallback() {
        lbm.unregisterReceiver(propDownloaderStatusListener);
    }

    /**
     * The intent's contents are ignored, so the callback only learns that something changed and
     * must query state itself, for example with getDownloadStatus.
     */
    private BroadcastReceiver propDownloaderStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (propDownloadCallback != null) {

                propDownloadCallback.onPropDownloadStatus();
            }
        }
    };

    public interface PropDownloadCallback {
        void onPropDownloadStatus();
    }

    /**
     * Returns the live field, including any stubs that refreshPropInfo inserted.
     */
    public List<PropInfoSet> getPropInfoSets() {
        return propInfoSets;
    }



    public PropInfo getPropById(String propId) {
        return getPropById(propInfoSets, propId);
    }

    /**
     * Static so refreshPropInfo can search a freshly fetched list before installing it. Null sets
     * and sets with null or empty items are skipped. TextUtils.equals lets a null propId match a
     * prop whose id is also null.
     */
    private static PropInfo getPropById(List<PropInfoSet> propInfoSets, String propId) {
            for (PropInfoSet set: propInfoSets) {
                if (set == null || set.items == null || set.items.isEmpty()) {
                    continue;
                }

                for (PropInfo prop: set.items) {
                    if (TextUtils.equals(propId, prop.id)) {
                        return prop;
                    }
                }
            }
        return null;
    }

    /**
     * A null id gives null. An id not found in the loaded sets gives an empty character rather
     * than null. Types other than normal and P2A get only id, avatar flag and control config.
     */
    public P2ACharacter getP2ACharacterByPropId(String propId) {
        if (propId == null) {
            return null;
        }

        PropInfo propInfo = getPropById(propId);
        if (propInfo == null) {
            return new P2ACharacter();
        }

        // Id, avatar flag and control config are copied for every found prop before the type
        // branches.
        P2ACharacter character = new P2ACharacter();
        character.characterId = propId;
        character.isAvatar = propInfo.isAvatar();
        character.controlConfig = propInfo.getControlConfig();

        // Normal props pass every downloaded file path as the normal element. A background is
        // attached only if its file already exists locally; nothing is downloaded here.
        if (propInfo.type == PropInfo.PROPS_TYPE_NORMAL) {
            List<String> finalPaths = new ArrayList<>();
            List<File> files = getPropFiles(propInfo);
            for (File file : files) {
                finalPaths.add(file.getPath());
            }
            
            character.propType = PropInfo.PROPS_TYPE_NORMAL;
            character.updateNormalElement(finalPaths, false);
            
            PropInfoP2aConfig config = propInfo.config;

            if (config != null) {
                //如果本地有背景，使用背景图，如果没有就不用，不用去下载
                File background = backgroundDownloader.getBackgroundFile(config.background);
                if (background != null && background.exists()) {
                    character.updateBackgroundElement(true, background.getPath(), false);
                }
            }


        } else if (propInfo.type == PropInfo.PROPS_TYPE_P2A) {
            character.propType = PropInfo.PROPS_TYPE_P2A;
            // A null model list means the P2A files are not on disk, and the character comes back
            // with only the common fields and propType.
            P2aModelList p2aModelList = getP2APropFiles(propInfo);
            // Without local model files there is nothing to build.
            if (p2aModelList == null) {
                return character;
            }

            PropInfoP2aConfig config = propInfo.config;
            // The final bundle goes to element 1; later slots are 4 for hair and 1024 for the
            // controller.
            character.updateElement(1, p2aModelList.final_bundle);
            if (config != null) {
                if (config.itemsMapping != null && config.itemsMapping.size() != 0) {
                    Map<String, PropInfo> itemsMapping = config.itemsMapping;

                    for (Map.Entry<String, PropInfo> itemsEntry: itemsMapping.entrySet()) {
                        // Mapping keys unknown to MODEL_TYPE_MAPPING are skipped. For known keys,
                        // only the first local file is used, and items without local files leave
                        // that slot untouched.
                        Integer flag = PropInfoSet.MODEL_TYPE_MAPPING.get(itemsEntry.getKey());
                        if (flag == null) {
                            continue;
                        }
                        List<File> files = getPropFiles(itemsEntry.getValue());
                        if (files == null || files.size() == 0)  {
                            continue;
                        }
                        
                        character.updateElement(flag, files.get(0).getPath());

                    }
                }

                //头发
                character.updateElement(4,p2aModelList.getHairPath(config.hair));

                // As in the normal branch, an existing local background is used and a missing one
                // is simply left out.
                File background = backgroundDownloader.getBackgroundFile(config.background);
                if (background != null && background.exists()) {
                    character.updateBackgroundElement(true, background.getPath(), false);
                }



                // Each color channel is scaled to 0..1 and alpha is dropped; for example,
                // 0xFFFF8040 gives red 255/255 = 1.0, green 128/255 ≈ 0.502 and blue 64/255 ≈
                // 0.251.
                character.faceWhiten = config.faceWhiten;
                character.faceBlend = config.faceBlend;
                character.gender = p2aModelList.gender;
                int faceColor = config.getFaceColorValue();
                character.faceColors = new double[]{Color.red(faceColor)/255.0,
                        Color.green(faceColor)/255.0,
                        Color.blue(faceColor)/255.0};

                int hairColor = config.getHairColorValue();
                character.hairColors = new double[]{Color.red(hairColor)/255.0,
                        Color.green(hairColor)/255.0,
                        Color.blue(hairColor)/255.0};

            }else {
                // Without a config, only the default hair is set: no mapped items, background,
                // whitening, blend, gender or colors.
                character.updateElement(4,p2aModelList.getHairPath(null));
            }

            //查看这个道具是否有迭代controller
           File controllerFile = propDownloader.getControllerFileWithVersion(p2aModelList.controllerVersion);
            // Slot 1024 is filled only when the downloader has a controller file for the model
            // list's controllerVersion.
            if (controllerFile != null) {
                character.updateElement(1024,controllerFile.getPath());
            }
        }

        return character;
    }


    /**
     * selectedProp holds only an id, so this gives null both for an empty id and for an id not in
     * the current sets; a stored id can therefore resolve to null until the sets are loaded.
     */
    public PropInfo getSelectedProp() {
        if (TextUtils.isEmpty(selectedProp)) {
            return null;
        }

        return getPropById(selectedProp);
    }

    /**
     * A prop with a null id counts as selected exactly when no selection resolves; otherwise the
     * ids are compared.
     */
    public boolean isPropSelected(PropInfo propInfo) {
        if (propInfo == null) {
            return false;
        }

        if (getSelectedProp() == null && propInfo.id == null) {
            return true;
        }else if (getSelectedProp() != null) {
            return TextUtils.equals(propInfo.id, getSelectedProp().id);
        }
        
        return false;
    }

    /**
     * Only download status 2, which the code treats as finished, counts as available; any other
     * status, or a status for an unresolved selection, does not.
     */
    private boolean isSelectedPropAvailable() {
        PropInfo info = getSelectedProp();
        PropDownloader.DownloadStatusInfo downloadStatusInfo = propDownloader.getDownloadStatusInfo(info);

        //下载完成
        return downloadStatusInfo.downloadStatus == 2;
    }

    /**
     * Returns the selected id only if it resolves and its download is finished. For the mask type,
     * the cache is reloaded once more before giving up. When the selection is invalid it is
     * cleared and the null value is persisted.
     */
    public String getDefaultPropId() {
        //1.假如selectedprop没有赋值成功(没有缓存，第一次进来)，那么先获取缓存，手动赋值，再进行下一步判断

        if (DATA_TYPE_MASK.equals(dataType)) {
            if (propInfoSets == null || propInfoSets.isEmpty()) {
                List<PropInfoSet> cachedSet = preferenceHelper.getPropSetList();
                if (cachedSet != null &&  !cachedSet.isEmpty()) {
                    setPropDataSet(cachedSet);
                }
            }

            if (TextUtils.isEmpty(selectedProp)) {
                //如果本地没有selectedProp，就重新获取
                selectedProp = preferenceHelper.getLastAvatarSelected();
            }
        }



        //2.判定当前选中的道具是否可用
        boolean needInvalid = getSelectedProp() == null || TextUtils.isEmpty(getSelectedProp().id) || !isSelectedPropAvailable();

        //如果是阿凡达界面，重新从本地缓存获取数据集再判定一次
        if (needInvalid && DATA_TYPE_MASK.equals(dataType)) {
            // Second attempt: the cached list may hold the selected prop even when the in-memory
            // list does not, so the sets are swapped and the check is repeated.
            List<PropInfoSet> cachedSet = preferenceHelper.getPropSetList();
            if (cachedSet != null &&  !cachedSet.isEmpty()) {
                setPropDataSet(cachedSet);
            }

            needInvalid = getSelectedProp() == null || TextUtils.isEmpty(getSelectedProp().id) || !isSelectedPropAvailable();
        }

        if (needInvalid) {
            //不可用时选中无，并保存
            selectedProp = null;
            // saveSelectedProp writes through the preference helper without the mask-type check
            // that selectProp applies.
            saveSelectedProp();
        }


        return selectedProp;
    }

    public void refreshPropInfo(PropInfoCallback callback) {
        ApiRequest.Builder builder = ApiRequest.builder();
        builder.path("/chat/props").verify(1);
        // Only the "all" type consults the community avatar switch; every other type asks for
        // avatars alone.
        if (DATA_TYPE_ALL.equals(dataType)) {
            if (communityConfigHelper.isAvatarEnabled()) {
                builder.param("type", PARAM_ALL);
            } else {
                builder.param("type",PARAM_ALL_NO_avatar);
            }

        } else {
            builder.param("type", PARAM_MASK);
        }
        ApiService apiService = nvContext.getService("api");
        apiService.exec(builder.build(), new ApiResponseListener<PropInfoResponse>(PropInfoResponse.class) {
            @Override
            public void onFinish(ApiRequest req, PropInfoResponse resp) throws Exception {
                super.onFinish(req, resp);
                // A null or empty list is handled like a failure: current sets, loops and
                // preferences stay unchanged.
                List<PropInfoSet> setList = resp.propList;
                if (setList != null && setList.size() != 0) {
                    // Loops are stopped before the new list is scanned, so each refresh restarts
                    // polling only for props still being created.
                    stopAllLoop();

                    // The set collapses duplicate controller main versions, so each version is
                    // checked once by testAndUpdateController.
                    Set<String> controllerSet = new HashSet<>();
                    for (PropInfoSet set : setList) {
                        if (set.items != null) {
                            for (PropInfo info : set.items) {
                                if (info.type == PropInfo.PROPS_TYPE_P2A) {
                                    //收集controller的主版本
                                    P2aModelList modeList = propDownloader.getP2APropFiles(info);
                                    if (modeList != null && modeList.controllerVersion != null) {

                                        String controller = propDownloader.getMainVersion(modeList.controllerVersion);
                                        if (controller != null) {
                                            controllerSet.add(controller);
                                        }
                                    }

                                    //如果是等待状态，去下载
                                    if (info.status == PropInfo.P2A_TASK_STATUS_SUCCESS && info.isAutoDownloadEnabled()) {
                                        //下载前先查看下载状态
                                        PropDownloader.DownloadStatusInfo statusInfo = propDownloader.getDownloadStatusInfo(info);
                                        // A download starts only from status 0; any other status,
                                        // including 2, which is treated as finished elsewhere,
                                        // leaves the prop alone.
                                        if (statusInfo.downloadStatus == 0) {
                                            startDownloadProp(info);
                                        }

                                    }


                                    // Props still being created are polled through
                                    // propLoopManager.
                                    if (info.isPropCreating()) {
                                        propLoopManager.startLoop(info);
                                    }
                                }
                            }
                        }
                    }
                    //按主版本检测并更新本地的controller
                    propDownloader.testAndUpdateController(new ArrayList<>(controllerSet));

                    //检测是否有新的数据集，新的显示notice
                    setList = updateStatusWithSavedSets(setList);
                    //更新后保存本地
                    preferenceHelper.savePropSetList(setList);
                    
                    
                    // After saving, a stored avatar missing from the fetched list is dropped; the
                    // static lookup searches setList because the new sets are not installed yet.
                    if (DATA_TYPE_MASK.equals(dataType)) {
                        //检测当前的头像是否已经失效（可能被删除）
                        String avatarSelected = preferenceHelper.getLastAvatarSelected();
                        if (avatarSelected != null) {
                            PropInfo propInfo = getPropById(setList, avatarSelected);
                            if (propInfo == null) {
                                preferenceHelper.removeLastAvatarSelected();
                            }
                        }
                    }

                    // Stubs are inserted only after the new-set check and after the list is handed
                    // to savePropSetList. For the "all" type, every set gets an empty stub at index 0.
                    if (TextUtils.equals(dataType, DATA_TYPE_ALL)) {
                        //如果是全部类型，就在每个数据集前插入一个占位数据
                        for (PropInfoSet set : setList) {
                            // Fresh stub per set, added at index 0 so it comes before the server
                            // items.
                            PropInfoStub stub = new PropInfoStub();
                            stub.stubType = PropInfoStub.STUB_TYPE_EMPTY;
                            if (set.items == null) set.items = new ArrayList<>();
                            set.items.add(0, stub);
                        }
                    }

                    //包含avatar的需要增加建立头像数据
                    for (PropInfoSet set : setList) {
                        // Sets keyed "avatar" also get a create stub at index 0. For the "all"
                        // type, items [a, b] become [empty, a, b] and then [create, empty, a, b].
                        if (TextUtils.equals(set.key,"avatar")) {
                            PropInfoStub stub = new PropInfoStub();
                            stub.stubType = PropInfoStub.STUB_TYPE_CREATE_P2A;
                            if (set.items == null) set.items = new ArrayList<>();
                            set.items.add(0, stub);
                        }
                    }


                    // Installed last, so getPropInfoSets exposes the stubs; the availability check
                    // inside may also clear the selection.
                    setPropDataSet(setList);



                    if (callback != null) {
                        callback.onPropInfoFinish();
                    }

                } else {
                    if (callback != null) {
                        callback.onPropInfoFail();
                    }
                }
            }

            @Override
            public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message, ApiResponse resp, Throwable t) {
                if (callback != null) {
                    callback.onPropInfoFail();
                }
            }
        });
    }

    public interface PropInfoCallback {
        void onPropInfoFinish();

        void onPropInfoFail();
    }

    /**
     * Clears the in-memory changed ids on each call, so only sets the preferences report as new
     * this time are flagged; sets with null items are skipped and the same list is returned.
     */
    public List<PropInfoSet> updateStatusWithSavedSets(List<PropInfoSet> newSetList) {
        propSetChanged.clear();

        for (PropInfoSet newSet: newSetList) {
            if (newSet == null || newSet.items == null) {
                continue;
            }
            
            boolean isChanged = preferenceHelper.isPropInfoSetNew(newSet);
            if (isChanged) {
                propSetChanged.add(newSet.id);
                preferenceHelper.saveIsChange(newSet.id,isChanged);
            }
            
        }

        return newSetList;
    }

    /**
     * Keeps the given list by reference. If the selection is not available in the new sets,
     * selectProp(null, true) clears it in memory, and persists that only if a null-id prop exists.
     */
    private void setPropDataSet(List<PropInfoSet> cachedSet) {
        //直接更新数据，将新的数据覆盖到老的上面
        propInfoSets = cachedSet;

        //如果当前选中的道具不可用，需要重置选择
        if (!isSelectedPropAvailable()) {
            selectProp(null,true);
        }

    }

    /**
     * Reads only the in-memory ids from the last updateStatusWithSavedSets, so this is false for
     * every set until a refresh has run.
     */
    public boolean isChangedStatus(PropInfoSet set) {
        return propSetChanged.contains(set.id);
    }
    
    
    /**
     * Clears the flag both in memory and in preferences.
     */
    public void updateIsChangedStatus(PropInfoSet set) {
        propSetChanged.remove(set.id);
        preferenceHelper.saveIsChange(set.id,false);
    }


    /**
     * Always updates the in-memory id. It persists only for the mask type and only when the id
     * resolves in the current sets, passing false where saveSelectedProp passes true.
     */
    public void selectProp(String selectedPropId, boolean needSave) {
        this.selectedProp = selectedPropId;
        if (needSave && DATA_TYPE_MASK.equals(dataType) && getPropById(selectedProp) != null) {
            preferenceHelper.saveLastAvatarSelected(selectedProp,false);
        }
    }

    public void saveSelectedProp() {
        preferenceHelper.saveLastAvatarSelected(selectedProp,true);
    }

    /**
     * From here on, most methods pass straight through to the downloaders, preferences or loop
     * manager.
     */
    public void startDownloadProp(PropInfo item) {
        propDownloader.startDownloadProp(item);
    }

    public void tryRemoveP2AFileCache(PropInfo item) {
        propDownloader.tryRemoveP2AFileCache(item);
    }

    public List<File> getPropFiles(PropInfo item) {
        return propDownloader.getPropFiles(item);
    }

    public P2aModelList getP2APropFiles(PropInfo item) {
        return propDownloader.getP2APropFiles(item);
    }

    public PropDownloader.DownloadStatusInfo getDownloadStatus(PropInfo prop) {
        return propDownloader.getDownloadStatusInfo(prop);
    }

    public File getControllerFileWithVersion(String controllerVersion) {
        return propDownloader.getControllerFileWithVersion(controllerVersion);
    }


    public boolean checkBackgroundExist(PropBackground background) {
        return backgroundDownloader.checkBackgroundExist(background);
    }

    public File getBackgroundFile(PropBackground background) {
        return backgroundDownloader.getBackgroundFile(background);
    }

    public void downLoadImage(PropBackground background, BackgroundDownloader.ImageDownloadCallback imageDownloadCallback) {
        backgroundDownloader.downLoadImage(background,imageDownloadCallback);
    }

    /**
     * Unlike selection, this call does not check the data type before writing.
     */
    public void saveP2aPropInfoConfig(PropInfo info) {
        //p2a的配置保存到本地
        preferenceHelper.saveP2aPropInfoConfig(info);
    }

    /**
     * Asks the loop manager to refresh the loop for this id; like the other loop methods, it does
     * nothing if propLoopManager is null.
     */
    public void forceRefreshLoop(String propId) {
        if (propLoopManager != null) {
            propLoopManager.forceRefreshLoop(propId);
        }
    }


    /**
     * Pause and resume affect every loop at once, unlike stopPropLoop, which takes one prop.
     */
    public void pauseAllPropLoop() {
        if (propLoopManager != null) {
            propLoopManager.pause();
        }
    }

    public void resumeAllPropLoop() {
        if (propLoopManager != null) {
            propLoopManager.resume();
        }
    }
}
