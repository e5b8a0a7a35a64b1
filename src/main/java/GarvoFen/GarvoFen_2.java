package GarvoFen;

import ICommon.ICMessage;
import ICommon.IClient;
import ICommon.IService;
import ICommon.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 *
 * 使用方式：
 * 1.先调用接口{@code connect()}连接IC服务。服务运行后会发送SERVICE_CONNECTED状态，可通过{@code ServiceListener}监听回调。
 * 2.调用接口{@code talkWithService()}请求服务，发送请求ICMessage(ICommon中定义)，返回服务回复的ICMessage
 * 3.只有状态SERVICE_CONNECTED，才可以进行request Service。
 * 4.Listener的handleMessage回调在ICManager内部的HandlerThread中执行，涉及UI的操作需要单独切换到UI线程处理。
 * 5.命令说明  CMD_PING_SERVICE：客户端初次connect到Service时，回复其是否活着，并使Service持有客户端引用
 *
 */

public class GarvoFen_2 {
    private static GarvoFen_2 mManager = null;
    private AudioFocus mAudioFocus = null;
    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;
    private IService mService = null;
    private static Client mClient = null;
    private ICServiceConnection mConnection = null;
    private ServiceListener mListener = null;
    private Context mContext = null;

    private static final String Key_Bundle_Parcelable = "Key_Bundle_Parcelable";
    private static final String ServiceName = "ICService";
    private static final String ServicePackage = "com.autochips.ICS";
    private static final String ThreadName = "GarvoFen";
    public static final int SERVICE_IDLE = 0;
    public static final int SERVICE_CONNECTING = SERVICE_IDLE + 1;
    public static final int SERVICE_CONNECTED = SERVICE_CONNECTING + 1;
    public static final int SERVICE_DISCONNECTED = SERVICE_CONNECTED + 1;

    /**
     * Shared by every instance. connect() only proceeds from SERVICE_IDLE, and disconnect() only
     * acts from SERVICE_CONNECTED, after which the state goes back to SERVICE_IDLE.
     */
    private static int ServiceState = SERVICE_IDLE;

    private static final String TAG = "GarvoFen";


    /**
     * Binder callback from the service, run on a binder thread. It passes the message to mHandler,
     * so the listener's handleMessage runs on the GarvoFen HandlerThread. init() must have run
     * first, because mHandler is created there.
     */
    private class Client extends IClient.Stub {
        @Override
        public int notify(ICMessage message) throws RemoteException {
            // The message travels in a Bundle under Key_Bundle_Parcelable, and the handler in
            // init() reads it back under the same key.
            Message msg = mHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putParcelable(Key_Bundle_Parcelable, message);
            msg.setData(bundle);
            mHandler.sendMessage(msg);

            tools.ICS_Log.i(TAG, "From Service, CMD:" + message.getCMD() + ", timestamp:" + message.getTimestamp());
            return 0;
        }
    }

    /**
     * getClient
     * 获取实例化Client
     */
    private synchronized Client getClient() {
        // One Client object is kept until disconnect(), so the service gets the same client
        // binder with every request.
        if (mClient == null) {
            mClient = new Client();
        }
        return mClient;
    }

    /**
     * setListener
     * 为Task添加Listener回调
     *
     * @param: listener the listener
     * @return: void
     * @throws:
     */
    private void setListener(ServiceListener listener) {
        mListener = listener;
    }

    /**
     * onListener
     * 当Service状态改变的时候，回调Listener
     *
     * @param: state
     * @return: void
     * @throws:
     */
    private void onListener(int state) {
        if (mListener != null) {
            mListener.onStateChange(state);
        }
    }

    /**
     * dispatchMessage
     * 将Service请求和消息回调到Listener
     *
     * @param: message
     * @return: void
     * @throws:
     */
    private void dispatchMessage(ICMessage message) {
        if (mListener != null) {
            mListener.handleMessage(message);
        }
    }

    /**
     * onError
     * 回调错误处理消息
     *
     * @param: message
     * @return: void
     * @throws:
     */
    private void onError(ICMessage message) {
        if (message != null) {
            tools.ICS_Log.e(TAG, message.getCMD() + " :OPERATIONS FAILED. " + message.getIntent().toString());
        }
    }

