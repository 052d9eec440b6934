/*
 * Declares a Binder interface of eleven calls with the usual Stub and Proxy pair. Proxy writes the
 * interface token and the arguments into a Parcel, sends them with a fixed transaction code from 1
 * to 11, then reads a no-exception marker and the result. Stub.onTransact does the reverse: it
 * checks the token, reads the arguments in the same order, calls the implementation and writes the
 * reply. Stub.asInterface hands back the local object when the binder lives in the same process
 * and a Proxy otherwise. Both sides must keep the same codes, argument order and descriptor
 * string.
 */
package tid.sktelecom.ssolib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

/**
 * The descriptor string "tid.sktelecom.ssolib.BindService" is repeated in attachInterface,
 * queryLocalInterface, enforceInterface and writeInterfaceToken; all copies must match or calls
 * are refused.
 */
public interface BindService extends IInterface {
    /**
     * Sent as transaction 8 with no arguments beyond the interface token.
     */
    String getVersion();

    /**
     * Transaction 1; the int is written before the string, and Stub reads them in that order.
     */
    String getAppKey(int type, String value);

    String getKeyForPackage(String packageName);

    boolean isAuthorized(String first, String second);

    /**
     * Transaction 5; the array travels with writeStringArray and is read back with
     * createStringArray, so a null array arrives as null.
     */
    String[] filterPackages(String[] values, String value);

    boolean revokeAccess(String first, String second);

    String[] listTokens(String value);

    boolean isInstalled(String value);

    boolean isPermitted(String first, String second);

    String getToken(String first, String second);

    String[] listUsers(String first, String second);

    /**
     * A service subclasses Stub and implements the eleven methods; Binder delivers incoming calls
     * to onTransact, which dispatches on the code.
     */
    abstract class Stub extends Binder implements BindService {
        public Stub() {
            // Registering the object under the descriptor lets queryLocalInterface in the same
            // process return it directly, skipping Parcel marshalling.
            attachInterface(this, "tid.sktelecom.ssolib.BindService");
        }

        /**
         * Null gives null; a binder from the same process gives the object itself, cast to
         * BindService; any other binder is wrapped in a new Proxy that sends every call through
         * transact.
         */
        public static BindService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iInterface = binder.queryLocalInterface("tid.sktelecom.ssolib.BindService");
            if (iInterface != null && iInterface instanceof BindService)
                return (BindService)iInterface;
            return new Proxy(binder);
        }

