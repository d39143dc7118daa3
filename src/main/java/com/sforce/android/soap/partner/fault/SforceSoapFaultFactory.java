/*
 * Turns a fault response into an ApiFault. A query fault becomes an ApiQueryFault carrying the row
 * and column, and any other fault becomes a plain ApiFault. In both branches the code and message
 * come from the fault detail when there is one, and otherwise from the fault code and fault
 * string.
 */
package com.sforce.android.soap.partner.fault;

import com.sforce.android.soap.partner.Response;

public final class SforceSoapFaultFactory extends FaultFactory {
	public static ApiFault getSoapFault(String faultype, Response response) {
		
		ApiFault apiFault;
		
		// The cast throws ClassCastException unless the response is a FaultSoapResponse.
		FaultSoapResponse faultSforceResponse = (FaultSoapResponse) response;
		// Only the exact, case-sensitive text "query" selects this branch, and a null faultype
		// throws NullPointerException.
		if (faultype.equals("query")) {
			
			FaultResult faultResult = faultSforceResponse.getResult();
			FaultDetail faultDetail = faultResult.getFaultDetail();
			String excpCode = faultDetail != null ? faultDetail.getExceptionCode() : faultResult.getFaultCode();
			String excpMsg = faultDetail != null  ? faultDetail.getExceptionMessage() : faultResult.getFaultString();
			ExceptionCode apiExceptionCode = new ExceptionCode(excpCode);
			// Row and column must be numeric text, or parseInt throws NumberFormatException. Without
			// a detail there is no position, and both are -1.
			int row = faultDetail != null ? Integer.parseInt(faultDetail.getRow()) : -1;
			int column = faultDetail != null ? Integer.parseInt(faultDetail.getColumn()) : -1;
			
			apiFault = new ApiQueryFault(apiExceptionCode, excpMsg, row, column);
			
		} else {
			
			FaultResult faultResult = faultSforceResponse.getResult();
			FaultDetail faultDetail = faultResult.getFaultDetail();
			String excpCode = faultDetail != null ? faultDetail.getExceptionCode() : faultResult.getFaultCode();
			String excpMsg = faultDetail != null ? faultDetail.getExceptionMessage() : faultResult.getFaultString();
			ExceptionCode apiExceptionCode = new ExceptionCode(excpCode);
			
			// Unlike the query branch, this fault carries no row or column.
			apiFault = new ApiFault(apiExceptionCode, excpMsg);
		}

		return apiFault;
		
	}
}
