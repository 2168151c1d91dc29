/*
 * Static helpers for an Android app that logs radio, location and battery readings. The helpers
 * cover shared preference keys and a single SharedPreferences handle, number and date formatting,
 * mapping numeric telephony and battery codes to labels, and building an XML upload batch. They
 * also compress payloads (zlib via Deflater/Inflater or gzip streams), hash with MD5 and encrypt
 * with AES-CBC. The put helpers dereference mSharedPrefs directly, so it has to be assigned before
 * any of them is called. The get helpers instead fall back to the caller's default while it is
 * null. Failures in the compression and crypto helpers are logged under lid rather than thrown.
 */
package com.demo.android.Advantel.Core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;

public class Utils {
	/**
	 * Key for the tracking mode; the two values it pairs with follow.
	 */
	public static final String PREF_TRK_MODE_NAME = "trackingMode"; 
	public static final String PREF_TRK_MODE_INTERVAL = "interval";	 
	public static final String PREF_TRK_MODE_ALWAYSON = "alwaysOn"; 
	public static final String PREF_BIN_INTERVAL_NAME = "binInterval"; 
	public static final String PREF_BIN_AUTO_SAMPLING = "autosampling"; 
	public static final String PREF_LAST_BIN_TIME_NAME = "lastBinTime";
	public static final String PREF_UPLOAD_ENABLED_NAME = "uploadEnabled";
	public static final String PREF_UPLOAD_INTERVAL_NAME = "uploadInterval";
	/**
	 * Key for the location source, holding either the gps or the network value below.
	 */
	public static final String PREF_LOCATION_PROVIDER_NAME = "locationProvider";
	public static final String PREF_LOCATION_PROVIDER_VALUE_GPS = "gps";
	public static final String PREF_LOCATION_PROVIDER_VALUE_NETWORK = "network";
	public static final String PREF_SAVING = "saving"; 
	public static final String PREF_SAVING_ACTIVE = "savingactive"; 
	public static final String PREF_SAVING_IDLE = "savingidle"; 
	/**
	 * Key for the status flag, which holds ACTIVE or IDLE.
	 */
	public static final String PREF_STATUS = "status"; 
	public static final String PREF_STATUS_ACTIVE = "ACTIVE"; 
	public static final String PREF_STATUS_IDLE = "IDLE"; 
	public static final String PREF_Line1Number_NAME = "PREF_Line1Number";
	public static final String PREF_IMEI_NAME = "PREF_IMEI";
	public static final String PREF_MAP_POINTS = "mapPoints";
	/**
	 * The alert keys hold PREF_ALERTS_OFF (0) or PREF_ALERTS_ON (1).
	 */
	public static final String PREF_COVERAGEALERTS = "ALERTS";
	public static final String PREF_BATTERYALERTS = "BatteryALERTS";
	public static final int PREF_ALERTS_OFF = 0;
	public static final int PREF_ALERTS_ON = 1;
	public static final String PREF_SHOWSIGNAL = "ShowSignal";
	public static final String PREF_SORTBYCHANNEL = "SortByChannel";
	public static final String PREF_SORTBYID = "SortByID";
	public static final String PREF_SORTBYRXLEV = "SortByRxLevel";
	public static final String PREF_SORTBYNEIGHRXLEV = "SortByNeighRxLevel";
	public static final String PREF_NOTIFICATION_COVERAGE = "RingtoneCoverage";
	public static final String PREF_NOTIFICATION_COVERAGE_SOUND = "coverageAlertSound";
	public static final String PREF_NOTIFICATION_BATTERY = "RingtoneBattery";
	public static final String PREF_NOTIFICATION_BATTERY_SOUND = "batteryAlertSound";
	
	
	
	/**
	 * Log tag used by every Log call in this class.
	 */
	public static final String lid = "[Advantel]";
	/**
	 * CSV header row with 18 comma-separated columns, so CountChar(',', ExportFileHeader) returns
	 * 17.
	 */
	public static final String ExportFileHeader = "Time,NetworkType,ServiceState,DataConnectionState,Latitude,Longitude,Accuracy,MCCMNC,LAC,CellID,PSC,SignalStrength,BatteryState,BatteryLevel,Speed,WiFi,WiFiSignalStrength,Comment";
	/**
	 * Process-wide preference store shared by all accessors here; null until some caller assigns
	 * it.
	 */
	public static SharedPreferences mSharedPrefs = null;

