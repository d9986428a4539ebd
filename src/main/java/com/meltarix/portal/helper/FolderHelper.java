/*
 * Maps folder names and REST folder type strings to integer folder type codes, and uses those
 * codes as indices into parallel tables of sort positions and drawer icons. Folder rows are read
 * through MailProviderClient cursors, and each cursor is closed in a finally block. A folder's
 * order is stored as a sorting path string in which each char holds the position at one depth
 * level. New paths are made by incrementing the last char of a sibling's path, or by appending a
 * zero char below a parent's path. The class also sets the left indent of subfolder views.
 */
package com.meltarix.portal.helper;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.melletix.k9.Account;
import com.melletix.k9.R;
import com.meltarix.portal.android.lib.util.DeviceUtils;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.ui.database.MailProviderClient;

import timber.log.Timber;

/**
 * Some issues with folders need central handling. This class provides tools to get information concerning folders.
 */
public class FolderHelper {

    /**
     * Special ids and the invalid marker are negative.
     */
    public static final long UNIFIED_INBOX_FOLDER_ID = -200;
    /**
     * Returned by getDefaultFolderId for the invalid account id, or when the account has no inbox
     * row.
     */
    public static final long FOLDER_ID_INVALID = -300;
    public static final long PARENT_FOLDER_ID_NONE = -1;
    public static final String UNIFIED_INBOX_FOLDER_UID = "com.meltarix.portal.ui.database.MailProvider.unified_inbox";

    /**
     * The type values 0 to 8 are the indices into defaultPositions, folderIconsValues and
     * folderIconsValuesSecondary, so a new type needs an entry at the same index in all three
     * arrays.
     */
    public static final int FOLDER_TYPE_INBOX = 0;
    public static final int FOLDER_TYPE_DRAFTS = 1;
    public static final int FOLDER_TYPE_SENT = 2;
    public static final int FOLDER_TYPE_TRASH = 3;
    public static final int FOLDER_TYPE_OUTBOX = 4;
    public static final int FOLDER_TYPE_SPAM = 5;
    public static final int FOLDER_TYPE_UNKNOWN = 6;
    public static final int FOLDER_TYPE_DEFAULT = 7;
    public static final int FOLDER_TYPE_ARCHIVE = 8;

    /**
     * Holds the sort position for each folder type, which becomes the first char of a sorting
     * path. Ascending order gives inbox 0, unknown 1, trash 2, spam 3, sent 4, drafts 5, outbox 6,
     * archive 7, default 8, so plain folders always sort after every special folder.
     */
    private static final int[] defaultPositions;

    public static final int DEFAULT_VISIBLE_LIMIT = 25;
    public static final int VISIBLE_LIMIT_INCREASE_STEP_FOR_REST = 25;

    /**
     * Caps the indent level in setSubFolderMargin, so deeper folders are drawn at the same indent
     * as level 3.
     */
    public static final int SUBFOLDER_LEVEL_DISPLAY_LIMIT = 3;

    /**
     * Given in dp and converted to pixels through DeviceUtils.dpToPx before it is multiplied by
     * the level.
     */
    public static final int SUBFOLDER_MARGIN = 10;

    /**
     * Only printSortingPath uses this; the folder name methods split on a literal "/".
     */
    public static final String PATH_SEPARATOR = "/";

    private FolderHelper() {

    }

    static {
        // default sorting position, indexed by folder type
        int[] positions = {
                0,
                5,
                4,
                2,
                6,
                3,
                1,
                8,
                7
        };
        defaultPositions = positions;
    }

    /**
     * DEFAULT and ARCHIVE share one drawable in both icon arrays.
     */
    private static final int[] folderIconsValues =
            { R.drawable.selector_nav_drawer_folder_inbox // FolderHelper.FOLDER_TYPE_INBOX
                    , R.drawable.selector_nav_drawer_folder_drafts // FolderHelper.FOLDER_TYPE_DRAFTS
                    , R.drawable.selector_nav_drawer_folder_sent // FolderHelper.FOLDER_TYPE_SENT
                    , R.drawable.selector_nav_drawer_folder_trash // FolderHelper.FOLDER_TYPE_TRASH
                    , R.drawable.selector_nav_drawer_folder_outbox // FolderHelper.FOLDER_TYPE_OUTBOX
                    , R.drawable.selector_nav_drawer_folder_spam // FolderHelper.FOLDER_TYPE_SPAM
                    , R.drawable.selector_nav_drawer_folder_unknown // FolderHelper.FOLDER_TYPE_UNKNOWN
                    , R.drawable.selector_nav_drawer_folder_folder // FolderHelper.FOLDER_TYPE_DEFAULT
                    , R.drawable.selector_nav_drawer_folder_folder // FolderHelper.FOLDER_TYPE_ARCHIVE
            };

