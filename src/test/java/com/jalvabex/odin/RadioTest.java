/*
 * Drives the app's radio handling under Robolectric through the host inherited from AppTestBase.
 * Each test starts the app, attaches stub USB devices or fires native callbacks, then waits for
 * the radio state label to reach an expected value. Because state changes arrive asynchronously,
 * every check goes through radioShows, which polls the label instead of reading it once. The key
 * library test works the Comms controls through helpers that click rows, fill the latest dialog's
 * text field and press its buttons, idling the host after each so queued work finishes before the
 * next assertion.
 */
package com.jalvabex.odin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RadioTest extends AppTestBase {

    /**
     * One stub radio with a fixed bus path is shared by every step of a test, so attach, detach
     * and grant all refer to the same device.
     */
    private final UsbDevice radio = StubUsbManager.device("/dev/bus/usb/001/002",
            StubUsbManager.RTL8812AU_VENDOR, StubUsbManager.RTL8812AU_PRODUCT);

    /**
     * Polls the state label until it equals state, for up to 8000 ms; callers assert the result,
     * so a state never reached fails the test instead of hanging it.
     */
    private boolean radioShows(String state) throws InterruptedException {
        return host.runUntil(() -> text(R.id.tv_radio_state).equals(state), 8000);
    }

    @Test
    public void attachRunsTheRadioAndDetachTakesItOffline() throws Exception {
        host = OdinHost.start();
        assertEquals("OFFLINE", text(R.id.tv_radio_state));
        host.attach(radio, true);
        assertTrue(radioShows("RUNNING"));
        assertEquals(host.activity.getString(R.string.status_running), text(R.id.tv_status));
        assertTrue(text(R.id.tv_radio_key).endsWith("gs.key"));
        host.detach(radio);
        assertTrue(radioShows("OFFLINE"));
        assertTrue(text(R.id.tv_home_alerts_feed).contains("Radio USB detached"));
    }

    @Test
    public void nativeFatalClosesTheRadio() throws Exception {
        host = OdinHost.start();
        host.attach(radio, true);
        assertTrue(radioShows("RUNNING"));
        // Calls the native fatal-error entry point directly, with a reason code that the alert
        // feed must echo.
        OdinJni.onNativeUsbFatal("BULK_IO");
        assertTrue(radioShows("OFFLINE"));
        assertTrue(text(R.id.tv_home_alerts_feed).contains("Radio USB fatal error: BULK_IO"));
        // Reads the service's private radioConnection field by reflection to confirm that the
        // fatal path released the connection as well as updating the label.
        assertTrue(org.robolectric.util.ReflectionHelpers.getField(host.service.get(), "radioConnection") == null);
    }

    @Test
    public void radioPluggedInBeforeStartWaitsForPermissionThenRuns() throws Exception {
        // The radio is plugged in with false before the app starts, and the state must wait for
        // permission until grant is called.
        OdinHost.plugIn(radio, false);
        host = OdinHost.start();
        assertTrue(radioShows("WAITING_USB_PERMISSION"));
        host.grant(radio);
        assertTrue(radioShows("RUNNING"));
    }

    @Test
    public void rfConfigRefusesBadInputAndAppliesGoodInput() throws Exception {
        host = OdinHost.start();
        host.attach(radio, true);
        assertTrue(radioShows("RUNNING"));
        // Channel "abc" and an empty bandwidth are not numbers, so the whole apply is refused: the
        // toast shows the invalid-number text and the channel label keeps its earlier 161.
        setText(R.id.et_rf_channel, "abc");
        setText(R.id.et_rf_frequency, "5180");
        setText(R.id.et_rf_bandwidth, "");
        setText(R.id.et_rf_power, "30");
        host.activity.findViewById(R.id.btn_rf_apply_restart).performClick();
        assertEquals(host.activity.getString(R.string.comms_rf_invalid_number), ShadowToast.getTextOfLatestToast());
        assertEquals("Channel: 161", text(R.id.tv_radio_channel));

        setText(R.id.et_rf_channel, "36");
        setText(R.id.et_rf_bandwidth, "40");
        host.activity.findViewById(R.id.btn_rf_apply_restart).performClick();
        // Idling lets the apply run before the labels are read; the restart then shows in the
        // alert feed and the radio returns to RUNNING.
        host.idle();
        assertEquals("Channel: 36", text(R.id.tv_radio_channel));
        assertEquals("Frequency: 5180 MHz", text(R.id.tv_radio_frequency));
        assertEquals("Bandwidth: 40 MHz", text(R.id.tv_radio_bandwidth));
        assertTrue(host.runUntil(() -> text(R.id.tv_home_alerts_feed).contains("RESTARTING"), 8000));
        assertTrue(radioShows("RUNNING"));
    }

    @Test
    public void keyLibraryGeneratesRenamesActivatesDeletesAndImports() throws Exception {
        host = OdinHost.start();
        host.attach(radio, true);
        assertTrue(radioShows("RUNNING"));
        // The controller comes from the service's local binder so the test can read the live
        // config, not only the UI.
        RadioController radioController = ((OdinService.LocalBinder) host.service.get().onBind(null)).getRadioController();

        // the default key is refused for delete with the library's message
        selectKey(0);
        host.activity.findViewById(R.id.btn_key_delete).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Default key cannot be deleted"));

        host.activity.findViewById(R.id.btn_key_generate).performClick();
        enterDialogText("Field key");
        assertEquals(2, keyRows().getChildCount());
        // Rows are found by text because this test does not fix where a new key lands in the list.
        int userRow = rowContaining("Field key");
        selectKey(userRow);
        host.activity.findViewById(R.id.btn_key_rename).performClick();
        enterDialogText("Mission key");
        assertTrue(rowText(userRow).startsWith("Mission key"));

        selectKey(userRow);
        host.activity.findViewById(R.id.btn_key_set_active).performClick();
        assertTrue(rowText(userRow).contains("ACTIVE"));
        // Setting a key active must point the controller at a user key and write that path into
        // odin_config.txt as a key= line.
        String activePath = radioController.getConfig().keyPath;
        assertTrue(activePath, activePath.contains("/keys/user/"));
        String config = new String(Files.readAllBytes(new File(host.activity.getFilesDir(), "odin_config.txt").toPath()));
        assertTrue(config.contains("key=" + activePath));

        selectKey(userRow);
        host.activity.findViewById(R.id.btn_key_delete).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, keyRows().getChildCount());
        // Deleting the active user key leaves only the default row and moves the active path back
        // to keys/gs.key.
        assertTrue(radioController.getConfig().keyPath.endsWith("keys/gs.key"));

        // an empty key file is refused and leaves no row behind
        importFromDownload("odin-test-empty.key", new byte[0]);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Key import failed"));
        assertEquals(1, keyRows().getChildCount());
        // A 64-byte file is accepted where the empty one was not, and its row is marked both
        // IMPORTED and SECURE.
        importFromDownload("odin-test-import.key", new byte[64]);
        int imported = rowContaining("odin-test-import.key");
        assertTrue(rowText(imported).contains("IMPORTED"));
        assertTrue(rowText(imported).contains("SECURE"));

        // a library whose index cannot be written still lists its keys
        File index = new File(host.activity.getFilesDir(), "keys/key_library_meta.json");
        // Replacing the index file with a same-named directory makes later index writes fail; the
        // new key must still be listed, giving three rows: default, imported and spare.
        assertTrue(index.delete() && index.mkdir());
        host.activity.findViewById(R.id.btn_key_generate).performClick();
        enterDialogText("Spare key");
        assertEquals(3, keyRows().getChildCount());
    }

    @Test
    public void refusedJoystickLeavesTheRadioRunning() throws Exception {
        UsbDevice joystick = StubUsbManager.device("/dev/bus/usb/001/003",
                StubUsbManager.STM_VENDOR, StubUsbManager.STM_JOYSTICK_PRODUCT);
        host = OdinHost.start();
        host.attach(joystick, false);
        host.attach(radio, true);
        // While the joystick's permission is unanswered the radio stops at USB_READY, and only
        // after the denial does it go on to RUNNING.
        assertTrue(radioShows("USB_READY"));
        OdinHost.usb().answerPermission(joystick, false);
        host.idle();
        assertTrue(radioShows("RUNNING"));
        assertTrue(text(R.id.tv_home_alerts_feed).contains("joystick USB permission denied"));
    }

    /**
     * Writes the file into the shared Download folder, opens the import picker, clicks the entry
     * labelled name and idles; finally deletes the file so later pickers never list it, even when
     * the click throws.
     */
    private void importFromDownload(String name, byte[] content) throws Exception {
        File download = new File("/storage/emulated/0/Download/");
        download.mkdirs();
        File candidate = new File(download, name);
        try (FileOutputStream out = new FileOutputStream(candidate)) {
            out.write(content);
        }
        try {
            host.activity.findViewById(R.id.btn_key_import).performClick();
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            int index = -1;
            // The loop keeps the last matching position; with no match index stays -1.
            for (int i = 0; i < picker.getListView().getCount(); i++) {
                if (name.equals(picker.getListView().getItemAtPosition(i))) index = i;
            }
            org.robolectric.Shadows.shadowOf(picker).clickOnItem(index);
            host.idle();
        } finally {
            candidate.delete();
        }
    }

    private void setText(int id, String value) {
        ((EditText) host.activity.findViewById(id)).setText(value);
    }

    private LinearLayout keyRows() {
        return host.activity.findViewById(R.id.ll_key_library_entries);
    }

    private String rowText(int index) {
        return ((TextView) keyRows().getChildAt(index)).getText().toString();
    }

    private int rowContaining(String text) {
        for (int i = 0; i < keyRows().getChildCount(); i++) {
            if (rowText(i).contains(text)) return i;
        }
        throw new AssertionError("no key row with " + text);
    }

    /**
     * Asserts the selection label has left the none-selected text, so a click that did not select
     * fails here rather than at a later button.
     */
    private void selectKey(int index) {
        keyRows().getChildAt(index).performClick();
        assertFalse(text(R.id.tv_key_library_selected).equals(host.activity.getString(R.string.comms_key_library_none_selected)));
    }

    private void enterDialogText(String value) {
        // The latest dialog's custom view is taken to be a single EditText; the positive button
        // submits it and idling lets the result reach the list.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText field = (EditText) org.robolectric.Shadows.shadowOf(dialog).getView();
        field.setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private void clickDialog(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        host.idle();
    }
}
