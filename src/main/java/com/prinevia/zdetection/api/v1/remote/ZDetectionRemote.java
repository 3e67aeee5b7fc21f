/*
 * Defines a Binder IPC contract for a detection service and both of its ends. On the client side,
 * Proxy packs each call into a Parcel and sends it through a remote IBinder. On the service side,
 * Stub's onTransact unpacks the Parcel and dispatches to the abstract methods that a concrete
 * service implements. Both sides share the DESCRIPTOR string and the TRANSACTION_ codes, so they
 * must stay identical. Each request starts with the interface token, followed by any callback
 * binder, and each reply starts with an exception header before any result.
 */
package com.prinevia.zdetection.api.v1.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Class that exposes the Remote Detection Interface, that external applications can use.
 */
public interface ZDetectionRemote extends IInterface {

    /**
     * Service-side base class: the service extends it and implements the detection methods, and
     * the Binder framework calls onTransact for every incoming request.
     */
    abstract class Stub extends Binder implements ZDetectionRemote {

        /**
         * Interface descriptor
         */
        private static final String DESCRIPTOR = "com.prinevia.zdetection.api.v1.remote.ZDetectionRemote";

        /**
         * Transaction ID
         */
        static final int TRANSACTION_stopDetecting = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /**
         * Transaction ID
         */
        static final int TRANSACTION_startMalwareScan = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Transaction ID
         */
        static final int TRANSACTION_isRootedOrJailbroken = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Transaction ID
         */
        static final int TRANSACTION_isDebugged = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * Transaction ID
         */
        static final int TRANSACTION_checkDeviceIntegrity = (IBinder.FIRST_CALL_TRANSACTION + 4);

        /**
         * Transaction ID
         */
        static final int TRANSACTION_detectRogueSSLCert = (IBinder.FIRST_CALL_TRANSACTION + 5);

        /**
         * Transaction ID
         */
        static final int TRANSACTION_detectRogueNetwork = (IBinder.FIRST_CALL_TRANSACTION + 6);

        /**
         * Transaction ID
         */
        static final int TRANSACTION_detectDeviceCompromised = (IBinder.FIRST_CALL_TRANSACTION + 7);

        /**
         * Transaction ID
         */
        static final int TRANSACTION_detectMaliciousApp = (IBinder.FIRST_CALL_TRANSACTION + 8);

