package net.zenrevia.ripdialer.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;
import stub.start.PhoneHost;

/** The client's reading of the server's status codes and of no answer at all. */
@RunWith(RobolectricTestRunner.class)
public class DialerApiClientTest {
    private static final String IMSI = PhoneHost.IMSI;
    private StubServer server;
    private final DialerApiClient client = new DialerApiClient();

    @Before
    public void setUp() throws Exception {
        server = PhoneHost.setUp();
    }

    @Test
    public void callRequestMapsEachStatusToItsFlags() {
        // 401: the SIM is not verified for the source number
        CallRequestResult r = client.execute(new CallRequest("34", "195", "600000001", IMSI, "34911111111", 0));
        assertFalse(r.isAccepted());
        assertFalse(r.isVerified());

        // From here the SIM is verified for 34/600000001, so the next 401-free answers depend only
        // on the destination.
        server.verifySim(IMSI, "34", "600000001");
        // 400: verified but not accepted (a destination the server refuses)
        r = client.execute(new CallRequest("34", "195", "600000001", IMSI, "12", 0));
        assertFalse(r.isAccepted());
        assertTrue(r.isVerified());
        assertNull(r.getId());

        // 200: accepted, with the country's access number
        r = client.execute(new CallRequest("34", "195", "600000001", IMSI, "34911111111", 0));
        assertTrue(r.isAccepted());
        assertEquals("34910000100", r.getAccessNumber());
        // Only the accepted call is recorded by the server; the refused one is not counted.
        assertEquals(1, server.calls.size());

        // 503: the country has no access number; both flags set, no id nor access number
        server.verifySim(IMSI, "33", "600000001");
        r = client.execute(new CallRequest("33", "73", "600000001", IMSI, "34911111111", 0));
        assertTrue(r.isAccepted());
        assertTrue(r.isVerified());
        assertNull(r.getId());
        assertNull(r.getAccessNumber());
        // Still 1: a 503 answer records no call on the server.
        assertEquals(1, server.calls.size());
    }

    @Test
    public void unauthorizedIsToldApartFromNoAnswer() {
        // 401 on the caller IDs is an empty list; on the SIM check, a SIM that is not verified
        assertTrue(client.execute(new CallerIdsRequest(IMSI)).isEmpty());
        VerifySimResult sim = client.execute(new VerifySimRequest(IMSI, "34", "600000001"));
        // A 401 on the SIM check leaves haveAccessNumber true; only isVerified tells it apart.
        assertTrue(sim.haveAccessNumber());
        assertFalse(sim.isVerified());

        // No answer: a request that never gets out (an IOException: a line break in the URL) gives
        // null, not "unauthorized"
        assertNull(client.execute(new CallerIdsRequest("\n" + IMSI)));
    }

    @Test
    public void numbersReachTheServerWithTheirPlus() {
        List<String> queries = new ArrayList<>();
        // Records the decoded query of each request. URLDecoder turns a raw "+" into a space, so
        // the "+" survives only if the client percent-encoded it.
        DialerApiClient recording = new DialerApiClient() {
            @Override
            protected JsonResponse getResponse(String method, String path, String params) {
                queries.add(URLDecoder.decode(params, StandardCharsets.UTF_8));
                return super.getResponse(method, path, params);
            }
        };
        recording.execute(new GetCreditRequest("+34600000001", IMSI));
        recording.execute(new DefaultCallerIdRequest("+34611111111", IMSI));
        assertEquals("number=+34600000001&imsi=" + IMSI, queries.get(0));
        assertEquals("cid_number=+34611111111&imsi=" + IMSI, queries.get(1));
    }
}
