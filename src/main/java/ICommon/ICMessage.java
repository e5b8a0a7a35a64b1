/*
 * Carries one request or reply between a client and the service as a Parcelable holding a command
 * code, an Intent, a timestamp, an async flag, a string array, a Bundle and an int. Messages are
 * taken with obtain(), filled through chained setters, sent, and handed back with recycle(), which
 * resets every field and returns the object to a shared pool of up to ten. Both parcel readers
 * must decode fields in exactly the order writeToParcel writes them. The constants below name data
 * keys, source and app indexes and command codes in separate numeric ranges.
 */
package ICommon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.util.Pools;

/**
 * The request and reply object passed over binder between GarvoFen and the service. Instances are
 * pooled through obtain() and recycle().
 */
public class ICMessage implements Parcelable {
    /**
     * Default for mCMD, so a message whose command was never set reads -100 and cannot match any
     * command constant, all of which are 10000 or above.
     */
    public static final int IntDefaultValue = -100;

    private Intent mIntent = new Intent();
    private String mTimestamp = null;
    private int mCMD = IntDefaultValue;
    private boolean mIsAsync = true;// 是否需要异步返回
    private String[] mStringArray = {};
    private Bundle mBundle = new Bundle();
    private int mValue = -1;
    
    private static final int POOL_SIZE = 10;
    /**
     * SynchronizedPool guards acquire and release with a lock, so messages can be obtained and
     * recycled from several threads at once.
     */
    private static final Pools.SynchronizedPool<ICMessage> sPool = new Pools.SynchronizedPool<ICMessage>(POOL_SIZE);
    
    public static ICMessage obtain() {
        // A pooled instance had its timestamp nulled by recycle(), so it is restamped here; a new
        // instance is stamped by the constructor instead, and every other field already holds its
        // default in both cases.
        ICMessage instance = sPool.acquire();
        if (instance != null) {
            instance.setTimestamp(true);
            return instance;
        }
        return new ICMessage();
    }
    
    /**
     * recycle
     * 恢复默认值
     *
     * @param: none
     * @return: void
     * @throws:
     */
    public void recycle() {
    	// Fresh Intent, array and Bundle objects replace the old ones instead of clearing them, so
    	// a Bundle or Intent a caller got from this message earlier keeps its contents after
    	// recycling.
    	mIntent = new Intent();
    	mTimestamp = null;
        mCMD = IntDefaultValue;
    	mIsAsync = true;// 是否需要异步返回
    	mStringArray = new String[0];
        mBundle = new Bundle();
        mValue = -1;
        
        // When the pool already holds ten instances, release returns false and this object is
        // simply dropped; recycling an instance that is still in the pool makes release throw
        // IllegalStateException, which is only logged here. After this call the caller must not
        // touch the message, since obtain() may hand it to someone else.
        try {
            sPool.release(this);
        } catch(IllegalStateException e) {
            e.printStackTrace();
        }
    }
    
    
    public ICMessage() {
        // Field initializers run before this body and leave mTimestamp null, so the test always
        // passes and each constructed message is stamped through tools.getTime(true).
        if(mTimestamp == null) {
            mTimestamp = tools.getTime(true);
        }
    }
    
    ////////////////Set///////////////////////    
    public ICMessage setIntent(@NonNull Intent intent) {
        mIntent = intent;
        return this;
    }
    
    public ICMessage setTimestamp(@NonNull boolean isFormat) {
        mTimestamp = tools.getTime(isFormat);
        return this;
    }
    
    public ICMessage setInteger(@NonNull int value){
        mValue = value;
        return this;
    }
    
    public ICMessage setCMD(@NonNull int cmd) {
        mCMD = cmd;
        return this;
    }
    
    public ICMessage isAsync(@NonNull boolean is) {
        mIsAsync = is;
        return this;
    }
    
