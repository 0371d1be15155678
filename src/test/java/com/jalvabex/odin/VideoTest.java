/*
 * Robolectric tests that drive the whole app through the host: two send UDP datagrams to the local
 * video relay port and check the stream status texts, and two press UI controls and check what is
 * stored and shown again after a reload.
 */
package com.jalvabex.odin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AppTestBase {

    /**
     * Prepends a 12-byte RTP header: version 2 with no padding, extension or CSRCs, the marker bit
     * when asked, dynamic payload type 96, the given sequence number, a timestamp that grows by
     * 9000 per sequence step (seq 3 gives 27000) and a fixed SSRC.
     */
    private static byte[] rtp(int seq, boolean marker, byte... payload) {
        ByteBuffer b = ByteBuffer.allocate(12 + payload.length);
        b.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | 96)).putShort((short) seq).putInt(9000 * seq).putInt(0x1234);
        return b.put(payload).array();
    }

    @Test
    public void rtpH264IsReceivedAndDecodedWithEnhancementOff() throws Exception {
        host = OdinHost.start();
        CommsTelemetryTest.addEndpoint(host, "127.0.0.2", "24551", "25601");
        // Apply must store the strength even with the mode OFF.
        select(R.id.spinner_video_enhance_mode, "OFF");
        select(R.id.spinner_video_enhance_strength, "HIGH");
        host.activity.findViewById(R.id.btn_video_enhance_apply).performClick();
        SettingsManager.SettingsData stored = new SettingsManager(host.activity).load();
        assertEquals("OFF", stored.videoEnhanceMode);
        assertEquals("HIGH", stored.videoEnhanceStrength);
        host.run(300);

        // The low five bits of each first byte give the NAL unit type: 0x67 is 7 (SPS) and 0x68 is
        // 8 (PPS).
        byte[] sps = {0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0x8C, 0x68, 0x05, 0x00, 0x5B, (byte) 0xA0};
        byte[] pps = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
        byte[] idr = new byte[300];
        Arrays.fill(idr, (byte) 0x11);
        // Each FU-A fragment is two header bytes plus 150 of the 300 IDR bytes.
        byte[] first = new byte[152], second = new byte[152];
        first[0] = second[0] = 0x7C;             // FU indicator: NRI 3, type 28
        // 0x85 sets the start bit (0x80) over type 5, and 0x45 sets the end bit (0x40) over the
        // same type.
        first[1] = (byte) 0x85;                  // start, IDR
        second[1] = 0x45;                        // end, IDR
        System.arraycopy(idr, 0, first, 2, 150);
        System.arraycopy(idr, 150, second, 2, 150);
        // Sequence numbers run 1 to 4 without gaps, and only the last packet carries the marker
        // that closes the frame.
        Udp.send(rtp(1, false, sps), "127.0.0.1", CommsLinkManager.VIDEO_RELAY_PORT);
        Udp.send(rtp(2, false, pps), "127.0.0.1", CommsLinkManager.VIDEO_RELAY_PORT);
        Udp.send(rtp(3, false, first), "127.0.0.1", CommsLinkManager.VIDEO_RELAY_PORT);
        Udp.send(rtp(4, true, second), "127.0.0.1", CommsLinkManager.VIDEO_RELAY_PORT);
        // Polls for up to 4000 ms; on timeout the current status text becomes the failure message.
        assertTrue(text(R.id.tv_internal_video_status), host.runUntil(
                () -> text(R.id.tv_internal_video_status).contains("SPS yes PPS yes IDR yes"), 4000));
        // The count covers all four packets, parameter sets included.
        assertTrue(text(R.id.tv_internal_video_status).startsWith("RTP_H264 · 4 packets"));
        assertEquals("Enhancement mode: OFF", text(R.id.tv_video_enhance_status_mode));
        assertTrue(text(R.id.tv_home_video_metrics).startsWith("RTP_H264 · 4 packets"));
    }

    @Test
    public void nonRtpFirstPacketShowsItsFormat() throws Exception {
        host = OdinHost.start();
        CommsTelemetryTest.addEndpoint(host, "127.0.0.2", "24552", "25602");
        host.run(300);
        byte[] ts = new byte[188];
        // 0x47 is the MPEG-TS sync byte and 188 bytes is the TS packet size; no RTP header comes
        // before it.
        ts[0] = 0x47;
        Udp.send(ts, "127.0.0.1", CommsLinkManager.VIDEO_RELAY_PORT);
        assertTrue(host.runUntil(() -> text(R.id.tv_internal_video_status).startsWith("MPEG_TS · 1 packets"), 4000));
    }

    @Test
    public void hudChipCyclesModeAndKeepsIt() {
        host = OdinHost.start();
        TextView chip = host.activity.findViewById(R.id.btn_hud_item_video_enhance);
        // Each click advances the mode: UP+STAB, then ENH OFF, then UP, whose stored name is
        // UPSCALE.
        assertEquals("UP+STAB", chip.getText().toString());
        chip.performClick();
        assertEquals("ENH OFF", chip.getText().toString());
        chip.performClick();
        assertEquals("UP", chip.getText().toString());
        assertEquals("UPSCALE", new SettingsManager(host.activity).loadVideoEnhanceMode());
        host.stop();
        // A fresh host reads the stored mode, so the chip shows UP rather than the UP+STAB seen at
        // first start.
        host = OdinHost.start();
        assertEquals("UP", ((TextView) host.activity.findViewById(R.id.btn_hud_item_video_enhance)).getText().toString());
    }

    @Test
    public void cameraProfileSavesLoadsAndResets() {
        host = OdinHost.start();
        EditText name = host.activity.findViewById(R.id.et_camera_profile_name);
        Switch crosshair = host.activity.findViewById(R.id.switch_camera_overlay_crosshair);
        name.setText("Night survey");
        select(R.id.spinner_camera_thermal_palette, "Ironbow");
        crosshair.setChecked(true);
        host.activity.findViewById(R.id.btn_camera_save_profile).performClick();
        assertEquals(host.activity.getString(R.string.camera_config_saved), ShadowToast.getTextOfLatestToast());

        // The fields are changed after saving so that Load has to bring back the saved values.
        name.setText("Changed");
        crosshair.setChecked(false);
        host.activity.findViewById(R.id.btn_camera_load_profile).performClick();
        assertEquals("Night survey", name.getText().toString());
        assertTrue(crosshair.isChecked());
        assertEquals("Ironbow", ((Spinner) host.activity.findViewById(R.id.spinner_camera_thermal_palette)).getSelectedItem());

        // Reset puts back the defaults: name Default and palette White Hot.
        host.activity.findViewById(R.id.btn_camera_reset).performClick();
        assertEquals("Default", name.getText().toString());
        assertEquals("White Hot", ((Spinner) host.activity.findViewById(R.id.spinner_camera_thermal_palette)).getSelectedItem());
        assertEquals(host.activity.getString(R.string.camera_config_reset), ShadowToast.getTextOfLatestToast());
    }
}
