package com.meltarix.portal.mobilemessenger.gateway;

import com.meltarix.portal.mobilemessenger.data.BlockedUser;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.HistoryLogEntry;
import com.meltarix.portal.mobilemessenger.data.PendingMessageInfo;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.TrustedUser;
import com.meltarix.portal.mobilemessenger.data.User;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.data.XFile;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * T is the result type of the list-style loads, such as loadTrustedUsers, loadOpenChats and
 * loadContacts. U is the user type returned by loadUserByJidOrPhoneNumber and passed to
 * getUserImage and getChatImage.
 */
public interface DatabaseConnection<T, U> {

    void initRecipientFromChat(ChatMessage message);

    void dropAllData();

    /**
     * Returns whether the given id is responsible for a trusted user.
     *
     * @param userId the trusted user's id
     * @return true if given id has been marked trusted before.
     */
    boolean isUserTrusted(String userId);

    boolean isUserKnown(String userId);

    TrustedUser getTrustedUser(String userJid);

    void setUserTrusted(String userJid, byte[] trustedPublicKeyId);

    void setUserNotTrusted(String userJid);

    void syncUserDetails(List<UserDetails> userDetails);

    @Nullable
    String getChatTitle(@Nonnull String chatNameOrJid);

    T loadTrustedUsers();

    void runInTx(Runnable runnable);

    /**
     * Returns the open chats, leaving out the chat named by the current user's JID or phone.
     */
    T loadOpenChats(String currentJid, String currentPhone);

    /**
     * Three loadChat overloads exist. Only the one taking just a name is marked nullable, so its
     * callers must handle a missing chat.
     */
    Chat loadChat(String name, String type, boolean create);

    @Nullable
    Chat loadChat(String name);

    Chat loadChat(long chatId);

    T loadMessages(String chatName, boolean create);

    ChatMessage loadMessageById(long messageId);

    List<ChatMessage> loadMessagesToSend();

    T loadGroupMessages(String chatName, boolean create);

    T loadContacts(String currentJid, String currentPhone);

    PendingMessageInfo loadPendingMessageInfo(String messageId);

    void updateChat(Chat chat);

    /**
     * Persists a message locally.
     *
     * @param message the message
     */
    boolean storeMessage(ChatMessage message);

    /**
     * @param groupName group chat name
     * @param message the message
     */
    boolean storeGroupMessage(String groupName, ChatMessage message);

    /**
     * @param chatName recipient or group jid the message is part of
     * @param message the message
     */
    boolean storeMessage(String chatName, ChatMessage message);
    /**
     * Unlike deleteMessage(ChatMessage), this overload reports a result as a boolean.
     */
    boolean deleteMessage(long messageId);

    List<XFile> loadFiles(long messageId);

    List<XFile> loadFilesToUpload();

    void updateFiles(List<XFile> files);
    /**
     * Single-file form of updateFiles.
     */
    void updateFile(XFile file);

    void deleteChat(String recipientOrGroupJid);

    Chat loadChatForMessageId(long messageId);

    U loadUserByJidOrPhoneNumber(String jidOrPhoneNumber);

    @Nullable
    String getUserName(@Nonnull String jid);

    @Nullable
    Profile loadEnabledProfileForPhoneNumber(String phoneNumber);

    Profile loadProfileByJid(String jid);

    List<Profile> loadAllProfiles();

    void setMessageToState(ChatMessage chatMessage, ChatMessage.State newState);

    /**
     * Identifies the message by sender and message ID instead of by entity.
     */
    void setMessageToState(String from, String messageId, ChatMessage.State newState);

    void deleteMessage(ChatMessage chatMessage);

    void setMessagesDeliveryAcknowledged(List<ChatMessage> messages);

    T loadMessengerUsersWithout(List<String> contactIdsToFilter, String currentJid, String currentPhone);

    /**
     * Same as the three-argument form, plus a filter argument.
     */
    T loadMessengerUsersWithout(List<String> contactIdsToFilter, String filter, String currentJid, String currentPhone);

    T loadUsersWithout(List<String> contactIdsToFilter, String currentJid, String currentPhone);

    /**
     * Same as the three-argument form, plus a filter argument.
     */
    T loadUsersWithout(List<String> contactIdsToFilter, String filter, String currentJid, String currentPhone);

    void updateChatLastSeenMessageTimestamp(@Nonnull String chatJid);

