/*
 * Stand-in for the sign-in toolkit of the PSA server (not the real library): base of the fault factories.
 */
package com.sforce.android.soap.partner.fault;

public abstract class FaultFactory {
}
