/*
 * Gives access to the bound service's IInterface.
 */
package service;

import android.os.IInterface;

public interface ServiceClient {
    IInterface getService();
}
