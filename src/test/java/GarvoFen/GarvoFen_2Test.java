/*
 * Robolectric tests for GarvoFen_2's client side against ICServiceStandIn. setUp makes the shadow
 * application answer binds to that component with the service's binder, connect() calls
 * GarvoFen_2.connect and idles the main looper so the bind callback and ping run, and tests then
 * inspect the listener's recorded states and messages or the service's received list.
 * handleMessage runs on another thread, so tests wait on handledLatch before reading handled or
 * handledOn. tearDown disconnects because a second connect keeps the existing connection, as
 * secondConnectKeepsTheFirstListenerAndBindsNothing shows.
 */
package GarvoFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ICService.ICServiceStandIn;
import ICommon.ICMessage;
import ICommon.IClient;
import ICommon.IService;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class GarvoFen_2Test {
    private Application app;
    private ShadowApplication host;
    private ICServiceStandIn service;
    /**
     * Every state passed to the shared listener, in arrival order; tests compare it with exact
     * sequences such as CONNECTING then CONNECTED.
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<ICMessage> handled = new ArrayList<>();
    /**
     * JUnit builds a fresh instance per test, so each test gets a new latch that the first handled
     * message releases.
     */
    private final CountDownLatch handledLatch = new CountDownLatch(1);
    /**
     * Name of the thread that ran handleMessage, compared with "GarvoFen".
     */
    private String handledOn;

    private final GarvoFen_2.ServiceListener listener = new GarvoFen_2.ServiceListener() {
        @Override
        public void onStateChange(int ICState) {
            states.add(ICState);
        }

        @Override
        public void handleMessage(ICMessage message) {
            handledOn = Thread.currentThread().getName();
            handled.add(message);
            handledLatch.countDown();
        }
    };

    /** The host's part: the stand-in IC service answers wherever the library binds. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(app);
        // As on Android, unbinding does not call onServiceDisconnected.
        host.setUnbindServiceCallsOnServiceDisconnected(false);
        service = Robolectric.setupService(ICServiceStandIn.class);
        // onBind ignores its intent, so null is enough to get the binder that bindTo registers for
        // the component.
        bindTo(service.onBind(null));
    }

    @After
    public void tearDown() {
        // Without this, the next test's connect would find the earlier connection and keep its
        // listener.
        GarvoFen_2.disconnect();
    }

    private void bindTo(IBinder binder) {
        // Binds resolving to this component receive the given binder; one test passes null here to
        // cover the null-binder case.
        host.setComponentNameAndServiceForBindService(new ComponentName(app, ICServiceStandIn.class), binder);
    }

    private void connect() {
        GarvoFen_2.connect(app, listener);
        // The bind callback is delivered through the main looper, so idling it runs
        // onServiceConnected and the ping before connect() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bundle lastReceived() {
        // Data of the most recent request other than the ping; it throws an index error if nothing
        // was recorded.
        return service.received.get(service.received.size() - 1).getData();
    }

    @Test
    public void connectBindsTheICServiceAndReportsConnectedAfterThePing() {
        connect();

        Intent bound = host.getNextStartedService();
        assertEquals("ICService", bound.getAction());
        // A package must be set because Android rejects implicit intents for binding services.
        assertNotNull(bound.getPackage());
        assertEquals(Arrays.asList(GarvoFen_2.SERVICE_CONNECTING, GarvoFen_2.SERVICE_CONNECTED), states);
        // The ping is not recorded as a request: only the client was kept.
        assertTrue(service.received.isEmpty());
    }

    @Test
    public void messageTheListenerObtainsOnConnectedIsNotRecycledUnderIt() {
        List<ICMessage> kept = new ArrayList<>();
        GarvoFen_2.connect(app, new GarvoFen_2.ServiceListener() {
            @Override
            public void onStateChange(int ICState) {
                if (ICState == GarvoFen_2.SERVICE_CONNECTED) {
                    // Obtained from the pool while the CONNECTED report is still in progress, so
                    // it can be handed an instance that the library is still using.
                    kept.add(ICMessage.obtain().setCMD(ICMessage.CMD_REGISTER_APP));
                }
            }

            @Override
            public void handleMessage(ICMessage message) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ICMessage.CMD_REGISTER_APP, kept.get(0).getCMD());
        // A fresh obtain must not return the kept instance, which would happen if it had gone back
        // to the pool after the listener took it.
        assertNotSame(kept.get(0), ICMessage.obtain());
    }

    @Test
    public void talkWithServiceReturnsTheReplyAndDeliversTheRequest() {
        connect();

        // Synchronous round trip: the reply comes back from the binder call, and the service has
        // already copied the request into received.
        ICMessage reply = GarvoFen_2.getGarvoFen().talkWithService(
                ICMessage.obtain().setCMD(ICMessage.CMD_REQUEST_START_APP).setStrings("pkg", "cls"));

        assertEquals(ICMessage.CMD_SERVICE_REPLY, reply.getCMD());
        assertEquals(1, service.received.size());
        assertEquals(ICMessage.CMD_REQUEST_START_APP, service.received.get(0).getCMD());
        assertEquals(Arrays.asList("pkg", "cls"), Arrays.asList(service.received.get(0).getStrings()));
    }

    @Test
    public void notifyFromTheServiceReachesTheListenerOnTheGarvoFenThread() throws Exception {
        connect();

        service.notifyClient(ICMessage.obtain().setCMD(ICMessage.CMD_SERVICE_KEY_EVENT).setStrings("NEXT"));

        // handleMessage runs off the test thread, so the test waits up to five seconds before
        // reading handled and handledOn.
        assertTrue(handledLatch.await(5, TimeUnit.SECONDS));
        assertEquals("GarvoFen", handledOn);
        assertEquals(ICMessage.CMD_SERVICE_KEY_EVENT, handled.get(0).getCMD());
        assertEquals("NEXT", handled.get(0).getStrings()[0]);
    }

    @Test
    public void audioFocusRequestAndAbandonAreReportedToTheService() {
        connect();
        // A no-op listener; only its identity matters for pairing the request with the abandon.
        AudioManager.OnAudioFocusChangeListener focus = change -> { };
        GarvoFen_2 garvoFen = GarvoFen_2.getGarvoFen();

        // ShadowAudioManager grants requests by default, so the expected result is
        // AUDIOFOCUS_REQUEST_GRANTED.
        int requested = garvoFen.requestAudioFocus(focus, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN, ICMessage.SourceIndex_FMPlayer);
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, requested);
        Bundle data = lastReceived();
        assertEquals(ICMessage.CMD_AUDIO_FOCUS_CHANGE, service.received.get(0).getCMD());
        // Request report layout: a holds the source index and b holds the result the system
        // returned.
        assertEquals(ICMessage.SourceIndex_FMPlayer, data.getInt(ICMessage.KEY_DATA_a));
        assertEquals(requested, data.getInt(ICMessage.KEY_DATA_b));

        int abandoned = garvoFen.abandonAudioFocus(focus, ICMessage.SourceIndex_FMPlayer);
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, abandoned);
        // The system releases the very listener that the request registered.
        ShadowAudioManager system = shadowOf(app.getSystemService(AudioManager.class));
        assertSame(system.getLastAudioFocusRequest().listener, system.getLastAbandonedAudioFocusListener());
        data = lastReceived();
        assertEquals(ICMessage.SourceIndex_FMPlayer, data.getInt(ICMessage.KEY_DATA_a));
        // Abandon report layout: b is 0 and c carries the abandon result.
        assertEquals(0, data.getInt(ICMessage.KEY_DATA_b));
        assertEquals(abandoned, data.getInt(ICMessage.KEY_DATA_c));
    }

    @Test
    public void systemFocusChangeIsReportedAndForwardedToTheSourcesListener() {
        connect();
        List<Integer> changes = new ArrayList<>();
        GarvoFen_2.getGarvoFen().requestAudioFocus(changes::add, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN, ICMessage.SourceIndex_BTMusic);

        // Calls the listener the library registered with the system, as the system would; the
        // app's list is not that listener, so any entry in it must be forwarded.
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);

        // The app's listener receives the change exactly once.
        assertEquals(Arrays.asList(AudioManager.AUDIOFOCUS_LOSS), changes);
        assertEquals(ICMessage.SourceIndex_BTMusic, lastReceived().getInt(ICMessage.KEY_DATA_a));
        assertEquals(AudioManager.AUDIOFOCUS_LOSS, lastReceived().getInt(ICMessage.KEY_DATA_b));
    }

    @Test
    public void disconnectUnbindsAndALaterConnectBindsAfresh() {
        connect();
        // Kept to check that disconnect unbinds this same connection object.
        ServiceConnection connection = host.getBoundServiceConnections().get(0);

        GarvoFen_2.disconnect();
        assertEquals(Arrays.asList(connection), host.getUnboundServiceConnections());

        connect();
        // Still one entry, because unbinding removed the first connection from the bound list
        // before the new bind.
        assertEquals(1, host.getBoundServiceConnections().size());
        assertEquals(GarvoFen_2.SERVICE_CONNECTED, (int) states.get(states.size() - 1));
    }

    @Test
    public void notifyStillQueuedAtDisconnectDoesNotCrashTheGarvoFenThread() throws Exception {
        CountDownLatch inHandler = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        List<Thread> thread = new CopyOnWriteArrayList<>();
        GarvoFen_2.connect(app, new GarvoFen_2.ServiceListener() {
            @Override
            public void onStateChange(int ICState) {
            }

            @Override
            public void handleMessage(ICMessage message) {
                // Only the first message blocks; any later one returns at once.
                if (thread.isEmpty()) {
                    thread.add(Thread.currentThread());
                    // An exception thrown later on this thread goes into crashes instead of ending
                    // the run.
                    Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crashes.add(e));
                    inHandler.countDown();
                    try {
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        service.notifyClient(ICMessage.obtain().setCMD(ICMessage.CMD_SERVICE_KEY_EVENT));
        assertTrue(inHandler.await(5, TimeUnit.SECONDS));
        // Queued behind the blocked first message, so it is handled only after disconnect runs
        // below.
        service.notifyClient(ICMessage.obtain().setCMD(ICMessage.CMD_SERVICE_KEY_EVENT));

        GarvoFen_2.disconnect();
        release.countDown();
        // Gives the thread up to five seconds to handle the queued notify before crashes is
        // checked.
        thread.get(0).join(5000);

        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void serviceDeathReportsDisconnectedAndBindsAgain() {
        connect();
        ServiceConnection connection = host.getBoundServiceConnections().get(0);
        // Cleared so the assertions see only what the service death produces.
        states.clear();

        // Calling the callback directly imitates the service process dying, which Android reports
        // through onServiceDisconnected.
        connection.onServiceDisconnected(new ComponentName(app, ICServiceStandIn.class));
        assertEquals(Arrays.asList(GarvoFen_2.SERVICE_DISCONNECTED, GarvoFen_2.SERVICE_CONNECTING), states);
        // While disconnected, talkWithService returns null instead of sending.
        assertNull(GarvoFen_2.getGarvoFen().talkWithService(ICMessage.obtain()));

        shadowOf(Looper.getMainLooper()).idle();
        // A second entry: the old connection was never unbound, and the library has bound again.
        assertEquals(2, host.getBoundServiceConnections().size());
        // Index 2 follows DISCONNECTED and CONNECTING, so the rebind completed with an answered
        // ping.
        assertEquals(GarvoFen_2.SERVICE_CONNECTED, (int) states.get(2));
    }

    // Error paths

    @Test
    public void talkWithServiceBeforeConnectSendsNothing() {
        // Without a connection the call returns null and nothing reaches the service.
        assertNull(GarvoFen_2.getGarvoFen().talkWithService(ICMessage.obtain().setCMD(ICMessage.CMD_REGISTER_APP)));
        assertTrue(service.received.isEmpty());
    }

    @Test
    public void secondConnectKeepsTheFirstListenerAndBindsNothing() throws Exception {
        connect();
        GarvoFen_2.ServiceListener second = new GarvoFen_2.ServiceListener() {
            @Override
            public void onStateChange(int ICState) {
            }

            @Override
            public void handleMessage(ICMessage message) {
            }
        };

        // The bind count staying at one and the first listener's latch opening below show that
        // this call was ignored.
        GarvoFen_2.connect(app, second);

        assertEquals(1, host.getBoundServiceConnections().size());
        service.notifyClient(ICMessage.obtain().setCMD(ICMessage.CMD_SERVICE_ACTIONS_CHANGE));
        assertTrue(handledLatch.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void pingAnsweredWithAnotherCommandIsNotReportedAsConnected() {
        // Every request, the ping included, is answered with CMD_SERVICE_ACTIONS_CHANGE instead of
        // CMD_SERVICE_REPLY.
        bindTo(new IService.Stub() {
            @Override
            public ICMessage request(IClient client, ICMessage message) {
                return ICMessage.obtain().setCMD(ICMessage.CMD_SERVICE_ACTIONS_CHANGE);
            }
        });

        connect();

        // Only CONNECTING is reported, since a ping answered with another command does not
        // complete the connection.
        assertEquals(Arrays.asList(GarvoFen_2.SERVICE_CONNECTING), states);
    }

    @Test
    public void nullBinderLeavesTheStateUnconnectedAndDisconnectDoesNothing() {
        // The bind yields a null binder, so no ping can be sent.
        bindTo(null);
        connect();

        GarvoFen_2.disconnect();
        // In this state disconnect unbinds no connection.
        assertTrue(host.getUnboundServiceConnections().isEmpty());
        assertNull(GarvoFen_2.getGarvoFen().talkWithService(ICMessage.obtain()));
        assertEquals(Arrays.asList(GarvoFen_2.SERVICE_CONNECTING), states);

        // The service comes back: the library binds again and connects, so tearDown can disconnect.
        bindTo(service.onBind(null));
        // Reports a disconnect on the connection bound earlier; the rebind it triggers receives
        // the binder registered just above.
        host.getBoundServiceConnections().get(0).onServiceDisconnected(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GarvoFen_2.SERVICE_CONNECTED, (int) states.get(states.size() - 1));
    }
}
