/*
 * Stand-in for the vendor device SDK's attestation service interface (see AttestationService).
 */
package com.sec.enterprise.knox;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IAttestation extends IInterface {

    void startAttestation_nonce(String nonce);

    abstract class Stub extends Binder implements IAttestation {
        static final String DESCRIPTOR = "com.sec.enterprise.knox.IAttestation";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAttestation asInterface(IBinder binder) {
            return binder == null ? null : (IAttestation) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