    /**
     * bindService
     * 绑定服务，并触发一系列回调
     *
     * @param:
     * @return: void
     * @throws:
     */
    private void bindService() {
        // The action names the service and setPackage restricts it to ServicePackage. bindService
        // on Android 5.0 and later rejects an intent with neither a component nor a package.
        Intent intent = new Intent();
        intent.setAction(ServiceName);
        intent.setPackage(ServicePackage);

        // Binding is asynchronous. The listener hears SERVICE_CONNECTING right away, and
        // SERVICE_CONNECTED only later from onServiceConnected.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        ServiceState = SERVICE_CONNECTING;
        tools.ICS_Log.i(TAG, "bindService.");
        onListener(ServiceState);
    }

    /**
     * 连接服务后，监听服务端命令
     *
     */
    private class ICServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IService.Stub.asInterface(service);

            if (mService != null) {
                // Set before the ping, because talkWithService refuses to send unless the state is
                // already SERVICE_CONNECTED.
                ServiceState = SERVICE_CONNECTED;

                ICMessage message = ICMessage.obtain().setCMD(ICMessage.CMD_PING_SERVICE);
                ICMessage messageReply = talkWithService(message);
                // The listener hears SERVICE_CONNECTED only if the ping is answered with
                // CMD_SERVICE_REPLY. If it is not, the state stays SERVICE_CONNECTED but nobody is
                // told.
                if (messageReply != null && messageReply.getCMD() == ICMessage.CMD_SERVICE_REPLY) {
                    tools.ICS_Log.i(TAG, "Service Connected.");
                    onListener(ServiceState);
                } else {
                    tools.ICS_Log.e(TAG, "CMD_PING_SERVICE:OPERATIONS FAILED.");
                }

                if (messageReply != null) {
                    messageReply.recycle();
                }
            } else {
                tools.ICS_Log.e(TAG, "Service is null.");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing mService makes checkServiceState fail at once. The rebind below then moves
            // the state to SERVICE_CONNECTING, so the listener sees DISCONNECTED followed by
            // CONNECTING.
            mService = null;
            ServiceState = SERVICE_DISCONNECTED;
            tools.ICS_Log.i(TAG, "onServiceDisconnected. rebind...");
            onListener(ServiceState);

            bindService();
        }
    }

    /**
     * checkServiceState
     * 检测服务状态，进行请求服务前，核实
     * 
     * @param:
     * @return: boolean
     * @throws:
     */
    private boolean checkServiceState() {
        // Both conditions are needed: a binder can be present while the ping is still pending, and
        // the state can be stale after a disconnect.
        if (mService != null && ServiceState == SERVICE_CONNECTED) {
            return true;
        } else {
            return false;
        }
    }
    /**********************************************
     * 以下接口面向接口使用者
     * 1.talkWithService（To　service,return ICMessage）：commad、intent、stringArray
     ***********************************************/
    /**
     * talkWithService
     * 核实Service状态，发送请求给Service
     *
     * @param: ICMessage
     * @return: ICMessage
     * @throws:
     */
    public ICMessage talkWithService(ICMessage message) {
        // This is a blocking binder call on the caller's thread. It returns null when not
        // connected, when the call throws RemoteException, or when the service replies null. When
        // connected, the passed message is recycled before returning, so the caller must not read
        // it afterwards.
        tools.ICS_Log.v(TAG, "talkWithService(), CMD:" + message.getCMD() + ", Timestamp: " + message.getTimestamp());
        ICMessage messageReply = null;
        if (checkServiceState()) {
            try {
                messageReply = mService.request(getClient(), message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            tools.ICS_Log.e(TAG, "talkWithService fail, checkServiceState...");
            return null;
        }
        // onError only logs the command and its intent; the caller still receives null.
        if (messageReply == null) {
            onError(message);
        }
        if (message != null) {
            message.recycle();
        }
        return messageReply;
    }

    // //////////////////////////////////////////
    // AudioFocus start
    // //////////////////////////////////////////

    /**
     * mAudioFocus
     * 音频管理器，上传监听音频状态 
     *
     * @throws
     */
    public void initAudioFocus(@NonNull Context context) {
        // mContext must be set before constructing AudioFocus, because its constructor reads the
        // AudioManager from mContext.
        mContext = context;
        mAudioFocus = new AudioFocus();
    }

    /**
     * Order matters. The context comes before AudioFocus, and the thread is started before the
     * Handler is built, because getLooper() needs a started thread.
     */
    private void init(Context context) {
        tools.ICS_Log.i(TAG, "init(). " + context);
        mContext = context;
        initAudioFocus(mContext);
        mConnection = new ICServiceConnection();
        mHandlerThread = new HandlerThread(ThreadName);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg != null && msg.getData() != null) {
                    ICMessage message = msg.getData().getParcelable(Key_Bundle_Parcelable);
                    // This goes through the static singleton rather than this instance, so the
                    // callback reaches the listener set on mManager, if it is still connected.
                    GarvoFen_2 manager = mManager;
                    if (manager != null) {
                        manager.dispatchMessage(message);
                    }
                } else {
                    tools.ICS_Log.e(TAG, "handleMessage fail, msg = " + msg);
                }
            }
        };
    }

    //////////////////////////////////////////
    // Connect and Disconnect @{link connect()}@{link disconnect()}
    //////////////////////////////////////////
    /**
     * connect
     * 初始化manager，并进行service bind操作
     *
     * @param :context,listener
     * @return: void
     * @throws:
     */

    public static void connect(@NonNull Context context, ServiceListener listener) {
        // Creates the singleton if needed, but init and bind only run from SERVICE_IDLE. A
        // repeated call while connecting or connected only logs and keeps the old listener.
        tools.ICS_Log.i(TAG, "connect()..., Service State:"+ServiceState);
        getGarvoFen();
        if (mManager != null && ServiceState == SERVICE_IDLE) {
            mManager.init(context);
            mManager.setListener(listener);
            mManager.bindService();
        } else {
            tools.ICS_Log.e(TAG, "connect fail, mManager is null. or is connected..., Service State:"+ServiceState);
        }
    }

    /**
     * getGarvoFen
     * getGarvoFen 免维护单例
     *
     * @return: mManager
     * @throws:
     */
    public synchronized static GarvoFen_2 getGarvoFen() {
        if (mManager == null) {
            mManager = new GarvoFen_2();
        }
        return mManager;
    }

    /**
     * disconnect
     * 进行service断开bind操作
     *
     * @param :none
     * @return: void
     * @throws:
     */
    public static void disconnect() {
        tools.ICS_Log.i(TAG, "disconnect()..., Service State:"+ServiceState);
        if (mManager != null && ServiceState == SERVICE_CONNECTED) {
            mManager.unbindService();
            mManager.mHandlerThread.quitSafely();
            ServiceState = SERVICE_IDLE;
            // Dropping the singleton and its Client means the next connect() builds a fresh
            // instance with a new HandlerThread, a new AudioFocus and a Client on that thread.
            mManager = null;
            mClient = null;
        } else {
            tools.ICS_Log.e(TAG, "disconnect fail, mManager is null. "+ServiceState);
        }
    }

    /**
     * unbindService
     * 解除服务
     *
     * @param :
     * @return: void
     * @throws:
     */
    private void unbindService() {
        if (checkServiceState()) {
            mContext.unbindService(mConnection);
        }
    }

    /**
     * onStateChange runs on the thread that caused the change: the connect() caller, or the main
     * thread for ServiceConnection callbacks. handleMessage runs on the GarvoFen HandlerThread.
     */
    public interface ServiceListener {
        /**
         * onStateChange
         * 监测Service状态
         *
         * @param: ICState
         * @return: void
         * @throws
         */
        public void onStateChange(int ICState);

        /**
         * handleMessage
         * 处理Message请求
         *
         * @param: message
         * @return: void
         * @throws
         */
		public void handleMessage(ICMessage message);
	}

	//////////////////////////////////////////
	// AudioFocus start @{link requestAudioFocus()}
	//////////////////////////////////////////
	public int requestAudioFocus(AudioManager.OnAudioFocusChangeListener l,
			int streamType, int durationHint, int SourceID) {
		// mAudioFocus stays null until initAudioFocus() or connect() has run.
		return mAudioFocus.requestAudioFocus(l, streamType, durationHint, SourceID);
	}

	// @{link abandonAudioFocus()}
	public int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener l, int SourceID) {
		return mAudioFocus.abandonAudioFocus(l, SourceID);
	}

	/**
	 * Sits between clients and the system AudioManager. For each SourceID it keeps the client's
	 * listener and a wrapper listener that is registered with the system. Both maps are keyed by
	 * String.valueOf(SourceID), for example 3 becomes "3". Entries are never removed.
	 */
	private class AudioFocus {
		private AudioManager mAudioManager = null;
		private HashMap<String, AudioFocusListener> mListenerMap;
		private HashMap<String, AudioManager.OnAudioFocusChangeListener> mClientListenerMap;

		/**
		 * On each focus change it first reports to the service, with KEY_DATA_a set to the
		 * SourceID and KEY_DATA_b set to the focusChange value, and then forwards the change to
		 * the client listener stored for that SourceID.
		 */
		private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
			private int mSourceID = -1;

			public AudioFocusListener(int SourceID) {
				this.mSourceID = SourceID;
			}

			@Override
			public void onAudioFocusChange(int focusChange) {
				tools.ICS_Log.i(TAG, "SourceID:" + mSourceID + ", onAudioFocusChange(), " + focusChange);
				// 通知SERVICE此SourceID的焦点变化
				if (checkServiceState()) {
					ICMessage msg = ICMessage.obtain().setCMD(ICMessage.CMD_AUDIO_FOCUS_CHANGE);
					Bundle bundle = msg.getData();
					bundle.putInt(ICMessage.KEY_DATA_a, mSourceID);
					bundle.putInt(ICMessage.KEY_DATA_b, focusChange);
					msg.setData(bundle);
					ICMessage ret = talkWithService(msg);
					if (ret != null)
						ret.recycle();
				}
				// 通知原CLIENT
				AudioManager.OnAudioFocusChangeListener clientListener = mClientListenerMap.get(String.valueOf(mSourceID));
				if (clientListener != null) {
					clientListener.onAudioFocusChange(focusChange);
				}
			}
		}

		public AudioFocus() {
			mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			mListenerMap = new HashMap<String, AudioFocusListener>();
			mClientListenerMap = new HashMap<String, AudioManager.OnAudioFocusChangeListener>();
		}

		public int requestAudioFocus(AudioManager.OnAudioFocusChangeListener l,
				int streamType, int durationHint, int SourceID) {
			int result = 0;
			AudioFocusListener focusListener = null;

			// A new wrapper is made only for a non-null listener not yet stored under this
			// SourceID. Otherwise the wrapper already stored for this SourceID is reused, and the
			// lookup gives null if nothing was stored.
			if (l != null && l != mClientListenerMap.get(String.valueOf(SourceID))) {
				focusListener = new AudioFocusListener(SourceID);
				mClientListenerMap.put(String.valueOf(SourceID), l);
				mListenerMap.put(String.valueOf(SourceID), focusListener);
			} else {
				focusListener = mListenerMap.get(String.valueOf(SourceID));
			}

			// The result is AudioManager's AUDIOFOCUS_REQUEST_GRANTED (1) or
			// AUDIOFOCUS_REQUEST_FAILED (0), and it is sent to the service as KEY_DATA_b.
			result = mAudioManager.requestAudioFocus(focusListener, streamType, durationHint);
			tools.ICS_Log.d(TAG, "SourceID:" + SourceID + " requestAudioFocus(), result:" + result);
			// 通知SERVICE此SourceID的焦点请求结果
			if (checkServiceState()) {
				ICMessage msg = ICMessage.obtain().setCMD(ICMessage.CMD_AUDIO_FOCUS_CHANGE);
				Bundle bundle = msg.getData();
				bundle.putInt(ICMessage.KEY_DATA_a, SourceID);
				bundle.putInt(ICMessage.KEY_DATA_b, result);
				msg.setData(bundle);
				ICMessage ret = talkWithService(msg);
				if (ret != null)
					ret.recycle();
			}
			return result;
		}

		public int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener l, int SourceID) {
			int result = 0;
			AudioFocusListener focusListener = null;

			// This mirrors requestAudioFocus, so abandoning with a listener not stored under this
			// SourceID stores it there.
			if (l != null && l != mClientListenerMap.get(String.valueOf(SourceID))) {
				focusListener = new AudioFocusListener(SourceID);
				mClientListenerMap.put(String.valueOf(SourceID), l);
				mListenerMap.put(String.valueOf(SourceID), focusListener);
			} else {
				focusListener = mListenerMap.get(String.valueOf(SourceID));
			}

			result = mAudioManager.abandonAudioFocus(focusListener);
			tools.ICS_Log.d(TAG, "SourceID:" + SourceID + " abandonAudioFocus(), result:" + result);

			// 通知SERVICE此SourceID的焦点释放结果
			if (checkServiceState()) {
				ICMessage msg = ICMessage.obtain().setCMD(ICMessage.CMD_AUDIO_FOCUS_CHANGE);
				Bundle bundle = msg.getData();
				bundle.putInt(ICMessage.KEY_DATA_a, SourceID);
				// The same command is used for changes, requests and abandons. An abandon is the
				// one that also carries KEY_DATA_c, which holds the abandon result, while
				// KEY_DATA_b is fixed at 0.
				bundle.putInt(ICMessage.KEY_DATA_b, 0);
				bundle.putInt(ICMessage.KEY_DATA_c, result);
				msg.setData(bundle);
				ICMessage ret = talkWithService(msg);
				if (ret != null)
					ret.recycle();
			}

			return result;
		}
	}

}
