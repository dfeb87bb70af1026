/*
 * Abstract cursor adapter holding helpers that conversation adapters share: building contact and
 * MMS part URIs, reading an MMS text part into a string, and turning a message timestamp into a
 * short label. convertEpochDate uses pad and getMonthName to give a clock time for today, a month
 * and day for earlier days this year, and a numeric date otherwise. Subclasses provide getView.
 */
package com.raltedor.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import com.raltedor.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;

public abstract class BaseConversationAdapter extends SimpleCursorAdapter {
	private final String DEBUG_TAG = getClass().getSimpleName();

	protected Context mContext; 
	protected LayoutInflater mLayoutInflater;
	protected Drawable mDefaultPicDrawable;
	protected ContentResolver mContentResolver;
	
	protected Cursor mCursor;

	public BaseConversationAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		mLayoutInflater = LayoutInflater.from(context);
		mDefaultPicDrawable = mContext.getResources().getDrawable(R.drawable.ic_contact_picture);
	}

	
    /**
     * Left-pads 0 to 9 with a zero, so 7 gives "07"; values of 10 and up, and negatives, stay as
     * they are.
     */
    private String pad(int c) {
        String n = String.valueOf(c);
        if (c >= 0 && c < 10) {
        	n = "0" + n;
        }
        return n;
    }
    
    /**
     * Maps a zero-based Calendar month constant to its string resource; any other value gives the
     * invalid_month string.
     */
    private String getMonthName(int month) {
    	String monthName;
    	
    	switch(month) {
    		case Calendar.JANUARY:
    			monthName = mContext.getString(R.string.january);
    			break;
    			
    		case Calendar.FEBRUARY:
    			monthName = mContext.getString(R.string.february);
    			break;
    			
    		case Calendar.MARCH:
    			monthName = mContext.getString(R.string.march);
    			break;
    			
    		case Calendar.APRIL:
    			monthName = mContext.getString(R.string.april);
    			break;
    			
    		case Calendar.MAY:
    			monthName = mContext.getString(R.string.may);
    			break;
    			
    		case Calendar.JUNE:
    			monthName = mContext.getString(R.string.june);
    			break;
    			
    		case Calendar.JULY:
    			monthName = mContext.getString(R.string.july);
    			break;
    			
    		case Calendar.AUGUST:
    			monthName = mContext.getString(R.string.august);
    			break;
    			
    		case Calendar.SEPTEMBER:
    			monthName = mContext.getString(R.string.september);
    			break;
    			
    		case Calendar.OCTOBER:
    			monthName = mContext.getString(R.string.october);
    			break;
    			
    		case Calendar.NOVEMBER:
    			monthName = mContext.getString(R.string.november);
    			break;
    			
    		case Calendar.DECEMBER:
    			monthName = mContext.getString(R.string.december);
    			break;
    			
    		default:
    			monthName = mContext.getString(R.string.invalid_month);
    			break;
    	}
    			
    	return monthName;
    }

    
    protected Uri getContactUri(int personId){
    	return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
    }
    
    
	protected Uri getMMSImageUri(String mmsId) {
	    return Uri.parse("content://mms/part/" + mmsId);
	}
	
	
	/**
	 * Takes the last path segment of the given URI and appends it to the external image thumbnails
	 * URI, so an input ending in /31 gives that thumbnails URI plus /31.
	 */
	protected Uri getMMSVideoUri(Uri videoUri) {
	    String val = videoUri.getLastPathSegment() ;
	    Uri uri = Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI , val) ;
	    return uri;
	}
	
	
	/**
	 * Reads the part as UTF-8 line by line and joins the lines without separators, so line breaks
	 * are dropped. On an IOException it returns the text read so far, or an empty string if
	 * nothing was read.
	 */
	protected String getMmsText(String id) {
	    Uri partURI = Uri.parse("content://mms/part/" + id);
	    InputStream is = null;
	    StringBuilder sb = new StringBuilder();

	    try {
	        is = mContentResolver.openInputStream(partURI);
	        
	        if (is != null) {
	            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
	            BufferedReader reader = new BufferedReader(isr);
	            String temp = reader.readLine();
	            while (temp != null) {
	                sb.append(temp);
	                temp = reader.readLine();
	            }            
	        }
	    } catch (IOException e) {
	        Log.d(DEBUG_TAG, "IOException" + e.toString());
	    } finally {
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {
            		Log.d(DEBUG_TAG, "IOException" + e.toString());
	            }
	        }
	    }
	    
	    return sb.toString();
	}
	
	protected String convertEpochDate(String epochDate) {
		//Pad the epoch date with zeros up to millisecond length.
        while(epochDate.length() < 13) {
            epochDate = epochDate  + "0";
        }
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(Long.parseLong(epochDate)));
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        
        // Converts the 24-hour value to 12-hour form: 0 becomes 12 am, 1 to 11 stay am, 12 is pm,
        // and 13 to 23 lose 12, so 15 gives 3 pm.
        String ampm = "";
        if (hour == 0) {
            hour = 12;
        	ampm = "am";
        } else if (hour > 0 && hour < 12 ) {
            ampm = "am";
        } else if (hour == 12) {
            ampm = "pm";
        } else if (hour > 12) {
            hour = hour - 12;
        	ampm = "pm";
        }
        
    	long epochSeconds = Long.parseLong(epochDate) / 1000;
    	long systemSeconds = System.currentTimeMillis() / 1000;
    	long deltaSeconds = Math.abs(systemSeconds - epochSeconds);
    	
    	int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    	int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
    	int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// Calendar months are zero-based, hence the + 1. Only the day is padded, so month index 2
		// and day 5 give "3/05/" followed by the year.
		String sms_date = (month + 1) + "/" + pad(day) + "/" +  year;
    	String current_date = (currentMonth + 1) + "/" + pad(currentDay) + "/" +  currentYear;
    	String date = "";
    	
    	// Comparing the two built strings picks the label. The same calendar day gives a time such
    	// as "3:05 pm", another day this year gives the month string plus the day, and any other
    	// year gives the numeric date.
    	if(sms_date.equals(current_date)) {
    		date = hour + ":" + pad(min) + " " + ampm;
    		
    	} else if(currentYear == year) {
    		date = getMonthName(month) + " " + day;
    		
    	} else {
    		date = sms_date;
    	}
    	
		return date;
	}
	
	public abstract View getView(int position, View convertView, ViewGroup parent); 
}