        public static BindService getDefaultImpl() {
            // Null unless something assigns Proxy.sDefaultImpl; proxies fall back to it only when
            // transact returns false.
            return Proxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Any Throwable from an implementation, checked or not, is rethrown as is through
            // sneakyThrow, so onTransact need not declare it.
            try {
                boolean flag;
                String[] strings;
                String str;
                switch (code) {
                    default:
                        // Codes not listed here, among them the standard Binder ones, go to
                        // Binder's own handling.
                        return super.onTransact(code, data, reply, flags);
                    case 1598968902:
                        // interface transaction: answer with the descriptor
                        reply.writeString("tid.sktelecom.ssolib.BindService");
                        return true;
                    case 11:
                        // enforceInterface throws when the caller's interface token differs, so
                        // mismatched clients fail before any argument is read.
                        data.enforceInterface("tid.sktelecom.ssolib.BindService");
                        flag = isAuthorized(data.readString(), data.readString());
                        reply.writeNoException();
                        // Booleans travel as int 1 or 0; the Proxy treats any non-zero value as
                        // true.
                        reply.writeInt(flag ? 1 : 0);
                        return true;
                    case 10:
                        data.enforceInterface("tid.sktelecom.ssolib.BindService");
                        str = getKeyForPackage(data.readString());
                        reply.writeNoException();
                        reply.writeString(str);
                        return true;
                    case 9:
                        data.enforceInterface("tid.sktelecom.ssolib.BindService");
                        strings = listUsers(data.readString(), data.readString());
                        reply.writeNoException();
                        reply.writeStringArray(strings);
                        return true;
                    case 8:
                        data.enforceInterface("tid.sktelecom.ssolib.BindService");
                        str = getVersion();
                        reply.writeNoException();
                        reply.writeString(str);
                        return true;
                    case 7:
                        data.enforceInterface("tid.sktelecom.ssolib.BindService");
                        flag = isInstalled(data.readString());
                        reply.writeNoException();
                        reply.writeInt(flag ? 1 : 0);
                        return true;
                    case 6:
                        data.enforceInterface("tid.sktelecom.ssolib.BindService");
                        flag = isPermitted(data.readString(), data.readString());
                        reply.writeNoException();
                        reply.writeInt(flag ? 1 : 0);
                        return true;
                    case 5:
                        data.enforceInterface("tid.sktelecom.ssolib.BindService");
                        // The array is read before the string, matching the write order in
                        // Proxy.filterPackages.
                        strings = filterPackages(data.createStringArray(), data.readString());
                        reply.writeNoException();
                        reply.writeStringArray(strings);
                        return true;
                    case 4:
                        data.enforceInterface("tid.sktelecom.ssolib.BindService");
                        flag = revokeAccess(data.readString(), data.readString());
                        reply.writeNoException();
                        reply.writeInt(flag ? 1 : 0);
                        return true;
                    case 3:
                        data.enforceInterface("tid.sktelecom.ssolib.BindService");
                        strings = listTokens(data.readString());
                        reply.writeNoException();
                        reply.writeStringArray(strings);
                        return true;
                    case 2:
                        data.enforceInterface("tid.sktelecom.ssolib.BindService");
                        str = getToken(data.readString(), data.readString());
                        reply.writeNoException();
                        reply.writeString(str);
                        return true;
                    case 1:
                        // Code 1 leaves the switch and runs the getAppKey handling placed after
                        // it.
                        break;
                }
                data.enforceInterface("tid.sktelecom.ssolib.BindService");
                // The int type comes before the string here, as Proxy.getAppKey writes it.
                str = getAppKey(data.readInt(), data.readString());
                reply.writeNoException();
                reply.writeString(str);
                return true;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // rethrows checked exceptions (such as RemoteException) without declaring them
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The unchecked cast lets the compiler treat the Throwable as an unchecked type; the
            // RuntimeException return type lets callers write "throw sneakyThrow(...)" so each
            // branch visibly ends.
            throw (T) thrown;
        }

        private static class Proxy implements BindService {
            /**
             * Public, static and mutable: one fallback shared by every Proxy in the process.
             */
            public static BindService sDefaultImpl;

            /**
             * The remote binder every transaction goes to; asBinder hands it back unchanged.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public boolean isAuthorized(String first, String second) {
                try {
                    // Both parcels come from the pool and are recycled in the finally block, on
                    // the normal path, the fallback path and when an exception is thrown.
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("tid.sktelecom.ssolib.BindService");
                        data.writeString(first);
                        data.writeString(second);
                        // Delegation happens only when transact returns false and a default
                        // implementation is set; otherwise the reply is read as usual.
                        if (!mRemote.transact(11, data, reply, 0) && BindService.Stub.getDefaultImpl() != null)
                            return BindService.Stub.getDefaultImpl().isAuthorized(first, second);
                        // Rethrows an exception the remote side wrote with writeException; on
                        // success it consumes the no-exception marker before the result.
                        reply.readException();
                        return reply.readInt() != 0;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public String[] filterPackages(String[] values, String value) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("tid.sktelecom.ssolib.BindService");
                        data.writeStringArray(values);
                        data.writeString(value);
                        // The array is written first and the string second, to match the order in
                        // which Stub reads them.
                        if (!mRemote.transact(5, data, reply, 0) && BindService.Stub.getDefaultImpl() != null)
                            return BindService.Stub.getDefaultImpl().filterPackages(values, value);
                        reply.readException();
                        return reply.createStringArray();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public String getAppKey(int type, String value) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("tid.sktelecom.ssolib.BindService");
                        data.writeInt(type);
                        data.writeString(value);
                        // Transaction 1: the int type is written before the string value.
                        if (!mRemote.transact(1, data, reply, 0) && BindService.Stub.getDefaultImpl() != null)
                            return BindService.Stub.getDefaultImpl().getAppKey(type, value);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public String getKeyForPackage(String packageName) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("tid.sktelecom.ssolib.BindService");
                        data.writeString(packageName);
                        // Transaction 10: a single package name string out, a single string back.
                        if (!mRemote.transact(10, data, reply, 0) && BindService.Stub.getDefaultImpl() != null)
                            return BindService.Stub.getDefaultImpl().getKeyForPackage(packageName);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public String[] listUsers(String first, String second) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("tid.sktelecom.ssolib.BindService");
                        data.writeString(first);
                        data.writeString(second);
                        // Transaction 9: two strings out, a string array back through
                        // createStringArray.
                        if (!mRemote.transact(9, data, reply, 0) && BindService.Stub.getDefaultImpl() != null)
                            return BindService.Stub.getDefaultImpl().listUsers(first, second);
                        reply.readException();
                        return reply.createStringArray();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public String getVersion() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("tid.sktelecom.ssolib.BindService");
                        // Transaction 8: only the interface token is sent.
                        if (!mRemote.transact(8, data, reply, 0) && BindService.Stub.getDefaultImpl() != null)
                            return BindService.Stub.getDefaultImpl().getVersion();
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public boolean isInstalled(String value) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("tid.sktelecom.ssolib.BindService");
                        data.writeString(value);
                        // Transaction 7: the int reply is turned into a boolean, with any non-zero
                        // value meaning true.
                        if (!mRemote.transact(7, data, reply, 0) && BindService.Stub.getDefaultImpl() != null)
                            return BindService.Stub.getDefaultImpl().isInstalled(value);
                        reply.readException();
                        return reply.readInt() != 0;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public boolean isPermitted(String first, String second) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("tid.sktelecom.ssolib.BindService");
                        data.writeString(first);
                        data.writeString(second);
                        // Transaction 6: two strings in the same order as Stub reads them, with a
                        // 1 or 0 reply.
                        if (!mRemote.transact(6, data, reply, 0) && BindService.Stub.getDefaultImpl() != null)
                            return BindService.Stub.getDefaultImpl().isPermitted(first, second);
                        reply.readException();
                        return reply.readInt() != 0;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public String[] listTokens(String value) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("tid.sktelecom.ssolib.BindService");
                        data.writeString(value);
                        // Transaction 3: one string out, a string array back.
                        if (!mRemote.transact(3, data, reply, 0) && BindService.Stub.getDefaultImpl() != null)
                            return BindService.Stub.getDefaultImpl().listTokens(value);
                        reply.readException();
                        return reply.createStringArray();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public boolean revokeAccess(String first, String second) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("tid.sktelecom.ssolib.BindService");
                        data.writeString(first);
                        data.writeString(second);
                        // Transaction 4: two strings out, with the int reply read as a boolean.
                        if (!mRemote.transact(4, data, reply, 0) && BindService.Stub.getDefaultImpl() != null)
                            return BindService.Stub.getDefaultImpl().revokeAccess(first, second);
                        reply.readException();
                        return reply.readInt() != 0;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public String getToken(String first, String second) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("tid.sktelecom.ssolib.BindService");
                        data.writeString(first);
                        data.writeString(second);
                        // Transaction 2: two strings out, one string back.
                        if (!mRemote.transact(2, data, reply, 0) && BindService.Stub.getDefaultImpl() != null)
                            return BindService.Stub.getDefaultImpl().getToken(first, second);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            // rethrows checked exceptions (such as RemoteException) without declaring them
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // Same unchecked rethrow as in Stub, kept inside Proxy so its methods can throw
                // without declaring checked exceptions.
                throw (T) thrown;
            }
        }
    }
}
