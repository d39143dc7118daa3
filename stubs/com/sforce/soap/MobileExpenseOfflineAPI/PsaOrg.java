/*
 * Stand-in for the PSA server's web service: the in-process org that SoapConnection calls.
 * One per process, seeded from psa-org.txt (next to this class) on first use. It keeps reports,
 * expense limits, picklists, expenses and their attachments, stamps every change with a logical
 * clock and answers "what changed since" from those stamps. Sync times are texts it issues
 * itself, "psa-<org>-<clock>"; a time it did not issue (null, or from before reset()) means
 * "from the start".
 */
package com.sforce.soap.MobileExpenseOfflineAPI;

import com.sforce.ws.ConnectionException;
import com.sforce.ws.SoapFaultException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import javax.xml.namespace.QName;

public final class PsaOrg {
	public static final String SUBMITTED = "Submitted";
	static final String SEED = "psa-org.txt";
	private static final String FAULT_NS = "urn:fault.soap.sforce.com";
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	private static PsaOrg org;
	private static int orgCount;

	private final String tag;
	private long clock;
	private int idCount = 100;
	private int numberCount;
	private boolean serviceAvailable = true;
	private final Set<String> sessions = new HashSet<String>();
	private final Map<String, Report> reports = new LinkedHashMap<String, Report>();
	private final Map<String, Limit> limits = new LinkedHashMap<String, Limit>();
	private final Map<String, String[]> picklists = new LinkedHashMap<String, String[]>();
	private long picklistStamp;
	private final Map<String, Expense> expenses = new LinkedHashMap<String, Expense>();
	private final Map<String, ExpenseAttachment> attachments = new LinkedHashMap<String, ExpenseAttachment>();
	private final List<Deletion> deletions = new ArrayList<Deletion>();

	private static final class Report {
		String id, name, status, accountId, account, projectId, project, assignment;
		boolean billable;
		long stamp;
	}

	private static final class Limit {
		String id, projectId, type;
		boolean rate;
		Double perUnit;
		long stamp;
	}

	private static final class Expense {
		ExpenseDetail detail;
		long stamp;
		long attachStamp;
	}

	/** block is the SyncAllData key the deletion belongs to; parentId is set for attachments. */
	private static final class Deletion {
		final String block, id, parentId;
		final long stamp;

		Deletion(String block, String id, String parentId, long stamp) {
			this.block = block;
			this.id = id;
			this.parentId = parentId;
			this.stamp = stamp;
		}
	}

	private PsaOrg() {
		tag = Long.toString(System.currentTimeMillis(), 36) + (++orgCount);
		seed();
	}

	/** The org of this process, seeded on first use. */
	public static synchronized PsaOrg get() {
		if (org == null) {
			org = new PsaOrg();
		}
		return org;
	}

	/** A new org: reseeded, no sessions, service available. */
	public static synchronized PsaOrg reset() {
		org = new PsaOrg();
		return org;
	}

	/** Called by the sign-in stand-in for each session id it issues. */
	public synchronized void openSession(String sessionId) {
		sessions.add(sessionId);
	}

	/** Every session expires: the next call faults with an invalid session. */
	public synchronized void forgetSessions() {
		sessions.clear();
	}

	/** When false every call faults as if the PSA package had no such service. */
	public synchronized void setServiceAvailable(boolean available) {
		serviceAvailable = available;
	}

	// ---- what a test may look at or change on the server side ----

	public synchronized ExpenseDetail getExpense(String expenseId) {
		Expense e = expenses.get(expenseId);
		return e == null ? null : out(e, null);
	}

	public synchronized List<ExpenseDetail> getExpenses() {
		List<ExpenseDetail> list = new ArrayList<ExpenseDetail>();
		for (Expense e : expenses.values()) {
			list.add(out(e, null));
		}
		return list;
	}

	public synchronized List<ExpenseAttachment> getAttachments(String expenseId) {
		return attachmentsOf(expenseId);
	}

