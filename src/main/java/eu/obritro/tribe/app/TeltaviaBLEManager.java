/*
 * Builds a lighting command, packs it into BLE manufacturer data and broadcasts it as a
 * non-connectable advertisement. sendBLEAdvertisingCommand joins a 9-byte header from
 * buildMessageHeader and a 15-byte body from buildMessageCommand, and writes an XOR checksum of
 * the body into header byte 8. When TeltaviaEncryptionManager returns a result, bytes 8 to 23 are
 * replaced with it, and the 24 bytes are kept in mManufacturerSpecificData for buildAdvertiseData.
 * A message ID kept in SharedPreferences under PREFS_NAME goes up by one per header and wraps at
 * 256. startAdvertising and MyAdvertiseCallback share mAdvertiseCallback and mRetriesAfterFailure
 * to retry failed starts after growing delays.
 */
package eu.obritro.tribe.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.json.simple.JSONObject;

class TeltaviaBLEManager {
	
	private static final String LOG = "TeltaviaBLEManager";
	private static final String ACTION_TOGGLE_STATE_CHANGED = "net.teltavia.widget_adv.TOGGLE_STATE_CHANGED";
	private static final String ADV_MESSAGE_ID = "adv_message_id";
	public static final String PREFS_NAME = "teltaviaPreferences";
	private BluetoothManager bluetoothManager;
	
    /**
     * Static, so shared by every instance; in this class it is only ever cleared, when the retries
     * after failure run out.
     */
    public static boolean shouldAutoRestart = false;
    /**
     * Bound on onStartFailure's retry counter: with 3, the first and second failures (counter 1
     * and 2) schedule a retry and the third ends retrying.
     */
    public static int maxRetriesAfterFailure = 3;
	
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private final int REQUEST_BT_ENABLE = 45982;
    /**
     * The payload that buildAdvertiseData sends, set by sendBLEAdvertisingCommand before
     * startAdvertising; retries after a failure send these same bytes again.
     */
    private byte[] mManufacturerSpecificData;
    /**
     * Raised on each start failure and set back to zero only in onStartSuccess.
     */
    private int mRetriesAfterFailure = 0;
    /**
     * Created lazily by startAdvertising and set to null by stopAdvertising, so each restart gets
     * a new callback; the instance passed to stopAdvertising must be the one that started the
     * advertisement.
     */
    private AdvertiseCallback mAdvertiseCallback = null;
	private boolean isAdvertising = false;
	TeltaviaUtils utils  = new TeltaviaUtils();
	TeltaviaEncryptionManager encryptionManager = new TeltaviaEncryptionManager();

	/**
	 * Matches "dev_" anywhere in the id, in any case, so "Room_DEV_3" counts; buildMessageCommand
	 * tests this before isItemAGroup, so an id holding both markers is treated as a device.
	 */
	private static boolean isItemADevice(String s_id) {
		if (s_id.toLowerCase().contains("dev_")) {
			return true;
		} else {
			return false;
		}
	}
	
	private static boolean isItemAGroup(String s_id) {
		if (s_id.toLowerCase().contains("grp_")) {
			return true;
		} else {
			return false;
		}
	}
	
	private byte[] createRGBWPayload(String msg) {
		byte[] payload = new byte[2];
		return payload;
	}

	private byte[] createBLECommand(Context context, int rgbwValues) {		
		byte[] payload = createRGBWPayload("Test");
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int messageID = sharedPrefs.getInt(ADV_MESSAGE_ID, 0);
		int newID;
		// A stored 0, which is also the default when the key is absent, gives 1; any other value
		// gives value + 1, wrapped below, e.g. 255 becomes 256 % 256 = 0.
		if (messageID == 0) {
			setMessageID(context, 0);
			newID = 1;
		} else {
			newID = messageID + 1;
		}
		newID = newID % 256;
		setMessageID(context, newID);
		
		return null;
	}
	
	
    /**
     * Returns false without writing when utils.assurePermissions fails; none of the callers here
     * check the result, so the stored ID then stays as it was.
     */
    private boolean setMessageID(Context context, int ID) {
    	
    	if (!utils.assurePermissions(context)) {
    		return false;
    	}
    	
        Log.i(LOG,"Setting messageID to " + ID);
   	 	SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
   	 	SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
   	 	prefsEditor.putInt(ADV_MESSAGE_ID, ID);
        // commit() writes synchronously, so the new ID is stored before the broadcast goes out and
        // before the next header reads it.
        prefsEditor.commit();
        
        // The broadcast is sent only on API levels 21 and 22, i.e. at least LOLLIPOP and below M.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
        	// Tell the widget to update
            context.sendBroadcast(new Intent(ACTION_TOGGLE_STATE_CHANGED));
        }

