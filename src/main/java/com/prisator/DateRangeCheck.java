/*
 * Decides, entirely in the constructor, whether a start date-time shifted by a given amount stands
 * in a given relation to an end date-time, and leaves the answer in result. parseDateTime reads
 * each value by the positions of markers in its format string, and both calls share one
 * current-time calendar for any part the format leaves out. The amount is added to the start in
 * seconds, minutes, hours or days, and the two calendars are then compared under EQ, GE, GT, LE or
 * LT.
 */
package com.prisator;

import java.util.Calendar;

public class DateRangeCheck {

	String startDateFormat  = null;
	String endDateFormat    = null;
	String startTimeFormat = null;
	String endTimeFormat   = null;
	String startDateValue  = null;
	String endDateValue    = null;
	String startTimeValue = null;
	String endTimeValue   = null;	
	Calendar startCalendar  = null;
	Calendar endCalendar    = null;
	String operator        = null;	
	String amountText      = null;
	Integer amount         = 0;
	String unit            = null;
	
	public Boolean result  = true;
	
	/**
	/*  checks to see the starting date plus amount is operator (EQ, GT, LT, etc.) to ending date
	/* 1 day 1 hour etc...  formats are  YYYY - year   MM - month  DD - day
     * hh - hour  mm - min ss - sec
		 *
		 */
		public DateRangeCheck(String startDateFormat, String endDateFormat,
				           String startTimeFormat, String endTimeFormat,
				           String startDateValue, String endDateValue,
				           String startTimeValue, String endTimeValue,
				           String operator, String amountText, String unit)
		{
			this.startDateFormat  = startDateFormat;
			this.endDateFormat    = endDateFormat;
			this.startTimeFormat = startTimeFormat;
			this.endTimeFormat   = endTimeFormat;
			this.startDateValue  = startDateValue;
			this.endDateValue    = endDateValue;
			this.startTimeValue = startTimeValue;
			this.endTimeValue   = endTimeValue;	
			
			this.operator        = operator;
			this.amountText      = amountText;
			// If the amount is not numeric, parseInt throws NumberFormatException and the object
			// is never built.
			this.amount          = Integer.parseInt(amountText);
			this.unit            = unit;
			
			
			// One snapshot of the current time supplies the defaults for both dates, so any part
			// left out of both formats is the same on both sides.
			Calendar calendar = Calendar.getInstance();
			
			startCalendar = parseDateTime(calendar, startDateFormat, startDateValue, startTimeFormat, startTimeValue);
			endCalendar   = parseDateTime(calendar, endDateFormat, endDateValue, endTimeFormat, endTimeValue);
			
	        // Unit names are matched ignoring case; an unknown unit adds nothing, so the start is
	        // compared without any shift.
	        if ( unit.compareToIgnoreCase("Sec") == 0 ){
	        	startCalendar.add(Calendar.SECOND, amount);	
	        }
	        if ( unit.compareToIgnoreCase("Min") == 0 ){
	        	startCalendar.add(Calendar.MINUTE, amount);	
	        }
	        if ( unit.compareToIgnoreCase("Hour") == 0 ){
	        	startCalendar.add(Calendar.HOUR, amount);	
	        }
	        if ( unit.compareToIgnoreCase("Day") == 0 ){
	        	startCalendar.add(Calendar.DAY_OF_YEAR, amount);	
	        }
	           
	        // Example: 10:00 plus 30 Min gives 10:30; against an end of 10:45 the result of
	        // compare is negative, so LT and LE give true while GE, GT and EQ give false.
	        int compare = startCalendar.compareTo(endCalendar);
	        // An operator that matches none of these changes nothing, so result keeps its starting
	        // value of true.
	        if ( operator.compareToIgnoreCase("EQ") == 0 ){
	        	if ( compare == 0 )
	        		result = true;
	        	else
	        		result = false;
	        }
       	
	        if ( operator.compareToIgnoreCase("GE") == 0 ){
	        	if ( compare >= 0 )
	        		result = true;
	        	else
	        		result = false;
	        }
	        if ( operator.compareToIgnoreCase("GT") == 0 ){
	        	if ( compare > 0 )
	        		result = true;
	        	else
	        		result = false;
	        }      	
	        if ( operator.compareToIgnoreCase("LE") == 0 ){
	        	if ( compare <= 0 )
	        		result = true;
	        	else
	        		result = false;
	        }
	        if ( operator.compareToIgnoreCase("LT") == 0 ){
	        	if ( compare < 0 )
	        		result = true;
	        	else
	        		result = false;
	        }         
		}
		
