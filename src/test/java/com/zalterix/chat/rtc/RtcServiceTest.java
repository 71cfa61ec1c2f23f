/*
 * Checks that a user who joined channel t1 as audience, with mic and camera muted, is refused the
 * presenter role while u2 and u3 already fill RtcStandIn's presenterLimit of 2. Once u3 leaves,
 * the same request succeeds, joinRole becomes 1 and the mic and camera come on.
 */
package com.zalterix.chat.rtc;

import com.zalterix.TestSupport;
import com.zalterix.app.NVApplication;
import com.zalterix.video.model.ChannelActionError;
import com.zalterix.video.model.ChannelActionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import stubs.RtcStandIn;

@RunWith(RobolectricTestRunner.class)
public class RtcServiceTest {
    @Before
    public void setUp() {
        // RtcStandIn is read and written through static fields such as presenterLimit, so it is
        // reset before each test.
        RtcStandIn.reset();
    }

    @Test
    public void audienceBecomesPresenterOnlyBelowTheLimit() throws Exception {
        NVApplication app = TestSupport.start("u1");
        // With u2 and then u3 presenting, two presenters meet this limit, so u1's first request
        // must fail; after u3 leaves only one remains and the second request is below the limit.
        RtcStandIn.presenterLimit = 2;
        final RtcService rtc = app.getService("rtc");
        TestSupport.present("u2", "t1", 4);
        rtc.joinVideoAsAudience(0, "t1");
        TestSupport.waitFor(() -> rtc.getMainSigChannel() != null);
        assertTrue(RtcStandIn.micMuted && RtcStandIn.cameraMuted);
        RtcStandIn.addParticipant("t1", "u3", "Carol", 1);
        // Three users in all: u1 as audience, plus u2 and u3, each added with role 1.
        TestSupport.waitFor(() -> rtc.getMainChannelUserWrapperList().size() == 3);

        // A one-element array lets the lambda callback store its result in a local that stays
        // effectively final.
        final ChannelActionResult[] result = new ChannelActionResult[1];
        rtc.requestToBePresenter(r -> result[0] = r);
        TestSupport.waitFor(() -> result[0] != null);
        assertEquals(ChannelActionError.ERROR_REQUEST_TO_BE_PRESENTER, result[0].error);
        // After the refusal, joinRole stays 2, the role this audience join uses.
        assertEquals(2, rtc.getMainSigChannel().joinRole);

        RtcStandIn.removeParticipant("t1", "u3");
        // Cleared so the wait below cannot pass on the earlier failed result.
        result[0] = null;
        rtc.requestToBePresenter(r -> result[0] = r);
        // Waits on both the result and the joinRole change, so the asserts below cannot run
        // between the two.
        TestSupport.waitFor(() -> result[0] != null && rtc.getMainSigChannel().joinRole == 1);
        assertTrue(result[0].isSuccess);
        assertEquals(1, rtc.getMainChannelLocalUserWrapper().channelUser.joinRole);
        assertFalse(RtcStandIn.micMuted || RtcStandIn.cameraMuted);
    }
}
