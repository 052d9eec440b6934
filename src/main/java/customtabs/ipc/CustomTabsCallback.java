/*
 * Defines a Binder callback interface under the "ICustomTabsCallback" descriptor, with an abstract
 * stub that unpacks incoming transactions and hands them to five abstract callback methods. A
 * subclass supplies the callbacks, and the stub's constructor registers it as the local interface.
 * For each call, onTransact checks the interface token and then reads the arguments in the order
 * the sender wrote them. Ints and strings are read directly; each Bundle or Uri comes after an int
 * presence flag. Codes the switch does not handle go to Binder's default handling.
 */
package customtabs.ipc;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CustomTabsCallback extends IInterface {
  abstract class CallbackStub extends Binder implements CustomTabsCallback {
    public CallbackStub() {
      // Registering under the descriptor makes queryLocalInterface on this binder return the stub
      // itself, so a caller in the same process gets the object directly instead of a proxy.
      attachInterface(this, "android.support.customtabs.ICustomTabsCallback");
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        // Answers the framework's descriptor query so the remote side can confirm which interface
        // this binder implements.
        case INTERFACE_TRANSACTION: {
          reply.writeString("android.support.customtabs.ICustomTabsCallback");
          return true;
        }
        case 2: {
          // The sender writes the interface token first, so it must be checked before any argument
          // is read; a mismatch throws SecurityException.
          data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
          int _arg0 = data.readInt();
          Bundle _arg1 = null;
          // A flag of 0 means the Bundle was null and nothing follows; any nonzero value means
          // Bundle data follows and is parsed from the same parcel.
          if (0 != data.readInt()) {
            _arg1 = Bundle.CREATOR.createFromParcel(data);
          }
          onEvent(_arg0, _arg1);
          // Marks the reply as successful, so the caller's readException returns normally instead
          // of rethrowing.
          reply.writeNoException();
          return true;
        }
        case 3: {
          data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
          String _arg0 = data.readString();
          Bundle _arg1 = null;
          if (0 != data.readInt()) {
            _arg1 = Bundle.CREATOR.createFromParcel(data);
          }
          onExtraEvent(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case 4: {
          data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
          Bundle _arg0 = null;
          if (0 != data.readInt()) {
            _arg0 = Bundle.CREATOR.createFromParcel(data);
          }
          onReady(_arg0);
          reply.writeNoException();
          return true;
        }
        case 5: {
          data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
          String _arg0 = data.readString();
          Bundle _arg1 = null;
          if (0 != data.readInt()) {
            _arg1 = Bundle.CREATOR.createFromParcel(data);
          }
          onPostMessageEvent(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case 6: {
          data.enforceInterface("android.support.customtabs.ICustomTabsCallback");
          int _arg0 = data.readInt();
          Uri _arg1 = null;
          if (0 != data.readInt()) {
             _arg1 = Uri.CREATOR.createFromParcel(data);
          }
          // The boolean travels as an int: 0 is false and any other value is true.
          boolean _arg2 = 0 != data.readInt();
          Bundle _arg3 = null;
          if (0 != data.readInt()) {
            _arg3 = Bundle.CREATOR.createFromParcel(data);
          }
          onValidationResult(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
      }
      // Any code other than INTERFACE_TRANSACTION and 2 through 6 reaches Binder's default
      // handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  /**
   * Transaction codes follow declaration order: onEvent 2, onExtraEvent 3, onReady 4,
   * onPostMessageEvent 5, onValidationResult 6. A remote sender must use these codes and the same
   * argument order.
   */
  void onEvent(int eventId, Bundle extras) throws RemoteException;
  void onExtraEvent(String name, Bundle args) throws RemoteException;
  void onReady(Bundle extras) throws RemoteException;
  void onPostMessageEvent(String url, Bundle options) throws RemoteException;
  void onValidationResult(int result, Uri origin, boolean isFinal, Bundle extras) throws RemoteException;
}
