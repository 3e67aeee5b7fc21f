package com.prinevia.zdetection.api.v1.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The remote form of {@link com.prinevia.zdetection.api.v1.ThreatCallback}, which an external
 * application passes to {@link ZDetectionRemote} to be told of threats. The threat travels as its
 * row uri, its type number and its forensics JSON.
 */
public interface ThreatCallbackRemote extends IInterface {

    /**
     * The receiving half, implemented by the external application.
     */
    abstract class Stub extends Binder implements ThreatCallbackRemote {

        /**
         * The token the proxy writes and the stub checks. Both sides must hold the same string, or
         * every call is refused.
         */
        private static final String DESCRIPTOR = "com.prinevia.zdetection.api.v1.remote.ThreatCallbackRemote";

        /**
         * FIRST_CALL_TRANSACTION + 0 is 1, the code for onThreat. A new method needs the next
         * code, on both sides.
         */
        static final int TRANSACTION_onThreat = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, otherwise a proxy.
         */
        public static ThreatCallbackRemote asInterface(IBinder obj) {
            // A null binder gives a null interface rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            // In the same process the Stub itself is returned, so calls skip parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ThreatCallbackRemote))) {
                return ((ThreatCallbackRemote) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's query for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onThreat: {
                    // Refuses a parcel whose interface token is not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order the proxy wrote them: uri string, type int, forensics
                    // string.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    String _arg2 = data.readString();
                    this.onThreat(_arg0, _arg1, _arg2);
                    // Tells the proxy the call succeeded, so readException on its side returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The sending half, used by the detection side.
         */
        private static class Proxy implements ThreatCallbackRemote {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onThreat(String rowUri, int threatType, String forensicsJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Written in the order onTransact reads them. Changing one side alone shifts
                    // every field.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(rowUri);
                    _data.writeInt(threatType);
                    _data.writeString(forensicsJson);
                    // Flags 0 makes the call synchronous: it waits until the stub has run
                    // onThreat.
                    this.mRemote.transact(Stub.TRANSACTION_onThreat, _data, _reply, 0);
                    // Rethrows an exception that the stub sent back.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * A threat was detected.
     * @param rowUri the content-provider row of the stored threat, as a string
     * @param threatType the threat type's wire number, see
     *                   {@link com.prinevia.zdetection.api.v1.ThreatType#getValue()}
     * @param forensicsJson the threat's forensic fields, see
     *                      {@link com.prinevia.zdetection.api.v1.ThreatForensics}
     * @throws RemoteException RemoteException
     */
    void onThreat(String rowUri, int threatType, String forensicsJson) throws RemoteException;
}