		return true;
    }
	
	/**
	 * XORs every byte into one byte, e.g. {0x06, 0x41} gives 0x47; an empty array gives 0. A
	 * result of 0x80 or more is sign-extended to a negative int, but the caller casts it back to
	 * byte, so the low 8 bits are what get sent.
	 */
	private int calc_crc(byte[] array) {
		int i;
		byte crc = 0;
		for(i = 0 ; i < array.length ; i++) {
			crc ^= array[i]; 
		}
		return crc;  
	}

	/**
	 * Header layout: [0] type 0x17, [1] status 0xDC, [2..3] 0xFF, [4..5] the first two bytes of
	 * data in reverse order, [6] message ID, [7] 1, [8] checksum slot filled by the caller. data
	 * must hold at least two bytes, or indexing it throws.
	 */
	public byte[] buildMessageHeader(Context context, byte[] data) {
		byte[] manufacturerData = new byte[9];
        int message_type = 0x17;
        int message_ver = 0x10;
        int message_flags = 0x0;
		
        Log.d(LOG,"Message type : " + message_type + " " + message_ver + " " + message_flags);
        int status = 0xDC;
        Log.d(LOG,"Status : " + status);

        // Now we create the message, and hold the important data inside manufacturerSpecificData
        int unused = 0xFF;

        manufacturerData[0] = (byte) message_type;
        manufacturerData[1] = (byte) status;
        manufacturerData[2] = (byte) unused;
        manufacturerData[3] = (byte) unused;
        
        // The order is swapped: data {0x12, 0x34} puts 0x34 in byte 4 and 0x12 in byte 5.
        manufacturerData[4] = data[1];
        manufacturerData[5] = data[0];

		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int messageID = sharedPrefs.getInt(ADV_MESSAGE_ID, 0);
        if (messageID == 0) {
            setMessageID(context, 0);
        }
        // The ID as read is used, then the next one is stored, so successive headers carry 0, 1,
        // 2, ... 255, 0.
        manufacturerData[6] = (byte)messageID;
        
		Log.d(LOG,"Message ID : " + messageID);
        setMessageID(context, (messageID + 1) % 256);
        
        manufacturerData[7] = (byte)1;
        
		// Placeholder, replaced by the CRC of the command
        manufacturerData[8] = (byte)0; 
        
        System.out.println("Header data : ");
        System.out.println(Arrays.toString(manufacturerData));
        
        return manufacturerData;
	}
	
    /**
     * The body is pre-filled with 0xFF, so the bytes a case leaves unset stay 0xFF, and an id or
     * deviceType that matches no case gives fifteen bytes of 0xFF. Byte 1 is 0x41 for devices and
     * 0x56 for groups, and the transition byte is always 0x64.
     */
    private byte[] buildMessageCommand(Context context, structToggleParams currentParams) {
        byte[] manufacturerData = new byte[15];
        int transition = 0x64;
        Arrays.fill(manufacturerData, (byte) 0xff);
        
		if (isItemADevice(currentParams.s_id)) {	        
			switch (currentParams.deviceType) {
	        case 0x191:
	        	manufacturerData[0] = (byte) 0x06;
	        	manufacturerData[1] = (byte) 0x41;
	        	manufacturerData[2] = (byte) currentParams.dev_id;
	        	// Bit 0 holds on/off and the led_mode bits start at bit 4, e.g. on with led_mode 2
	        	// gives 1 + 0x20 = 0x21; led_mode is cast to byte before the shift, so only its
	        	// low four bits stay in the result.
	        	manufacturerData[3] = (byte) (((currentParams.onOffStatus ? (byte) 1 : (byte) 0) + (((byte) currentParams.led_mode) << 4)));
	        	manufacturerData[4] = (byte) currentParams.value;
	        	manufacturerData[5] = (byte) transition;
	        	manufacturerData[6] = (byte) 0x00;
	        	manufacturerData[7] = (byte) 0x00;
	        	break;
	        case 0x193:
	        	manufacturerData[0] = (byte) 0x0a;
	        	manufacturerData[1] = (byte) 0x41;
	        	manufacturerData[2] = (byte) currentParams.dev_id;
	        	manufacturerData[3] = (byte) (((currentParams.onOffStatus ? (byte) 1 : (byte) 0) + (((byte) currentParams.led_mode) << 4)));
	        	manufacturerData[4] = (byte) currentParams.value;
	        	// The hue is written as 16 bits, low byte first, e.g. 300 = 0x012C gives byte 5 =
	        	// 0x2C and byte 6 = 0x01.
	        	manufacturerData[5] = (byte) (currentParams.hue & 0xff);
	        	manufacturerData[6] = (byte) (currentParams.hue >> 8);
	        	manufacturerData[7] = (byte) currentParams.saturation;
	        	manufacturerData[8] = (byte) transition;
		    	manufacturerData[9] = (byte) 0x00;
		    	// Derived as (100 - saturation) * value / 100 with integer division, e.g.
		    	// saturation 40 and value 80 give 60 * 80 / 100 = 48; with saturation in 0..100
		    	// the result stays between 0 and value.
		    	manufacturerData[10] = (byte) (((100 - currentParams.saturation) * currentParams.value) / 100);
		    	manufacturerData[11] = (byte) 0x00;
	        	break;
	        case 0x194:
	        	manufacturerData[0] = (byte) 0x07;
	        	manufacturerData[1] = (byte) 0x41;
	        	manufacturerData[2] = (byte) currentParams.dev_id;
	        	manufacturerData[3] = (byte) (((currentParams.onOffStatus ? (byte) 1 : (byte) 0) + (((byte) currentParams.led_mode) << 4)));
	        	manufacturerData[4] = (byte) currentParams.warm_white;
	        	manufacturerData[5] = (byte) currentParams.cold_white;
	        	manufacturerData[6] = (byte) transition;
		    	manufacturerData[7] = (byte) 0x00;
		    	manufacturerData[8] = (byte) 0x00;
	        	break;
	        } 
		} else if (isItemAGroup(currentParams.s_id)) {
            switch (currentParams.deviceType) {
            case 0x11:
            	manufacturerData[0] = (byte) 0x06;
            	manufacturerData[1] = (byte) 0x56;
            	manufacturerData[2] = (byte) currentParams.dev_id;
            	manufacturerData[3] = (byte) (((currentParams.onOffStatus ? (byte) 1 : (byte) 0) + (((byte) currentParams.led_mode) << 4)));
            	manufacturerData[4] = (byte) currentParams.value;
            	manufacturerData[5] = (byte) transition;
            	manufacturerData[6] = (byte) 0x00;
            	manufacturerData[7] = (byte) 0x00;
            	break;
            // Cases 0x12 and 0x13 write identical bytes.
            case 0x12:
            	manufacturerData[0] = (byte) 0x0a;
            	manufacturerData[1] = (byte) 0x56;
            	manufacturerData[2] = (byte) currentParams.dev_id;
            	manufacturerData[3] = (byte) (((currentParams.onOffStatus ? (byte) 1 : (byte) 0) + (((byte) currentParams.led_mode) << 4)));
            	manufacturerData[4] = (byte) currentParams.value;
            	manufacturerData[5] = (byte) (currentParams.hue & 0xff);
            	manufacturerData[6] = (byte) (currentParams.hue >> 8);
            	manufacturerData[7] = (byte) currentParams.saturation;
            	manufacturerData[8] = (byte) transition;
		    	manufacturerData[9] = (byte) 0x00;
		    	manufacturerData[10] = (byte) (((100 - currentParams.saturation) * currentParams.value) / 100);
		    	manufacturerData[11] = (byte) 0x00;
            	break;
            case 0x13:
            	manufacturerData[0] = (byte) 0x0a;
            	manufacturerData[1] = (byte) 0x56;
            	manufacturerData[2] = (byte) currentParams.dev_id;
            	manufacturerData[3] = (byte) (((currentParams.onOffStatus ? (byte) 1 : (byte) 0) + (((byte) currentParams.led_mode) << 4)));
            	manufacturerData[4] = (byte) currentParams.value;
            	manufacturerData[5] = (byte) (currentParams.hue & 0xff);
            	manufacturerData[6] = (byte) (currentParams.hue >> 8);
            	manufacturerData[7] = (byte) currentParams.saturation;
            	manufacturerData[8] = (byte) transition;
		    	manufacturerData[9] = (byte) 0x00;
		    	manufacturerData[10] = (byte) (((100 - currentParams.saturation) * currentParams.value) / 100);
		    	manufacturerData[11] = (byte) 0x00;
            	break;
            case 0x14:
            	manufacturerData[0] = (byte) 0x07;
            	manufacturerData[1] = (byte) 0x56;
            	manufacturerData[2] = (byte) currentParams.dev_id;
            	manufacturerData[3] = (byte) (((currentParams.onOffStatus ? (byte) 1 : (byte) 0) + (((byte) currentParams.led_mode) << 4)));
            	manufacturerData[4] = (byte) currentParams.warm_white;
            	manufacturerData[5] = (byte) currentParams.cold_white;
            	manufacturerData[6] = (byte) transition;
		    	manufacturerData[7] = (byte) 0x00;
		    	manufacturerData[8] = (byte) 0x00;
            	break;
            } 
		}
        
        return manufacturerData;
	}
	
	/**
	 * Sends whatever mManufacturerSpecificData holds at the time; it does nothing until
	 * sendBLEAdvertisingCommand has set mBluetoothLeAdvertiser.
	 */
	private void startAdvertising() {
        if (mAdvertiseCallback == null) {
            mAdvertiseCallback = new MyAdvertiseCallback();
        }

		if (mBluetoothLeAdvertiser != null) {
			AdvertiseSettings settings = buildAdvertiseSettings();
			AdvertiseData data = buildAdvertiseData();
			mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
		}
	}
	
    private class MyAdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);

            Log.e(LOG,"Advertize error " + errorCode);
            switch (errorCode) {
                case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                    Log.e(LOG,"Advertise failed: already started");
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                    Log.e(LOG,"Advertise failed: data too large");
                    break;

                case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    Log.e(LOG,"Advertise failed: feature unsupported");
                    break;

                case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                    Log.e(LOG,"Advertise failed: internal error");
                    break;

                case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    Log.e(LOG,"Advertise failed: too many advertisers");
                    break;

            }

            // The retry delay is 2^retries * 10 ms, so with maxRetriesAfterFailure at 3 only the
            // 20 ms and 40 ms retries happen.
            mRetriesAfterFailure++;
            if (mRetriesAfterFailure < maxRetriesAfterFailure) {

                // Calculate new offset -> 2^retries * timeout -> ... , 20, 40, 80, 160, 320, ...
                int timeOut = (int) (Math.pow(2, mRetriesAfterFailure) * 10);

                // new Handler() binds to the looper of the thread that runs this callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // stopAdvertising sets the callback to null, so the following
                        // startAdvertising starts again with a new callback instance.
                        stopAdvertising();
                        startAdvertising();
                    }
                }, timeOut);
            } else {
                // The counter is not reset here, so later failures also stop at once, until a
                // successful start sets it back to zero.
                shouldAutoRestart = false;
            }


        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            mRetriesAfterFailure = 0;
        }
    }

	/**
	 * The callback is cleared only when an advertiser exists; otherwise it is kept for the next
	 * start.
	 */
	private void stopAdvertising() {
		if (mBluetoothLeAdvertiser != null) {
			mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
			mAdvertiseCallback = null;
		}
	}
	

	private AdvertiseData buildAdvertiseData() {

        /**
         * Note: There is a strict limit of 31 Bytes on packets sent over BLE Advertisements.
         *  This includes everything put into AdvertiseData including UUIDs, device info, &
         *  arbitrary service or manufacturer data.
         *  Attempting to send packets over this limit will result in a failure with error code
         * AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE. Catch this error in the
         * onStartFailure() method of an AdvertiseCallback.
         */
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // The payload is 24 bytes (9-byte header plus 15-byte body); with the 2-byte ID and the
        // 2-byte field header that is 28 bytes, and leaving out the name and TX power keeps it
        // under the limit above.
        dataBuilder.addManufacturerData(0x04AA, this.mManufacturerSpecificData);
        dataBuilder.setIncludeDeviceName(false);
        dataBuilder.setIncludeTxPowerLevel(false);

		return dataBuilder.build();
	}
	
	// BLE advertising settings
	private AdvertiseSettings buildAdvertiseSettings() {
		// Non-connectable, low-latency, high-power advertising; setTimeout takes milliseconds, so
		// each advertisement stops by itself after 1000 ms.
		AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
		settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
		settingsBuilder.setConnectable(false);
		settingsBuilder.setTimeout(1000);
		settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
		
		return settingsBuilder.build();
	}
	
	private BluetoothGattServerCallback bluetoothGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value) {
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattDescriptor descriptor) {
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
                                             int offset, byte[] value) {
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, final int status, int newState) {
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
        }
    };

	/**
	 * The order matters: the header is built first and advances the stored message ID, and the
	 * checksum goes into byte 8 before the arrays are joined and encrypted. Returns false when
	 * there is no adapter, no advertiser or no multiple-advertisement support, but by then the ID
	 * has advanced and the payload is stored. True only means a start was requested; whether it
	 * worked arrives in MyAdvertiseCallback.
	 */
	public boolean sendBLEAdvertisingCommand(Context ctxt, byte[] data, structToggleParams currentParams) {		
	    byte[] manufacturerData = null;
	    byte[] command = null;
	    
        // We get a command to send
        manufacturerData = buildMessageHeader(ctxt, data);
        command = buildMessageCommand(ctxt, currentParams);
        
        // Calculate CRC and send command
        manufacturerData[8] = (byte)calc_crc(command);  
        
        this.mManufacturerSpecificData = ArrayUtils.addAll(manufacturerData, command);
        System.out.println("Manufacturer data : ");
        System.out.println(Arrays.toString(this.mManufacturerSpecificData));
        
        // Bytes 8 to 23 are 16 bytes, the checksum plus the 15-byte body, one AES block; when
        // encryption returns null they are advertised unencrypted.
        byte[] encryptedArray = encryptionManager.encryptByteArray(ctxt, Arrays.copyOfRange(this.mManufacturerSpecificData, 8, this.mManufacturerSpecificData.length));
        
        if (encryptedArray != null) {
        	Log.d(LOG, "Setting the encrypted array");
        	for (int i=0; i < encryptedArray.length; i++) {
        		this.mManufacturerSpecificData[i+8] = encryptedArray[i];
        	}
        }

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter != null) {
            mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
            if (mBluetoothLeAdvertiser == null || !mBluetoothAdapter.isMultipleAdvertisementSupported()) {
                Log.d(LOG,"Advertising is not supported");
                return false;
            }
		} else {
			return false;
		}
		startAdvertising();
		return true;
	}
	
    /**
     * helper to add properties with no value
     * 
     * @param obj the JSONObject to hold properties
     * @param key name of the property
     * @param value value of the property
     */
    private void addProperty(JSONObject obj, String key, Object value) {
    	if (value == null) {
    		obj.put(key, "");
    	} else {
    		obj.put(key, value);
    	}
    }
}
