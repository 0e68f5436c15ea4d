/*
 * Tests the TeltaviaToggleAll widget and TeltaviaEncryptionManager against toggles kept in the
 * teltaviaPreferences shared preferences. storeToggles writes a key, a nonce, one device, one
 * group and the id list that orders them into the widget's five slots; placeWidget creates a
 * widget through the shadow AppWidgetManager. After a tap the main looper is idled, and the shadow
 * LE advertiser then holds the last advert, whose encrypted part decrypt turns back into the
 * command with its check byte. Native graphics mode gives the icon bitmaps real pixels for
 * iconCentre.
 */
package eu.obritro.tribe.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TeltaviaToggleAllTest.ShadowAppWidgetManagerByProvider.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeltaviaToggleAllTest {

    /** Android applies views sent for a provider to each of its widgets; Robolectric's shadow lacks that call. */
    @Implements(AppWidgetManager.class)
    public static class ShadowAppWidgetManagerByProvider extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up every widget id of the provider and hands the views to the per-id overload,
            // so a provider-wide update reaches the view the test holds.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private static final String KEY = "[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16]";
    private static final String NONCE = "[200,17,34,51,68,85,102,119,136,153,170,187,204,221,238,255]";
    private static final String DEVICE = "{\"dev_type\":403,\"s_id\":\"dev_1\",\"dev_id\":5,\"name\":\"Kitchen\","
            + "\"on_off_status\":false,\"lmp_address\":\"1a:5\",\"color_value\":100,\"color_saturation\":100,"
            + "\"color_hue\":120,\"led_mode\":1,\"white_level\":0}";
    private static final String GROUP = "{\"dev_type\":19,\"s_id\":\"grp_2\",\"dev_id\":7,\"name\":\"Hall\","
            + "\"on_off_status\":true,\"lmp_address\":\"ff:ff\",\"color_value\":100,\"color_saturation\":100,"
            + "\"color_hue\":240,\"led_mode\":0,\"white_level\":0}";

    private Application context;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("teltaviaPreferences", 0);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The adapter is on and reports multi-advertisement support, the state in which the tests
        // expect an advert to be started.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
    }

    private void storeToggles() {
        // The id list sets slot order, dev_1 in slot 0 and grp_2 in slot 1; commit writes
        // synchronously, so the widget finds the toggles as soon as it is placed.
        prefs.edit().putString("ecb_key", KEY).putString("ecb_nonce", NONCE)
                .putString("dev_1", DEVICE).putString("grp_2", GROUP)
                .putString("toggle_param_id_list", "dev_1,grp_2").commit();
    }

    private View placeWidget() {
        // The returned view stays tied to the shadow widget, so assertions on it after a tap see
        // the redrawn widget.
        return widgets.getViewFor(widgets.createWidget(TeltaviaToggleAll.class, R.layout.simple_widget));
    }

    private static void assertSlotsShown(View widget, int shown) {
        int[] names = {R.id.textView_0, R.id.textView_1, R.id.textView_2, R.id.textView_3, R.id.textView_4};
        int[] icons = {R.id.imageView_0, R.id.imageView_1, R.id.imageView_2, R.id.imageView_3, R.id.imageView_4};
        for (int slot = 0; slot < 5; slot++) {
            // For shown 2, slots 0 and 1 must have name and icon visible and slots 2 to 4 both
            // gone.
            int visibility = slot < shown ? View.VISIBLE : View.GONE;
            assertEquals(visibility, widget.findViewById(names[slot]).getVisibility());
            assertEquals(visibility, widget.findViewById(icons[slot]).getVisibility());
        }
    }

    private static int iconCentre(View widget, int imageId) {
        Bitmap icon = ((BitmapDrawable) ((ImageView) widget.findViewById(imageId)).getDrawable()).getBitmap();
        // Needs the ImageView to hold a BitmapDrawable; the pixel is an ARGB int with alpha in the
        // top byte.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
    }

    @Test
    public void placedWidgetShowsTheStoredToggles() {
        assertSlotsShown(placeWidget(), 0);

        storeToggles();
        View widget = placeWidget();
        // The stored name "Kitchen" is expected as its first six letters and a period, while the
        // four-letter "Hall" is shown as stored.
        assertEquals("Kitche.", ((TextView) widget.findViewById(R.id.textView_0)).getText().toString());
        assertEquals("Hall", ((TextView) widget.findViewById(R.id.textView_1)).getText().toString());
        assertSlotsShown(widget, 2);
        // Off: the white icon as drawn; on: tinted with the group's colour, hue 240 (blue).
        assertEquals(0xFFFFFFFF, iconCentre(widget, R.id.imageView_0));
        assertEquals(0xFF0000FF, iconCentre(widget, R.id.imageView_1));

        widget.findViewById(R.id.imageView).performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void tappingASlotSwitchesItsLightByAnEncryptedAdvert() throws Exception {
        storeToggles();
        View widget = placeWidget();

        widget.findViewById(R.id.imageView_0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, advertiser().getAdvertisementRequestCount());
        // The message travels as manufacturer-specific data under 0x04AA; its first eight bytes
        // are compared as sent, the rest is encrypted.
        byte[] message = advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(0x04AA);
        assertArrayEquals(new byte[] {0x17, (byte) 0xDC, (byte) 0xFF, (byte) 0xFF, 0x05, 0x1A, 0, 1},
                Arrays.copyOf(message, 8));
        // The later checks vary two of these bytes: index 2, the device's dev_id 5, and index 3,
        // 0x11 when switching on and 0x10 when switching off.
        byte[] command = {0x0a, 0x41, 5, 0x11, 100, 120, 0, 100, 0x64, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        // The check byte is the XOR of all fifteen command bytes; with it the plain text is
        // sixteen bytes, one AES block.
        byte crc = 0;
        for (byte b : command) {
            crc ^= b;
        }
        byte[] plain = decrypt(Arrays.copyOfRange(message, 8, message.length));
        assertEquals(crc, plain[0]);
        assertArrayEquals(command, Arrays.copyOfRange(plain, 1, plain.length));
        assertTrue(prefs.getString("dev_1", "").contains("\"on_off_status\":true"));
        // The tap also stores the new state in the device's JSON and redraws its icon tinted with
        // hue 120, opaque green.
        assertEquals(0xFF00FF00, iconCentre(widget, R.id.imageView_0));

        // The redrawn widget is tapped again: the light goes off and the message id advances.
        widget.findViewById(R.id.imageView_0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        message = advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(0x04AA);
        // Byte 6 of the clear header was 0 in the first advert and is 1 in the second.
        assertEquals(1, message[6]);
        // Index 4 of the plain text is command byte 3, because index 0 holds the check byte.
        assertEquals(0x10, decrypt(Arrays.copyOfRange(message, 8, message.length))[4]);
        assertTrue(prefs.getString("dev_1", "").contains("\"on_off_status\":false"));

        // A group's command targets its id, 7, not its type.
        widget.findViewById(R.id.imageView_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        message = advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(0x04AA);
        // Index 3 of the plain text is command byte 2, which held dev_id 5 for the device and now
        // holds the group's dev_id.
        assertEquals(7, decrypt(Arrays.copyOfRange(message, 8, message.length))[3]);
    }

    @Test
    public void encryptionFitsTheDataLengthAndFailsWithoutStoredKeys() throws Exception {
        TeltaviaEncryptionManager manager = new TeltaviaEncryptionManager();
        byte[] data = {1, 2, 3, 4, 5};
        // Without a stored key and nonce, encryptByteArray answers null and the in-place variant
        // leaves the array as it was.
        assertNull(manager.encryptByteArray(context, data));
        manager.encryptByteArrayInPlace(context, data);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, data);

        storeToggles();
        // Decrypting the output gives the input back, since both directions XOR with the same pad.
        assertArrayEquals(data, decrypt(manager.encryptByteArray(context, data)));
        // Seventeen bytes are one more than the sixteen-byte pad covers, and the manager is
        // expected to answer null.
        assertNull(manager.encryptByteArray(context, new byte[17]));
    }

    @Test
    public void broadcastNamingNoToggleOnlyRedraws() {
        storeToggles();
        View widget = placeWidget();
        prefs.edit().putString("grp_2", GROUP.replace("Hall", "Garden")).commit();

        // The broadcast names no toggle, so it is expected only to redraw from the stored
        // preferences: no advert, and no stored state changed.
        context.sendBroadcast(new Intent("net.teltavia.widget_adv.TOGGLE_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Garden.", ((TextView) widget.findViewById(R.id.textView_1)).getText().toString());
        assertEquals(0, advertiser().getAdvertisementRequestCount());
        assertEquals(DEVICE, prefs.getString("dev_1", null));
    }

    private static byte[] decrypt(byte[] encrypted) throws Exception {
        byte[] key = new byte[16];
        byte[] nonce = new byte[16];
        // Each constant is a bracketed, comma-separated list of sixteen decimal byte values; the
        // brackets are stripped, and values above 127 wrap to negative bytes in the cast.
        String[] keyValues = KEY.substring(1, KEY.length() - 1).split(",");
        String[] nonceValues = NONCE.substring(1, NONCE.length() - 1).split(",");
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) Integer.parseInt(keyValues[i]);
            nonce[i] = (byte) Integer.parseInt(nonceValues[i]);
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Encrypting the nonce once with AES-ECB under the key gives a sixteen-byte pad, and each
        // data byte is XORed with the pad byte at its index, so input may be at most sixteen
        // bytes.
        byte[] pad = cipher.doFinal(nonce);
        byte[] plain = new byte[encrypted.length];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (encrypted[i] ^ pad[i]);
        }
        return plain;
    }
}