	public synchronized ExpenseReport getReport(String reportId) {
		Report r = reports.get(reportId);
		return r == null ? null : soap(r);
	}

	/** Changes a report's status (e.g. to "Submitted"); the report and its expenses sync again. */
	public synchronized void setReportStatus(String reportId, String status) {
		Report r = reports.get(reportId);
		if (r == null) {
			throw new IllegalArgumentException("No report " + reportId);
		}
		r.status = status;
		r.stamp = tick();
		for (Expense e : expenses.values()) {
			if (reportId.equals(e.detail.getExpenseReport())) {
				e.detail.setExpStatus(status);
				e.stamp = clock;
			}
		}
	}

	/** Deletes an expense on the server side, as another user would. */
	public synchronized void removeExpense(String expenseId) {
		Expense e = expenses.get(expenseId);
		if (e == null) {
			throw new IllegalArgumentException("No expense " + expenseId);
		}
		remove(e);
	}

	// ---- the web service, called by SoapConnection ----

	synchronized SyncResponse[] syncAllData(String sessionId, SyncRequest request) throws ConnectionException {
		enter(sessionId);
		long since = since(request == null ? null : request.getLastSyncTime());
		List<ExpenseReport> reportList = new ArrayList<ExpenseReport>();
		for (Report r : reports.values()) {
			if (r.stamp > since) {
				reportList.add(soap(r));
			}
		}
		List<ExpenseLimit> limitList = new ArrayList<ExpenseLimit>();
		for (Limit l : limits.values()) {
			if (l.stamp > since) {
				ExpenseLimit s = new ExpenseLimit();
				s.setExpLimId(l.id);
				s.setProjectId(l.projectId);
				s.setExpType(l.type);
				s.setRate(l.rate);
				limitList.add(s);
			}
		}
		List<ExpenseDetail> lines = new ArrayList<ExpenseDetail>();
		List<ExpenseDetail> attachChanges = new ArrayList<ExpenseDetail>();
		for (Expense e : expenses.values()) {
			if (e.stamp > since) {
				lines.add(out(e, null));
			}
			if (e.attachStamp > 0 && e.attachStamp > since) {
				attachChanges.add(out(e, deletedSince("Attachment", e.detail.getExpenseId(), since)));
			}
		}
		List<Picklist> pickList = new ArrayList<Picklist>();
		if (picklistStamp > since) {
			for (Map.Entry<String, String[]> p : picklists.entrySet()) {
				Picklist s = new Picklist();
				s.setKey(p.getKey());
				s.setValues(p.getValue().clone());
				pickList.add(s);
			}
		}
		SyncResponse reportBlock = block("Reports", since);
		reportBlock.setReports(reportList.toArray(new ExpenseReport[0]));
		SyncResponse limitBlock = block("Expense Limits", since);
		limitBlock.setExpenseLimits(limitList.toArray(new ExpenseLimit[0]));
		SyncResponse lineBlock = block("Expense Lines", since);
		lineBlock.setExpense(lines.toArray(new ExpenseDetail[0]));
		SyncResponse pickBlock = block("Picklists", since);
		pickBlock.setPickLists(pickList.toArray(new Picklist[0]));
		SyncResponse attachBlock = block("Attachment", since);
		attachBlock.setExpense(attachChanges.toArray(new ExpenseDetail[0]));
		return new SyncResponse[] { reportBlock, limitBlock, lineBlock, pickBlock, attachBlock };
	}

