/*
 * Defines a Binder IPC contract for remote device control (device, resource, network and HDMI
 * status, power, volume, screenshots, screen recording, Wi-Fi, cache, updates, rotation and
 * timezone) and both ends of its wire format. A caller gets an IDeviceManagement from asInterface,
 * which returns the local object when the service is in the same process and a Proxy otherwise.
 * The Proxy writes DESCRIPTOR and the method's arguments into a Parcel and sends them under a
 * numeric transaction code. The service-side Stub.onTransact checks that token, reads the
 * arguments in the same order, calls the abstract method and writes the result back. The _Parcel
 * helpers apply one null-marker convention to Parcelable values on both sides, and Default is an
 * implementation that does nothing.
 */
package com.amazon.ads.ema.api;

import android.os.Binder;
import android.os.IInterface;

/**
 * Extending IInterface requires Stub, Proxy and Default to supply asBinder, which turns a
 * reference back into a Binder handle that can be passed across processes.
 */
public interface IDeviceManagement extends IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends Binder implements IDeviceManagement
  {
    /**
     * Transaction codes name the method a call targets: the Proxy sends them and onTransact
     * switches on them, so both ends must use the same table. The values run from 1 to 34 with no
     * gaps or repeats, all inside FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION, so every one of
     * them gets its interface token checked. Renumbering any code breaks calls between a caller
     * and a service built against different tables.
     */
    static final int TRANSACTION_adjustVolume = 11;

    /**
     * captureScreen and captureScreenScaled have separate codes, 14 and 24, because their requests
     * differ: a string and one int versus a string and two ints.
     */
    static final int TRANSACTION_captureScreen = 14;

    static final int TRANSACTION_captureScreenScaled = 24;

    static final int TRANSACTION_checkCmsUpdate = 20;

    static final int TRANSACTION_checkOsUpdate = 21;

    static final int TRANSACTION_clearCache = 16;

    /**
     * clearScreenRecord (29) and clearScreenshot (33) take no arguments and return an ApiResponse,
     * so their requests hold only the interface token.
     */
    static final int TRANSACTION_clearScreenRecord = 29;

    static final int TRANSACTION_clearScreenshot = 33;

    static final int TRANSACTION_configureWifi = 15;

    static final int TRANSACTION_factoryResetDevice = 7;

    static final int TRANSACTION_getApiVersion = 17;

    static final int TRANSACTION_getDeviceInfo = 1;

    static final int TRANSACTION_getHdmiStatus = 4;

    static final int TRANSACTION_getNetworkStatus = 3;

    /**
     * The two chunk codes, 28 here and 32 for screenshots, carry a single long argument, which
     * both ends must read and write with the long-sized Parcel calls.
     */
    static final int TRANSACTION_getScreenRecordChunk = 28;

    static final int TRANSACTION_getScreenRecordStatus = 27;

    static final int TRANSACTION_getScreenRotation = 22;

    static final int TRANSACTION_getScreenshotChunk = 32;

    static final int TRANSACTION_getSystemResources = 2;

    static final int TRANSACTION_getTimezoneList = 30;

    static final int TRANSACTION_getUpdateStatus = 19;

    static final int TRANSACTION_getVisibleNetworks = 34;

    static final int TRANSACTION_isFeatureSupported = 18;

    static final int TRANSACTION_rebootDevice = 6;

    static final int TRANSACTION_refreshHdmiStatus = 5;

    static final int TRANSACTION_restartCms = 25;

    static final int TRANSACTION_setDisplayPower = 10;

    static final int TRANSACTION_setScreenRotation = 23;

    static final int TRANSACTION_setTimezone = 31;

    static final int TRANSACTION_setVolumeLevel = 13;

    static final int TRANSACTION_startScreenRecord = 26;

    static final int TRANSACTION_toggleDisplayPower = 9;

    static final int TRANSACTION_toggleMute = 12;

    static final int TRANSACTION_wakeScreen = 8;

    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Attaching this object under DESCRIPTOR lets queryLocalInterface in asInterface find it for
      // a same-process caller and return it directly. Without this step, in-process callers would
      // get a Proxy and pay for full parceling on every call.
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.amazon.ads.ema.api.IDeviceManagement interface,
     * generating a proxy if needed.
     */
    public static com.amazon.ads.ema.api.IDeviceManagement asInterface(android.os.IBinder obj)
    {
      // A null binder yields null rather than a Proxy wrapping nothing, so callers must handle a
      // null result.
      if ((obj==null)) {
        return null;
      }
      // queryLocalInterface returns the object attached under this descriptor when the binder
      // lives in this process, and null for a remote binder.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof test guards the cast in case a different interface was attached under the
      // same descriptor string. On a match, calls go straight to the implementation with no Parcel
      // involved.
      if (((iin!=null)&&(iin instanceof com.amazon.ads.ema.api.IDeviceManagement))) {
        return ((com.amazon.ads.ema.api.IDeviceManagement)iin);
      }
      // Anything else is treated as a remote endpoint. A new Proxy is built on each call; it holds
      // the binder and turns method calls into transactions.
      return new com.amazon.ads.ema.api.IDeviceManagement.Stub.Proxy(obj);
    }

    @Override public android.os.IBinder asBinder()
    {
      // The Stub is itself the Binder, so this instance is the object handed to other processes.
      return this;
    }

    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // The Proxy tags only codes in the user call range with the interface token, so only those
      // are checked here; system codes such as INTERFACE_TRANSACTION arrive without it.
      // enforceInterface reads the token from the front of data, which leaves the read position at
      // the first argument. It throws SecurityException if the token names another interface.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        // INTERFACE_TRANSACTION is the system query for a binder's descriptor. Answering with
        // DESCRIPTOR lets a peer learn which interface it holds without calling any method, and
        // returning true here skips the method switch.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
      }
      // In each method case, arguments are read in exactly the order the matching Proxy method
      // wrote them. The reply is laid out as the exception header from writeNoException followed
      // by the result. writeNoException runs only after the implementation returns, so an
      // exception thrown by the implementation skips both reply writes and propagates out of
      // onTransact.
      switch (code)
      {
        case TRANSACTION_getDeviceInfo:
        {
          // Methods without arguments read nothing after the token. The result passes through
          // _Parcel.writeTypedObject, so a null DeviceInfo is sent as a single int 0 and arrives
          // in the Proxy as null.
          com.amazon.ads.ema.api.model.DeviceInfo _result = this.getDeviceInfo();
          reply.writeNoException();
          // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is a return value,
          // which a Parcelable may use to release resources while writing. Proxy arguments are
          // written with flag 0 instead.
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getSystemResources:
        {
          // Same layout as getDeviceInfo, with no arguments and a marker-prefixed SystemResources
          // result; only the code and the result type differ.
          com.amazon.ads.ema.api.model.SystemResources _result = this.getSystemResources();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getNetworkStatus:
        {
          com.amazon.ads.ema.api.model.NetworkStatus _result = this.getNetworkStatus();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getHdmiStatus:
        {
          com.amazon.ads.ema.api.model.HdmiStatus _result = this.getHdmiStatus();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_refreshHdmiStatus:
        {
          // This code returns the generic ApiResponse type rather than an HdmiStatus, so its reply
          // layout matches the other command-style methods, not getHdmiStatus.
          com.amazon.ads.ema.api.model.ApiResponse _result = this.refreshHdmiStatus();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_rebootDevice:
        {
          int _arg0;
          // The int is passed to rebootDevice unchanged; this switch checks no range, so negative
          // or very large delays reach the implementation as sent.
          _arg0 = data.readInt();
          com.amazon.ads.ema.api.model.ApiResponse _result = this.rebootDevice(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_factoryResetDevice:
        {
          boolean _arg0;
          // Booleans travel as ints: the Proxy writes 1 or 0, and any nonzero value reads as true,
          // so 2 or -1 from another writer would also mean true.
          _arg0 = (0!=data.readInt());
          com.amazon.ads.ema.api.model.ApiResponse _result = this.factoryResetDevice(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_wakeScreen:
        {
          // wakeScreen carries no arguments, so the request holds only the token and the reply
          // holds the header plus a marker-prefixed ApiResponse.
          com.amazon.ads.ema.api.model.ApiResponse _result = this.wakeScreen();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_toggleDisplayPower:
        {
          // toggleDisplayPower carries no argument at all, unlike setDisplayPower below, whose
          // request states the target state as a 1 or 0 int.
          com.amazon.ads.ema.api.model.ApiResponse _result = this.toggleDisplayPower();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setDisplayPower:
        {
          boolean _arg0;
          // Same int-to-boolean decoding as above: any nonzero value becomes true before
          // setDisplayPower is called.
          _arg0 = (0!=data.readInt());
          com.amazon.ads.ema.api.model.ApiResponse _result = this.setDisplayPower(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_adjustVolume:
        {
          boolean _arg0;
          // adjustVolume receives only a direction flag decoded from an int, whereas
          // setVolumeLevel below receives a full int level.
          _arg0 = (0!=data.readInt());
          com.amazon.ads.ema.api.model.ApiResponse _result = this.adjustVolume(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_toggleMute:
        {
          com.amazon.ads.ema.api.model.ApiResponse _result = this.toggleMute();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setVolumeLevel:
        {
          int _arg0;
          // The percentage is passed on as any int, including values outside 0 to 100; this switch
          // does not clamp it.
          _arg0 = data.readInt();
          com.amazon.ads.ema.api.model.ApiResponse _result = this.setVolumeLevel(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_captureScreen:
        {
          java.lang.String _arg0;
          // The path must be read before the int because the Proxy writes them in that order;
          // readString returns null if the Proxy wrote a null path.
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          com.amazon.ads.ema.api.model.ScreenshotResult _result = this.captureScreen(_arg0, _arg1);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_configureWifi:
        {
          com.amazon.ads.ema.api.model.WifiConfig _arg0;
          // readTypedObject first reads the presence marker. When it is 0 the implementation
          // receives a null WifiConfig; otherwise WifiConfig.CREATOR rebuilds the object from the
          // fields that follow.
          _arg0 = _Parcel.readTypedObject(data, com.amazon.ads.ema.api.model.WifiConfig.CREATOR);
          com.amazon.ads.ema.api.model.ApiResponse _result = this.configureWifi(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_clearCache:
        {
          com.amazon.ads.ema.api.model.CacheClearOptions _arg0;
          // Same marker decoding for CacheClearOptions, so clearCache must handle a null options
          // object. Its result is a CacheClearResult rather than an ApiResponse.
          _arg0 = _Parcel.readTypedObject(data, com.amazon.ads.ema.api.model.CacheClearOptions.CREATOR);
          com.amazon.ads.ema.api.model.CacheClearResult _result = this.clearCache(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getApiVersion:
        {
          // getApiVersion returns a plain String, which needs no CREATOR.
          java.lang.String _result = this.getApiVersion();
          reply.writeNoException();
          // A String result is written directly with writeString rather than through the marker
          // helper, since Parcel strings already encode null themselves.
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_isFeatureSupported:
        {
          java.lang.String _arg0;
          _arg0 = data.readString();
          boolean _result = this.isFeatureSupported(_arg0);
          reply.writeNoException();
          // A primitive boolean cannot be null, so it goes out as a bare int, 1 for true and 0 for
          // false, with no presence marker.
          reply.writeInt(((_result)?(1):(0)));
          break;
        }
        case TRANSACTION_getUpdateStatus:
        {
          com.amazon.ads.ema.api.model.UpdateStatus _result = this.getUpdateStatus();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_checkCmsUpdate:
        {
          boolean _arg0;
          // forcedCheck is decoded from an int the same way as the other flags; checkOsUpdate
          // below uses an identical layout under its own code.
          _arg0 = (0!=data.readInt());
          com.amazon.ads.ema.api.model.ApiResponse _result = this.checkCmsUpdate(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_checkOsUpdate:
        {
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          com.amazon.ads.ema.api.model.ApiResponse _result = this.checkOsUpdate(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getScreenRotation:
        {
          // getScreenRotation answers with the generic ApiResponse rather than a dedicated type,
          // and its request carries no argument.
          com.amazon.ads.ema.api.model.ApiResponse _result = this.getScreenRotation();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setScreenRotation:
        {
          java.lang.String _arg0;
          // Rotation arrives as a free-form string, possibly null; this switch does not check its
          // value against any set of allowed values.
          _arg0 = data.readString();
          com.amazon.ads.ema.api.model.ApiResponse _result = this.setScreenRotation(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_captureScreenScaled:
        {
          java.lang.String _arg0;
          // The path, maxWidth and maxHeight are read in the order the Proxy writes them. Swapping
          // the two ints on one side would silently exchange width and height, because both are
          // plain ints.
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          com.amazon.ads.ema.api.model.ScreenshotResult _result = this.captureScreenScaled(_arg0, _arg1, _arg2);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_restartCms:
        {
          com.amazon.ads.ema.api.model.ApiResponse _result = this.restartCms();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_startScreenRecord:
        {
          com.amazon.ads.ema.api.model.ScreenRecordConfig _arg0;
          // The recording config uses the same presence marker, so startScreenRecord may receive
          // null. The call answers with a ScreenRecordStatus, the same type getScreenRecordStatus
          // returns.
          _arg0 = _Parcel.readTypedObject(data, com.amazon.ads.ema.api.model.ScreenRecordConfig.CREATOR);
          com.amazon.ads.ema.api.model.ScreenRecordStatus _result = this.startScreenRecord(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getScreenRecordStatus:
        {
          com.amazon.ads.ema.api.model.ScreenRecordStatus _result = this.getScreenRecordStatus();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getScreenRecordChunk:
        {
          long _arg0;
          // The offset is read with readLong to match writeLong in the Proxy. Reading it as an int
          // would consume only four of its eight bytes.
          _arg0 = data.readLong();
          com.amazon.ads.ema.api.model.ScreenRecordChunk _result = this.getScreenRecordChunk(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_clearScreenRecord:
        {
          com.amazon.ads.ema.api.model.ApiResponse _result = this.clearScreenRecord();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getTimezoneList:
        {
          // getTimezoneList takes no argument and returns a marker-prefixed TimezoneListResult;
          // setTimezone below sends a single string.
          com.amazon.ads.ema.api.model.TimezoneListResult _result = this.getTimezoneList();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setTimezone:
        {
          java.lang.String _arg0;
          // timezoneId is passed on as the raw string the Proxy wrote, which may be null; this
          // switch does no validation.
          _arg0 = data.readString();
          com.amazon.ads.ema.api.model.ApiResponse _result = this.setTimezone(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getScreenshotChunk:
        {
          long _arg0;
          // Same long-offset decoding as getScreenRecordChunk, but under code 32 and returning a
          // ScreenshotChunk.
          _arg0 = data.readLong();
          com.amazon.ads.ema.api.model.ScreenshotChunk _result = this.getScreenshotChunk(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_clearScreenshot:
        {
          com.amazon.ads.ema.api.model.ApiResponse _result = this.clearScreenshot();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getVisibleNetworks:
        {
          // getVisibleNetworks, code 34, is the highest code in the table and, like the other
          // query methods, sends no arguments.
          com.amazon.ads.ema.api.model.WifiScanResult _result = this.getVisibleNetworks();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        default:
        {
          // Codes outside this interface, including system ones, go to Binder's own onTransact,
          // whose return value tells the caller whether the code was understood.
          return super.onTransact(code, data, reply, flags);
        }
      }
      // Returning true reports that the code was handled and that reply now holds a complete
      // answer for the Proxy to read.
      return true;
    }

    private static class Proxy implements com.amazon.ads.ema.api.IDeviceManagement
    {
      /**
       * mRemote is set once in the constructor and never reassigned. It is whatever binder
       * asInterface received, usually a handle to another process.
       */
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }

      @Override public android.os.IBinder asBinder()
      {
        // Returning the wrapped binder, not the Proxy, means that passing this interface on to
        // another process sends the original service handle.
        return mRemote;
      }

      public java.lang.String getInterfaceDescriptor()
      {
        // Reports the same descriptor the Stub checks, without making any transaction.
        return DESCRIPTOR;
      }

      @Override public com.amazon.ads.ema.api.model.DeviceInfo getDeviceInfo() throws android.os.RemoteException
      {
        // Parcels come from a pool through obtain and must be returned with recycle. The finally
        // block below does that even when transact or readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.DeviceInfo _result;
        try {
          // The interface token must be written first, because enforceInterface in onTransact
          // reads it before any argument.
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flag 0 makes this a synchronous call: transact blocks until the service has filled
          // _reply, so the result can be read right after it returns.
          boolean _status = mRemote.transact(Stub.TRANSACTION_getDeviceInfo, _data, _reply, 0);
          // readException reads the header written by writeNoException. If the service reported an
          // exception instead, it is rethrown here before any result bytes are read.
          _reply.readException();
          // Reads the presence marker. A nonzero marker builds a DeviceInfo with its CREATOR from
          // the following bytes; a 0 marker returns null. Example: a reply of header, 1, fields
          // gives an object, while header, 0 gives null.
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.DeviceInfo.CREATOR);
        }
        finally {
          // The result is fully read before this point, so both parcels can be released here;
          // nothing may touch them afterwards.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.SystemResources getSystemResources() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.SystemResources _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Same sequence as getDeviceInfo; only the transaction code and the CREATOR used for the
          // reply differ.
          boolean _status = mRemote.transact(Stub.TRANSACTION_getSystemResources, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.SystemResources.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.NetworkStatus getNetworkStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.NetworkStatus _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getNetworkStatus, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.NetworkStatus.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.HdmiStatus getHdmiStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.HdmiStatus _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getHdmiStatus, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.HdmiStatus.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse refreshHdmiStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // refreshHdmiStatus sends an empty request apart from the token and reads back an
          // ApiResponse, not an HdmiStatus.
          boolean _status = mRemote.transact(Stub.TRANSACTION_refreshHdmiStatus, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse rebootDevice(int delaySeconds) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // delaySeconds is written as-is after the token, matching the single readInt in
          // onTransact.
          _data.writeInt(delaySeconds);
          boolean _status = mRemote.transact(Stub.TRANSACTION_rebootDevice, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse factoryResetDevice(boolean wipeSdCard) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The boolean is written as 1 or 0 because the request carries it as an int; the Stub
          // treats any nonzero value as true.
          _data.writeInt(((wipeSdCard)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_factoryResetDevice, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse wakeScreen() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_wakeScreen, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse toggleDisplayPower() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_toggleDisplayPower, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse setDisplayPower(boolean powerOn) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // powerOn is encoded as 1 or 0, the same convention as the other boolean arguments.
          _data.writeInt(((powerOn)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setDisplayPower, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse adjustVolume(boolean volumeUp) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // volumeUp is encoded as 1 or 0; true becomes 1.
          _data.writeInt(((volumeUp)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_adjustVolume, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse toggleMute() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_toggleMute, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse setVolumeLevel(int percentage) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // percentage is written unchanged; nothing on this side limits it to 0 to 100.
          _data.writeInt(percentage);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setVolumeLevel, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ScreenshotResult captureScreen(java.lang.String destinationPath, int quality) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ScreenshotResult _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The path goes before quality, the order the Stub reads them. A null path is written as
          // a null Parcel string.
          _data.writeString(destinationPath);
          _data.writeInt(quality);
          boolean _status = mRemote.transact(Stub.TRANSACTION_captureScreen, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ScreenshotResult.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse configureWifi(com.amazon.ads.ema.api.model.WifiConfig config) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flag 0 marks config as an input argument rather than a return value. A null config is
          // sent as marker 0 and reaches the service as null.
          _Parcel.writeTypedObject(_data, config, 0);
          boolean _status = mRemote.transact(Stub.TRANSACTION_configureWifi, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.CacheClearResult clearCache(com.amazon.ads.ema.api.model.CacheClearOptions options) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.CacheClearResult _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // options uses the same marker layout as config above, so null is allowed and sent as a
          // lone 0.
          _Parcel.writeTypedObject(_data, options, 0);
          boolean _status = mRemote.transact(Stub.TRANSACTION_clearCache, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.CacheClearResult.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public java.lang.String getApiVersion() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getApiVersion, _data, _reply, 0);
          _reply.readException();
          // The string is read directly with readString, matching writeString in the Stub; it can
          // come back null.
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public boolean isFeatureSupported(java.lang.String featureName) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // featureName is sent as a Parcel string, so null is allowed on the wire.
          _data.writeString(featureName);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isFeatureSupported, _data, _reply, 0);
          _reply.readException();
          // Any nonzero int reads as true; the Stub writes 1 for true and 0 for false.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.UpdateStatus getUpdateStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.UpdateStatus _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getUpdateStatus, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.UpdateStatus.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse checkCmsUpdate(boolean forcedCheck) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // forcedCheck is sent as 1 or 0.
          _data.writeInt(((forcedCheck)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_checkCmsUpdate, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse checkOsUpdate(boolean forcedCheck) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Same layout as checkCmsUpdate; only the transaction code differs, so the Stub relies
          // on the code alone to tell the two calls apart.
          _data.writeInt(((forcedCheck)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_checkOsUpdate, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse getScreenRotation() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getScreenRotation, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse setScreenRotation(java.lang.String rotation) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // rotation is sent as a plain string with no checks on this side.
          _data.writeString(rotation);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setScreenRotation, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ScreenshotResult captureScreenScaled(java.lang.String destinationPath, int maxWidth, int maxHeight) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ScreenshotResult _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Writes the path, then maxWidth, then maxHeight, the exact order the Stub reads them.
          _data.writeString(destinationPath);
          _data.writeInt(maxWidth);
          _data.writeInt(maxHeight);
          boolean _status = mRemote.transact(Stub.TRANSACTION_captureScreenScaled, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ScreenshotResult.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse restartCms() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // restartCms sends no arguments and waits for the ApiResponse like the other command
          // methods.
          boolean _status = mRemote.transact(Stub.TRANSACTION_restartCms, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ScreenRecordStatus startScreenRecord(com.amazon.ads.ema.api.model.ScreenRecordConfig config) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ScreenRecordStatus _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // config is written with the marker convention and flag 0; a null config reaches the
          // service as null.
          _Parcel.writeTypedObject(_data, config, 0);
          boolean _status = mRemote.transact(Stub.TRANSACTION_startScreenRecord, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ScreenRecordStatus.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ScreenRecordStatus getScreenRecordStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ScreenRecordStatus _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getScreenRecordStatus, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ScreenRecordStatus.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ScreenRecordChunk getScreenRecordChunk(long offset) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ScreenRecordChunk _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // writeLong puts eight bytes into the request, matching readLong in the Stub, so offsets
          // above 2147483647 arrive intact.
          _data.writeLong(offset);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getScreenRecordChunk, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ScreenRecordChunk.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse clearScreenRecord() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // clearScreenRecord sends no arguments and reads back an ApiResponse.
          boolean _status = mRemote.transact(Stub.TRANSACTION_clearScreenRecord, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.TimezoneListResult getTimezoneList() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.TimezoneListResult _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getTimezoneList, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.TimezoneListResult.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse setTimezone(java.lang.String timezoneId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // timezoneId is sent as a Parcel string, so null passes through unchanged.
          _data.writeString(timezoneId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setTimezone, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ScreenshotChunk getScreenshotChunk(long offset) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ScreenshotChunk _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Same eight-byte offset layout as getScreenRecordChunk, under the screenshot chunk
          // code.
          _data.writeLong(offset);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getScreenshotChunk, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ScreenshotChunk.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.ApiResponse clearScreenshot() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // clearScreenshot has the same shape as clearScreenRecord but its own transaction code.
          boolean _status = mRemote.transact(Stub.TRANSACTION_clearScreenshot, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      @Override public com.amazon.ads.ema.api.model.WifiScanResult getVisibleNetworks() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.WifiScanResult _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // getVisibleNetworks sends only the token; the WifiScanResult comes back with the marker
          // convention and may be null.
          boolean _status = mRemote.transact(Stub.TRANSACTION_getVisibleNetworks, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.WifiScanResult.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
  }

  /** Default implementation for com.amazon.ads.ema.api.IDeviceManagement. */
  public static class Default implements com.amazon.ads.ema.api.IDeviceManagement
  {
    /**
     * Every method in Default returns null, or false for isFeatureSupported, without doing any
     * work, so callers get empty results rather than exceptions.
     */
    @Override public com.amazon.ads.ema.api.model.DeviceInfo getDeviceInfo() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.SystemResources getSystemResources() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.NetworkStatus getNetworkStatus() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.HdmiStatus getHdmiStatus() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse refreshHdmiStatus() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse rebootDevice(int delaySeconds) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse factoryResetDevice(boolean wipeSdCard) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse wakeScreen() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse toggleDisplayPower() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse setDisplayPower(boolean powerOn) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse adjustVolume(boolean volumeUp) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse toggleMute() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse setVolumeLevel(int percentage) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ScreenshotResult captureScreen(java.lang.String destinationPath, int quality) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse configureWifi(com.amazon.ads.ema.api.model.WifiConfig config) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.CacheClearResult clearCache(com.amazon.ads.ema.api.model.CacheClearOptions options) throws android.os.RemoteException
    {
      return null;
    }

    @Override public java.lang.String getApiVersion() throws android.os.RemoteException
    {
      return null;
    }

    @Override public boolean isFeatureSupported(java.lang.String featureName) throws android.os.RemoteException
    {
      // false is the one default here that is not null, because a primitive boolean cannot be
      // null.
      return false;
    }

    @Override public com.amazon.ads.ema.api.model.UpdateStatus getUpdateStatus() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse checkCmsUpdate(boolean forcedCheck) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse checkOsUpdate(boolean forcedCheck) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse getScreenRotation() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse setScreenRotation(java.lang.String rotation) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ScreenshotResult captureScreenScaled(java.lang.String destinationPath, int maxWidth, int maxHeight) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse restartCms() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ScreenRecordStatus startScreenRecord(com.amazon.ads.ema.api.model.ScreenRecordConfig config) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ScreenRecordStatus getScreenRecordStatus() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ScreenRecordChunk getScreenRecordChunk(long offset) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse clearScreenRecord() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.TimezoneListResult getTimezoneList() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse setTimezone(java.lang.String timezoneId) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ScreenshotChunk getScreenshotChunk(long offset) throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.ApiResponse clearScreenshot() throws android.os.RemoteException
    {
      return null;
    }

    @Override public com.amazon.ads.ema.api.model.WifiScanResult getVisibleNetworks() throws android.os.RemoteException
    {
      return null;
    }

    @Override
    public android.os.IBinder asBinder() {
      // A Default has no Binder behind it, so asBinder gives null and the object cannot be handed
      // to another process.
      return null;
    }
  }

  /**
   * _Parcel holds the presence-marker convention shared by Stub and Proxy: an int 1 followed by
   * the object's fields for a value, or a lone int 0 for null. Both ends must use it for the same
   * values, or the reader will misread every later byte.
   */
  static class _Parcel {
    static private <T> T readTypedObject(
        android.os.Parcel parcel,
        android.os.Parcelable.Creator<T> c) {
      // Any nonzero marker counts as present, and createFromParcel then reads the fields that
      // start right after the marker.
      if (parcel.readInt() != 0) {
          return c.createFromParcel(parcel);
      } else {
          return null;
      }
    }
    static private <T extends android.os.Parcelable> void writeTypedObject(
        android.os.Parcel parcel, T value, int parcelableFlags) {
      // The marker must be written before writeToParcel, because readTypedObject reads it first to
      // decide whether to call the CREATOR at all.
      if (value != null) {
        parcel.writeInt(1);
        // parcelableFlags is passed through unchanged. In this file it is 0 for arguments and
        // PARCELABLE_WRITE_RETURN_VALUE for results.
        value.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }
  }

  /**
   * DESCRIPTOR is both the token written at the start of each request and the key used by
   * attachInterface and queryLocalInterface. A peer that uses a different string fails
   * enforceInterface with an exception.
   */
  public static final java.lang.String DESCRIPTOR = "com.amazon.ads.ema.api.IDeviceManagement";

  /**
   * The methods below are the contract both ends implement. Their signatures must stay in step
   * with the transaction codes and the Parcel layouts in Stub and Proxy. Over a Proxy, each one
   * can throw RemoteException when the transaction itself fails.
   */
  public com.amazon.ads.ema.api.model.DeviceInfo getDeviceInfo() throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.SystemResources getSystemResources() throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.NetworkStatus getNetworkStatus() throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.HdmiStatus getHdmiStatus() throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse refreshHdmiStatus() throws android.os.RemoteException;

  /**
   * delaySeconds crosses the wire as a plain int and is not checked anywhere on the path through
   * this file.
   */
  public com.amazon.ads.ema.api.model.ApiResponse rebootDevice(int delaySeconds) throws android.os.RemoteException;

  /**
   * wipeSdCard is sent as int 1 or 0, and any nonzero value is read back as true.
   */
  public com.amazon.ads.ema.api.model.ApiResponse factoryResetDevice(boolean wipeSdCard) throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse wakeScreen() throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse toggleDisplayPower() throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse setDisplayPower(boolean powerOn) throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse adjustVolume(boolean volumeUp) throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse toggleMute() throws android.os.RemoteException;

  /**
   * percentage travels unclamped as an int; keeping it in range is left to the implementation.
   */
  public com.amazon.ads.ema.api.model.ApiResponse setVolumeLevel(int percentage) throws android.os.RemoteException;

  /**
   * destinationPath and quality are sent as a string and then an int. The ScreenshotResult comes
   * back with the presence marker, so it can be null.
   */
  public com.amazon.ads.ema.api.model.ScreenshotResult captureScreen(java.lang.String destinationPath, int quality) throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse configureWifi(com.amazon.ads.ema.api.model.WifiConfig config) throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.CacheClearResult clearCache(com.amazon.ads.ema.api.model.CacheClearOptions options) throws android.os.RemoteException;

  /**
   * The version string can be null, both from Default and through a Proxy, because Parcel strings
   * carry null.
   */
  public java.lang.String getApiVersion() throws android.os.RemoteException;

  /**
   * Through a Proxy, the answer travels as int 1 or 0. From Default the answer is always false.
   */
  public boolean isFeatureSupported(java.lang.String featureName) throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.UpdateStatus getUpdateStatus() throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse checkCmsUpdate(boolean forcedCheck) throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse checkOsUpdate(boolean forcedCheck) throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse getScreenRotation() throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse setScreenRotation(java.lang.String rotation) throws android.os.RemoteException;

  /**
   * maxWidth and maxHeight are plain ints in that order; nothing in this file checks them.
   */
  public com.amazon.ads.ema.api.model.ScreenshotResult captureScreenScaled(java.lang.String destinationPath, int maxWidth, int maxHeight) throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse restartCms() throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ScreenRecordStatus startScreenRecord(com.amazon.ads.ema.api.model.ScreenRecordConfig config) throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ScreenRecordStatus getScreenRecordStatus() throws android.os.RemoteException;

  /**
   * offset is a long and takes eight bytes in the request. getScreenshotChunk below uses the same
   * layout under its own code.
   */
  public com.amazon.ads.ema.api.model.ScreenRecordChunk getScreenRecordChunk(long offset) throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse clearScreenRecord() throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.TimezoneListResult getTimezoneList() throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse setTimezone(java.lang.String timezoneId) throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ScreenshotChunk getScreenshotChunk(long offset) throws android.os.RemoteException;

  public com.amazon.ads.ema.api.model.ApiResponse clearScreenshot() throws android.os.RemoteException;

  /**
   * getVisibleNetworks maps to code 34, the highest in the table, and returns a WifiScanResult
   * that can be null.
   */
  public com.amazon.ads.ema.api.model.WifiScanResult getVisibleNetworks() throws android.os.RemoteException;
}
