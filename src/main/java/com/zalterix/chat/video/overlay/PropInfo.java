/*
 * Holds a prop record. Its type is either normal or P2A, and a P2A prop follows a task through
 * status and errorCode. Jackson maps the fields from JSON, and the date fields use custom
 * serializers from JacksonUtils. Most behaviour flags are not fields: they are read on demand from
 * the free-form extensions JSON object. updateInfo merges task progress from a light push payload,
 * and only id() among the NVObject accessors reflects this object's fields.
 */
package com.zalterix.chat.video.overlay;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalterix.chat.p2a.model.CharacterControlConfig;
import com.zalterix.model.NVObject;
import com.zalterix.pushservice.PropInfoLite;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PropInfo extends NVObject {


    /**
     * Values for type. Only PROPS_TYPE_P2A turns on the task-state, auto-download and delete
     * checks below.
     */
    public static final int PROPS_TYPE_NORMAL = 0;
    public static final int PROPS_TYPE_P2A = 1;

    /**
     * Values for status. isPropCreating treats SUCCESS and FAILED as finished states.
     */
    public static final int P2A_TASK_STATUS_PENDING = 1;
    public static final int P2A_TASK_STATUS_RUNNING = 2;
    public static final int P2A_TASK_STATUS_SUCCESS = 3;
    public static final int P2A_TASK_STATUS_FAILED = 9;


    public static final int P2A_ERROR_CODE_NO_FACE = 1;
    public static final int P2A_ERROR_CODE_MULTI_FACE = 2;
    public static final int P2A_ERROR_CODE_UNKNOWN = 99;

    /**
     * Ten minutes in milliseconds: 60 * 10 * 1000 = 600000.
     */
    public static final long DEFAULT_ESTIMATE_TIME = 60 * 10 * 1000;

    public String id;
    public int type;
    public String sourceUrl;

    public String targetUrl;
    public String previewUrl;
    public String uid;
    public int status;
    public int errorCode;
    public PropInfoP2aConfig config;

    @JsonSerialize(using = JacksonUtils.DateSerializer.class)
    @JsonDeserialize(using = JacksonUtils.DateDeserializer.class)
    public Date createdTime;
    @JsonSerialize(using = JacksonUtils.DateSerializer.class)
    @JsonDeserialize(using = JacksonUtils.DateDeserializer.class)
    public Date modifiedTime;
    @JsonSerialize(using = JacksonUtils.DateSerializer.class)
    @JsonDeserialize(using = JacksonUtils.DateDeserializer.class)
    public Date finishedTime;
    @JsonSerialize(using = JacksonUtils.DateSerializer.class)
    @JsonDeserialize(using = JacksonUtils.DateDeserializer.class)
    public Date estimatedTime;

    public List<PropModelBundle> models;
    public ObjectNode extensions;

    public String targetMd5;
    public String name;

    /**
     * A stored estimate wins. Otherwise the result is createdTime plus 600000 ms, so a prop
     * created at t gets t + 10 minutes. With neither date set, the result is null.
     */
    public Date getEstimatedTime() {
        if (estimatedTime != null) return estimatedTime;
        else if (createdTime == null) return null;
        else return new Date(createdTime.getTime() + DEFAULT_ESTIMATE_TIME);
    }

    /**
     * Copies status, errorCode and targetUrl only when Utils.isEqualsNotNull accepts the two ids;
     * all other fields keep their values.
     */
    public void updateInfo(PropInfoLite p) {
        if (Utils.isEqualsNotNull(id, p.id)) {
            status = p.status;
            errorCode = p.errorCode;
            targetUrl = p.targetUrl;
        }
    }

    @Override
    public String id() {
        return id;
    }

    /**
     * objectType, parentId, uid and status return constants whatever the fields hold.
     */
    @Override
    public int objectType() {
        return 0;
    }

    @Override
    public String parentId() {
        return null;
    }

    @Override
    public String uid() {
        return null;
    }

    @Override
    public int status() {
        return 0;
    }

    /**
     * Plain string concatenation, so id "abc" gives "p2aabc" and a null id gives "p2anull".
     */
    public String getP2ADownloadId() {
        return "p2a" + id;
    }

    /**
     * The preview image is used when set; otherwise the source URL.
     */
    public String getThumbnailUrl() {
        return previewUrl == null? sourceUrl: previewUrl;
    }

    public boolean isAvatar() {
        return extensions != null && JacksonUtils.nodeBoolean(extensions, "isAvatar");
    }

    public boolean isEditable() {
        return JacksonUtils.nodeBoolean(extensions, "isEditable");
    }

    public CharacterControlConfig getControlConfig() {
        CharacterControlConfig ret = new CharacterControlConfig();
        ret.allowRotate = allowRotate();
        return ret;
    }

    /**
     * Rotation is allowed unless extensions has a disableRotating key that reads as true. A
     * missing object or a missing key both allow it.
     */
    public boolean allowRotate() {
        return extensions == null || JacksonUtils.nodePath(extensions, "disableRotating") == null
                || !JacksonUtils.nodeBoolean(extensions, "disableRotating");
    }

    /**
     * Turns the node back into JSON text and parses it as a list of Integer. A missing key gives a
     * new empty list.
     */
    public List<Integer> getSupportedGenderList() {
        return JacksonUtils.nodePath(extensions, "supportedGenderList") == null ? new ArrayList<>()
                : JacksonUtils.readListAs(JacksonUtils.nodePath(extensions, "supportedGenderList").toString(),
                Integer.class);
    }

    /**
     * asBoolean(false) follows Jackson's conversion rules, so a node that is not boolean may still
     * read as true.
     */
    public boolean isDefaultAvatar() {
        return JacksonUtils.nodePath(extensions, "isDefaultAvatar") != null
                && JacksonUtils.nodePath(extensions, "isDefaultAvatar").asBoolean(false);
    }

    public String getDefaultBackgroundId() {
        return JacksonUtils.nodeString(extensions, "defaultBackgroundId");
    }

    /**
     * True only for a user-created P2A prop whose status is neither SUCCESS nor FAILED, for
     * example PENDING, RUNNING or an unset 0.
     */
    public boolean isPropCreating() {
        return type == PROPS_TYPE_P2A && status != P2A_TASK_STATUS_SUCCESS && status != P2A_TASK_STATUS_FAILED
                && isUserCreated();
    }

    /**
     * Depends on type alone, unlike isAutoDownloadEnabled, which needs an explicit extensions
     * flag.
     */
    public boolean needAutoDownload() {
        return type == PROPS_TYPE_P2A;
    }

    public boolean isDeletable() {
        return type == PROPS_TYPE_P2A && isEditable();
    }

    public boolean isAutoDownloadEnabled() {
        return extensions != null && JacksonUtils.nodePath(extensions, "enableAutoDownload") != null
                && JacksonUtils.nodeBoolean(extensions, "enableAutoDownload");
    }

    /**
     * The isBuiltin key must be present and false. A missing key or missing extensions counts as
     * not user-created.
     */
    public boolean isUserCreated() {
        return extensions != null && JacksonUtils.nodePath(extensions, "isBuiltin") != null
                && !JacksonUtils.nodeBoolean(extensions, "isBuiltin");
    }

    public static final int USER_GENDER_MALE = 1;
    public static final int USER_GENDER_FEMALE = 2;
    public static final int USER_GENDER_OTHER = 255;
    public static final int USER_GENDER_UNKNOWN = 0;

}