	synchronized SyncResponse saveExpenses(String sessionId, SyncRequest request) throws ConnectionException {
		enter(sessionId);
		List<String> deleted = new ArrayList<String>();
		if (request != null && request.getDeletedRecords() != null) {
			for (String id : request.getDeletedRecords()) {
				if (blank(id) == null) {
					continue;
				}
				Expense e = expenses.get(id);
				if (e == null) {
					// already gone: the client may forget it too
					deleted.add(id);
				} else if (!isSubmitted(e.detail.getExpenseReport())) {
					remove(e);
					deleted.add(id);
				}
			}
		}
		List<ExpenseDetail> answers = new ArrayList<ExpenseDetail>();
		if (request != null && request.getExpense() != null) {
			for (ExpenseDetail in : request.getExpense()) {
				if (in != null) {
					answers.add(save(in));
				}
			}
		}
		SyncResponse response = new SyncResponse();
		response.setKey("Expense Lines");
		response.setExpense(answers.toArray(new ExpenseDetail[0]));
		response.setDeletedRecords(orNull(deleted));
		response.setCurrentSyncTime(syncTime());
		return response;
	}

	synchronized String deleteExpense(String sessionId, String expenseId) throws ConnectionException {
		enter(sessionId);
		Expense e = expenseId == null ? null : expenses.get(expenseId);
		if (e == null) {
			throw fault("ENTITY_IS_DELETED", "The expense was not found. It may have been deleted already.");
		}
		requireOpen(e);
		remove(e);
		return expenseId;
	}

	synchronized ExpAttach assignAttachment(String sessionId, String expenseId, ExpenseAttachment attachment)
			throws ConnectionException {
		enter(sessionId);
		Expense e = expenseId == null ? null : expenses.get(expenseId);
		if (e == null) {
			throw fault("ENTITY_IS_DELETED", "The expense was not found. It may have been deleted.");
		}
		if (attachment == null || attachment.getBody() == null) {
			throw fault("REQUIRED_FIELD_MISSING", "The receipt has no content.");
		}
		requireOpen(e);
		ExpenseAttachment stored = store(attachment, e);
		refreshPhoto(e);
		ExpAttach answer = new ExpAttach();
		answer.setAttachId(stored.getAttachId());
		answer.setExpenseId(expenseId);
		return answer;
	}

	synchronized ExpIsPhoto deleteAttachment(String sessionId, String attachId) throws ConnectionException {
		enter(sessionId);
		ExpenseAttachment a = attachId == null ? null : attachments.get(attachId);
		if (a == null) {
			throw fault("ENTITY_IS_DELETED", "The receipt was not found. It may have been deleted already.");
		}
		Expense e = expenses.get(a.getParentId());
		requireOpen(e);
		removeAttachment(a);
		refreshPhoto(e);
		ExpIsPhoto answer = new ExpIsPhoto();
		answer.setExpeId(e.detail.getExpenseId());
		answer.setIsPhoto(e.detail.getIsPhotoAttached());
		answer.setAttachId(attachId);
		return answer;
	}

	// ---- the work ----

	private void enter(String sessionId) throws ConnectionException {
		if (!serviceAvailable) {
			throw new SoapFaultException(new QName(FAULT_NS, "INVALID_TYPE", "sf"),
					"No service available for class 'pse.MobileExpenseOfflineAPI'");
		}
		if (sessionId == null || !sessions.contains(sessionId)) {
			throw new SoapFaultException(new QName(FAULT_NS, "INVALID_SESSION_ID", "sf"),
					"INVALID_SESSION_ID: Invalid Session ID found in SessionHeader: Illegal Session");
		}
	}

	/** Read by the app as the text between the first ':' and "(pse)". */
	private static SoapFaultException fault(String code, String text) {
		return new SoapFaultException(new QName(FAULT_NS, code, "sf"), code + ": " + text + " (pse)");
	}

	private void requireOpen(Expense e) throws ConnectionException {
		if (isSubmitted(e.detail.getExpenseReport())) {
			throw fault("FIELD_CUSTOM_VALIDATION_EXCEPTION",
					"The expense is on a submitted expense report and cannot be changed.");
		}
	}

