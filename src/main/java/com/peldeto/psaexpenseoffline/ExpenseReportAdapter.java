/*
 * Feeds a ListView with expense report rows, each showing a Report's name, project and assignment.
 * getView fills rows only when the adapter was built with whichListView "reports"; otherwise it
 * returns convertView unchanged. holdReports uses a view holder: a new row inflates
 * expensereportitem and is tagged with an ExpenseReportItemHolder, so recycled rows skip the
 * findViewById lookups. The row at index pos gets a light blue background, and every other row
 * gets white.
 */
package com.peldeto.psaexpenseoffline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldeto.psaexpenseoffline.wrapper.Report;

import java.util.ArrayList;

public class ExpenseReportAdapter extends BaseAdapter {

	Activity activity;
    ArrayList<Report> reports;
    private LayoutInflater inflater=null;
    Context context;
    RelativeLayout relativeLayout;
    /**
     * Index of the highlighted row. -1 matches no position, because positions start at 0.
     */
    int pos=-1;
    private String whListView = null;
    
    public ExpenseReportAdapter(Activity a, ArrayList<Report> rep_list,
    		String whichListView) {
        activity = a;
        reports=rep_list;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        whListView = whichListView;
        context=activity.getApplicationContext();
    }

    public int getCount() {
        return reports.size();
    }

    /**
     * Returns the position itself rather than the Report.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
       
        View vi=convertView;
        // Calling equals on the constant keeps a null whListView from throwing; such a list simply
        // gets no filled rows.
        if("reports".equals(whListView)){
        	vi = holdReports(position, convertView);
        }
        return vi;
    }

    public View holdReports(int position, View convertView) {

    	ExpenseReportItemHolder ereport;

        if(convertView==null) {

            convertView = inflater.inflate(R.layout.expensereportitem, null);
            ereport = new ExpenseReportItemHolder();

            ereport.reportName = (TextView)convertView.findViewById(R.id.report_name);                  
            ereport.project = (TextView) convertView.findViewById(R.id.report_project);
            ereport.assignment = (TextView) convertView.findViewById(R.id.report_assignment);
            
            convertView.setTag(ereport);
        }
        else {
        	ereport = (ExpenseReportItemHolder)convertView.getTag();
        }
        
        // The background is set on every bind because a recycled row still carries the colour of
        // the row it last showed.
        RelativeLayout rln = (RelativeLayout) convertView.findViewById(R.id.layout);
        if(pos == position){
            rln.setBackgroundColor(Color.parseColor("#99CCFF"));
        }else{
            rln.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        
        Report exp_report_position = reports.get(position);
        
        ereport.reportName.setText(exp_report_position.getName());
        ereport.project.setText(exp_report_position.getProject()); 
        ereport.assignment.setText(exp_report_position.getAssignment());
        
        return convertView;
    }


	public void onListItemClick(ListView l, View v, int position, long id) {
		 inflater.inflate(R.layout.expensereportitem, null);
	                
		 Log.v("hello", "checkbox");
	    }
	
    /**
     * Caches the three text views of one row so they are looked up only when the row is first
     * inflated.
     */
    public static class ExpenseReportItemHolder {
   	 	public TextView reportName;
        public TextView project;
        public TextView assignment;
   }
    
}