    private static final int[] folderIconsValuesSecondary =
            { R.drawable.selector_folder_inbox_secondary, // FolderHelper.FOLDER_TYPE_INBOX
                    R.drawable.selector_folder_drafts_secondary, // FolderHelper.FOLDER_TYPE_DRAFTS
                    R.drawable.selector_folder_sent_secondary, // FolderHelper.FOLDER_TYPE_SENT
                    R.drawable.selector_folder_trash_secondary, // FolderHelper.FOLDER_TYPE_TRASH
                    R.drawable.selector_folder_outbox_secondary, // FolderHelper.FOLDER_TYPE_OUTBOX
                    R.drawable.selector_folder_spam_secondary, // FolderHelper.FOLDER_TYPE_SPAM
                    R.drawable.selector_folder_unknown_secondary, // FolderHelper.FOLDER_TYPE_UNKNOWN
                    R.drawable.selector_folder_folder_secondary, // FolderHelper.FOLDER_TYPE_DEFAULT
                    R.drawable.selector_folder_folder_secondary, // FolderHelper.FOLDER_TYPE_ARCHIVE
            };
    /**
     * Unlike the icon getters it has no range check, so a type outside 0..8 surfaces as
     * ArrayIndexOutOfBoundsException.
     */
    public static int getDefaultPositionByFolderType(int folderType) {
        return defaultPositions[folderType];
    }

    /**
     * Valid input is 0..8; anything else throws IllegalArgumentException instead of indexing past
     * the array.
     */
    public static int getFolderIconRes(int folderType) {
        if (folderType >= folderIconsValues.length || folderType < 0) {
            throw new IllegalArgumentException("only enumerated folder types can be requested");
        }
        return folderIconsValues[folderType];
    }

    public static int getSecondaryFolderIconRes(int folderType) {
        if (folderType >= folderIconsValuesSecondary.length || folderType < 0) {
            throw new IllegalArgumentException("only enumerated folder types can be requested");
        }
        return folderIconsValuesSecondary[folderType];
    }

    /**
     * @return always a valid special folder type
     */
    public static int getFolderType(String folderName, Account account) {
        // Comparisons are exact and case-sensitive, and the first match wins, so if two of the
        // account's folder names coincide the earlier type is returned. The literal "Unbekannt" is
        // checked before the archive name, and any other name falls through to
        // FOLDER_TYPE_DEFAULT.
        int rv = FolderHelper.FOLDER_TYPE_DEFAULT;
        if (folderName.equals(account.getInboxFolderName())) {
            rv = FolderHelper.FOLDER_TYPE_INBOX;
        } else if (folderName.equals(account.getDraftsFolderName())) {
            rv = FolderHelper.FOLDER_TYPE_DRAFTS;
        } else if (folderName.equals(account.getSentFolderName())) {
            rv = FolderHelper.FOLDER_TYPE_SENT;
        } else if (folderName.equals(account.getTrashFolderName())) {
            rv = FolderHelper.FOLDER_TYPE_TRASH;
        } else if (folderName.equals(account.getOutboxFolderName())) {
            rv = FolderHelper.FOLDER_TYPE_OUTBOX;
        } else if (folderName.equals(account.getSpamFolderName())) {
            rv = FolderHelper.FOLDER_TYPE_SPAM;
        } else if (folderName.equals("Unbekannt")) {
            rv = FolderHelper.FOLDER_TYPE_UNKNOWN;
        } else if (folderName.equals(account.getArchiveFolderName())) {
            rv = FolderHelper.FOLDER_TYPE_ARCHIVE;
        }
        return rv;
    }

    /**
     * Returns the stored "type" column of the folder row, or FOLDER_TYPE_DEFAULT when the query
     * gives no cursor or no row.
     */
    public static int getFolderServiceType(long folderId) {
        Cursor cursor = null;
        int folderType = FOLDER_TYPE_DEFAULT;
        try {
            cursor = MailProviderClient.getFolder(folderId);
            if (cursor != null && cursor.moveToFirst()) {
                folderType = cursor.getInt(cursor.getColumnIndex("type"));
            }
        } finally {
            // Being in finally, the cursor is released even if the column lookup throws.
            Io.closeQuietly(cursor);
        }
        return folderType;
    }

