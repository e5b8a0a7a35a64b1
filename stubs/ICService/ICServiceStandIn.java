/*
 * Stand-in for the IC service, the other app on the head unit that GarvoFen_2 binds. It is not the
 * real service: it answers every request with CMD_SERVICE_REPLY, keeps the client that pings it,
 * records what it is asked and can notify the kept client. Used by the example and the tests.
 */
package ICService;

import ICommon.ICMessage;
import ICommon.IClient;
import ICommon.IService;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class ICServiceStandIn extends Service {
    /** Copies of the requests other than the ping, taken during the call: the caller recycles its message. */
    public final List<ICMessage> received = new ArrayList<>();
    private IClient mClient = null;

    private final IService.Stub mBinder = new IService.Stub() {
        @Override
        public ICMessage request(IClient client, ICMessage message) {
            if (message.getCMD() == ICMessage.CMD_PING_SERVICE) {
                mClient = client;
            } else {
                received.add(new ICMessage().setCMD(message.getCMD())
                        .setStrings(message.getStrings().clone())
                        .setData(new Bundle(message.getData())));
            }
            return ICMessage.obtain().setCMD(ICMessage.CMD_SERVICE_REPLY);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Sends a message to the client kept from the ping, as the service does when it has news. */
    public int notifyClient(ICMessage message) throws RemoteException {
        return mClient.notify(message);
    }
}
