/*
 * Checks how PropInfo derives its estimate, creation and rotation flags and gender list from its
 * fields and JSON extensions, how PropInfoSet finds items by id to delete or update them, and how
 * PropInfoPreferenceHelper stores sets, avatar configs, change flags and the last selected avatar.
 * The two builders make props from JSON text and sets whose count starts equal to their items. The
 * preference test signs in an account first, because the stored values turn out to be kept per
 * account.
 */
package com.zalterix.chat.video.overlay;

import com.zalterix.TestSupport;
import com.zalterix.pushservice.PropInfoLite;
import com.zalterix.util.JacksonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PropInfoTest {

    /**
     * Null extensions text leaves extensions null, so the defaults for a prop without extensions
     * can be checked.
     */
    static PropInfo prop(String id, int type, int status, String extensions) {
        PropInfo p = new PropInfo();
        p.id = id;
        p.type = type;
        p.status = status;
        p.extensions = extensions == null ? null : JacksonUtils.readAs(extensions, com.fasterxml.jackson.databind.node.ObjectNode.class);
        return p;
    }

    static PropInfoSet set(String id, PropInfo... items) {
        PropInfoSet s = new PropInfoSet();
        s.id = id;
        s.items = new ArrayList<>(Arrays.asList(items));
        // The count is set from the items so the drop from 3 to 2 after a delete can be asserted.
        s.count = items.length;
        return s;
    }

    @Test
    public void rules() {
        PropInfo p = prop("a", 1, 1, "{\"isBuiltin\":false,\"supportedGenderList\":[1,2],\"disableRotating\":true}");
        assertNull(p.getEstimatedTime());
        p.createdTime = new Date(1000);
        // With only createdTime at 1000 ms, the estimate is 1000 + 600000 = 601000 ms, ten minutes
        // later.
        assertEquals(601000, p.getEstimatedTime().getTime());
        p.estimatedTime = new Date(5);
        // An explicit estimatedTime wins over the derived one, even when it is earlier than
        // createdTime.
        assertEquals(5, p.getEstimatedTime().getTime());

        PropInfoLite other = new PropInfoLite();
        other.id = "b";
        other.status = 3;
        // The id "b" does not match "a", so status stays 1; once the ids match, status and
        // targetUrl are both copied.
        p.updateInfo(other);
        assertEquals(1, p.status);
        other.id = "a";
        other.targetUrl = "/t";
        p.updateInfo(other);
        assertEquals(3, p.status);
        assertEquals("/t", p.targetUrl);

        // In these cases only type 1, status 2 and isBuiltin false together give true; status 9, a
        // builtin prop or type 0 give false.
        assertTrue(prop("c", 1, 2, "{\"isBuiltin\":false}").isPropCreating());
        assertFalse(prop("c", 1, 9, "{\"isBuiltin\":false}").isPropCreating());
        assertFalse(prop("c", 1, 2, "{\"isBuiltin\":true}").isPropCreating());
        // Extensions without isBuiltin do not count as user-created.
        assertFalse(prop("c", 1, 2, "{}").isUserCreated());
        assertFalse(prop("c", 0, 2, "{\"isBuiltin\":false}").isPropCreating());

        // The prop "a" was built with disableRotating true; without extensions, rotation is
        // allowed.
        assertFalse(p.allowRotate());
        assertTrue(prop("c", 1, 2, null).allowRotate());
        assertTrue(prop("c", 1, 2, "{\"disableRotating\":false}").getControlConfig().allowRotate);
        assertEquals(Arrays.asList(1, 2), p.getSupportedGenderList());
        // Without extensions the gender list is empty rather than null.
        assertTrue(prop("c", 1, 2, null).getSupportedGenderList().isEmpty());
    }

    @Test
    public void setDeleteAndUpdate() {
        PropInfo a = prop("a", 1, 1, null);
        // Two items share the id "a", and the object a comes first.
        PropInfoSet s = set("s", a, prop("b", 0, 0, null), prop("a", 0, 0, null));
        // The delete matches by id, dropping count from 3 to 2; an unknown id returns false and
        // leaves count as it was.
        assertTrue(s.deletePropInfo(prop("b", 0, 0, null)));
        assertEquals(2, s.count);
        assertFalse(s.deletePropInfo(prop("x", 0, 0, null)));
        assertEquals(2, s.count);

        PropInfoLite lite = new PropInfoLite();
        lite.id = "a";
        lite.status = 3;
        // A PropInfoLite with id "a" changes the first "a" in place, as a.status shows.
        assertTrue(s.updatePropInfo(lite));
        assertEquals(3, a.status);
        assertTrue(s.updatePropInfo(prop("a", 0, 7, null)));
        assertEquals(7, s.items.get(0).status);
        assertFalse(s.updatePropInfo(prop("z", 0, 0, null)));
        // An unknown id returns false and changes nothing, so the list keeps its 2 items.
        assertEquals(2, s.items.size());
    }

    @Test
    public void preferences() throws Exception {
        TestSupport.start("u1");
        PropInfoPreferenceHelper helper = new PropInfoPreferenceHelper(TestSupport.app(), 5, "mask");
        assertNull(helper.getPropSetList());
        PropInfo editable = prop("p", 1, 3, "{\"isEditable\":true}");
        helper.savePropSetList(Arrays.asList(set("s2", editable), set("s1", prop("a", 0, 0, null))));
        List<PropInfoSet> sets = helper.getPropSetList();
        assertEquals("s2", sets.get(0).id);
        assertEquals("s1", sets.get(1).id);
        // The order is kept as saved, and the set list comes back without any avatar config.
        assertNull(sets.get(0).items.get(0).config);

        PropInfoP2aConfig config = new PropInfoP2aConfig();
        config.hair = "h1";
        config.faceColor = "#ff8040";
        editable.config = config;
        // The config is written into the stored copy of the item in set "s2".
        helper.saveP2aPropInfoConfig(editable);
        assertEquals(config, helper.getPropInfoSet("s2").items.get(0).config);
        // "#ff8040" reads back as 0xFF8040 in the low 24 bits; the mask drops the top byte.
        assertEquals(0xFF8040, helper.getPropInfoSet("s2").items.get(0).config.getFaceColorValue() & 0xFFFFFF);
        editable.config = null;
        // Saving with a null config clears the stored one.
        helper.saveP2aPropInfoConfig(editable);
        assertNull(helper.getPropInfoSet("s2").items.get(0).config);

        assertTrue(helper.isPropInfoSetNew(set("new")));
        helper.savePropInfoSet(set("ab", prop("a", 0, 0, null), prop("b", 0, 0, null)));
        // Saved ids a and b differ from b and c, so the set counts as new; a subset of the saved
        // ids does not, until saveIsChange marks the set as changed.
        assertTrue(helper.isPropInfoSetNew(set("ab", prop("b", 0, 0, null), prop("c", 0, 0, null))));
        assertFalse(helper.isPropInfoSetNew(set("ab", prop("a", 0, 0, null))));
        helper.saveIsChange("ab", true);
        assertTrue(helper.isPropInfoSetNew(set("ab", prop("a", 0, 0, null))));

        helper.saveLastAvatarSelected("p", true);
        assertEquals("p", new PropInfoPreferenceHelper(TestSupport.app(), 5, "mask").getLastAvatarSelected());
        assertNull(new PropInfoPreferenceHelper(TestSupport.app(), 6, "mask").getLastAvatarSelected());
        assertNull(new PropInfoPreferenceHelper(TestSupport.app(), 5, "all").getLastAvatarSelected());
        TestSupport.start("u2");
        assertNull(new PropInfoPreferenceHelper(TestSupport.app(), 5, "mask").getLastAvatarSelected());
        // The helper for account u1 removes the value, after which reading gives null.
        helper.removeLastAvatarSelected();
        assertNull(helper.getLastAvatarSelected());
    }
}
