/*
 * Static helpers for an Android client that identifies the device, checks connectivity, reads
 * local files and sends data to a server. encryptRsa builds an RSA public key from the two Base64
 * constants on every call, and getDeviceID hashes a UUID built from telephony and Android ID
 * values into a SHA-1 hex string. packFile splits a file into ordered chunk messages and sends
 * each one to the address chosen by getServerIp. sendLogTOWebSocket wraps a log line as a JSON
 * command and pushes it through the singleton WebSocket server. The class holds no mutable state
 * beyond the two key strings.
 */
package ru.garreza.bayerconferenceprague2018.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garreza.bayerconferenceprague2018.app.MoscowGarreZa;
import ru.garreza.bayerconferenceprague2018.datastore.DataStorePrefs;
import ru.garreza.bayerconferenceprague2018.datastore.EventSQLiteHelper;
import ru.garreza.bayerconferenceprague2018.datastore.model.EventVariable;
import ru.garreza.bayerconferenceprague2018.net.MyWebSocketServer;
import ru.garreza.bayerconferenceprague2018.net.SocketManager;
import ru.garreza.bayerconferenceprague2018.net.packets.CommandMessage;
import ru.garreza.bayerconferenceprague2018.net.packets.CoreMessage;
import ru.garreza.bayerconferenceprague2018.net.packets.DataPacker;
import ru.garreza.bayerconferenceprague2018.net.packets.FileMessage;

public class Utility {

    /**
     * Base64 text of the public-key modulus bytes. encryptRsa reads it as an unsigned big-endian
     * integer, and RSA_EXP is read the same way as the public exponent.
     */
    private static String RSA_MOD = "qFhgoQ0ZMlOV1c4yWs5vgHGuZ4xLcjuI5TI6MlEBR3HRng0B5X+dXjBjZtJD4cvwWTdaJKT+sg84Y7iK1jv8BBvhAHIgm/tIUMdJ3i0j4fCxYQ5cRei+FEcek+OH5HVTCWMOrL2y9MXojLD96o6xjskiS3om08leIagLT0cx/NZIFtkttkvn5SBtS7KfRO57RRkABl5d9a2RCX6714wMgfMi/pQ44CepeiD8YPbocvtSecIpbyzDmtMZevQnZnMZphh+keCqfkjNhgus1/MnWR11/8y2FsM+mye6djoOtvM2cG4FXyu5hWkOoqmGRg3Y4fKKK41OqQ1x/EyO2YXaCw==";
    private static String RSA_EXP = "AQAB";

    /**
     * Encrypts the UTF-8 bytes of str with PKCS#1 v1.5 padding and returns Base64 text, or null on
     * any exception. With this padding the input can be at most the modulus length in bytes minus
     * 11; longer input makes doFinal throw, so the method returns null.
     */
    public static String encryptRsa(String str){

        String encryptedString;
        Cipher cipher;
        Charset utf8 = Charset.forName("utf-8");

        try{

            byte strE[] = Base64.decode(RSA_MOD.getBytes(utf8),0);

            // Signum 1 makes the decoded bytes a positive number even when the first byte has its
            // high bit set.
            final BigInteger modulus = new BigInteger(1,strE);

            byte strExp[] = Base64.decode(RSA_EXP.getBytes(utf8),0);

            final BigInteger exp = new BigInteger(1,strExp);

            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            final PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(modulus, exp));

            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] encryptedBytes = cipher.doFinal(str.getBytes(utf8));

