/*
 * Builds the rows of a list that mixes section headers with expense entries, choosing the layout
 * for each position by whether its item is a section. Header rows show a title through
 * holdSectionDivider, while expense rows first copy the item's fields into the single shared
 * Expense held in exp and then let holdExpenses fill the row from that object. Because
 * holdExpenses reads only exp, the copy must always happen before it is called. Row backgrounds
 * are tinted when the position equals pos or when the item's external id is listed in
 * indexOfSelectedItem.
 */
package com.peldeto.psaexpenseoffline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldeto.psaexpenseoffline.wrapper.Expense;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class ExpenseListAdapter extends ArrayAdapter<ListViewHeader>{

   

    Activity activity;
    /**
     * The same list handed to the ArrayAdapter superclass; getView reads items from it by
     * position.
     */
    ArrayList<ListViewHeader> allExpense =null;
    /**
     * The inflater of the activity that built this adapter.
     */
    private LayoutInflater inflater=null;
    Context context;
    Expense exp;
    /**
     * Starts at -1, which matches no list position because positions start at 0, so no row is
     * tinted by this field until it is set to a real position.
     */
    int pos = -1;
    /**
     * Holds the layout of whichever expense row was inflated last, and each expense row overwrites
     * it.
     */
    RelativeLayout relativeLayout;
   
    /**
     * External ids of expense rows to tint; getView compares them against each item ignoring case.
     */
    List<String> indexOfSelectedItem  = new ArrayList<String>();
    
    public ExpenseListAdapter(Activity a, ArrayList<ListViewHeader> expenses) { 
        super(a,0,expenses);
        activity = a;
        allExpense=expenses;
        // One Expense object is created here and reused for every expense row, so its fields
        // always reflect the row most recently drawn.
        exp = new Expense();
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The application context is kept rather than the activity itself, while the activity is
        // still used for resources and the inflater.
        context = activity.getApplicationContext();
    }

   
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	
    	// Each call inflates a new view instead of reusing convertView, so the holder set as the
    	// tag is built fresh for every row.
    	ListViewHeader item = allExpense.get(position);
    	Log.v("PSA", item.toString());
    	View view;
        if(item.isSection()) {
            ListViewSectionHeader si = (ListViewSectionHeader)item;
         	
            ExpenseListSection expSection;
             view = inflater.inflate(R.layout.list_item_section, null);
        	
             // Header rows clear both click listeners and turn off long clicks so they do not
             // respond like expense rows.
             view.setOnClickListener(null);
             view.setOnLongClickListener(null);
             view.setLongClickable(false);
             
            expSection = new ExpenseListSection();
            // the first two characters of the dimension string are used as the text size
         	String title = activity.getResources().getString(R.dimen.TabTextSize);
         	// Only the first two characters are parsed, so the resource text must start with two
         	// digits; for example "18.0sp" yields 18, and anything else makes parseInt throw
         	// NumberFormatException.
         	String titleSize = title.substring(0, 2);
         	int textSize = Integer.parseInt(titleSize);
         
         	expSection.title_text = (TextView)view.findViewById(R.id.list_item_section_text);       
         	expSection.title_text.setTextSize(textSize);
         	view.setTag(expSection);
         	holdSectionDivider(expSection,si.getTitle());
        }
        else {
            NewExpenseItem ei = (NewExpenseItem)item;
           
            // These fields must all be copied before holdExpenses runs, since that method reads
            // only from exp and would otherwise show the previous row's values.
            exp.setNumber(ei.number);       
            exp.setDate(ei.date);
            exp.setId(ei.id);
            exp.setAmount(ei.amount);
            exp.setCurrency(ei.currency);
            exp.setType(ei.type);
            exp.setDescription(ei.description);
            exp.setIsPhoto(ei.isPhoto);
            exp.setStatus(ei.status);
            
            
            ExpenseListItemHolder elih;
        
        	view = inflater.inflate(R.layout.expenseitem, null);
        	elih = new ExpenseListItemHolder();
        	elih.dateEV= (TextView)view.findViewById(R.id.expense_date);
        	elih.descriptionEV=(TextView)view.findViewById(R.id.expense_desc);
        	elih.symbolEV=(TextView)view.findViewById(R.id.expense_currency_symbol);
        	elih.amountEV=(TextView)view.findViewById(R.id.expense_amount);
           elih.TypeIconIV = (ImageView)view.findViewById(R.id.expense_type_img);
        	elih.badge= (ImageView)view.findViewById(R.id.badge_img);
        	elih.decimalEV=(TextView)view.findViewById(R.id.expense_amount_decimal);
        	elih.receipt=(ImageView)view.findViewById(R.id.receipt);
    
            
        	relativeLayout = (RelativeLayout)view.findViewById(R.id.layout);
        	view.setTag(elih);  
    
            holdExpenses(elih);
            // The pos check runs before the loop below, so a listed id still tints the row even
            // when this branch has just set it to white.
            if(pos==position){
               
                relativeLayout.setBackgroundColor(Color.parseColor("#99CCFF"));
            }
                
            else{
               
                relativeLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            

                
            for(String id: indexOfSelectedItem){
            	
            	// equalsIgnoreCase returns false when externaleId is null, so such rows are never
            	// tinted by this list.
            	if(id.equalsIgnoreCase(ei.externaleId)){
                    relativeLayout.setBackgroundColor(Color.parseColor("#99CCFF"));
                }
            }
            
            
                
        }
        
        return view;
    }
    
    
   
	/**
	 * Caches the views of one expense row so holdExpenses can fill them without further lookups;
	 * getView attaches it to the row as its tag.
	 */
	public static class ExpenseListItemHolder {
		public TextView dateEV;
		public TextView descriptionEV;
		public TextView symbolEV;
		public TextView amountEV;
		public TextView decimalEV;
		public ImageView TypeIconIV;
		public ImageView badge;
		public ImageView receipt;

	}
	
	/**
	 * Caches the title view of a section header row and is attached to that row as its tag.
	 */
	public static class ExpenseListSection {
		public TextView title_text;

	}
	/**
	 * Fills an expense row from the shared exp rather than from a parameter, so getView's copy
	 * into exp is its real input.
	 */
	public void holdExpenses(ExpenseListItemHolder elih) { 
	
		Expense exp_info_position = exp;
		String expense_date = exp_info_position.getDate();
		String expense_desc = exp_info_position.getDescription();
		String expense_currency = exp_info_position.getCurrency();
		// Currency.getInstance expects an ISO 4217 code and throws IllegalArgumentException for an
		// unknown one, so the stored currency must be a valid code.
		Currency curr_symb = Currency.getInstance(expense_currency);
		elih.symbolEV.setText(curr_symb.getSymbol());
		Double expense_amount = Double.valueOf(exp_info_position.getAmount());
		
		// Rounds to two decimals before formatting: for example 12.346 becomes 1234.6, rounds to
		// 1235, and divides back to 12.35.
		Double expense_amount_round = (double)Math.round(expense_amount * 100)/100;
		
		// String.format uses the default locale, so the decimal separator may be a point or a
		// comma, which is why both are checked below; for example "12.35" or "12,35".
		String formatted_amount = String.format("%.2f", expense_amount_round);
		
		// split into integer part and decimal part (the separator depends on the locale)
		String formatted_amount_normalscript = null;
        
        if(formatted_amount.contains(".")){
        	// The whole-number part stops before the separator, giving "12" from "12.35".
        	formatted_amount_normalscript = formatted_amount.substring(0,formatted_amount.indexOf("."));
        }else if(formatted_amount.contains(",")){
        	formatted_amount_normalscript = formatted_amount.substring(0,formatted_amount.indexOf(","));
        }
        
        String formatted_amount_superscript = null ;
        if(formatted_amount.contains(".")){
        	// The decimal part keeps its separator, giving ".35" from "12.35", and is shown in its
        	// own view next to the whole number.
        	formatted_amount_superscript = formatted_amount.substring(formatted_amount.indexOf("."));
        }else if(formatted_amount.contains(",")){
        	formatted_amount_superscript = formatted_amount.substring(formatted_amount.indexOf(","));
        }
        
		
		
		
		elih.amountEV.setText(formatted_amount_normalscript);
		elih.decimalEV.setText(formatted_amount_superscript);
		elih.dateEV.setText(expense_date);
		elih.descriptionEV.setEllipsize(TextUtils.TruncateAt.END);
		elih.descriptionEV.setSingleLine(true);
		elih.descriptionEV.setText(expense_desc);
		
        String imgname  = exp_info_position.getType();
        // Type names are matched exactly and case-sensitively; any type not named here gets the
        // same generic icon as "Miscellaneous", and every branch shows the receipt marker when the
        // photo flag equals "true" in any letter case.
        if (imgname.equals("Miscellaneous")) {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        } else if (imgname.equals("Airfare")) {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_airfare);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        } else if (imgname.equals("Car Rental")) {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_carrental);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        }else if (imgname.equals("Auto Mileage")) {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_automileage);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        } else if (imgname.equals("Business Meals")) {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_businessmeals);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        } else if (imgname.equals("Gasoline")) {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_gasoline);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        } else if (imgname.equals("IT Equipment and Services")) {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_itequipmentandservices);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        } else if (imgname.equals("Lodging (Room and Tax)")) {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_lodgingroomandtax);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        } else if (imgname.equals("Office Supplies and Services")) {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_officesuppliesandservices);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        } else if (imgname.equals("Phone")) {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_phone);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        } else if (imgname.equals("Postage and Shipping")) {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_postageandshipping);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        } else if (imgname.equals("Recruiting")) {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_recruiting);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        } else if (imgname.equals("Subway")) {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_subway);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        } else if (imgname.equals("Taxi")) {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_taxi);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        } else {
            elih.TypeIconIV.setImageResource(R.drawable.expenses_);
            if (exp_info_position.getIsPhoto().equalsIgnoreCase("true")) {
                elih.receipt.setImageResource(R.drawable.receipt);
            } else {
                elih.receipt.setImageResource(R.drawable.blank);
            }
        }
		
		// Status values are compared ignoring case, and any status other than these three shows a
		// blank badge.
		if(exp_info_position.getStatus().equalsIgnoreCase("ToSync"))
			elih.badge.setImageResource(R.drawable.sync);
	    else if(exp_info_position.getStatus().equalsIgnoreCase("Error"))
			elih.badge.setImageResource(R.drawable.warning);
		else  if(exp_info_position.getStatus().equalsIgnoreCase("Deleted"))
			elih.badge.setImageResource(R.drawable.deleted);
	    else 
			elih.badge.setImageResource(R.drawable.blank);
		 
		Log.v("Offline expense =========== ", ""+exp_info_position);
		Log.v("Offline expense status=========== ", ""+exp_info_position.getStatus());
				
   		
	}
	/**
	 * Sets the header text on the holder built in getView; the holder's title view must already be
	 * looked up.
	 */
	public void holdSectionDivider(ExpenseListSection expListSection,String textSection) { 
		
		expListSection.title_text.setText(textSection);
   		
	}

}
