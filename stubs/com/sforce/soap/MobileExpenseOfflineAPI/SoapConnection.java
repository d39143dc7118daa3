/*
 * Stand-in for the PSA server's web service (not the generated client): each call is answered
 * in this process by the org, PsaOrg, with no network. Faults come as ConnectionException.
 */
package com.sforce.soap.MobileExpenseOfflineAPI;

import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

public class SoapConnection {
	private String sessionId;

	public SoapConnection(ConnectorConfig config) throws ConnectionException {
		if (config == null) {
			throw new ConnectionException("No connector configuration");
		}
	}

	public void setSessionHeader(String sessionId) {
		this.sessionId = sessionId;
	}

	public SyncResponse[] SyncAllData(SyncRequest request) throws ConnectionException {
		return PsaOrg.get().syncAllData(sessionId, request);
	}

	public SyncResponse saveExpenses(SyncRequest request) throws ConnectionException {
		return PsaOrg.get().saveExpenses(sessionId, request);
	}

	public String deleteExpense(String expenseId) throws ConnectionException {
		return PsaOrg.get().deleteExpense(sessionId, expenseId);
	}

	public ExpAttach assignAttachment(String expenseId, ExpenseAttachment attachment) throws ConnectionException {
		return PsaOrg.get().assignAttachment(sessionId, expenseId, attachment);
	}

	public ExpIsPhoto deleteAttachment(String attachId) throws ConnectionException {
		return PsaOrg.get().deleteAttachment(sessionId, attachId);
	}
}
