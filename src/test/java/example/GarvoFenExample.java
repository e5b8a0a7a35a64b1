/*
 * Runs one scripted session of GarvoFen_2 against ICServiceStandIn and prints each step. It
 * connects with a listener, sends a synchronous request, receives a notify on another thread, then
 * requests audio focus, simulates a system focus change and abandons focus, printing after each
 * what the service recorded, and finally disconnects. The printed numbers label the kind of step,
 * so 4 and 5 appear twice and 3 prints from the listener thread.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import GarvoFen.GarvoFen_2;
import ICService.ICServiceStandIn;
import ICommon.ICMessage;

import android.app.Application;
import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's start, run under Robolectric: an app connects to the IC service (the stand-in in
 * stubs/), talks with it, hears its notify and routes audio focus through it.
 * Run: mvn -q test -Dtest=GarvoFenExample
 */
@RunWith(RobolectricTestRunner.class)
public class GarvoFenExample {

    @Test
    public void run() throws Exception {
        // The host's part: the IC service is bound wherever the library's bind intent goes.
        Application app = RuntimeEnvironment.getApplication();
        ICServiceStandIn service = Robolectric.setupService(ICServiceStandIn.class);
        // Matches Android, where unbindService does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ICServiceStandIn.class), service.onBind(null));

        CountDownLatch notified = new CountDownLatch(1);
        System.out.println("1. connect");
        GarvoFen_2.connect(app, new GarvoFen_2.ServiceListener() {
            @Override
            public void onStateChange(int ICState) {
                System.out.println("   state: " + ICState);
            }

            @Override
            public void handleMessage(ICMessage message) {
                System.out.println("3. notify on thread " + Thread.currentThread().getName() + ": CMD "
                        + message.getCMD() + ", strings " + Arrays.toString(message.getStrings()));
                notified.countDown();
            }
        });
        // Runs the queued bind callback and ping so the connection is up before talkWithService is
        // called.
        shadowOf(Looper.getMainLooper()).idle();

        GarvoFen_2 garvoFen = GarvoFen_2.getGarvoFen();
        // Blocks until the service's reply returns; by then the service has recorded the request.
        ICMessage reply = garvoFen.talkWithService(ICMessage.obtain()
                .setCMD(ICMessage.CMD_REQUEST_START_APP).setStrings("com.example.music", "MainActivity"));
        System.out.println("2. talkWithService: reply CMD " + reply.getCMD());

        service.notifyClient(ICMessage.obtain().setCMD(ICMessage.CMD_SERVICE_KEY_EVENT).setStrings("NEXT"));
        // The listener prints from the GarvoFen thread; the wait is capped at five seconds and its
        // result is not checked.
        notified.await(5, TimeUnit.SECONDS);

        AudioManager.OnAudioFocusChangeListener focus =
                change -> System.out.println("5. app's focus listener: " + change);
        // The library requests focus from the system for this source and reports the outcome to
        // the service as a for the source and b for the result.
        int result = garvoFen.requestAudioFocus(focus, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN, ICMessage.SourceIndex_AudioPlayer);
        System.out.println("4. requestAudioFocus: " + result + ", service saw " + lastData(service));

        // Calls the library's registered listener as the system would; the app listener's line
        // prints during this call, before the service line below.
        shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        System.out.println("5. system focus change, service saw " + lastData(service));

        // An abandon is reported with b set to 0 and c holding the result.
        result = garvoFen.abandonAudioFocus(focus, ICMessage.SourceIndex_AudioPlayer);
        System.out.println("4. abandonAudioFocus: " + result + ", service saw " + lastData(service));

        System.out.println("6. disconnect");
        // Unbinds so that the binding does not outlive the test.
        GarvoFen_2.disconnect();
    }

    private static String lastData(ICServiceStandIn service) {
        Bundle data = service.received.get(service.received.size() - 1).getData();
        // Bundle.getInt returns 0 for an absent key, so c shows 0 after a request and b shows 0
        // after an abandon.
        return "a=" + data.getInt(ICMessage.KEY_DATA_a) + " b=" + data.getInt(ICMessage.KEY_DATA_b)
                + " c=" + data.getInt(ICMessage.KEY_DATA_c);
    }
}