	/**
	 * Writes with commit(), which stores the value synchronously before returning.
	 */
	public static void putPreference(String key, String value) {
		SharedPreferences.Editor editor= mSharedPrefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static void putPreference(String key, int value) {
		SharedPreferences.Editor editor= mSharedPrefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * Same as the other setters but typed to return String; the result is null in every case.
	 */
	public static String putPreference(String key, long value) {
		SharedPreferences.Editor editor= mSharedPrefs.edit();
		editor.putLong(key, value);
		editor.commit();
		
		return null;
	}
	
	public static String getPreference(String key, String defaultValue) {
		String retVal = defaultValue;
		
		if(mSharedPrefs != null) {
			retVal = mSharedPrefs.getString(key, defaultValue);
		}
		
		return retVal;
	}
	
	/**
	 * The default is unboxed when it is passed to getInt, so a null default is only returned while
	 * mSharedPrefs is null.
	 */
	public static Integer getPreference(String key, Integer defaultValue) {
		Integer retVal = defaultValue;
		
		if(mSharedPrefs != null) {
			retVal = mSharedPrefs.getInt(key, defaultValue);
		}
		
		return retVal;
	}
	
	public static Boolean getPreference(String key, Boolean defaultValue) {
		Boolean retVal = defaultValue;
		
		if(mSharedPrefs != null) {
			retVal = mSharedPrefs.getBoolean(key, defaultValue);
		}
		
		return retVal;
	}
	
	/**
	 * Returns a primitive, so defaultValue is unboxed on the first line and must be non-null.
	 */
	public static long getPreference(String key, Long defaultValue) {
		long retVal = defaultValue;
		
		if(mSharedPrefs != null) {
			retVal = mSharedPrefs.getLong(key, defaultValue);
		}
		
		return retVal;
	}

	/**
	 * Formats epoch milliseconds as month/day/year with 24-hour time, in the device's default time
	 * zone.
	 */
	public static String toDate(long mSec)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		Date resultDate = new Date(mSec);
		return sdf.format(resultDate);
	}

	public static String getExportFilename() {
		// Produces a name such as Advantel_MMddyyyy.HHmmss.xml, so files saved within the same
		// second share a name.
		return "Advantel_" + new SimpleDateFormat("MMddyyyy.HHmmss").format(System.currentTimeMillis()) + ".xml";
	}
	
	/**
	 * Shows a long-duration toast centred on screen; it must run where Toast is allowed to show,
	 * normally the UI thread.
	 */
	public static void doToast(Context context, String msg){
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0,0);
		toast.show();
	}

	public static enum DecoderType {
		NetworkType,
		ServiceState,
		DataNetworkState,
		BatteryState
	};