	/** Stores one expense of a save request, or answers why not (isError true, not stored). */
	private ExpenseDetail save(ExpenseDetail in) {
		String reportId = blank(in.getExpenseReport());
		String id = blank(in.getExpenseId());
		Report report = reportId == null ? null : reports.get(reportId);
		Expense old = id == null ? null : expenses.get(id);
		String refusal = null;
		if (reportId == null) {
			refusal = "Select an expense report.";
		} else if (report == null) {
			refusal = "The expense report was not found. It may have been deleted.";
		} else if (SUBMITTED.equalsIgnoreCase(report.status)) {
			refusal = "The expense report " + report.name + " is submitted, so its expenses cannot be changed.";
		} else if (id != null && old == null) {
			refusal = "The expense was deleted on the server.";
		} else if (old != null && isSubmitted(old.detail.getExpenseReport())) {
			refusal = "The expense is on a submitted expense report and cannot be changed.";
		}
		ExpenseDetail d = copy(in);
		d.setList_attach(new ExpenseAttachment[0]);
		d.setDeletedAttachs(orNull(null));
		d.setIsAutoMileage(null);
		if (report != null) {
			fromReport(d, report);
		}
		if (d.getIsBillable() == null) {
			d.setIsBillable(report != null && report.billable);
		}
		if (d.getIsPhotoAttached() == null) {
			d.setIsPhotoAttached(false);
		}
		if (d.getExpenseAmount() == null) {
			d.setExpenseAmount(0d);
		}
		if (refusal != null) {
			d.setIsError(true);
			d.setError(refusal);
			return d;
		}
		d.setIsError(null);
		d.setError(null);
		Expense e = old;
		if (e == null) {
			e = new Expense();
			id = nextId("a0E");
			d.setExpenseId(id);
			d.setExpenseNumber(String.format("EXP-%04d", ++numberCount));
			expenses.put(id, e);
		} else {
			d.setExpenseId(id);
			d.setExpenseNumber(old.detail.getExpenseNumber());
		}
		Limit limit = limitFor(report.projectId, d.getExpenseType());
		if (limit != null && limit.rate && limit.perUnit != null) {
			double distance = d.getDistance() == null ? 0 : d.getDistance();
			d.setExpenseAmount(Math.round(distance * limit.perUnit * 100) / 100d);
		}
		e.detail = d;
		e.stamp = tick();
		if (in.getList_attach() != null) {
			for (ExpenseAttachment a : in.getList_attach()) {
				if (a != null) {
					store(a, e);
				}
			}
		}
		List<String> removed = new ArrayList<String>();
		if (in.getDeletedAttachs() != null) {
			for (String attachId : in.getDeletedAttachs()) {
				ExpenseAttachment a = attachId == null ? null : attachments.get(attachId);
				if (a != null && id.equals(a.getParentId())) {
					removeAttachment(a);
					removed.add(attachId);
				}
			}
		}
		refreshPhoto(e);
		ExpenseDetail answer = out(e, removed);
		answer.setList_attach(attachmentsOf(id).toArray(new ExpenseAttachment[0]));
		return answer;
	}

	private ExpenseAttachment store(ExpenseAttachment a, Expense e) {
		ExpenseAttachment stored = copy(a);
		stored.setAttachId(nextId("00P"));
		stored.setParentId(e.detail.getExpenseId());
		attachments.put(stored.getAttachId(), stored);
		e.attachStamp = tick();
		return stored;
	}

	private void removeAttachment(ExpenseAttachment a) {
		attachments.remove(a.getAttachId());
		deletions.add(new Deletion("Attachment", a.getAttachId(), a.getParentId(), tick()));
		Expense e = expenses.get(a.getParentId());
		if (e != null) {
			e.attachStamp = clock;
		}
	}

	private void remove(Expense e) {
		String id = e.detail.getExpenseId();
		expenses.remove(id);
		for (ExpenseAttachment a : attachmentsOf(id)) {
			attachments.remove(a.getAttachId());
		}
		deletions.add(new Deletion("Expense Lines", id, null, tick()));
	}

	private void refreshPhoto(Expense e) {
		e.detail.setIsPhotoAttached(!attachmentsOf(e.detail.getExpenseId()).isEmpty());
	}