    public ICMessage setStrings(@NonNull String... strings) {
        // The varargs array is stored as is, so passing an existing array shares it with the
        // caller rather than copying it.
        mStringArray = strings;
        return this;
    }
    
    /**
     * getData() returns the live Bundle, so code such as the audio-focus senders that put values
     * into it and then pass it back here is setting the same object again.
     */
    public ICMessage setData(@NonNull Bundle bundle) {
        mBundle = bundle;
        return this;
    }

    ////////////////Get///////////////////////
    public Intent getIntent() {
        return mIntent;
    }
    
    public String getTimestamp() {
        return mTimestamp;
    }
    
    public int getInteger() {
        return mValue;
    }
    
    public int getCMD() {
        return mCMD;
    }
    
    public boolean checkIsAsync() {
        return mIsAsync;
    }
    
    public String[] getStrings() {
        return mStringArray;
    }
    
    public Bundle getData() {
        return mBundle;
    }
    
    ////////////////Parcel///////////////////////
    protected ICMessage(Parcel in) {
        // Fields are read in the order writeToParcel writes them: Intent, timestamp, command,
        // async flag, string array, Bundle, value; reading out of order would misread the stream
        // or fail a cast.
        mIntent = (Intent) in.readValue(Intent.class.getClassLoader());
        mTimestamp = in.readString();
        mCMD = in.readInt();
        mIsAsync = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mStringArray = (String[]) in.readValue(String[].class.getClassLoader());
        mBundle = (Bundle) in.readValue(Bundle.class.getClassLoader());
        mValue = in.readInt();
    }
    
