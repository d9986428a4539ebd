/*
 * Runs folder management end to end. Folders made on the mail server appear in the drawer after a
 * refresh, and the management screen adds, renames and deletes folders, with the server checked
 * after each step. Other tests check that a subfolder stays below its parent beside a name with an
 * underscore, that making a folder survives its progress dialog being dismissed, and that emptying
 * the trash clears it on the server. Shared helpers fill in and confirm the latest dialog, open a
 * row's popup menu, and read folder names from the drawer or the server.
 */
package com.meltarix.portal.k9ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.fasterxml.jackson.databind.JsonNode;
import com.melletix.k9.R;
import com.meltarix.portal.MailJobs;
import com.meltarix.portal.NewProcessApplication;
import com.meltarix.portal.k9ui.fragment.FolderOperationTaskFragment;
import com.meltarix.portal.ui.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class, qualifiers = "w360dp-h1200dp")
public class FolderManagementActivityTest {

    @Test
    public void theDrawerRefreshesAndFoldersAreAddedRenamedAndDeleted() throws Exception {
        String email = MailJobs.newUser();
        HostActivity host = MailJobs.logIn(email);
        // The folder is made on the server after sign-in, so the drawer shows it only after the
        // refresh click below.
        MailJobs.mailbox(email, "POST", "Folder", MailJobs.FORM, "folder.attribute.folderName=Projects&folder.attribute.folderType=USER_DEFINED");
        MailJobs.openDrawer(host);
        View drawer = host.findViewById(R.id.navigation_drawer_container);
        host.findViewById(R.id.image_refresh_folders).performClick();
        // Opens More folders, under which the test then waits for Projects.
        MailJobs.tap(drawer, "More folders");
        MailJobs.waitFor(drawer, "Projects");

        host.findViewById(R.id.image_manage_folders).performClick();
        // The manage button starts a separate activity, and MailJobs.next returns it.
        Activity manage = MailJobs.next(host);
        View screen = manage.getWindow().getDecorView();
        MailJobs.tap(screen, "New folder");
        nameAndConfirm("Added");
        MailJobs.waitFor(screen, "Added");
        // userFolders keeps only USER_DEFINED folders, so the server must list exactly these two,
        // in this order.
        assertEquals(List.of("Projects", "Added"), userFolders(email));

        // Rename is picked from the row's popup menu by its string resource label.
        menu(manage, "Added", manage.getString(R.string.renamefolder_action));
        nameAndConfirm("Renamed");
        MailJobs.waitFor(screen, "Renamed");
        assertEquals(List.of("Projects", "Renamed"), userFolders(email));

        menu(manage, "Renamed", manage.getString(R.string.deletefolder_action));
        // Delete asks for no name, so null only confirms.
        nameAndConfirm(null);
        // Waits until no view shows Renamed any more, instead of waiting for a text to appear.
        MailJobs.waitFor(() -> MailJobs.find(screen, "Renamed") == null);
        assertEquals(List.of("Projects"), userFolders(email));
    }

    @Test
    public void aSubfolderStaysBelowItsParentBesideAFolderWhoseNameHasAnUnderscore() throws Exception {
        String email = MailJobs.newUser();
        // The two names differ only in - versus _; the drawer must still keep Sub right after A-B.
        MailJobs.mailbox(email, "POST", "Folder", MailJobs.FORM, "folder.attribute.folderName=A-B&folder.attribute.folderType=USER_DEFINED");
        MailJobs.mailbox(email, "POST", "Folder", MailJobs.FORM, "folder.attribute.folderName=A_B&folder.attribute.folderType=USER_DEFINED");
        String parent = null;
        // The parent's folderURI is assigned by the server, so it is looked up by name and Sub is
        // created under parent + /Folder.
        for (JsonNode folder : StandInServer.JSON.readTree(MailJobs.mailbox(email, "GET", "Folder", null, null)).path("folder")) {
            if ("A-B".equals(folder.path("attribute").path("folderName").asText())) {
                parent = folder.path("folderURI").asText();
            }
        }
        MailJobs.mailbox(email, "POST", parent + "/Folder", MailJobs.FORM, "folder.attribute.folderName=Sub&folder.attribute.folderType=USER_DEFINED");
        HostActivity host = MailJobs.logIn(email);
        MailJobs.openDrawer(host);
        View drawer = host.findViewById(R.id.navigation_drawer_container);
        host.findViewById(R.id.image_refresh_folders).performClick();
        MailJobs.tap(drawer, "More folders");
        MailJobs.waitFor(drawer, "Sub");
        // The drawer's rows, filtered to the three names, are in display order: A-B, then its
        // subfolder Sub, then A_B.
        assertEquals(List.of("A-B", "Sub", "A_B"), userFolderRows(drawer));

        // the folder screen saves the order of its rows (and their subfolders) before it opens the new folder dialog
        host.findViewById(R.id.image_manage_folders).performClick();
        Activity manage = MailJobs.next(host);
        MailJobs.tap(manage.getWindow().getDecorView(), "New folder");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MailJobs.settle();
        assertEquals(List.of("A-B", "Sub", "A_B"), userFolderRows(drawer));
    }

