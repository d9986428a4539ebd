/*
 * Holds one agenda contact's phone number, mail address and chat address, read from a database
 * cursor row and exposed through AgendaContact; only the chat address can be changed afterwards.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.gateway.AgendaContact;

public class AndroidAgendaContact implements AgendaContact {

	private String phoneNumber;
	private String email;
	private String jid;
	
	/**
	 * The cursor must already sit on a row; values are read once here, so later cursor moves don't
	 * change this object.
	 */
	public AndroidAgendaContact(Cursor cursor)
	{
		phoneNumber = cursor.getString(cursor.getColumnIndex(Database.COLUMN_PHONE_NUMBER));
		email = cursor.getString(cursor.getColumnIndex(Database.COLUMN_MAIL_ADDRESS));
		jid = cursor.getString(cursor.getColumnIndex(Database.COLUMN_JID));
	}
	
	@Override
	public String getPhoneNumber() {
		return phoneNumber;
	}

	@Override
	public String getEMail() {
		return email;
	}

	@Override
    public String getChatAddress() {
        return jid;
    }

    @Override
    public void setChatAddress(String chatAddress) {
        jid = chatAddress;
    }
}