    /**
     * Returns an empty string, not null, when the folder row is missing, and logs an error in that
     * case.
     */
    public static String getFolderName(long folderId) {
        Cursor cursor = null;
        String folderName = "";
        try {
            cursor = MailProviderClient.getFolder(folderId);

            if (cursor != null && cursor.moveToFirst()) {
                folderName = cursor.getString(cursor.getColumnIndex("name"));
            } else {
                Timber.e("folder not found!");
            }
        } finally {
            Io.closeQuietly(cursor);
        }

        return folderName;
    }

    /**
     * The reluctant pattern matches each shortest run of at least one char ending in "/". Because
     * at least one char is needed, a leading slash joins the next segment: "/a/b" becomes "../b".
     */
    public static String formatFolderNameForActionBar(String name) {
        // a/b/c/d becomes ../../../d
        return name.replaceAll(".+?/", "../");
    }

    /**
     * Only the inbox is compared case-insensitively; the other special folders need an exact match
     * and are checked in the order written. Other paths show their last segment, so
     * "Work/Projects/Alpha" gives "Alpha", and since split drops trailing empty strings, "a/b/"
     * gives "b".
     */
    public static String getDisplayableFolderName(String folderPath, Account account, Context context) {
        String nameToDisplay = null;
        if (folderPath.equalsIgnoreCase(account.getInboxFolderName())) {
            // The account's isWEBDE flag selects a separate inbox label string.
            if (account.isWEBDE()) {
                nameToDisplay = context.getString(R.string.special_mailbox_name_inbox_webde);
            } else {
                nameToDisplay = context.getString(R.string.special_mailbox_name_inbox);
            }
        } else if (folderPath.equals(account.getOutboxFolderName())) {
            nameToDisplay = context.getString(R.string.special_mailbox_name_outbox_fmt);
        } else if (folderPath.equals(account.getDraftsFolderName())) {
            nameToDisplay = context.getString(R.string.special_mailbox_name_drafts_fmt);
        } else if (folderPath.equals(account.getTrashFolderName())) {
            nameToDisplay = context.getString(R.string.special_mailbox_name_trash_fmt);
        } else if (folderPath.equals(account.getSentFolderName())) {
            nameToDisplay = context.getString(R.string.special_mailbox_name_sent_fmt);
        } else if (folderPath.equals(account.getArchiveFolderName())) {
            nameToDisplay = context.getString(R.string.special_mailbox_name_archive_fmt);
        } else if (folderPath.equals(account.getSpamFolderName())) {
            nameToDisplay = context.getString(R.string.special_mailbox_name_spam_fmt);
        } else {
            String[] splitFolderName = folderPath.split("/");
            nameToDisplay = splitFolderName[splitFolderName.length - 1];
        }
        return nameToDisplay;
    }