    @Test
    public void aFolderIsMadeWithoutACrashAfterItsProgressWasClosed() throws Exception {
        HostActivity host = MailJobs.logIn(MailJobs.newUser());
        MailJobs.openDrawer(host);
        host.findViewById(R.id.image_manage_folders).performClick();
        FolderManagementActivity manage = (FolderManagementActivity) MailJobs.next(host);
        FragmentManager fragments = manage.getSupportFragmentManager();
        List<Throwable> crashes = new ArrayList<>();
        // Collects uncaught exceptions on this thread instead of letting them end the run, so the
        // list can be asserted empty.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e)); // a device ends the app
        manage.createFolder("Added", -1L);
        fragments.executePendingTransactions();
        ((DialogFragment) fragments.findFragmentByTag(FolderOperationTaskFragment.TAG)).dismissAllowingStateLoss(); // back, before the folder is made
        fragments.executePendingTransactions();

        // The folder must still appear after its progress dialog was dismissed.
        MailJobs.waitFor(manage.getWindow().getDecorView(), "Added");
        // Restores the default handler before the assertion, so later code on this thread no
        // longer reports into this list.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void theTrashIsEmptied() throws Exception {
        String email = MailJobs.newUser();
        MailJobs.deliver(email, "Old news");
        // Takes the mailURI of the first mail in Folder/1, which is the one just delivered.
        String mail = StandInServer.JSON.readTree(MailJobs.mailbox(email, "GET", "Folder/1/Mail", null, null)).path("mail").path(0).path("mailURI").asText();
        // Moves that mail into Folder/4 on the server, the folder whose count is checked once the
        // trash is emptied.
        MailJobs.mailbox(email, "POST", "MailBatchUpdate", "application/json", "{\"folderURI\":\"Folder/4\",\"mailURIs\":[\"" + mail + "\"]}");
        HostActivity host = MailJobs.logIn(email);
        MailJobs.openDrawer(host);
        MailJobs.tap(host.findViewById(R.id.navigation_drawer_container), "Trash");
        View screen = host.getWindow().getDecorView();
        // A pull to refresh brings the server-side move into the trash list before the test waits
        // for it.
        MailJobs.pullToRefresh(host);
        MailJobs.waitFor(screen, "Old news");
        MailJobs.tap(screen, "Empty Trash");
        nameAndConfirm(null);
        MailJobs.waitFor(() -> MailJobs.find(screen, "Old news") == null);
        // totalCount 0 shows that Folder/4 is empty on the server, not just on screen.
        assertEquals(0, StandInServer.JSON.readTree(MailJobs.mailbox(email, "GET", "Folder/4/Mail", null, null)).path("totalCount").asInt());
    }

    /** Types the name into the dialog shown (when given) and confirms it. */
    static void nameAndConfirm(String name) {
        // Uses the latest dialog, so it must be called right after the action that opened it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (name != null) {
            MailJobs.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work started by confirming run before the caller checks its result.
        MailJobs.settle();
    }

    /** Opens the menu of the folder's row and taps the item. */
    static void menu(Activity manage, String folder, String item) {
        // Climbs from the view showing the folder name up through its parents until one holds the
        // popup menu button.
        View row = MailJobs.find(manage.getWindow().getDecorView(), folder);
        while (row.findViewById(R.id.folder_management_popup_menu) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.folder_management_popup_menu).performClick();
        MailJobs.settle();
        // The popup is the latest one Robolectric recorded, so the item is found and tapped in its
        // content view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        MailJobs.tap(popup.getContentView(), item);
    }

    /** The drawer's rows of the folders named A-B, A_B and Sub, in the order shown. */
    private static List<String> userFolderRows(View drawer) {
        // Copies the drawer's texts in order; retainAll then keeps only the three names, without
        // changing their order or dropping duplicates.
        List<String> rows = new ArrayList<>(MailJobs.texts(drawer));
        rows.retainAll(List.of("A-B", "A_B", "Sub"));
        return rows;
    }

    /** The names of the user's own folders on the server. */
    private static List<String> userFolders(String email) throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonNode folder : StandInServer.JSON.readTree(MailJobs.mailbox(email, "GET", "Folder", null, null)).path("folder")) {
            // Only USER_DEFINED folders are kept, so folders of other types drop out of the
            // comparison.
            if ("USER_DEFINED".equals(folder.path("attribute").path("folderType").asText())) {
                names.add(folder.path("attribute").path("folderName").asText());
            }
        }
        return names;
    }
}