	/**
	 * Returns "-" for any code not listed under the chosen type. For example, Decode(13,
	 * NetworkType) gives "LTE" and Decode(0, NetworkType) gives "-".
	 */
	public static String Decode(int code, DecoderType type){
		String result = "-";
		switch (type) {
		case NetworkType:
			switch (code) {
			case 1:result = "GPRS";break;
			case 2:result = "EDGE";break;
			case 3:result = "UMTS";break;
			case 4:result = "CDMA";break;
			case 5:result = "EVDO revision 0";break;
			case 6:result = "EVDO revision A";break;
			case 7:result = "1xRTT";break;
			case 8:result = "HSDPA";break;
			case 9:result = "HSUPA";break;
			case 10:result = "HSPA";break;
			case 11:result = "iDen";break;
			case 12:result = "EVDO revision B";break;
			case 13:result = "LTE";break;
			case 14:result = "eHRPD";break;
			case 15:result = "HSPA+";break;
			default:break;
			}
			break;
		case ServiceState:
			switch (code) {
			case 0:result = "IN_SERVICE";break;
			case 1:result = "OUT_OF_SERVICE";break;
			case 2:result = "EMERGENCY_ONLY";break;
			case 3:result = "POWER_OFF";break;
			default:break;
			}
			break;
		case DataNetworkState:
			switch (code) {
			case 0:result = "DISCONNECTED";break;
			case 1:result = "CONNECTING";break;
			case 2:result = "CONNECTED";break;
			case 3:result = "SUSPENDED";break;
			default:break;
			}
			break;
		// Battery codes start at 1, so 0 falls through to "-".
		case BatteryState:
			switch (code) {
			case 1:result = "BATTERY_STATUS_UNKNOWN";break;
			case 2:result = "BATTERY_STATUS_CHARGING";break;    
			case 3:result = "BATTERY_STATUS_DISCHARGING";break;
			case 4:result = "BATTERY_STATUS_NOT_CHARGING";break;
			case 5:result = "BATTERY_STATUS_FULL";break;    
			default:break;
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * The decimal point is forced to '.' whatever the locale, and the pattern has no grouping. Up
	 * to six fraction digits are kept and trailing zeros are dropped, so 3.14159265 gives
	 * "3.141593" and 2.5 gives "2.5".
	 */
	public static String Dbl2Str(double d){
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		final DecimalFormat format = new DecimalFormat("###.######", symbols);
		return format.format(d);
	}
	
	/**
	 * Same as Dbl2Str with at most two fraction digits, so 12.345 rounds under DecimalFormat's
	 * default half-even mode.
	 */
	public static String Dbl2Str2(double d){
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		final DecimalFormat format = new DecimalFormat("###.##", symbols);
		return format.format(d);
	}
	
	/**
	 * One fraction digit at most, so 7.0 prints as "7".
	 */
	public static String Dbl2Str1(double d){
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		final DecimalFormat format = new DecimalFormat("###.#", symbols);
		return format.format(d);
	}
	
	/**
	 * Builds a DataUploadBatch element stamped with the current epoch milliseconds, with one Key
	 * line per pair and then data appended unchanged before the closing tag. Names and values are
	 * inserted as given, so they must already be valid attribute text, and data must supply its
	 * own line breaks.
	 */
	public static String getXml(List<? extends NameValuePair> nameValuePairs,
			String data) {
		
		String result = new String();

		String frameStart = String.format("<DataUploadBatch timestamp=\"%d\">",
				System.currentTimeMillis());
		result += frameStart + "\n";
		result += "\t<Keys>" + "\n";

		for (NameValuePair nvp : nameValuePairs) {
			result += String.format("\t\t<Key name=\"%s\" value=\"%s\" />",
					nvp.getName(), nvp.getValue()) + "\n";
		}

		result += "\t</Keys>" + "\n";
		result += data;
		result += "</DataUploadBatch>";

		return result;
	}
	
	/**
	 * Produces zlib-format output from the string's bytes in the platform default charset;
	 * inflateData reverses it.
	 */
	public static byte[] deflateData(String data) {
		
		byte[] uncompressed = data.getBytes();
		
		Deflater compressor = new Deflater();
	    compressor.setInput(uncompressed);
	    compressor.finish();

	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    byte[] localBuf = new byte[1024 * 8];
	    
	    // finish() was called first, so deflate keeps draining the 8 KB buffer until all output is
	    // written and finished() turns true.
	    while(!compressor.finished()) {
	    	int count = compressor.deflate(localBuf);
	    	baos.write(localBuf, 0, count);
	    }
	    
	    // end() releases the compressor's native memory.
	    compressor.end();
	    
		return baos.toByteArray();
	}
	
	/**
	 * Inflation stops when inflate returns 0, which covers both a finished stream and input that
	 * runs out early. On malformed input the DataFormatException is logged and the bytes decoded
	 * so far are returned.
	 */
	public static byte[] inflateData(byte[] blob) {
		
		Inflater  decompressor = new Inflater();
		decompressor.setInput(blob,0,blob.length);
		
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] localBuf = new byte[1024 * 8];
        try
        {
            int count;
            while((count = decompressor.inflate(localBuf)) > 0)
            	baos.write(localBuf, 0, count);
            
        }
        catch(DataFormatException dfe)
        {
            Log.d(lid, "Decompress error: " + dfe.getMessage());
        } 
		
		
		decompressor.end();
		return baos.toByteArray();
	}
	
	
	
	/**
	 * Copies the input through a GZIPOutputStream in 1 KB chunks. Closing gos writes the gzip
	 * trailer, so the result is only complete after close.
	 */
	public static byte[] gzip(byte[] input) {
		
		ByteArrayOutputStream bos = null;
		
	      try {
	    	  ByteArrayInputStream bis = new ByteArrayInputStream(input);
	    	  bos = new ByteArrayOutputStream();
	    	  GZIPOutputStream gos = new GZIPOutputStream(bos);
	    	  
	    	  byte[] data = new byte[1024];
	    	  int count = 0;
	    	  // ByteArrayInputStream.read returns -1 at the end, so the loop condition >= 0 admits
	    	  // every chunk.
	    	  while((count = bis.read(data)) >= 0) {
	    		  gos.write(data, 0, count);
	    	  }
	    	  
	    	  gos.close();
	    	  bos.close();
	      } catch(IOException ex) {
	    	  Log.e(lid, ex.getMessage());
	      }
		
		return bos.toByteArray();
	}
	
	/**
	 * Decompresses gzip bytes; on an IOException such as a corrupt header, the error is logged and
	 * whatever was read is returned.
	 */
	public static byte[] gunzip(byte[] input) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(32);
		
		try {
			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(input));
			byte[] buf = new byte[1024];
			int read = 0;
			
			while((read = gis.read(buf)) > 0) {
				baos.write(buf, 0, read);
			}
			
			gis.close();
			baos.close();

		} catch(IOException ex) {
			Log.e(lid, ex.getMessage());
		}
		
		return baos.toByteArray();
	}