  //As a typical implementation, read and write methods for this interface should be defined as such:
  public void readFromParcel(Parcel in) {
      // Repeats the parcel constructor so an existing instance can be refilled in place; both must
      // change together with writeToParcel.
      mIntent = (Intent) in.readValue(Intent.class.getClassLoader());
      mTimestamp = in.readString();
      mCMD = in.readInt();
      mIsAsync = (Boolean) in.readValue(Boolean.class.getClassLoader());
      mStringArray = (String[]) in.readValue(String[].class.getClassLoader());
      mBundle = (Bundle) in.readValue(Bundle.class.getClassLoader());
      mValue = in.readInt();
  }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Intent, Boolean, String[] and Bundle go through writeValue, which writes a type tag
        // before each value, so readValue can rebuild them, including null.
        dest.writeValue(mIntent);
        dest.writeString(mTimestamp);
        dest.writeInt(mCMD);
        dest.writeValue(mIsAsync);
        dest.writeValue(mStringArray);
        dest.writeValue(mBundle);
        dest.writeInt(mValue);
      }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static final Parcelable.Creator<ICMessage> CREATOR = new Parcelable.Creator<ICMessage>() {
        @Override
        public ICMessage createFromParcel(Parcel in) {
            return new ICMessage(in);
        }

        @Override
        public ICMessage[] newArray(int size) {
            return new ICMessage[size];
        }
    };
    
    ////////////////ICS Define///////////////////////
    //Key,caller 注意同Key会覆盖
    
    public static final String STATE_KEY_MEDIA = "STATE_KEY_MEDIA";
    
    /**
     * Generic Bundle keys; the audio-focus messages put the source ID under KEY_DATA_a, the focus
     * change or request result under KEY_DATA_b, and on abandon the abandon result under
     * KEY_DATA_c.
     */
    public static final String KEY_DATA_a = "KEY_DATA_a";
    public static final String KEY_DATA_b = "KEY_DATA_b";
    public static final String KEY_DATA_c = "KEY_DATA_c";
    public static final String KEY_DATA_d = "KEY_DATA_d";
    public static final String KEY_DATA_e = "KEY_DATA_e";
    
    /*SourceIndex*/
    public static final int SourceIndex_Launcher = 0;
    /**
     * Source indexes count up by one from SourceIndex_Launcher = 0, so SourceIndex_AudioPlayer is
     * 1 and SourceIndex_3rd is 7.
     */
    public static final int SourceIndex_AudioPlayer = SourceIndex_Launcher + 1;
    public static final int SourceIndex_VideoPlayer = SourceIndex_AudioPlayer + 1;
    public static final int SourceIndex_FMPlayer = SourceIndex_VideoPlayer + 1;
    public static final int SourceIndex_BackCar = SourceIndex_FMPlayer + 1;
    public static final int SourceIndex_BTPhone = SourceIndex_BackCar + 1;
    public static final int SourceIndex_BTMusic = SourceIndex_BTPhone + 1;
    public static final int SourceIndex_3rd = SourceIndex_BTMusic + 1;
    
    /*APP*/
    public static final int APP_Launch = 100;
    /**
     * App IDs run from APP_Launch = 100 up to APP_3rd = 108.
     */
    public static final int APP_BackCar = APP_Launch + 1;
    public static final int APP_MMP = APP_BackCar + 1;
    public static final int APP_BT = APP_MMP + 1;
    public static final int APP_FM = APP_BT + 1;
    public static final int APP_Setting = APP_FM + 1;
    public static final int APP_SystemUI = APP_Setting + 1;
    public static final int APP_MCU = APP_SystemUI + 1;
    public static final int APP_3rd = APP_MCU + 1;

    
    /*通用命令*/
    public static final int CMD_PING_SERVICE = 10000;
    /**
     * Each command group starts at its own base and counts up by one, e.g. CMD_REGISTER_BROADCAST
     * = 10003, CMD_TAKE_PERMANENT = 10503 and CMD_SERVICE_FROM_OTHER_NOTIFY = 20003; a new command
     * must stay below the next group's base to avoid colliding with it.
     */
    public static final int CMD_NOTIFY_BACKCAR_READY = CMD_PING_SERVICE + 1;
    public static final int CMD_REGISTER_APP = CMD_NOTIFY_BACKCAR_READY + 1;
    public static final int CMD_REGISTER_BROADCAST = CMD_REGISTER_APP + 1;
    
    /*请求IC服务命令*/
    public static final int CMD_REQUEST_START_APP = 10100;
    public static final int CMD_REQUEST_Set_STATES = CMD_REQUEST_START_APP + 1;
    public static final int CMD_REQUEST_NOTIFY_OTHER_APP = CMD_REQUEST_Set_STATES + 1;
    
    //获取状态命令
    public static final int CMD_REQUEST_Get_STATES = 10200;
    public static final int CMD_REQUEST_Get_Current_Source = CMD_REQUEST_Get_STATES + 1;

    
    //temporary数据与permanent存储相关 
    public static final int CMD_SAVE_TEMPORARY = 10500;
    public static final int CMD_TAKE_TEMPORARY = CMD_SAVE_TEMPORARY + 1;
    public static final int CMD_SAVE_PERMANENT = CMD_TAKE_TEMPORARY + 1;
    public static final int CMD_TAKE_PERMANENT = CMD_SAVE_PERMANENT + 1;
    
    //音频焦点相关
    public static final int CMD_AUDIO_FOCUS_CHANGE = 11000;
    
    /*service命令*/
    // 服务回调命令
    public static final int CMD_SERVICE_REPLY = 20000;
    /**
     * CMD_SERVICE_REPLY is the reply GarvoFen expects to the ping before it reports
     * SERVICE_CONNECTED.
     */
    public static final int CMD_SERVICE_ACTIONS_CHANGE = CMD_SERVICE_REPLY + 1;
    /*按键事件*/
    public static final int CMD_SERVICE_KEY_EVENT = CMD_SERVICE_ACTIONS_CHANGE + 1;
    //从其他处获取到notify数据
    public static final int CMD_SERVICE_FROM_OTHER_NOTIFY = CMD_SERVICE_KEY_EVENT + 1;
            
    
}
