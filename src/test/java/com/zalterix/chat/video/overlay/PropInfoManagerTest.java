/*
 * Runs PropInfoManager under Robolectric against TestSupport.server's prop sets. The tests cover
 * refreshing by type and community, stub items, per-set changed flags, the list a new manager has
 * before any refresh, P2A task polling, deletion, downloads, selection with the stored default,
 * and building P2ACharacter objects. Managers for the same type and community share stored state,
 * which several checks read through a second instance. Most managers come from the manager helper,
 * which waits for the community settings, and refresh turns the asynchronous callback into a
 * boolean.
 */
package com.zalterix.chat.video.overlay;

import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalterix.TestSupport;
import com.zalterix.app.NVApplication;
import com.zalterix.chat.p2a.P2AHelper;
import com.zalterix.chat.p2a.model.P2ACharacter;
import com.zalterix.chat.video.overlay.prop.PropLoopManager;
import com.zalterix.pushservice.PropInfoLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.zalterix.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PropInfoManagerTest {

    /**
     * The holder stays null until one callback runs, so waitFor polls until success or failure has
     * been reported, and the result is then unboxed.
     */
    static boolean refresh(PropInfoManager m) {
        final Boolean[] ok = new Boolean[1];
        m.refreshPropInfo(new PropInfoManager.PropInfoCallback() {
            public void onPropInfoFinish() {
                ok[0] = true;
            }

            public void onPropInfoFail() {
                ok[0] = false;
            }
        });
        waitFor(() -> ok[0] != null);
        return ok[0];
    }

    /** A manager once the community settings it was made for have come. */
    static PropInfoManager manager(String type, int community) {
        PropInfoManager m = new PropInfoManager(TestSupport.app(), type, community);
        SharedPreferences config = TestSupport.app().getSharedPreferences("community_config", 0);
        // Waits for a community_config key equal to the community number as text, for example "5"
        // for community 5.
        waitFor(() -> config.contains(String.valueOf(community)));
        return m;
    }

    /**
     * Looks up the prop by id and passes it straight to getDownloadStatus, so the id must exist in
     * the manager's list.
     */
    static int status(PropInfoManager m, String id) {
        return m.getDownloadStatus(m.getPropById(id)).downloadStatus;
    }

    @Test
    public void refreshByTypeWithStubsAndNewFlags() throws Exception {
        // With start given no user, a refresh reports failure.
        TestSupport.start(null);
        assertFalse(refresh(new PropInfoManager(TestSupport.app(), "mask", 5)));

        TestSupport.start("u1");
        // Type all in community 5 yields two sets; the first begins with a stubType 1 item
        // followed by a stubType 0 item, and the second begins with stubType 0.
        PropInfoManager all = manager("all", 5);
        assertTrue(refresh(all));
        List<PropInfoSet> sets = all.getPropInfoSets();
        assertEquals(2, sets.size());
        assertEquals(1, ((PropInfoStub) sets.get(0).items.get(0)).stubType);
        assertEquals(0, ((PropInfoStub) sets.get(0).items.get(1)).stubType);
        assertEquals(0, ((PropInfoStub) sets.get(1).items.get(0)).stubType);
        // Only u1's own a-u1-ready is listed, not u2's a-u2-ready.
        assertNotNull(all.getPropById("a-u1-ready"));
        assertNull(all.getPropById("a-u2-ready"));
        // Both sets start as changed; clearing the second one is kept, so a new manager sees only
        // the first as changed.
        assertTrue(all.isChangedStatus(sets.get(0)) && all.isChangedStatus(sets.get(1)));
        all.updateIsChangedStatus(sets.get(1));

        PropInfoManager again = manager("all", 5);
        assertTrue(refresh(again));
        assertTrue(again.isChangedStatus(again.getPropInfoSets().get(0)));
        assertFalse(again.isChangedStatus(again.getPropInfoSets().get(1)));

        // Community 6 yields only the s-fun set.
        PropInfoManager noAvatars = manager("all", 6);
        assertTrue(refresh(noAvatars));
        assertEquals(1, noAvatars.getPropInfoSets().size());
        assertEquals("s-fun", noAvatars.getPropInfoSets().get(0).id);

        // A set that comes without an item list gets just its stub.
        ((ArrayNode) TestSupport.server.state.get("propSets")).addObject().put("id", "s-empty").put("key", "empty");
        assertTrue(refresh(all));
        assertEquals(1, all.getPropInfoSets().get(2).items.size());
    }

    @Test
    public void maskCachePollingAndDelete() throws Exception {
        NVApplication app = TestSupport.start("u1");
        final PropInfoManager mask = manager("mask", 5);
        // Passes the PropInfoLite of each PropLoopManager.ACTION_PROP_TASK notification to
        // mask.updatePropInfo.
        app.addNotificationListener(n -> {
            if (PropLoopManager.ACTION_PROP_TASK.equals(n.action)) mask.updatePropInfo((PropInfoLite) n.obj);
        });
        assertTrue(refresh(mask));
        PropInfoSet set = mask.getPropInfoSets().get(0);
        assertEquals(1, mask.getPropInfoSets().size());
        assertEquals("avatar", set.key);
        assertEquals(1, ((PropInfoStub) set.items.get(0)).stubType);
        assertEquals(5, set.items.size());
        // Without any refresh, a new manager already has the set, with 4 items against the 5 seen
        // after refreshing.
        assertEquals(4, new PropInfoManager(app, "mask", 5).getPropInfoSets().get(0).items.size());

        final PropInfo creating = mask.getPropById("a-u1-new");
        // a-u1-new starts at download status 3; each poll idles the main looper one second until
        // its task status is success, after which it has a target URL and download status 0.
        assertEquals(3, mask.getDownloadStatus(creating).downloadStatus);
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return creating.status == PropInfo.P2A_TASK_STATUS_SUCCESS;
        });
        assertEquals("/chat/props/a-u1-new/model", creating.targetUrl);
        assertEquals(0, mask.getDownloadStatus(creating).downloadStatus);

        final Boolean[] deleted = new Boolean[2];
        // Deleting a-robot fails while deleting a-u1-failed succeeds, and both results are awaited
        // before checking.
        new P2AHelper(app).sendDeleteRequest(mask.getPropById("a-robot"), ok -> deleted[0] = ok);
        new P2AHelper(app).sendDeleteRequest(mask.getPropById("a-u1-failed"), ok -> deleted[1] = ok);
        waitFor(() -> deleted[0] != null && deleted[1] != null);
        assertFalse(deleted[0]);
        assertTrue(deleted[1]);
        // A stored avatar that was deleted is forgotten at the next refresh.
        PropInfoPreferenceHelper stored = new PropInfoPreferenceHelper(app, 5, "mask");
        // Storing the deleted id as last avatar shows that a new manager's refresh clears it,
        // while the old manager's refresh drops that prop and keeps a-robot.
        stored.saveLastAvatarSelected("a-u1-failed", true);
        assertTrue(refresh(new PropInfoManager(app, "mask", 5)));
        assertNull(stored.getLastAvatarSelected());
        assertTrue(refresh(mask));
        assertNull(mask.getPropById("a-u1-failed"));
        assertNotNull(mask.getPropById("a-robot"));
    }

    @Test
    public void downloadSelectAndDefault() throws Exception {
        NVApplication app = TestSupport.start("u1");
        // Built before the community wait, so its default later shows the choice stored through
        // another manager.
        PropInfoManager early = new PropInfoManager(app, "mask", 5);
        PropInfoManager m = manager("mask", 5);
        final int[] broadcasts = {0};
        // Counts download broadcasts; at least two have arrived once a-robot reaches status 2.
        m.registerPropDownloadCallback(() -> broadcasts[0]++);
        assertTrue(refresh(m));
        // The builtin avatar downloads by itself.
        waitFor(() -> status(m, "a-robot") == 2);
        assertTrue(broadcasts[0] >= 2);
        assertEquals(0, status(m, "a-u1-ready"));
        // Selecting with true stores a-robot as default, which early then reports.
        m.selectProp("a-robot", true);
        assertEquals("a-robot", early.getDefaultPropId());

        // An avatar added after the cache was written, chosen but not kept on a manager whose list is
        // the cache: its refresh keeps that choice and the stored a-robot.
        ArrayNode avatars = (ArrayNode) TestSupport.server.state.get("propSets").get(0).get("items");
        avatars.add(((ObjectNode) avatars.get(0)).deepCopy().put("id", "a-robot-2"));
        // cached is built before the refresh that brings a-robot-2, and fresh refreshes and
        // downloads it; cached then selects it with false.
        PropInfoManager cached = new PropInfoManager(app, "mask", 5);
        PropInfoManager fresh = new PropInfoManager(app, "mask", 5);
        assertTrue(refresh(fresh));
        waitFor(() -> status(fresh, "a-robot-2") == 2);
        cached.selectProp("a-robot-2", false);
        // After its own refresh cached keeps a-robot-2 selected, yet a new manager's stored
        // default is still a-robot.
        assertTrue(refresh(cached));
        assertEquals("a-robot-2", cached.getSelectedProp().id);
        assertEquals("a-robot", new PropInfoManager(app, "mask", 5).getDefaultPropId());

        PropInfoManager other = new PropInfoManager(app, "mask", 5);
        // Selecting a-u1-ready with true leaves no default id, on this manager or on a new one.
        other.selectProp("a-u1-ready", true);
        assertNull(other.getDefaultPropId());
        assertNull(new PropInfoManager(app, "mask", 5).getDefaultPropId());
    }

    @Test
    public void charactersOfBothTypes() throws Exception {
        TestSupport.start("u1");
        PropInfoManager m = manager("all", 5);
        assertTrue(refresh(m));
        // n-broken ends at status -1 while n-cat and a-robot reach status 2.
        m.startDownloadProp(m.getPropById("n-broken"));
        m.startDownloadProp(m.getPropById("n-cat"));
        waitFor(() -> status(m, "n-cat") == 2 && status(m, "a-robot") == 2 && status(m, "n-broken") == -1);

        P2ACharacter cat = m.getP2ACharacterByPropId("n-cat");
        assertEquals(0, cat.propType);
        assertEquals(2, cat.normalElements.size());
        assertTrue(cat.normalElements.get(1).endsWith("n-cat/whiskers.bundle"));

        // faceColor #ff8040 becomes channels divided by 255: ff is 255 giving 1, 80 is 128 and 40
        // is 64; hair h2 shows up in element 4.
        PropInfoP2aConfig config = new PropInfoP2aConfig();
        config.hair = "h2";
        config.faceColor = "#ff8040";
        m.getPropById("a-robot").config = config;
        P2ACharacter robot = m.getP2ACharacterByPropId("a-robot");
        assertEquals(1, robot.propType);
        assertTrue(robot.isAvatar);
        assertEquals(1, robot.gender);
        // Element 1 is the avatar's final bundle, and element 1024 stays empty until a controller
        // file is available.
        assertTrue(robot.elements.get(1).endsWith("p2aa-robot/final.bundle"));
        assertTrue(robot.elements.get(4).endsWith("h2.bundle"));
        assertArrayEquals(new double[]{1, 128 / 255.0, 64 / 255.0}, robot.faceColors, 1e-9);
        assertNull(robot.elements.get(1024));

        // Once the avatar is local, a refresh brings the newer controller of its main version.
        assertTrue(refresh(m));
        // Waits for a controller file for 2.1.0; after that, element 1024 ends in 2/2.3.0 and the
        // hair element reads h1 instead of the hand-set h2.
        waitFor(() -> m.getControllerFileWithVersion("2.1.0") != null);
        assertTrue(m.getP2ACharacterByPropId("a-robot").elements.get(1024).endsWith("2/2.3.0"));
        assertTrue(m.getP2ACharacterByPropId("a-robot").elements.get(4).endsWith("h1.bundle"));
    }
}
