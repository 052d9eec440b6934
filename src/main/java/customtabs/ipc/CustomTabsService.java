/*
 * Gives the caller side of the "ICustomTabsService" Binder interface. asInterface returns the
 * local implementation when the binder belongs to this process, and otherwise wraps it in a proxy
 * that packs each call into parcels. Each proxy method writes the interface token and its
 * arguments, then makes a transaction and waits for the reply. It calls readException to rethrow
 * any exception sent back before it reads the int result. Both parcels go back to the pool in a
 * finally block.
 */
package customtabs.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CustomTabsService extends IInterface {
  abstract class ServiceStub extends Binder implements CustomTabsService {

    public static CustomTabsService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      // queryLocalInterface returns non-null only when a binder in this process attached an object
      // under this exact descriptor; the instanceof check guards the cast.
      IInterface iInterface = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
      if (iInterface != null && iInterface instanceof CustomTabsService) {
        return (CustomTabsService) iInterface;
      }
      // A new proxy is created on every call; proxies are not cached.
      return new ServiceStub.ServiceProxy(binder);
    }

    private static class ServiceProxy implements CustomTabsService {

      private IBinder remote;

      ServiceProxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public boolean warmup(long flags) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result = false;
        try {
          data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
          data.writeLong(flags);
          // Flags 0 makes this a synchronous call that blocks until the service writes its reply.
          this.remote.transact(2, data, reply, 0);
          reply.readException();
          result = 0 != reply.readInt();
        } finally {
          // Recycling in finally returns both parcels to the pool even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public boolean newSession(CustomTabsCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result = false;
        try {
          data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
          // A null callback is sent as a null binder, so the service receives null rather than an
          // error here.
          IBinder arg0 = null;
          if (callback != null) {
            arg0 = callback.asBinder();
          }
          data.writeStrongBinder(arg0);
          this.remote.transact(3, data, reply, 0);
          reply.readException();
          result = 0 != reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public IBinder asBinder() {
        // Returning the remote binder lets this proxy be passed on or wrapped again by
        // asInterface.
        return remote;
      }
    }
  }

  boolean warmup(long unused) throws RemoteException;
  boolean newSession(CustomTabsCallback callback) throws RemoteException;
}