    /**
     * The count leaves out messages from excludeSender. Both arguments must not be null.
     */
    int getUnreadMessagesCount(@Nonnull String chatJid, @Nonnull String excludeSender);

    /**
     * Same exclusion rule as getUnreadMessagesCount, so the list size and that count are computed
     * against the same sender.
     */
    List<ChatMessage> loadUnreadMessagesForChat(@Nonnull String chatJid, @Nonnull String excludeSender);

    void storeHistoryLogEntry(HistoryLogEntry entry);
    void storeInvalidationHistoryLogEntry();

    HistoryLogEntry loadLatestHistoryLogEntry(boolean nonNullLastArchiveId);

    boolean hasUsers();
    T loadUsers(String currentJid, String currentPhone);

    /**
     * Adds a filter argument to the two-argument loadUsers.
     */
    T loadUsers(String filter, String currentJid, String currentPhone);

    void blockUser(String jid);
    void unblockUser(String jid);

    T loadBlockedUsersList();
    List<BlockedUser> loadAllBlockedUsers();

    void updateBlockedUser(BlockedUser blockedUser);

    List<User> loadAllUsers();
    void insertOrUpdateUser(User user);

    List<UserDetails> loadAllUserDetails();
    List<UserDetails> loadUserDetailsForJids(List<String> jids);
    UserDetails loadUserDetailsForJid(String jid);
    void insertOrUpdateUserDetails(UserDetails userDetails);
    List<UserDetails> loadUserDetailsWithJids();
    List<UserDetails> loadUserDetailsWithPhoneNumbers();

    void deleteAllMessagesBeforeServertime(long chatId, long serverTime);

    User loadUserForJid(String jid);

    void deleteGroupChat(String jid);

    void insertOrReplaceProfile(Profile profile);

    void insertOrReplacePendingMessageInfo(PendingMessageInfo pendingMessageInfo);

    void deletePendingMessageInfo(long id);

    ChatMessage loadMessageByArchiveId(String archiveId);

    ChatMessage loadMessageByMessageId(String from, String messageId);

    List<Chat> loadChatsOneToOne();

    <E> E refresh(E entity);

    void updateOneToOneChats();

    void enforceLocalFileCountLimit(ChatMessage.FileMediaType fileMediaType, int count);

    /**
     * Marked non-null, so callers get a list, possibly empty, and never null.
     */
    @Nonnull
    List<Chat> loadDirtyChats();

    long getSyncVersion();

    void updateMessage(ChatMessage message);

    void updateMessages(List<ChatMessage> chatMessages);

    String getUserImage(@Nonnull U user);
    String getUserImage(@Nonnull String jid);
    String getChatImage(@Nonnull U user);
    String getChatImage(@Nonnull String jid);

    /**
     * Returns at most limit messages of one chat, in the direction chosen by ascending.
     */
    List<ChatMessage> loadSortedByTimeChatMessages(long chatId, boolean ascending, int limit);

    List<Chat> loadAllChats();

    List<Chat> loadChatsNewestSync(int amount);

    // Local address book sync

    /** Returns all UserDetails that have not been synced with local address book yet. */
    List<UserDetails> loadUnSyncedContacts();

    /** Updates local contacts in database for the given sync version. */
    void updateLocalContacts(Collection<AddressBookContact> contacts, long syncVersion);

    /**
     * Takes the same kind of syncVersion value that updateLocalContacts receives.
     */
    void removeAllContactsFromOlderSyncs(long syncVersion);

    /** Updates phoneNumbers in remote address book for updated phone number in local address book. */
    void updateRemoteContactPhone(String remotePhone, String remoteJid);

    /** Updates email addresses in remote address book for updated email address in local address book. */
    void updateRemoteContactEmail(String remoteEmail, String remoteJid);

    /** Marks the given local address book contacts as synced. */
    void markContactsSynced(Collection<UserDetails> localContacts);
    /**
     * Sets the JID of the contact with this phone number.
     */
    void updateContactJid(String phoneNumber, String jid);
    /**
     * Rewrites contacts from oldPhoneNumber to newPhoneNumber.
     */
    void updateContactPhoneNumber(String oldPhoneNumber, String newPhoneNumber);

    List<ChatMessage> loadDeliveredUnacknowledgedMessages();

    List<ChatMessage> loadSendingOutgoingMessages(String myJid);
}