	private List<ExpenseAttachment> attachmentsOf(String expenseId) {
		List<ExpenseAttachment> list = new ArrayList<ExpenseAttachment>();
		for (ExpenseAttachment a : attachments.values()) {
			if (a.getParentId().equals(expenseId)) {
				list.add(copy(a));
			}
		}
		return list;
	}

	private Limit limitFor(String projectId, String type) {
		for (Limit l : limits.values()) {
			if (l.projectId.equals(projectId) && l.type.equalsIgnoreCase(type)) {
				return l;
			}
		}
		return null;
	}

	private boolean isSubmitted(String reportId) {
		Report r = reportId == null ? null : reports.get(reportId);
		return r != null && SUBMITTED.equalsIgnoreCase(r.status);
	}

	private static void fromReport(ExpenseDetail d, Report r) {
		d.setExpRepName(r.name);
		d.setAccount(r.account);
		d.setAccountId(r.accountId);
		d.setProjectId(r.projectId);
		d.setExpStatus(r.status);
	}

	private SyncResponse block(String key, long since) {
		SyncResponse r = new SyncResponse();
		r.setKey(key);
		r.setDeletedRecords(deletedSince(key, null, since).toArray(new String[0]));
		r.setCurrentSyncTime(syncTime());
		return r;
	}

	private List<String> deletedSince(String block, String parentId, long since) {
		List<String> ids = new ArrayList<String>();
		for (Deletion d : deletions) {
			if (d.stamp > since && d.block.equals(block) && (parentId == null || parentId.equals(d.parentId))) {
				ids.add(d.id);
			}
		}
		return ids;
	}

	/** The app reads [0] of these arrays: nothing is one null. */
	private static String[] orNull(List<String> ids) {
		return ids == null || ids.isEmpty() ? new String[] { null } : ids.toArray(new String[0]);
	}

	/** A copy for the wire: no attachments, deletedAttachs as given (nothing: one null). */
	private static ExpenseDetail out(Expense e, List<String> deletedAttachs) {
		ExpenseDetail d = copy(e.detail);
		d.setList_attach(new ExpenseAttachment[0]);
		d.setDeletedAttachs(orNull(deletedAttachs));
		return d;
	}

	private static ExpenseReport soap(Report r) {
		ExpenseReport s = new ExpenseReport();
		s.setExp_Id(r.id);
		s.setReportName(r.name);
		s.setAccountName(r.account);
		s.setProjectName(r.project);
		s.setProjId(r.projectId);
		s.setAssignmentName(r.assignment);
		s.setIsBillable(r.billable);
		s.setStatus(r.status);
		return s;
	}

	private static ExpenseDetail copy(ExpenseDetail s) {
		ExpenseDetail d = new ExpenseDetail();
		d.setExpenseId(s.getExpenseId());
		d.setExternalId(s.getExternalId());
		d.setExpenseNumber(s.getExpenseNumber());
		if (s.getExpenseDate() != null) {
			GregorianCalendar date = new GregorianCalendar(GMT);
			date.setTimeInMillis(s.getExpenseDate().getTimeInMillis());
			d.setExpenseDate(date);
		}
		d.setExpenseType(s.getExpenseType());
		d.setExpenseAmount(s.getExpenseAmount());
		d.setCurrencyIsoCode(s.getCurrencyIsoCode());
		d.setDescription(s.getDescription());
		d.setDistance(s.getDistance());
		d.setRateUnit(s.getRateUnit());
		d.setNotes(s.getNotes());
		d.setExpenseReport(s.getExpenseReport());
		d.setExpRepName(s.getExpRepName());
		d.setExpStatus(s.getExpStatus());
		d.setAccount(s.getAccount());
		d.setAccountId(s.getAccountId());
		d.setProjectId(s.getProjectId());
		d.setIsBillable(s.getIsBillable());
		d.setIsAutoMileage(s.getIsAutoMileage());
		d.setIsPhotoAttached(s.getIsPhotoAttached());
		d.setIsError(s.getIsError());
		d.setError(s.getError());
		return d;
	}

