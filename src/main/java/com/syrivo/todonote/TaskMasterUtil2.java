/*
 * Reads contact details through the ContactsContract provider on behalf of TaskMasterUtil, which
 * calls it on ECLAIR and later. Each lookup queries by contact id, walks the cursor and closes it.
 * The phone, email and address getters follow TaskMasterUtil's convention that a value marked with
 * TASK_ACTION_VAL_SOURCE is a contact id, while any other value is returned as is in a one-element
 * array. The quick-contact helpers build a contact URI, by lookup key or by row id, and open the
 * system quick-contact card anchored on a view.
 */
package com.syrivo.todonote;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.QuickContact;
import android.view.View;

import java.util.ArrayList;

/* Utility Class */
public class TaskMasterUtil2 {

	/**
	 * Must equal TaskMasterUtil.TASK_ACTION_VAL_SOURCE, since callers there pass otherData
	 * compared against that copy.
	 */
	public static final String TASK_ACTION_VAL_SOURCE = "<C0N>";
 
    /**
     * Each returned entry is a type label, a colon and the number; mobile, home and work use the
     * app's own strings, and any other type, custom ones included, uses the platform label built
     * from the type and the row's LABEL column.
     */
    public static String[] getContactPhones(Context context, String contactID, String otherData) {
    	
    	String phoneNum[] = null;
    	
    	if (otherData!=null && otherData.equals(TASK_ACTION_VAL_SOURCE)){
	    	ArrayList<String> phoneList = new ArrayList<String>();
	    	
    		ContentResolver cr =  context.getContentResolver();        
 
    		Cursor pCur = cr.query(CommonDataKinds.Phone.CONTENT_URI, 
    				null, 
    				CommonDataKinds.Phone.CONTACT_ID +" = ? ", 
    				new String[]{contactID}, null);
    		
    		while (pCur.moveToNext()) {
    			String phoneNumberAndHeader = "";
    			phoneNum = new String[1];
    			phoneNum[0] = pCur.getString(pCur.getColumnIndexOrThrow(
    					CommonDataKinds.Phone.NUMBER));
    			int type = pCur.getInt(
    					pCur.getColumnIndexOrThrow(CommonDataKinds.Phone.TYPE));
    			String customLabel = pCur.getString(
    					pCur.getColumnIndexOrThrow(CommonDataKinds.Phone.LABEL));
    			// A mobile row, for instance, becomes the mobile string, ":" and the number, so
    			// entries are never bare numbers.
    			if (type == CommonDataKinds.Phone.TYPE_MOBILE){
    				phoneNumberAndHeader = context.getString(R.string.mobile) + ":" + phoneNum [0];
    			} else
    			if (type == CommonDataKinds.Phone.TYPE_HOME){
    				phoneNumberAndHeader = context.getString(R.string.home) + ":" + phoneNum [0];
    			} else
        		if (type == CommonDataKinds.Phone.TYPE_WORK){
        			phoneNumberAndHeader = context.getString(R.string.work) + ":" + phoneNum [0];
    			} else {
        			phoneNumberAndHeader = CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, customLabel) + 
    					":" + phoneNum [0];    				
    			}
    			phoneList.add(phoneNumberAndHeader);
    		}
    		pCur.close();
    		
    		phoneNum = phoneList.toArray(new String[phoneList.size()]);
    	} else {
    		phoneNum = new String[1];
    		phoneNum [0] = contactID;
    	}
        return phoneNum;
    }
 
    /**
     * Returns every email address (DATA1 of the email rows) of the contact in cursor order, or a
     * zero-length array when it has none.
     */
    public static String[] getContactEmails(Context context, String contactID, String otherData) {
    	
    	String email[] = null;
    	
    	if (otherData!=null && otherData.equals(TASK_ACTION_VAL_SOURCE)){
	    	ArrayList<String> emailList = new ArrayList<String>();
	    	
    		ContentResolver cr =  context.getContentResolver();        
 
    		Cursor emailCur = cr.query(CommonDataKinds.Email.CONTENT_URI, 
    				null, 
    				CommonDataKinds.Email.CONTACT_ID +" = ? ", 
    				new String[]{contactID}, null);
    		
    		while (emailCur.moveToNext()) {
    			String emailId = emailCur.getString(emailCur.getColumnIndexOrThrow(
    					CommonDataKinds.Email.DATA1));
    			emailList.add(emailId);
    		}
    		emailCur.close();
    		
    		email = emailList.toArray(new String[emailList.size()]);
    	} else {
    		email = new String[1];
    		email [0] = contactID;
    	}
        return email;
    }

    
    /**
     * DATA1 of a postal row is its formatted address text; no sort order is passed, so the list
     * follows the provider's order for this query.
     */
    public static String[] getContactAddresses(Context context, String contactID, String otherData) {
    	
    	String address[] = null;
    	
    	if (otherData!=null && otherData.equals(TASK_ACTION_VAL_SOURCE)){
	    	ArrayList<String> addressList = new ArrayList<String>();
	    	
    		ContentResolver cr =  context.getContentResolver();        
 
    		Cursor addrCur = cr.query(CommonDataKinds.StructuredPostal.CONTENT_URI, 
    				null, 
    				CommonDataKinds.StructuredPostal.CONTACT_ID +" = ? ", 
    				new String[]{contactID}, null);
    		
    		while (addrCur.moveToNext()) {
    			address = new String[1];
    			address[0] = addrCur.getString(addrCur.getColumnIndexOrThrow(
    					CommonDataKinds.StructuredPostal.DATA1));
    			addressList.add(address [0]);
    		}
    		addrCur.close();
    		
    		address = addressList.toArray(new String[addressList.size()]);
    	} else {
    		address = new String[1];
    		address [0] = contactID;
    	}
        
        return address;
    }   
    
    /**
     * The id of the contact's postal row at position which, in the order getContactAddresses lists
     * them; null when there is no such row.
     */
    public static String getContactAddressID(Context context, String contactID, int which) {
    	
    	String addressId = null;
    	
    	ContentResolver cr =  context.getContentResolver();        

    	Cursor addrCur = cr.query(CommonDataKinds.StructuredPostal.CONTENT_URI, 
    			null, 
    			CommonDataKinds.StructuredPostal.CONTACT_ID +" = ? ", 
    			new String[]{contactID}, null);
    		
    	// moveToPosition returns false for a negative which or one at or past the row count,
    	// leaving addressId null.
    	if (addrCur.moveToPosition(which)) {
    		addressId = addrCur.getString(addrCur.getColumnIndexOrThrow(
					CommonDataKinds.StructuredPostal._ID));
    	}
    	addrCur.close();
        
        return addressId;
    }    
    
    /**
     * Empty string when no contact has this id.
     */
    public static String getContactName(Context context, String id){
    	
		String name = "";
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(Contacts.CONTENT_URI,
                null, Contacts._ID +" = ?", 
                new String[]{id}, null);
        while (cur.moveToNext()) {
             name = cur.getString(
                        cur.getColumnIndex(Contacts.DISPLAY_NAME));
        }
        cur.close();
        
        return name;     	
    	
    }

    /**
     * Same query as getContactName but reads LOOKUP_KEY, which keeps identifying the contact if
     * its row id changes; empty string when the id is unknown.
     */
    public static String getContactLookupKey(Context context, String id){
    	
		String lookupKey = "";
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(Contacts.CONTENT_URI,
                null, Contacts._ID +" = ?", 
                new String[]{id}, null);
        while (cur.moveToNext()) {
             lookupKey = cur.getString(
                        cur.getColumnIndex(Contacts.LOOKUP_KEY));
        }
        cur.close();
        
        return lookupKey;     	
    	
    }
    
    public static Uri getContactURI() {
    	return Contacts.CONTENT_URI;
    }
    
    public static void showQuickContact(final Context context, final View v, String id) {
        
    	    	
    	String lookupKey = getContactLookupKey(context, id);
    	// The contacts provider resolves the lookup URI when the card opens; an unknown id still
    	// builds a URI, from an empty lookup key.
    	Uri myPerson = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
        QuickContact.showQuickContact(context, v, myPerson, QuickContact.MODE_LARGE, null);
    	
    }

    public static void showQuickContactById(final Context context, final View v, String id) {
        
    	// id must parse as a long or NumberFormatException is thrown; on ECLAIR and later
    	// TaskMasterUtil.getContactURI returns Contacts.CONTENT_URI, so this is the contact's row
    	// URI.
    	Uri myPerson = ContentUris.withAppendedId(TaskMasterUtil.getContactURI(), Long.parseLong(id));
        QuickContact.showQuickContact(context, v, myPerson, QuickContact.MODE_LARGE, null);

    	
    }

}
