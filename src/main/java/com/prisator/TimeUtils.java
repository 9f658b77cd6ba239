package com.prisator;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtils {
    /** Parses time duration to seconds. Input is 0D:hh:mm:ss */
    public static Integer parseDuration(String s){
      // The field count decides the meaning: 4 = d:h:m:s, 3 = h:m:s, 2 = h:m, 1 = minutes.
      // "1:02:03:04" gives 86400+7200+180+4 = 93784, "90" gives 5400, and any other count gives 0.
      String[] tokens = s.split(":");
      Integer days = new Integer(0);
      Integer hours = new Integer(0);
      Integer minutes = new Integer(0);
      Integer seconds = new Integer(0);
      if (tokens.length == 4) {
        days = Integer.parseInt(tokens[0]);
        hours = Integer.parseInt(tokens[1]);
        minutes = Integer.parseInt(tokens[2]);
        seconds = Integer.parseInt(tokens[3]);
      }
      if (tokens.length == 3) {
        hours = Integer.parseInt(tokens[0]);
        minutes = Integer.parseInt(tokens[1]);
        seconds = Integer.parseInt(tokens[2]);
      }
      if (tokens.length == 2) {
        hours = Integer.parseInt(tokens[0]);
        minutes = Integer.parseInt(tokens[1]);
      }
      if (tokens.length == 1) {
            minutes = Integer.parseInt(tokens[0]);
      }
      Integer totalSeconds = days*24*60*60 + hours*60*60 + minutes*60 + seconds;
      return new Integer(totalSeconds);
    }

    /**  Return the unix time at the start of today (UTC) */
    public static Integer todayStart() {
        // Integer division by 86400 drops the seconds since midnight UTC, so 1000000 becomes
        // 950400.
        Integer now = (int)(System.currentTimeMillis()/1000);
        Integer secondsPerDay=new Integer(86400);
        return Integer.valueOf(now/secondsPerDay)*secondsPerDay;
    }

    /** Returns the start of today but in the local timezone */
    public static Integer todayStartLocal() {
        Integer now = (int)(System.currentTimeMillis()/1000);
        Integer secondsPerDay=new Integer(86400);
        Integer todaysStartUTC = Integer.valueOf(now/secondsPerDay)*secondsPerDay;
        // The offset includes daylight saving at this instant. For UTC+2 (7200) the result is 7200
        // seconds before UTC midnight. This is local midnight of the current UTC date, which may
        // differ from the local date.
        Integer localOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000;
        return todaysStartUTC - localOffset;
    }

    /** Get current hour */
    public static Integer currentHour() {
        // The hour is computed in UTC, not local time.
        Integer now = (int)(Calendar.getInstance().getTimeInMillis()/1000);
        Integer secondsPerDay=new Integer(86400);
        Integer todayStartSeconds = Integer.valueOf(now/secondsPerDay)*secondsPerDay;
        return Integer.valueOf(now-todayStartSeconds)/3600;
    }

    /** Converts a time of day from seconds to hh:mm */
    public static String formatTime(Integer i) {
        String x = "none";
        // Negative values give "none". Single-digit fields are zero-padded.
        if (i>-1) {
            Integer hrs = i/(60*60);
            Integer mins = (i - hrs*60*60)/60;
            String hrsStr = hrs.toString();
            String minsStr = mins.toString();
            if (hrsStr.length() == 1)
                hrsStr = "0"+hrsStr;
            if (minsStr.length() == 1)
                minsStr = "0"+minsStr;
            x = hrsStr+":"+minsStr;
        }
        return x;
    }

    /** Parses a date time string into the appropriate unix time value */
    public static int parseDateTime(String dateTime) throws Exception {
      String datePart="";
      Integer returnValue = null;
      String timePart="";
      try {
          if (dateTime.length() == 0 || StringUtils.isBlank(dateTime))
              throw new IllegalArgumentException("Empty date time string");
          else {
              dateTime = StringUtils.trim(dateTime);
              // Input containing '/' carries a date. Without one, the whole string is a time of
              // day added to today's UTC midnight.
              if (dateTime.indexOf('/') > -1) {
                  /** date/time entry */
                  Integer colonIndex = dateTime.indexOf(":");
                  datePart = dateTime;
                  // The first colon separates date from time, so "25/12/24:10:30:00" gives date
                  // "25/12/24" and time "10:30:00".
                  if (colonIndex > -1) {
                      datePart = dateTime.substring(0,colonIndex);
                      if (dateTime.length()>colonIndex)
                          timePart = dateTime.substring(colonIndex+1);
                  }
                  /** parse the date part into unixtime */
                  returnValue = parseDate(datePart);
              }
              else {
                  /** there is no date part */
                  /** Assume this is the time of day */
                  returnValue = Integer.valueOf((int)(System.currentTimeMillis()/1000))/86400*86400;
                  timePart = dateTime;
              }
              /** Parse any time of day part */
              if (timePart.length() > 0 && (!StringUtils.isBlank(timePart)))
                  returnValue += parseTimeOfDay(timePart);
          }
      }
      catch(Exception e) {
        // Any parse failure becomes a generic Exception carrying the input and the expected
        // format. The cause is not kept.
        throw new Exception("Invalid Time String format given:"+dateTime+" . Valid format is:[dd/mm/[yy]yy][:hh:mm:ss]");
      }
      return (returnValue);
    }

    /** Takes the date as dd/mm/yyyy and returns the value of the unix time in seconds for 00:00:00 on that date */
    public static int parseDate(String datestr) {
        String vals[];
        Integer d,m,y;
        Integer returnValue=null;
        Boolean status = true;
        try {
          vals = StringUtils.split(datestr,"/",-1);
          d = Integer.parseInt(vals[0]);
          // GregorianCalendar months are zero-based, so "12" becomes 11.
          m = Integer.parseInt(vals[1])-1;
          // Years below 100 take the current century, so "24" becomes 2024 while the clock is in
          // the 2000s.
          y = Integer.parseInt(vals[2]);
          /** If the year is 2 digits or less, then add the current
           *century to change to 4 digits
           */
          if (y.compareTo(100)<0)
              y+=currentCentury()*100;

          // This is midnight in the default time zone. The calendar is lenient, so 31/02 rolls
          // into March.
          Date dt = (new GregorianCalendar(y,m,d,0,0,0)).getTime();
          returnValue = (int)(dt.getTime()/1000);
        }
        catch(Exception e) {
            status = false;
            throw new IllegalArgumentException("Invalid date string: "+datestr, e);
        }
        return returnValue;
    }

    /** Returns the time of day in seconds. hh:mm:ss */
    public static Integer parseTimeOfDay(String s) {
        Integer returnValue = 0;
        // Three fields hh:mm:ss are expected, so "10:30:15" gives 37815.
        String vals[] = StringUtils.split(s,":",-1);
        returnValue=Integer.parseInt(vals[0])*3600+
        Integer.parseInt(vals[1])*60+
        Integer.parseInt(vals[2]);
        return returnValue;
    }

    /** Returns the current century the year is in based on the system  clock */
    public static int currentCentury() {
        java.util.GregorianCalendar cal=new java.util.GregorianCalendar();
        // For example, 2024 gives 20.
        return Integer.valueOf(cal.get(Calendar.YEAR)/100);
    }
}