    /**
     * For example, level 5 is capped at 3, giving a left margin of 3 times the pixel value of
     * 10dp. The cast needs the view to sit in a LinearLayout, and top, right and bottom margins
     * are reset to 0.
     */
    public static void setSubFolderMargin(Context context, View subFolderView, int subFolderLevel) {
        int subFolderLevelSafe = Math.min(subFolderLevel, SUBFOLDER_LEVEL_DISPLAY_LIMIT);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) subFolderView.getLayoutParams();
        int newLeftMargin = DeviceUtils.dpToPx(context, SUBFOLDER_MARGIN) * subFolderLevelSafe;
        lp.setMargins(newLeftMargin, 0, 0, 0);
        subFolderView.setLayoutParams(lp);
    }


    /**
     * Builds the path for a new folder placed after the last row that getImmediateSubfolders
     * returns for the parent. If the last sibling has path {8,2}, the result is {8,3}. With no
     * siblings it is the parent path plus a zero char ({8} gives {8,0}), or the single char 8 when
     * the parent path is empty or null.
     */
    public static String getSortingPath(long parentFolderId, String parentSortingPath) {
        Cursor sameLevelFolders = null;
        String sortingPath = null;
        try {
            sameLevelFolders = MailProviderClient.getImmediateSubfolders(parentFolderId);
            if (sameLevelFolders != null && sameLevelFolders.moveToLast()) {
                String lastSubfolderSortingPath = sameLevelFolders.getString(
                        sameLevelFolders.getColumnIndex("sorting_path"));
                sortingPath = incrementSortingPath(lastSubfolderSortingPath);
            }

            if (sortingPath == null) {
                if (TextUtils.isEmpty(parentSortingPath)) {
                    sortingPath = Character.toString((char) FolderHelper.getDefaultPositionByFolderType(FOLDER_TYPE_DEFAULT));
                } else {
                    sortingPath = parentSortingPath + "\0";
                }
            }
        } finally {
            Io.closeQuietly(sameLevelFolders);
        }
        return sortingPath;
    }


    /**
     * We need to calculate default values to sorting_path column
     *
     * @param folderType               use only for some special folders. default folders have special treatment here
     * @param depth                    calculate for child tree
     * @param previousFolderDepth      for default subfolders needs to use the gap between
     * @param previousFolderSortingPath for default subfolders take shortened previous folder value
     * @param rootFoldersCounter        count of default root folders
     * @return sorting_path default value
     */
    public static String getDefaultSortingPath(int folderType, int depth, int previousFolderDepth,
            String previousFolderSortingPath, int rootFoldersCounter) {
        String sortingPath;
        String prevSortingPath = previousFolderSortingPath;


        // Special folder types get only their one-char default position, whatever their depth, so
        // they stay grouped at the top level.
        if (folderType == FOLDER_TYPE_DEFAULT) {

            // Makes the previous path exactly depth+1 chars long before it is incremented. For
            // example, previous depth 2 {8,1,4} at depth 1 is cut to {8,1} and becomes {8,2},
            // while previous depth 0 {8} at depth 1 is padded to {8,0} and becomes {8,1}.
            if (previousFolderDepth > depth) {
                // Needs the previous path to be at least depth+1 chars long, otherwise substring
                // throws.
                prevSortingPath = prevSortingPath.substring(0, depth + 1);
            } else if (depth > previousFolderDepth) {
                StringBuilder pathBuilder = new StringBuilder();
                pathBuilder.append(prevSortingPath);
                for (int i = previousFolderDepth; i < depth; i++) {
                    pathBuilder.append('\0');
                }
                prevSortingPath = pathBuilder.toString();
            }

            // Root folders start from char 8 plus the number of default roots already counted and
            // are then incremented, so a counter of 0 gives 9 and a counter of 2 gives 11.
            if (depth == 0) {
                sortingPath = incrementSortingPath(Character.toString((char)
                        (FolderHelper.getDefaultPositionByFolderType(FOLDER_TYPE_DEFAULT) + rootFoldersCounter)));
            } else {
                sortingPath = incrementSortingPath(prevSortingPath);
            }
        } else {
            sortingPath = Character.toString((char) defaultPositions[folderType]);
        }

        return sortingPath;
    }

    /**
     * Only the last level is incremented: {8,2} gives {8,3}. An empty path gives char 8 without
     * any increment, and a last char of 0xFFFF wraps to 0 through the char cast.
     */
    public static String incrementSortingPath(String sortingPath) {
        int length = sortingPath.length();
        char last;
        if (length > 0) {
            last = (char) (sortingPath.charAt(length - 1) + 1);
        } else {
            last = (char) getDefaultPositionByFolderType(FOLDER_TYPE_DEFAULT);
        }
        // Paths of length 0 or 1 reduce to the single computed char; longer paths keep their
        // prefix.
        return length > 1 ? sortingPath.substring(0, length - 1) + last : Character.toString(last);
    }

    /**
     * Replaces the position at one depth: {8,2,5} with level 1 and newPosition 7 gives {8,7,5}. An
     * empty path or a level outside the path is logged and returned unchanged, and newPosition is
     * truncated to a char.
     */
    public static String setSortingForSpecifiedLevel(String currentSortingPath, int level, int newPosition) {
        if (currentSortingPath.length() == 0 || level < 0 || level >= currentSortingPath.length()) {
            Timber.e("wrong path given " + currentSortingPath + " level " + level + " new position " + newPosition);
            return currentSortingPath; //that should not happen never
        } else {
            return currentSortingPath.substring(0, level) + Character.toString((char) newPosition) +
                    currentSortingPath.substring(level + 1);
        }
    }


    /**
     * Renders each char as its numeric value after a separator, so {8,0,3} prints "/8/0/3" and an
     * empty path prints "".
     */
    public static String printSortingPath(String sortingPath) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < sortingPath.length(); i++) {
            result.append(PATH_SEPARATOR);
            result.append((int) sortingPath.charAt(i));
        }
        return result.toString();
    }
    /**
     * Returns 0 if the unreadCount should be hidden, else the unreadCount.
     */
    public static int removeUnreadCountForSpecialFolders(int unreadCount, int folderType) {
        // Sent, drafts and trash always report 0 unread; every other type passes the count through
        // unchanged.
        int unreadMessageCount;
        if (folderType == FolderHelper.FOLDER_TYPE_SENT
                || folderType == FolderHelper.FOLDER_TYPE_DRAFTS
                || folderType == FolderHelper.FOLDER_TYPE_TRASH) {
            unreadMessageCount = 0;
        } else {
            unreadMessageCount = unreadCount;
        }
        return unreadMessageCount;
    }

    /**
     * @param folderType taken from REST API. can be null
     */
    public static int getFolderTypeFromRestFolderType(String folderType) {
        // Null input, or a string matching none of the RESTStore constants (ignoring case), yields
        // FOLDER_TYPE_DEFAULT.
        int rv = FolderHelper.FOLDER_TYPE_DEFAULT;
        if (folderType != null) {
            if (folderType.equalsIgnoreCase(RESTStore.FOLDERTYPE_INBOX)) {
                rv = FolderHelper.FOLDER_TYPE_INBOX;
            } else if (folderType.equalsIgnoreCase(RESTStore.FOLDERTYPE_DRAFTS)) {
                rv = FolderHelper.FOLDER_TYPE_DRAFTS;
            } else if (folderType.equalsIgnoreCase(RESTStore.FOLDERTYPE_SENT)) {
                rv = FolderHelper.FOLDER_TYPE_SENT;
            } else if (folderType.equalsIgnoreCase(RESTStore.FOLDERTYPE_TRASH)) {
                rv = FolderHelper.FOLDER_TYPE_TRASH;
            } else if (folderType.equalsIgnoreCase(RESTStore.FOLDERTYPE_SPAM)) {
                rv = FolderHelper.FOLDER_TYPE_SPAM;
            } else if (folderType.equalsIgnoreCase(RESTStore.FOLDERTYPE_OUTBOX)) {
                rv = FolderHelper.FOLDER_TYPE_OUTBOX;
            } else if (folderType.equalsIgnoreCase(RESTStore.FOLDERTYPE_ARCHIV)) {
                rv = FolderHelper.FOLDER_TYPE_ARCHIVE;
            } else if (folderType.equalsIgnoreCase(RESTStore.FOLDERTYPE_UNKNOWN)) {
                rv = FolderHelper.FOLDER_TYPE_UNKNOWN;
            }
        }
        return rv;
    }

    /**
     * Queries the folder row each time the check is made; a missing row counts as not trash.
     */
    public static boolean isTrashFolder(long folderId) {
        return isSpecificFolderType(folderId, FolderHelper.FOLDER_TYPE_TRASH);
    }

    /**
     * Same lookup as isTrashFolder, compared against the spam type.
     */
    public static boolean isSpamFolder(long folderId) {
        return isSpecificFolderType(folderId, FolderHelper.FOLDER_TYPE_SPAM);
    }

    /**
     * Compares the stored "type" column with the requested type; no cursor or no row gives false.
     */
    private static boolean isSpecificFolderType(long folderId, int folderType) {
        Cursor folderCursor = null;
        boolean result;
        try {
            folderCursor = MailProviderClient.getFolder(folderId);
            if (folderCursor != null && folderCursor.moveToFirst()) {
                if (folderCursor.getInt(folderCursor.getColumnIndex("type")) == folderType) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } finally {
            Io.closeQuietly(folderCursor);
        }
        return result;
    }

    /**
     * Resolves an account to its inbox folder id; the unified account maps to
     * UNIFIED_INBOX_FOLDER_ID.
     */
    public static long getDefaultFolderId(long accountId) {
        long newFolderId;
        Cursor folderCursor = null;
        try {
            // The invalid and unified account ids are mapped without a query.
            if (AccountHelper.ACCOUNT_ID_INVALID == accountId) {
                newFolderId = FOLDER_ID_INVALID;
            } else if (AccountHelper.UNIFIED_ACCOUNT_ID == accountId) {
                newFolderId = UNIFIED_INBOX_FOLDER_ID;
            } else {
                // Asks for the account's folder of inbox type and takes "_id" from the first row;
                // an empty result gives FOLDER_ID_INVALID.
                folderCursor = MailProviderClient
                        .getSpecificFolderForAccount(FolderHelper.FOLDER_TYPE_INBOX, accountId);
                if (folderCursor != null && folderCursor.moveToFirst()) {
                    newFolderId = folderCursor.getLong(folderCursor.getColumnIndex("_id"));
                } else {
                    newFolderId = FOLDER_ID_INVALID;
                }
            }
        } finally {
            Io.closeQuietly(folderCursor);
        }
        return newFolderId;
    }
}
