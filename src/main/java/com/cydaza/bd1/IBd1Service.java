package com.cydaza.bd1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the BD-1 service ("bd1Service"), with its Stub and Proxy.
 */
public interface IBd1Service extends IInterface {

    int[] getICInfo() throws RemoteException;
    boolean enable() throws RemoteException;
    boolean disable() throws RemoteException;
    boolean settingsDisable() throws RemoteException;
    boolean isEnabled() throws RemoteException;
    boolean requestDWSQ(int freq) throws RemoteException;
    boolean requestTXSQ(String targetUid, String message) throws RemoteException;
    boolean requestICJC() throws RemoteException;
    boolean requestXTZJ(int freq) throws RemoteException;
    boolean requestSJSC(int freq) throws RemoteException;

    abstract class Stub extends Binder implements IBd1Service {
        private static final String DESCRIPTOR = "com.cydaza.bd1.IBd1Service";

        static final int TRANSACTION_getICInfo = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_enable = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_disable = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_settingsDisable = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isEnabled = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_requestDWSQ = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_requestTXSQ = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_requestICJC = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_requestXTZJ = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_requestSJSC = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBd1Service asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IBd1Service) {
                return (IBd1Service) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_getICInfo || code > TRANSACTION_requestSJSC) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            boolean result;
            switch (code) {
                case TRANSACTION_getICInfo:
                    int[] info = getICInfo();
                    reply.writeNoException();
                    reply.writeIntArray(info);
                    return true;
                case TRANSACTION_enable:
                    result = enable();
                    break;
                case TRANSACTION_disable:
                    result = disable();
                    break;
                case TRANSACTION_settingsDisable:
                    result = settingsDisable();
                    break;
                case TRANSACTION_isEnabled:
                    result = isEnabled();
                    break;
                case TRANSACTION_requestDWSQ:
                    result = requestDWSQ(data.readInt());
                    break;
                case TRANSACTION_requestTXSQ:
                    String target = data.readString();
                    result = requestTXSQ(target, data.readString());
                    break;
                case TRANSACTION_requestICJC:
                    result = requestICJC();
                    break;
                case TRANSACTION_requestXTZJ:
                    result = requestXTZJ(data.readInt());
                    break;
                default:
                    result = requestSJSC(data.readInt());
                    break;
            }
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        private static class Proxy implements IBd1Service {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int[] getICInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getICInfo, data, reply, 0);
                    reply.readException();
                    return reply.createIntArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean enable() throws RemoteException {
                return call(TRANSACTION_enable, null, null);
            }

            @Override
            public boolean disable() throws RemoteException {
                return call(TRANSACTION_disable, null, null);
            }

            @Override
            public boolean settingsDisable() throws RemoteException {
                return call(TRANSACTION_settingsDisable, null, null);
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                return call(TRANSACTION_isEnabled, null, null);
            }

            @Override
            public boolean requestDWSQ(int freq) throws RemoteException {
                return call(TRANSACTION_requestDWSQ, freq, null);
            }

            @Override
            public boolean requestTXSQ(String targetUid, String message) throws RemoteException {
                return call(TRANSACTION_requestTXSQ, targetUid, message);
            }

            @Override
            public boolean requestICJC() throws RemoteException {
                return call(TRANSACTION_requestICJC, null, null);
            }

            @Override
            public boolean requestXTZJ(int freq) throws RemoteException {
                return call(TRANSACTION_requestXTZJ, freq, null);
            }

            @Override
            public boolean requestSJSC(int freq) throws RemoteException {
                return call(TRANSACTION_requestSJSC, freq, null);
            }

            /** One transaction carrying an int or up to two strings; the boolean reply. */
            private boolean call(int code, Object arg1, String arg2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (arg1 instanceof Integer) {
                        data.writeInt((Integer) arg1);
                    } else if (arg1 != null || arg2 != null) {
                        data.writeString((String) arg1);
                        data.writeString(arg2);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