	/**
	 * Returns the MD5 digest as 32 lowercase hex characters, or the input unchanged if MD5 is
	 * unavailable.
	 */
	public final static String md5(final String s) {
	    try {
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++) {
	        	String h = Integer.toHexString(0xFF & messageDigest[i]);
	        		
	        	// toHexString drops leading zeros, so 0x0F comes out as "f" and is padded to "0f"
	        	// to keep two characters per byte.
	        	while(h.length() < 2) {
	        		h = "0" + h;
	        	}
	        	
	            hexString.append(h);
	        }
	        
	        return hexString.toString();
	         
	    } catch(NoSuchAlgorithmException e) {
	    	Log.e(lid, e.getMessage());
	    }
	    
	    return s;
	}
	
	public static final byte[] ch = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
	/**
	 * Returns a fresh 128-bit AES key as 16 raw bytes, a length that doEncrypt and doDecrypt
	 * accept.
	 */
	public static byte[] keyGen() throws NoSuchAlgorithmException {
		
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(128);
		SecretKey sk = kg.generateKey();
		return sk.getEncoded();
	}
	
	/**
	 * Initialising without an IV lets the provider pick a random one. The result is the IV
	 * followed by the PKCS7-padded ciphertext, or null if any listed crypto exception occurs. The
	 * key must be 16, 24 or 32 bytes.
	 */
	public static byte[] doEncrypt(byte[] raw, byte[] skeyBytes) {
		
		byte[] encrypted = null;
		
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
			SecretKeySpec skeySpec = new SecretKeySpec(skeyBytes, "AES");
			c.init(Cipher.ENCRYPT_MODE, skeySpec);
			// the random IV goes before the ciphertext, where doDecrypt reads it
			byte[] iv = c.getIV(), body = c.doFinal(raw);
			encrypted = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, encrypted, 0, iv.length);
			System.arraycopy(body, 0, encrypted, iv.length, body.length);
		} catch(NoSuchAlgorithmException ex) {
			Log.d(lid, "Encrypt error: " + ex.getMessage());
		} catch (NoSuchPaddingException ex) {
			Log.d(lid, "Encrypt error: " + ex.getMessage());
		} catch (InvalidKeyException ex) {
				Log.d(lid, "Encrypt error: " + ex.getMessage());
		} catch (IllegalBlockSizeException ex) {
			Log.d(lid, "Encrypt error: " + ex.getMessage());
		} catch (BadPaddingException ex) {
			Log.d(lid, "Encrypt error: " + ex.getMessage());
		}
		
		return encrypted;
	}
	
	/**
	 * Expects the layout doEncrypt writes: a 16-byte IV, then ciphertext. raw must therefore hold
	 * at least 16 bytes, and a wrong key or damaged data yields null after logging.
	 */
	public static byte[] doDecrypt(byte[] raw, byte[] skeyBytes) {
		
		byte[] decrypted = null;
		
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
			SecretKeySpec skeySpec = new SecretKeySpec(skeyBytes, "AES");
			c.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(raw, 0, 16));
			decrypted = c.doFinal(raw, 16, raw.length - 16);
		} catch(NoSuchAlgorithmException ex) {
			Log.d(lid, "Encrypt error: " + ex.getMessage());
		} catch (InvalidAlgorithmParameterException ex) {
			Log.d(lid, "Encrypt error: " + ex.getMessage());
		} catch (NoSuchPaddingException ex) {
			Log.d(lid, "Encrypt error: " + ex.getMessage());
		} catch (InvalidKeyException ex) {
				Log.d(lid, "Encrypt error: " + ex.getMessage());
		} catch (IllegalBlockSizeException ex) {
			Log.d(lid, "Encrypt error: " + ex.getMessage());
		} catch (BadPaddingException ex) {
			Log.d(lid, "Encrypt error: " + ex.getMessage());
		}
		
		return decrypted;
	}
	
	/**
	 * Hashes the ISO-8859-1 bytes of the string and returns lowercase hex, or null for null or
	 * empty input or any failure. That charset encodes each char as one byte, which is why
	 * length() gives the byte count passed to update.
	 */
	public static final String getHashFromString(String stringToHash) {
          if (null == stringToHash || stringToHash.length() == 0)
            return null;
         MessageDigest md5 = null;
  
         try {
                   md5 = MessageDigest.getInstance("MD5");
 			  md5.update(stringToHash.getBytes("iso-8859-1"), 0,
                                stringToHash.length());
 			  final byte[] hash = md5.digest();
 			  final String hashString = convertToHex(hash);
 			  return hashString;
         } catch (Exception e) {
                  return null;
         }
          
   }
   
   /**
    * Each byte yields two hex characters, high nibble first. For example, 0xA3 gives 'a' from 10
    * and then '3', so "a3".
    */
   private static final String convertToHex(byte[] data) {
         if (null == data || data.length == 0)
            return null;
         
         final StringBuffer sb = new StringBuffer();
         for (int i = 0; i < data.length; i++) {
            // The byte is sign-extended before the shift, and masking with 0x0F keeps only the
            // four high bits of the original byte.
            int halfOfByte = (data[i] >>> 4) & 0x0F;
            int twoHalves = 0;
            do {
                              if (0 <= halfOfByte && halfOfByte <= 9)
                                      sb.append((char) ('0' + halfOfByte));
                              else
                                      sb.append((char) ('a' + (halfOfByte - 10)));
                              halfOfByte = data[i] & 0x0F;
 			 } while (twoHalves++ < 1);
         }
         return sb.toString();
   }
	
	/**
	 * Maps a 2.4 GHz Wi-Fi frequency in MHz to its channel: 2412 to 2472 step by 5 from channel 1,
	 * and 2484 is channel 14. For example, 2437 gives (25)/5+1 = 6, while 5180 gives -1.
	 */
	public static int FrequencyToChannel(int freq) {
		return freq == 2484 ? 14 : (freq >= 2412 && freq <= 2472 ? (freq - 2412)/5 + 1 : -1);
	}
	
	/**
	 * Counts occurrences of ch in str; str must be non-null, and an empty string gives 0.
	 */
	public static int CountChar(char ch, String str){
		int count = 0;
		for (int i = 0; i <str.length(); i++){
			if (str.charAt(i) == ch)
				count++;
		}
		return count;
	}
	
}
