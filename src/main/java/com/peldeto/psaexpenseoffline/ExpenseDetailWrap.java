/*
 * Converts the app's Expense wrapper into the SOAP ExpenseDetail by copying each field across and
 * turning text into the types the API expects. Amount and distance are parsed as doubles. The date
 * is parsed as a yyyy-MM-dd string in GMT and wrapped in a GregorianCalendar. Flag values become
 * Booleans. An expense with no external ID gets a new random UUID, so every converted record
 * carries one.
 */
package com.peldeto.psaexpenseoffline;

import android.util.Log;

import com.peldeto.psaexpenseoffline.wrapper.Expense;
import com.sforce.soap.MobileExpenseOfflineAPI.ExpenseDetail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

public class ExpenseDetailWrap {
	// populating ExpenseDetail based on Expense.
	public static ExpenseDetail getExpenseDetail(Expense Exp) {
		ExpenseDetail exp_detail = new ExpenseDetail();

		// Null and empty both count as missing. For example, "" yields a new random UUID string,
		// while an existing ID is passed through unchanged.
		if((Exp.getExternalId() ==null) || (Exp.getExternalId().isEmpty())){
			exp_detail.setExternalId(UUID.randomUUID().toString());
		} else {
			exp_detail.setExternalId(Exp.getExternalId());
		}


		if((Exp.getAccount() !=null) || (Exp.getAccount() !="")){
			exp_detail.setAccount(Exp.getAccount());
		}
		if((Exp.getAccountId() !=null) || (Exp.getAccountId() !="")){
			exp_detail.setAccountId(Exp.getAccountId());
		}
		if((Exp.getCurrency() !=null) || (Exp.getCurrency() !="")){
			exp_detail.setCurrencyIsoCode(Exp.getCurrency());
		}
		if(Exp.getDescription() !=null){
			exp_detail.setDescription(Exp.getDescription());
		}
		if(Exp.getDistance() !=null){
			// Text that is not a number makes parseDouble throw NumberFormatException, and the
			// exception leaves this method.
			exp_detail.setDistance(Double.parseDouble(Exp.getDistance()));
		}
		if(Exp.getError() !=null){
			exp_detail.setError(Exp.getError());
		}
		if(Exp.getAmount() !=null){
			exp_detail.setExpenseAmount(Double.parseDouble(Exp.getAmount()));
		}
		if(Exp.getNumber() !=null){
			exp_detail.setExpenseNumber(Exp.getNumber());
		}

		if(Exp.getDate() !=null){

			String ExpDate = Exp.getDate().toString();
			if(ExpDate !=null){
				Log.v("psa","date string"+ExpDate);
				//create SimpleDateFormat object with source string date format
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

				// Parsing in GMT pins a day string to midnight UTC of that day, so the same text
				// gives the same Date whatever the device's time zone is.
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				//parse the string into Date object
				Date parsed = null;
				try {
					parsed = df.parse(ExpDate);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Log.v("psa","date"+parsed);

				// The calendar uses the device's default zone and takes only the instant from the
				// parsed date.
				GregorianCalendar calender = new GregorianCalendar();

				calender.setTime(parsed);
				Log.v("psa","calendar"+calender);
				exp_detail.setExpenseDate(calender);
			}		}
		if((Exp.getId() !=null) || (Exp.getId() !="")){
			exp_detail.setExpenseId(Exp.getId());
		}
		// These three fields are copied without checks, so null values pass through as null.
		exp_detail.setExpenseReport(Exp.getExprepId());
		exp_detail.setExpenseType(Exp.getType());
		exp_detail.setExpRepName(Exp.getExprepName());
		if((Exp.getRepStatus() !=null) || (Exp.getRepStatus() !="")){
			exp_detail.setExpStatus(Exp.getRepStatus());
		}
		if((Exp.getProjectId() !=null) || (Exp.getProjectId() !="")){
			exp_detail.setProjectId(Exp.getProjectId());
		}
		if((Exp.getRateunit() !=null) || (Exp.getRateunit() !="")){
			exp_detail.setRateUnit(Exp.getRateunit());

		}
		if((Exp.getNotes() !=null) || (Exp.getNotes() !="")){
			exp_detail.setNotes(Exp.getNotes());
		}

		exp_detail.setIsBillable(Boolean.valueOf(Exp.getIsBillable()));
		exp_detail.setIsPhotoAttached(Boolean.valueOf(Exp.getIsPhoto()));
		return exp_detail;
	}
}
