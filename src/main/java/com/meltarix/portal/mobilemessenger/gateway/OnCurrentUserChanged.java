/*
 * Callback that receives the JID of the current user.
 */
package com.meltarix.portal.mobilemessenger.gateway;

public interface OnCurrentUserChanged {

    public void onCurrentUserChanged(String jid);
}