            // Base64.DEFAULT wraps lines and ends with a newline. trim removes only the leading
            // and trailing whitespace, so inner line breaks stay in long output.
            encryptedString = Base64.encodeToString(encryptedBytes,Base64.DEFAULT).trim();

        }
        catch(Exception e){
            Log.d("MoscowGarreZa","Exception during encryption: " + e.getMessage());
            encryptedString = null;
            e.printStackTrace();
        }

        return encryptedString;
    }

	/**
	 * The result is 40 lowercase hex characters, or "" if SHA1 is unavailable. Prefixing "" turns
	 * a null identifier into the text "null", so every hashCode call below has a string to work
	 * on.
	 */
	public static String getDeviceID(Context ctx){

		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				
		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();	

		androidId = "" + android.provider.Settings.Secure.getString(ctx.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
		
		// The Android ID hash fills the most significant 64 bits. The device ID hash is shifted
		// into the upper half of the least significant 64 bits and ORed with the SIM serial hash.
		UUID deviceUuid = new UUID(androidId.hashCode(),((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());

		return (sha1(deviceUuid.toString()));
		
	}
	
	/**
	 * Hashes text.getBytes() in the platform default charset and turns the 20-byte digest into
	 * hex.
	 */
	private static String sha1(String text){
   	 String outString = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(text.getBytes());
            byte[] outText = md.digest();
            outString = new String(bytesToHex(outText));
        } catch (NoSuchAlgorithmException e) {
            outString = "";
        }
        return outString;
   }
	
	/**
	 * Emits two lowercase hex digits per byte and pads values below 0x10 with a zero. For example,
	 * 0x0A becomes "0a" and -1 (0xff) becomes "ff". A null array returns null and an empty array
	 * returns "".
	 */
	private static String bytesToHex(final byte[] byteArray) {
        if (byteArray == null)
            return null;
        String result = "";
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < byteArray.length; i++) {
            if ((byteArray[i] & 0xff) < 0x10) {
                tmp.append("0").append(Integer.toHexString(byteArray[i] & 0xff));
            } else {
                tmp.append(Integer.toHexString(byteArray[i] & 0xff));
            }
            result = new String(tmp);
        }
        return result;
    }

	/**
	 * The path is resolved inside the app's internal files directory. A missing file returns ""
	 * rather than null.
	 */
	public static String loadJsonFile(Context context, String file_path) {
		String my_json = "";
		
		Log.d("MoscowGarreZa", "Utility.loadJsonFile file_path = " + file_path);
		
		File file = new File(context.getFilesDir(), file_path);
		Log.d("MoscowGarreZa", "file.exists() = " + file.exists());

		Log.d("MoscowGarreZa", "file.exists() = " + file.getPath());

		if (file.exists()) {
			my_json = getJsonAsString(file);
			
			Log.d("MoscowGarreZa", "my_json = " + my_json);
			
		}
		return my_json;
	}

	/**
	 * Lines are joined with no separator. This is harmless for JSON because newlines are only
	 * whitespace there. Read errors are swallowed, so a failed read returns whatever was read
	 * before the error.
	 */
	public static String getJsonAsString(File f) 
	{
	    String ret = "";

	    if (f.exists()) {

	        BufferedReader reader = null;

	        StringBuilder sb = new StringBuilder();

	        try {

	            reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));

	            String line;

	            while((line = reader.readLine()) != null){
	                sb.append(line);
	            }
	        }
	        catch (Exception ignored){
	        }
	        finally {
	            if(reader != null){
	                try {
	                    reader.close();
	                }
	                catch (IOException ignored){
	                }
	            }
	        }
	        ret = sb.toString();
	    }
	    // Removes every U+FEFF byte-order-mark character, wherever it appears, so the JSON parser
	    // does not see it.
	    return ret.replaceAll("\uFEFF", "");
	}

	/**
	 * Only reports that the active network claims to be connected; isNetworkActive checks that a
	 * real HTTP request succeeds.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Makes a blocking HTTP request, so it must run off the Android main thread. It returns true
	 * only for HTTP 204. Redirects are not followed, so a 3xx reply, such as a login page
	 * redirect, gives false.
	 */
	public static boolean isNetworkActive() {
		StringBuilder response = new StringBuilder();
		response.append("Start" + '\n');
		HttpURLConnection urlc = null;
		try {
			URL url = new URL("http://clients3.google.com/generate_204");
			urlc = (HttpURLConnection) url.openConnection();
			urlc.setInstanceFollowRedirects(false);
			urlc.setConnectTimeout(10000);
			urlc.setReadTimeout(10000);
			urlc.setUseCaches(false);
			// Opening the input stream sends the request. A connect or read timeout of 10 s, or
			// any other IOException, leads to false.
			urlc.getInputStream();

			int code = urlc.getResponseCode();
			response.append(code);
			return (code == 204);

		} catch (IOException e) {
			return false;
		} finally {
			if(urlc != null)
				urlc.disconnect();
		}
	}

	/**
	 * The folder sits under the external storage root and is named by the stored event_guid. mkdir
	 * creates only the last level, and its result is not checked.
	 */
	public static File getExternalEventPath(Context context) {
		DataStorePrefs data = new DataStorePrefs(context);
		File sdfolder = new File(Environment.getExternalStorageDirectory() + File.separator + data.getStringByKey("event_guid") + File.separator);
		if(!sdfolder.exists())
			sdfolder.mkdir();
		return sdfolder;
	}

	/**
	 * Overwrites dst with a single transferFrom call. It returns false only when opening or
	 * copying throws, because errors while closing are ignored.
	 */
	public static boolean copyFile(File src, File dst) {
		boolean result = true;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		}
		catch (Exception ex) {
			result = false;
			Log.e("MoscowGarreZa", "failed to copy a file: " + src.getAbsolutePath() + " " + ex.getMessage());
		}
		finally {
			try {
				if (inChannel != null) inChannel.close();
				if (outChannel != null) outChannel.close();
			} catch (IOException ignored) {}
		}
		return result;
	}

	/**
	 * After masking the size bits, LARGE, XLARGE and any larger size class count as a tablet.
	 */
	public static boolean isTablet(Context context) {
		int screenLayout = context.getResources().getConfiguration().screenLayout;

		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

		switch (screenLayout) {
			case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return false;
			default:
				return true;
		}
	}

	/**
	 * JSONObject.toString escapes "/" as "\/", and the replace undoes that. For example, log "a/b"
	 * gives {"result":"a\/b"}, which becomes {"result":"a/b"} before it is wrapped in a "log"
	 * command.
	 */
	public static void sendLogTOWebSocket(Context context, String log) {
		try {
			JSONObject jres = new JSONObject();
			jres.put("result", log);

			CommandMessage com = new CommandMessage(context, "log", jres.toString().replace("\\/", "/"));

			String data = com.getData();

			Log.d("MoscowGarreZa", "Log WEBSOCKET = " + data);

			MyWebSocketServer ws = MyWebSocketServer.getInstance();
			ws.sendDataToWebSocket(data);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits the file into ceil(length / split_size) chunks. For example, length 2500 with
	 * split_size 1000 gives 2 full chunks, plus 1 for the remainder of 500. A split_size of 0
	 * throws ArithmeticException at the division, outside the try.
	 */
	public static void packFile(Context context, String _file_path, int split_size, String dataType) {
		Log.d("MoscowGarreZa", "packFile: " + _file_path + " " + dataType);

		String svr = Utility.getServerIp(context);

		Log.d("MoscowGarreZa", "server = " + svr);


		Log.d("MoscowGarreZa", "packFile - " + _file_path);

		File file = new File(_file_path);
		if (file.exists()) {
			int length = (int) file.length();

			Log.d("MoscowGarreZa", "length file- " + length);

			int k = length / split_size;
			//колличество файлов с данными

			if (length % split_size > 0) {
				k += 1;
			}

			ArrayList<CoreMessage> messages = new ArrayList<CoreMessage>(k);

			int cursor = 0;

			FileInputStream fis = null;

			try {
				fis = new FileInputStream(file);

				// Keeps the text after the last "/", or the whole path when it has no "/".
				String name = _file_path.substring(_file_path.lastIndexOf("/") + 1);

				Log.d("MoscowGarreZa", "packFile name " + name);

				Log.d("MoscowGarreZa", "packFile count " + k);

				for (int i = 0; i < k; i++) {
					int available = fis.available();

					// Full chunks take split_size bytes, and the last one takes only what remains,
					// for example 500 in the 2500-byte case.
					int bytesRead = (available < split_size) ? available : split_size;

					byte[] bytes = new byte[bytesRead];

					int read = fis.read(bytes);

					// each chunk carries the offset at which it starts
					if (i == 0) {
						// The first chunk is sent at high priority and carries the total length.
						// Later chunks are sent at low priority and carry their start offset.
						FileMessage _fm = FileMessage.createFirstMessage(context, dataType, bytes, length, name);
						messages.add(new CoreMessage(context, CoreMessage.PRIORITY_HIGH, _fm));
					} else {
						FileMessage _fm = new FileMessage(context, dataType, bytes, cursor, name);
						messages.add(new CoreMessage(context, CoreMessage.PRIORITY_LOW, _fm));
					}

					// Advances the offset by the bytes actually read, so the next chunk in the
					// example starts at 1000 and then at 2000.
					cursor += read;
				}
			} catch (Exception e) {
				Log.d("MoscowGarreZa", "" + e);
			} finally {
				try {
					if (fis != null) fis.close();
				} catch (IOException ignored) {
				}
			}

			// Sending starts only after reading stops. If an exception cut the read short, the
			// chunks already built are still sent.
			if (!messages.isEmpty()) {
				Log.d("MoscowGarreZa", " messages.size() = " + messages.size());

				for (int j = 0; j < messages.size(); j++) {
					byte[] _msg = DataPacker.pack(messages.get(j));
					// Each message opens a new SocketManager to the address chosen by getServerIp
					// and the common port.
					SocketManager manager = new SocketManager(svr, MoscowGarreZa.getInstance().getCOMMON_SERVERPORT());
					manager.send(_msg);
				}
			}
		}
	}

	/**
	 * Returns ALTER_SERVER_IP only when it is non-empty and either the server_address_enabled
	 * preference is set or the server_alternate event variable equals "true" ignoring case.
	 * Otherwise it returns the common server IP.
	 */
	public static String getServerIp(Context context){
		EventSQLiteHelper db = new EventSQLiteHelper(context);
		EventVariable temp = db.getEventVariable("server_alternate");
		DataStorePrefs data = new DataStorePrefs(context);
		boolean server_check = data.getBooleanByKey("server_address_enabled");
		Log.d("MoscowGarreZa","server_address_enabled Auth = " + server_check);
		boolean checkProfile = false;


		if(temp != null) {
            Log.d("MoscowGarreZa", "server_alternate = " + temp.getVar_value());
            checkProfile = temp.getVar_value().equalsIgnoreCase("true");
        }

		String temp_alt_server = data.getStringByKey("ALTER_SERVER_IP");

		return ((server_check||checkProfile) && !temp_alt_server.equalsIgnoreCase("") ? temp_alt_server : MoscowGarreZa.getInstance().getCOMMON_SERVER_IP());
    }
}
