package com.esri.arcgis.discovery.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * utility that allows on demand initialization of the date formats that contain the date patterns
 * that will be used to parse strings into dates that can be compared between themselves. if the date
 * formatter is used in a multithreaded context, the date formatter is not thread safe and this can 
 * create problems for both parsing and reading readable dates from dates.
 */
public class ConcurrentDateFormat {
	
	// DateFormat is not thread-safe, so give one to each thread 
    private ThreadLocal<DateFormat> formatHolder = new ThreadLocal<DateFormat>() {

    	private static final String pattern = "";

		@Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat(pattern);
        }
    }; 
    
    public Date parseToDate(String dateString) throws ParseException {
    	return formatHolder.get().parse(dateString);
    }
    
    public long parseToMillis(String dateString) throws ParseException {    	
    	return parseToDate(dateString).getTime();
    }  
    
	public String format(Date date) {
		return formatHolder.get().format(date);
	}
	
	public String format(long time) {
		return formatHolder.get().format(time);
	}
}
