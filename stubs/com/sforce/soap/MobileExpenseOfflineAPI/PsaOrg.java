/*
 * Stand-in for the PSA server's web service: the in-process org that SoapConnection calls.
 * One per process, seeded from psa-org.txt (next to this class) on first use. It keeps reports,
 * expense limits, picklists, expenses and their attachments, stamps every change with a logical
 * clock and answers "what changed since" from those stamps. Sync times are texts it issues
 * itself, "psa-<org>-<clock>"; a time it did not issue (null, or from before reset()) means
 * "from the start". Faults carry the text the app looks for, nothing else.
 */
package com.sforce.soap.MobileExpenseOfflineAPI;

import com.sforce.ws.ConnectionException;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class PsaOrg {
	private static final String SUBMITTED = "Submitted";
	static final String SEED = "psa-org.txt";
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	private static PsaOrg org;
	private static int orgCount;

	private final String tag;
	private long clock;
	private int idCount = 100;
	private int numberCount;
	private boolean serviceAvailable = true;
	private final Set<String> sessions = new HashSet<String>();
	private final Map<String, ExpenseReport> reports = new LinkedHashMap<String, ExpenseReport>();
	private final Map<String, ExpenseLimit> limits = new LinkedHashMap<String, ExpenseLimit>();
	/** Amount per distance unit of each rate limit, by limit id. */
	private final Map<String, Double> perUnit = new HashMap<String, Double>();
	/** When each report and limit last changed, by id. */
	private final Map<String, Long> stamps = new HashMap<String, Long>();
	private final Map<String, String[]> picklists = new LinkedHashMap<String, String[]>();
	private long picklistStamp;
	private final Map<String, Expense> expenses = new LinkedHashMap<String, Expense>();
	private final Map<String, ExpenseAttachment> attachments = new LinkedHashMap<String, ExpenseAttachment>();
	private final List<Deletion> deletions = new ArrayList<Deletion>();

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

	/** Changes a report's status (e.g. to "Submitted"); the report and its expenses sync again. */
	public synchronized void setReportStatus(String reportId, String status) {
		ExpenseReport r = reports.get(reportId);
		if (r == null) {
			throw new IllegalArgumentException("No report " + reportId);
		}
		r.setStatus(status);
		stamps.put(reportId, tick());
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
		for (ExpenseReport r : reports.values()) {
			if (stamps.get(r.getExp_Id()) > since) {
				reportList.add(r);
			}
		}
		List<ExpenseLimit> limitList = new ArrayList<ExpenseLimit>();
		for (ExpenseLimit l : limits.values()) {
			if (stamps.get(l.getExpLimId()) > since) {
				limitList.add(l);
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
		List<ExpenseAttachment> removals = new ArrayList<ExpenseAttachment>();
		if (request != null && request.getExpense() != null) {
			for (ExpenseDetail in : request.getExpense()) {
				if (in != null) {
					answers.add(save(in, removals));
				}
			}
		}
		SyncResponse response = new SyncResponse();
		response.setKey("Expense Lines");
		response.setExpense(answers.toArray(new ExpenseDetail[0]));
		response.setDeletedRecords(orNull(deleted));
		// The app reads receipt removals only from a sync's "Attachment" block and starts its
		// next sync at this time, so the removals are stamped after it and the saved expenses before.
		response.setCurrentSyncTime(syncTime());
		for (ExpenseAttachment a : removals) {
			removed(a);
		}
		return response;
	}

	synchronized String deleteExpense(String sessionId, String expenseId) throws ConnectionException {
		enter(sessionId);
		Expense e = expenseId == null ? null : expenses.get(expenseId);
		if (e == null) {
			throw fault("The expense was not found. It may have been deleted already.");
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
			throw fault("The expense was not found. It may have been deleted.");
		}
		if (attachment == null || attachment.getBody() == null) {
			throw fault("The receipt has no content.");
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
			throw fault("The receipt was not found. It may have been deleted already.");
		}
		Expense e = expenses.get(a.getParentId());
		requireOpen(e);
		attachments.remove(attachId);
		removed(a);
		refreshPhoto(e);
		ExpIsPhoto answer = new ExpIsPhoto();
		answer.setExpeId(e.detail.getExpenseId());
		answer.setIsPhoto(e.detail.getIsPhotoAttached());
		answer.setAttachId(attachId);
		return answer;
	}

	// ---- the work ----

	private void enter(String sessionId) throws ConnectionException {
		// Every fault thrown here, including those built by fault(), is a plain
		// ConnectionException that carries only message text. The WSC client, by contrast, raises
		// a server's SOAP faults as SoapFaultException, a ConnectionException subclass that also
		// carries a fault code.
		if (!serviceAvailable) {
			throw new ConnectionException("No service available for class 'pse.MobileExpenseOfflineAPI'");
		}
		if (sessionId == null || !sessions.contains(sessionId)) {
			throw new ConnectionException("Invalid Session ID found in SessionHeader");
		}
	}

	/** Read by the app as the text before "(pse)". */
	private static ConnectionException fault(String text) {
		return new ConnectionException(text + " (pse)");
	}

	private void requireOpen(Expense e) throws ConnectionException {
		if (isSubmitted(e.detail.getExpenseReport())) {
			throw fault("The expense is on a submitted expense report and cannot be changed.");
		}
	}

	/**
	 * Stores one expense of a save request, or answers why not (isError true, not stored). The
	 * receipts it removes go to removals, to be recorded as removed after the answer's sync time.
	 */
	private ExpenseDetail save(ExpenseDetail in, List<ExpenseAttachment> removals) {
		String reportId = blank(in.getExpenseReport());
		String id = blank(in.getExpenseId());
		ExpenseReport report = reportId == null ? null : reports.get(reportId);
		Expense old = id == null ? null : expenses.get(id);
		String refusal = null;
		if (reportId == null) {
			refusal = "Select an expense report.";
		} else if (report == null) {
			refusal = "The expense report was not found. It may have been deleted.";
		} else if (isSubmitted(reportId)) {
			refusal = "The expense report " + report.getReportName() + " is submitted, so its expenses cannot be changed.";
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
			d.setIsBillable(report != null && report.getIsBillable());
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
			id = nextId();
			d.setExpenseId(id);
			d.setExpenseNumber(String.format("EXP-%04d", ++numberCount));
			expenses.put(id, e);
		} else {
			d.setExpenseId(id);
			d.setExpenseNumber(old.detail.getExpenseNumber());
		}
		Double rate = perUnit.get(limitFor(report.getProjId(), d.getExpenseType()));
		if (rate != null) {
			double distance = d.getDistance() == null ? 0 : d.getDistance();
			d.setExpenseAmount(Math.round(distance * rate * 100) / 100d);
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
		if (in.getDeletedAttachs() != null) {
			for (String attachId : in.getDeletedAttachs()) {
				ExpenseAttachment a = attachId == null ? null : attachments.get(attachId);
				if (a != null && id.equals(a.getParentId())) {
					attachments.remove(attachId);
					removals.add(a);
				}
			}
		}
		refreshPhoto(e);
		ExpenseDetail answer = out(e, null);
		answer.setList_attach(attachmentsOf(id).toArray(new ExpenseAttachment[0]));
		return answer;
	}

	private ExpenseAttachment store(ExpenseAttachment a, Expense e) {
		ExpenseAttachment stored = copy(a);
		stored.setAttachId(nextId());
		stored.setParentId(e.detail.getExpenseId());
		attachments.put(stored.getAttachId(), stored);
		e.attachStamp = tick();
		return stored;
	}

	/** Records a receipt taken out of attachments, for the "Attachment" block of later syncs. */
	private void removed(ExpenseAttachment a) {
		deletions.add(new Deletion("Attachment", a.getAttachId(), a.getParentId(), tick()));
		expenses.get(a.getParentId()).attachStamp = clock;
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

	/** The id of the project's limit for the expense type, or null. */
	private String limitFor(String projectId, String type) {
		for (ExpenseLimit l : limits.values()) {
			if (l.getProjectId().equals(projectId) && l.getExpType().equalsIgnoreCase(type)) {
				return l.getExpLimId();
			}
		}
		return null;
	}

	private boolean isSubmitted(String reportId) {
		ExpenseReport r = reportId == null ? null : reports.get(reportId);
		return r != null && SUBMITTED.equalsIgnoreCase(r.getStatus());
	}

	private static void fromReport(ExpenseDetail d, ExpenseReport r) {
		d.setExpRepName(r.getReportName());
		d.setAccount(r.getAccountName());
		d.setProjectId(r.getProjId());
		d.setExpStatus(r.getStatus());
	}

	private SyncResponse block(String key, long since) {
		SyncResponse r = new SyncResponse();
		r.setKey(key);
		r.setDeletedRecords(deletedSince(key, null, since).toArray(new String[0]));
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

	private String nextId() {
		return "psa" + ++idCount;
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
					ExpenseReport r = new ExpenseReport();
					r.setExp_Id(f[1]);
					r.setReportName(f[2]);
					r.setStatus(f[3]);
					r.setIsBillable(Boolean.parseBoolean(f[4]));
					r.setAccountName(f[5]);
					r.setProjId(f[6]);
					r.setProjectName(f[7]);
					r.setAssignmentName(f[8]);
					reports.put(f[1], r);
					stamps.put(f[1], tick());
				} else if (f[0].equals("limit")) {
					ExpenseLimit l = new ExpenseLimit();
					l.setExpLimId(f[1]);
					l.setProjectId(f[2]);
					l.setExpType(f[3]);
					l.setRate(Boolean.parseBoolean(f[4]));
					if (l.getRate() && f[5] != null) {
						perUnit.put(f[1], number(f[5]));
					}
					limits.put(f[1], l);
					stamps.put(f[1], tick());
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
