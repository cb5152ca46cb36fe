/*
 * Stand-in for the vendor device SDK's EnterpriseContainerCallback (see DeviceModel).
 */
package com.sec.enterprise.knox;

import android.os.Bundle;

public abstract class EnterpriseContainerCallback {
    public abstract void updateStatus(int errorcode, Bundle data);
}
