/*
 * Checks that a file message stored through DataManager reads back from the encrypted database
 * with its state, type, media type, file type and keyblock bytes intact. It also checks that the
 * message's chat and unread count are found, and that the rebuilt chat list view shows the chat
 * with the message text. The database is opened as the messenger module does it: keys through
 * LocalStorageKeyHelper, schema from Database, DAOs from DaoMaster.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.crypto.CryptoHelper;
import com.meltarix.portal.mobilemessenger.gateway.crypto.LocalStorageKeyHelper;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoMaster;
import com.meltarix.portal.mobilemessenger.gateway.dao.DaoSession;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.dao.database.EncryptedDatabase;
import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class DataManagerDaoTest {

    @Test
    public void fileMessageRoundTripsThroughDaoSessionOnTheSchema() {
        Context context = RuntimeEnvironment.getApplication();
        CryptoHelper cryptoHelper = new CryptoHelper(context.getSharedPreferences("free_messenger", Context.MODE_PRIVATE));
        // Opened as the messenger module opens it: schema created by Database, DAOs from DaoMaster.
        EncryptedDatabase opened = (EncryptedDatabase) LocalStorageKeyHelper.getWritableDatabase(cryptoHelper, new Database(context));
        SQLiteDatabase db = new SQLiteDatabase.Encrypted(opened.getSQLiteDatabase());
        DaoSession session = new DaoMaster(db).newSession();
        DataManager data = new DataManager(context, session, new DataNotification(context, EventBus.getDefault()), false);

        XFile file = new XFile();
        file.setFileId("f1");
        file.setType(XFile.FileType.ORIGINAL);
        // A fixed three-byte keyblock id, so the read-back can be compared byte for byte.
        file.setKeyblockId(new byte[]{1, 2, 3});
        ChatMessage message = new ChatMessage();
        message.setFrom("bob@localhost");
        message.setMessage("photo");
        message.setMessageId("m1");
        message.setArchiveId("a1");
        message.setServerTime(1000L);
        message.setState(ChatMessage.State.DELIVERED);
        message.setType(ChatMessage.Type.FILE);
        message.setFileMediaType(ChatMessage.FileMediaType.IMAGE);
        message.setFiles(Collections.singletonList(file));
        assertTrue(data.storeMessage("bob@localhost", message));
        // Clearing the session drops its cached entities, so the load below reads rows from the
        // database; assertNotSame checks that.
        session.clear();

        ChatMessage loaded = data.loadMessageByArchiveId("a1");
        assertNotSame(message, loaded);
        assertEquals(ChatMessage.State.DELIVERED, loaded.getState());
        assertEquals(ChatMessage.Type.FILE, loaded.getType());
        assertEquals(ChatMessage.FileMediaType.IMAGE, loaded.getFileMediaType());
        List<XFile> files = loaded.getFiles();
        assertEquals(XFile.FileType.ORIGINAL, files.get(0).getType());
        assertArrayEquals(new byte[]{1, 2, 3}, files.get(0).getKeyblockId());
        Chat chat = data.loadChatForMessageId(loaded.getId());
        assertEquals("bob@localhost", chat.getName());
        // Bob's one delivered message counts as unread for me@localhost.
        assertEquals(1, data.getUnreadMessagesCount("bob@localhost", "me@localhost"));

        // The chat list view is rebuilt for the user before it is queried; the first row must name
        // bob's chat and carry "photo".
        Database.updateChatListView(db, "me@localhost");
        Cursor chatList = db.query(Database.VIEW_CHAT_LIST, null, null, null, null, null, null);
        assertTrue(chatList.moveToFirst());
        assertEquals("bob@localhost", chatList.getString(chatList.getColumnIndex(Database.COLUMN_CHAT_NAME)));
        assertEquals("photo", chatList.getString(chatList.getColumnIndex(Database.COLUMN_MESSAGE)));
        chatList.close();
    }
}