	private static ExpenseAttachment copy(ExpenseAttachment s) {
		ExpenseAttachment d = new ExpenseAttachment();
		d.setAttachId(s.getAttachId());
		d.setParentId(s.getParentId());
		d.setFileName(s.getFileName());
		d.setContentType(s.getContentType());
		d.setBody(s.getBody() == null ? null : s.getBody().clone());
		return d;
	}

	private long tick() {
		return ++clock;
	}

	private String nextId(String prefix) {
		return String.format("%s%012d", prefix, ++idCount);
	}

	private String syncTime() {
		return "psa-" + tag + "-" + clock;
	}

	private long since(String syncTime) {
		String prefix = "psa-" + tag + "-";
		if (syncTime != null && syncTime.startsWith(prefix)) {
			try {
				return Long.parseLong(syncTime.substring(prefix.length()));
			} catch (NumberFormatException e) {
				// not one of ours: from the start
			}
		}
		return -1;
	}

	private static String blank(String s) {
		return s == null || s.trim().isEmpty() ? null : s;
	}

	// ---- the seed ----

	private void seed() {
		InputStream stream = PsaOrg.class.getResourceAsStream(SEED);
		if (stream == null) {
			throw new IllegalStateException("Seed data " + SEED + " is not on the classpath");
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\|", -1);
				for (int i = 0; i < f.length; i++) {
					f[i] = blank(f[i]) == null ? null : f[i].trim();
				}
				if (f[0].equals("report")) {
					Report r = new Report();
					r.id = f[1];
					r.name = f[2];
					r.status = f[3];
					r.billable = Boolean.parseBoolean(f[4]);
					r.accountId = f[5];
					r.account = f[6];
					r.projectId = f[7];
					r.project = f[8];
					r.assignment = f[9];
					r.stamp = tick();
					reports.put(r.id, r);
				} else if (f[0].equals("limit")) {
					Limit l = new Limit();
					l.id = f[1];
					l.projectId = f[2];
					l.type = f[3];
					l.rate = Boolean.parseBoolean(f[4]);
					l.perUnit = number(f[5]);
					l.stamp = tick();
					limits.put(l.id, l);
				} else if (f[0].equals("picklist")) {
					String[] values = new String[f.length - 2];
					System.arraycopy(f, 2, values, 0, values.length);
					picklists.put(f[1], values);
					picklistStamp = tick();
				} else if (f[0].equals("expense")) {
					ExpenseDetail d = new ExpenseDetail();
					d.setExpenseId(f[1]);
					d.setExpenseNumber(f[2]);
					d.setExpenseReport(f[3]);
					d.setExpenseDate(date(f[4]));
					d.setExpenseType(f[5]);
					d.setExpenseAmount(number(f[6]));
					d.setCurrencyIsoCode(f[7]);
					d.setDistance(number(f[8]));
					d.setRateUnit(f[9]);
					d.setIsBillable(Boolean.parseBoolean(f[10]));
					d.setDescription(f[11]);
					d.setNotes(f[12]);
					d.setIsPhotoAttached(false);
					fromReport(d, reports.get(f[3]));
					Expense e = new Expense();
					e.detail = d;
					e.stamp = tick();
					expenses.put(f[1], e);
					numberCount = Math.max(numberCount, Integer.parseInt(f[2].replaceAll("\\D", "")));
				} else {
					throw new IllegalStateException("Unknown seed line: " + line);
				}
			}
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("Bad seed data " + SEED + ": " + e, e);
		}
	}

	private static Double number(String s) {
		return s == null ? null : Double.valueOf(s);
	}

	private static Calendar date(String s) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(GMT);
		GregorianCalendar date = new GregorianCalendar(GMT);
		try {
			date.setTime(format.parse(s));
		} catch (ParseException e) {
			throw new IllegalStateException("Bad date " + s, e);
		}
		return date;
	}
}