		public Calendar parseDateTime(Calendar calendar, String dateFormat, String dateValue, 
				String timeFormat, String timeValue ){
	    Calendar date = Calendar.getInstance();	
		// Each marker's index in the format tells where its digits sit in the value: with
		// DD/MM/YYYY the day comes from characters 0-1, the month from 3-4 and the year from 6-9.
		Integer xYear = dateFormat.indexOf("YYYY");
    	Integer xYearT = dateFormat.indexOf("yy");  
		Integer xMonth = dateFormat.indexOf("MM");
		Integer xMonthC = dateFormat.indexOf("mon");
		Integer xDay = dateFormat.indexOf("DD");
		
		// Time markers are lowercase and are looked up in the time format, so mm means minutes
		// there while MM means month in the date format.
		Integer xHTime= timeFormat.indexOf("hh");
		Integer xMinTime= timeFormat.indexOf("mm");
		Integer xSecTime= timeFormat.indexOf("ss");

		
		// Any part missing from the format keeps its value from the passed calendar; Month is
		// shifted here to count from 1, like the parsed digits.
		Integer Year  = calendar.get(Calendar.YEAR );
		Integer Month = calendar.get(Calendar.MONTH) + 1;
		Integer Day   = calendar.get(Calendar.DATE);
		Integer Hour = calendar.get(Calendar.HOUR_OF_DAY);
		Integer Min   = calendar.get(Calendar.MINUTE);
		Integer Sec   = calendar.get(Calendar.SECOND);
		
		if ( xYear >= 0 ){
			Year = Integer.parseInt(dateValue.substring(xYear, xYear + 4));
		}
		if ( xYearT >= 0 ){
			// two-digit year
			Integer y = Integer.parseInt(dateValue.substring(xYearT, xYearT + 2));
			// A two-digit year n always becomes 2000 + n and never falls in the 1900s.
			Year = 2000 + y;
		}
		
		if ( xMonth >= 0 ){
			Month = Integer.parseInt(dateValue.substring(xMonth, xMonth + 2 ));
		}			
		if ( xMonthC >= 0 ){
			// The three letters are compared ignoring case; text that is not a month name leaves
			// the default month in place.
			String mm = dateValue.substring(xMonthC, xMonthC + 3);
			if ( mm.compareToIgnoreCase("Jan") == 0) Month = 1;
			
			if ( mm.compareToIgnoreCase("Feb") == 0) Month = 2;
			if ( mm.compareToIgnoreCase("Mar") == 0) Month = 3;
			if ( mm.compareToIgnoreCase("Apr") == 0) Month = 4;

			if ( mm.compareToIgnoreCase("May") == 0) Month = 5;
			if ( mm.compareToIgnoreCase("Jun") == 0) Month = 6;
			if ( mm.compareToIgnoreCase("Jul") == 0) Month = 7;
			if ( mm.compareToIgnoreCase("Aug") == 0) Month = 8;

			if ( mm.compareToIgnoreCase("Sep") == 0) Month = 9;
			if ( mm.compareToIgnoreCase("Oct") == 0) Month = 10;
			if ( mm.compareToIgnoreCase("Nov") == 0) Month = 11;
			if ( mm.compareToIgnoreCase("Dec") == 0) Month = 12;			
		}
		
		if ( xDay >= 0){
			Day = Integer.parseInt(dateValue.substring(xDay, xDay + 2));
		}
		
		if ( xHTime>= 0){
			Hour = Integer.parseInt(timeValue.substring(xHTime, xHTime + 2));
		}	
		if ( xMinTime>= 0){
			Min = Integer.parseInt(timeValue.substring(xMinTime, xMinTime + 2));
		}	
		if ( xSecTime>= 0){
			Sec = Integer.parseInt(timeValue.substring(xSecTime, xSecTime + 2));
		}	
		
		// Years before 1970 are rejected with an ApplicationException before the calendar is set.
		if ( Year < 1970 )
		{
			throw( new ApplicationException("Year:" + Year.toString() + " bellow low limit:1970"));
		}
		
		// Calendar months count from zero, hence Month - 1.
		date.set(Year, Month - 1, Day, Hour, Min, Sec );
		// Milliseconds must be cleared because getInstance carries the current millisecond, which
		// can differ between the two calendars and would make EQ fail for equal times.
		date.set(Calendar.MILLISECOND, 0);
		
		return date;
	}
}
