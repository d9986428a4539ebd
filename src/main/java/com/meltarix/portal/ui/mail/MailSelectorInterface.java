package com.meltarix.portal.ui.mail;

/**
 * The selection of mails in a mail list, by provider mail id.
 */
public interface MailSelectorInterface {

    long[] getSelectedIds();

    int getSelectedCount();

    void setAllSelected(boolean selected);

    boolean setSelected(long id, boolean selected);

    boolean isSelected(long id);

    boolean allSelected();

    boolean noneSelected();

    /**
     * Whether the selection contains an unread mail.
     */
    boolean selectionUnread();

    void deleteSelected();
}
