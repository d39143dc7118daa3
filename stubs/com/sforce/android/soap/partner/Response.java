/*
 * Stand-in for the sign-in toolkit of the PSA server (not the real library): a response of the service.
 */
package com.sforce.android.soap.partner;

public interface Response {
}
