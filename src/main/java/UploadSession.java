/*
 * Builds one upload request from application properties and a random session id, sends it through
 * a Transport and reads back a '|'-separated reply. The constructor reads the properties and
 * creates the transport only when both the game id and the download URL are present. sendRequest
 * then sets the result code to -100 and posts an encoded "f|48|i|<game id>|u|<session id>|"
 * message. Callers poll getResultCode and call processResponse, which sets the code to 0 and keeps
 * the second reply field when the first field is "s".
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class UploadSession {
	private static String gameId;
	private Transport transport;
	public String downloadUrl;
	private String sessionId;
	private String responseData;
	private int slots[] = new int[30];
	private int resultCode;

	public UploadSession(MIDlet midlet) {
		midlet.getAppProperty("XPlayerURL");
		downloadUrl = midlet.getAppProperty("XPlayDWURL");
		gameId = midlet.getAppProperty("GGI");
		if (gameId != null && downloadUrl != null) {
			transport = new Transport();
			Transport.deviceId = midlet.getAppProperty("CarrierDeviceId");
			String fakeUpload;
			// When FakeUpload is present and not "No", its first space-separated word is put in
			// front of the carrier device id.
			if (Transport.deviceId != null
					&& (fakeUpload = midlet.getAppProperty("FakeUpload")) != null && fakeUpload.trim().compareTo("No") != 0) {
				fakeUpload = fakeUpload.trim();
				int space = fakeUpload.indexOf(' ', 0);
				Transport.deviceId = fakeUpload.substring(0, space < 0 ? fakeUpload.length() : space) + Transport.deviceId;
			}
			new String("");
			new String("");
			for (int i = 0; i < 30; i++) {
				slots[i] = -666666;
			}
			storeSessionId();
		}
	}

	private void storeSessionId() {
		try {
			sessionId = generateSessionId();
			sessionId.getBytes();
		} catch (Exception exception) {
		}
	}

	private static String generateSessionId() {
		byte data[] = new byte[20];
		Random random;
		(random = new Random()).setSeed(System.currentTimeMillis());
		for (int i = 0; i < 20; i++) {
			int digit;
			// Java's % keeps the sign of nextInt, so the value lies in -34..34 and negating it
			// gives 0..34.
			if ((digit = random.nextInt() % 35) < 0) {
				digit = -digit;
			}
			data[i] = (byte) digit;
			if (data[i] < 10) {
				data[i] += '0';
			} else {
				// Adding 'W' maps 10..34 onto 'a'..'x', so 12 becomes 'c'; 0..9 become '0'..'9'.
				data[i] += 'W';
			}
		}
		String id = new String(data);
		System.gc();
		// The seconds since the epoch are appended after the 20 random characters.
		return id
				+ Integer.toString((int) (System.currentTimeMillis() / 1000));
	}

	public final int getResultCode() {
		// -1 means the transport is still busy, and -2 means it failed; otherwise the last code
		// from sendRequest or processResponse is returned.
		if (transport.isBusy())
			return -1;
		if (transport.failed)
			return -2;
		return resultCode;
	}

	public final void startTransport() {
		transport.start();
	}

	public final void stopTransport() {
		transport.stop();
	}

	// Packs 7-bit bytes into 6-bit URL-safe characters.
	private String encodeBytes(byte[] data) {
		byte[] encoded;
		int inPos = 0;
		int outPos = 0;
		int shift = 8;
		// Allocates one 6-bit character per 6 bits of input plus slack; 3 bytes give 24 bits, so 4
		// + 1 = 5 slots.
		int size = ((data.length << 3) / 6) + (
						((data.length << 3) % 6 != 0) ? 2 : 1);
		encoded = new byte[size];
		for (int i = 0; i < size; i++) {
			encoded[i] = 0;
		}
		while (inPos < data.length) {
			// shift counts the bits of the current byte not yet emitted; the 0x7f mask clears the
			// top bit before the shift.
			byte sixBits = (byte) ((byte) (data[inPos] & 0x7f) >> (8 - shift));
			if (shift < 6) {
				inPos++;
				if (inPos < data.length) {
					// When fewer than 6 bits remain, the low bits of the next byte fill the rest
					// of the six.
					sixBits |= (data[inPos] << shift);
					shift += 2;
				}
			} else {
				shift -= 6;
				if (shift == 0) {
					shift = 8;
					inPos++;
				}
			}
			sixBits &= 0x3f;
			encoded[outPos++] = toUrlSafeChar(sixBits);
		}
		return new String(encoded, 0, outPos);
	}
	
	private String encodeString(String text) {
		return encodeBytes(text.getBytes());
	}
	
	
	private static byte toUrlSafeChar (byte value) {
		if (value < 26)
			return (byte)(value + 'a');
		if (value < 52)
			return (byte)(value + 'A' - 26);
		if (value < 62)
			return (byte)(value + '0' - 52);
		if (value == 62)
			return '_';
		return '-';
	}
	
	// Returns the index-th '|'-separated field, or null if there is none.
	private static String getField(String text, int index) {
		int start = 0;
		int fieldIndex = index;
		// The search starts at 1, so a '|' at position 0 never ends field 0; for "s|abc|", field 0
		// is "s" and field 1 is "abc".
		int end = text.indexOf('|', 1);
		for (; index > 0; index--) {
			if (start == -1)
				return null;
			start = end;
			end = text.indexOf('|', start + 1);
		}
		if (start == -1)
			return null;
		if (end == -1)
			end = text.length();
		// After field 0, start points at a separator, which is skipped.
		if (fieldIndex > 0)
			start++;
		if (start == end)
			return "";
		if (start > end)
			return null;
		try {
			char result[] = new char[end - start];
			text.getChars(start, end, result, 0);
			return new String(result);
		} catch (IndexOutOfBoundsException exception) {
			return null;
		}
	}

	public final void sendRequest() {
		responseData = "";
		
		String dataToSend = encodeString
			("f|" + 48 + "|i|"
				+ gameId + "|u|" + sessionId + "|");
		resultCode = -100;
		transport.send(downloadUrl, dataToSend);
	}

	public final void processResponse() {
		String status;
		if (!transport.isBusy() && !transport.failed && transport.response != null) {
			if ((status = getField(transport.response, 0)) != null) {
				if (status.compareTo("s") == 0) {
					resultCode = 0;
					responseData = getField(transport.response, 1);
				}
				// The response is cleared whenever field 0 exists, even if it is not "s", so each
				// reply is handled only once.
				transport.response = null;
			}
		}
	}

	public final String getResponseData() {
		return responseData;
	}
}