        /**
         * The descriptor registered here is what queryLocalInterface in asInterface matches
         * against.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets same-process callers receive the
            // object itself from asInterface, so their calls skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns a ZDetectionRemote interface from the IBinder requested.
         * @param obj IBinder from the object
         * @return ZDetectionRemote interface
         */
        public static ZDetectionRemote asInterface(IBinder obj) {
            // A null binder, for example from a service that failed to bind, yields null rather
            // than a proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // Non-null only when the binder lives in this process and was attached with the same
            // descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ZDetectionRemote))) {
                return ((ZDetectionRemote) iin);
            }
            // Cross-process case: every call on the returned object is marshalled through the
            // remote binder.
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it is returned as is.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes are dispatched by value, so each case must use the same constant the Proxy
            // sends for that method.
            switch (code) {
                // Answers the framework's descriptor query; it carries no interface token, so
                // enforceInterface is not called here.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_stopDetecting:
                    // Reads the token the Proxy wrote first and rejects the call with a
                    // SecurityException if it names another interface.
                    data.enforceInterface(DESCRIPTOR);
                    ThreatCallbackRemote _arg0;
                    // The callback arrives as a binder reference and is turned back into a
                    // callable interface before dispatch.
                    _arg0 = (ThreatCallbackRemote.Stub.asInterface(data.readStrongBinder()));
                    this.stopDetecting(_arg0);
                    // Writes the no-exception header that Proxy.readException consumes; it must
                    // come before any result data.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startMalwareScan:
                    data.enforceInterface(DESCRIPTOR);
                    MalwareScanCallbackRemote _arg0_1;
                    _arg0_1 = (MalwareScanCallbackRemote.Stub.asInterface(data.readStrongBinder()));
                    this.startMalwareScan(_arg0_1);
                    reply.writeNoException();
                    return true;
                // The braces scope _result, so the same name can be declared again in the next
                // case.
                case TRANSACTION_isRootedOrJailbroken: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isRootedOrJailbroken();
                    reply.writeNoException();
                    // Booleans travel as ints: true is written as 1 and false as 0, and the Proxy
                    // maps any nonzero value back to true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_isDebugged: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isDebugged();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_checkDeviceIntegrity: {
                    data.enforceInterface(DESCRIPTOR);
                    // No result and no callback are sent back; the reply carries only the
                    // exception header.
                    this.checkDeviceIntegrity();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_detectRogueSSLCert: {
                    data.enforceInterface(DESCRIPTOR);
                    ThreatCallbackRemote _arg0_2;
                    // Same decoding as in stopDetecting; each of the four detect cases that follow
                    // differs only in the method it calls.
                    _arg0_2 = ThreatCallbackRemote.Stub.asInterface(data.readStrongBinder());
                    this.detectRogueSSLCert(_arg0_2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_detectRogueNetwork: {
                    data.enforceInterface(DESCRIPTOR);
                    ThreatCallbackRemote _arg0_3;
                    _arg0_3 = ThreatCallbackRemote.Stub.asInterface(data.readStrongBinder());
                    this.detectRogueNetwork(_arg0_3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_detectDeviceCompromised: {
                    data.enforceInterface(DESCRIPTOR);
                    ThreatCallbackRemote _arg0_4;
                    _arg0_4 = ThreatCallbackRemote.Stub.asInterface(data.readStrongBinder());
                    this.detectDeviceCompromised(_arg0_4);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_detectMaliciousApp: {
                    data.enforceInterface(DESCRIPTOR);
                    ThreatCallbackRemote _arg0_5;
                    _arg0_5 = ThreatCallbackRemote.Stub.asInterface(data.readStrongBinder());
                    this.detectMaliciousApp(_arg0_5);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unmatched codes go to Binder.onTransact, which handles the framework's own codes and
            // returns false for unknown ones.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ZDetectionRemote {

            /**
             * Remote binder
             */
            private IBinder mRemote;

            /**
             * Constructor
             * @param remote Remote binder
             */
            Proxy(IBinder remote) {
                // Kept for the proxy's lifetime; every method sends its transaction through this
                // binder.
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the proxy, so the reference can be written into
                // another Parcel.
                return mRemote;
            }

            /**
             * Returns the interface descriptor name.
             * @return Interface descriptor name
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void stopDetecting(ThreatCallbackRemote callback) throws RemoteException {
                // Parcels come from a shared pool, so both must be recycled exactly once; the
                // finally block does this even when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Written first because the stub's enforceInterface reads it before any
                    // argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder instead of causing a
                    // NullPointerException here.
                    _data.writeStrongBinder(((callback != null)) ? (callback.asBinder()) : (null));
                    // Flags 0 make this a blocking call, so the reply is filled in by the time
                    // transact returns.
                    this.mRemote.transact(Stub.TRANSACTION_stopDetecting, _data,
                            _reply, 0);
                    // Rethrows on this side an exception that the service wrote into the reply
                    // header; the header is consumed even on success.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startMalwareScan(MalwareScanCallbackRemote callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(((callback != null)) ? (callback.asBinder()) : (null));
                    // The stub decodes this binder as a MalwareScanCallbackRemote, so the callback
                    // type must match on both ends.
                    this.mRemote.transact(Stub.TRANSACTION_startMalwareScan, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isRootedOrJailbroken() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Assigned only inside try; if readException or readInt throws, the exception
                // propagates and the return below is never reached.
                boolean _result;
                try {
                    // No arguments follow the token; the request consists of the token alone.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isRootedOrJailbroken, _data,
                            _reply, 0);
                    _reply.readException();
                    // Reads the int the stub wrote after the header: 1 gives true and 0 gives
                    // false.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                // Returned after the parcels are recycled, because the value was already copied
                // out of the reply.
                return _result;
            }

            @Override
            public boolean isDebugged() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isDebugged, _data,
                            _reply, 0);
                    _reply.readException();
                    // The header must be read before this int, or the header would be decoded as
                    // the result.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void checkDeviceIntegrity() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The request carries only the token, matching the stub case, which reads no
                    // arguments.
                    this.mRemote.transact(Stub.TRANSACTION_checkDeviceIntegrity, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void detectRogueSSLCert(ThreatCallbackRemote callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(((callback != null)) ? (callback.asBinder()) : (null));
                    // Sends the callback for the rogue SSL certificate check; the stub reads
                    // exactly one binder after the token.
                    this.mRemote.transact(Stub.TRANSACTION_detectRogueSSLCert, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void detectRogueNetwork(ThreatCallbackRemote callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(((callback != null)) ? (callback.asBinder()) : (null));
                    // The code must match the TRANSACTION_detectRogueNetwork case in onTransact,
                    // or the service would run another method.
                    this.mRemote.transact(Stub.TRANSACTION_detectRogueNetwork, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void detectDeviceCompromised(ThreatCallbackRemote callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(((callback != null)) ? (callback.asBinder()) : (null));
                    // The service runs the compromised-device detection with the given callback
                    // before replying.
                    this.mRemote.transact(Stub.TRANSACTION_detectDeviceCompromised, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void detectMaliciousApp(ThreatCallbackRemote callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(((callback != null)) ? (callback.asBinder()) : (null));
                    // Blocking call like the rest; a service that takes long to process it also
                    // delays this caller.
                    this.mRemote.transact(Stub.TRANSACTION_detectMaliciousApp, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    // The request parcel is released last, after the reply, and neither one may be
                    // used after this point.
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Register a detection for rogue networks, passed by parameter.
     * @param callback Threat callback to be registered
     * @throws RemoteException RemoteException
     */
    void detectRogueNetwork(ThreatCallbackRemote callback) throws RemoteException;

    /**
     * Stops any specified detection.
     * @param callback Threat being deregistered
     * @throws RemoteException RemoteException
     */
    void stopDetecting(ThreatCallbackRemote callback) throws RemoteException;

    /**
     * Starts a malware scan, whose progress and results go to the callback.
     * @param callback Callback that follows the scan
     * @throws RemoteException RemoteException
     */
    void startMalwareScan(MalwareScanCallbackRemote callback) throws RemoteException;

    /**
     * Check if the target device is rooted or jailbroken.
     * @return True if the target device is rooted or jailbroken, false otherwise
     * @throws RemoteException RemoteException
     */
    boolean isRootedOrJailbroken() throws RemoteException;

    /**
     * Check if the target device app is being debugged.
     * @return True if the app is being debugged, false otherwise
     * @throws RemoteException RemoteException
     */
    boolean isDebugged() throws RemoteException;

    /**
     * This method does a device integrity check.
     * @throws RemoteException RemoteException
     */
    void checkDeviceIntegrity() throws RemoteException;

    /**
     * Register a detection for rogue SSL certificate, passed by parameter.
     * @param callback Threat callback to be registered
     * @throws RemoteException RemoteException
     */
    void detectRogueSSLCert(ThreatCallbackRemote callback) throws RemoteException;

    /**
     * Register a detection for compromised devices, passed by parameter.
     * @param callback Threat callback to be registered
     * @throws RemoteException RemoteException
     */
    void detectDeviceCompromised(ThreatCallbackRemote callback) throws RemoteException;

    /**
     * Register a detection for malwares, passed by parameter.
     * @param callback Threat callback to be registered
     * @throws RemoteException RemoteException
     */
    void detectMaliciousApp(ThreatCallbackRemote callback) throws RemoteException;
}
