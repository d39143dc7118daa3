/*
 * Stand-in for the sign-in toolkit of the PSA server (not the real library): receives the outcome of a
 * sign-in.
 */
package com.sforce.android.soap.partner;

import com.sforce.android.soap.partner.fault.ApiFault;

public abstract class BaseResponseListener {

	public abstract void onComplete(Object sObjects);

	public abstract void onSforceError(ApiFault apiFault);

	public abstract void onException(Exception e);
}
