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
			String string;
			if (Transport.deviceId != null
					&& (string = midlet.getAppProperty("FakeUpload")) != null && string.trim().compareTo("No") != 0) {
				string = string.trim();
				int i = string.indexOf(' ', 0);
				Transport.deviceId = string.substring(0, i < 0 ? string.length() : i) + Transport.deviceId;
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
			int nextInt;
			if ((nextInt = random.nextInt() % 35) < 0) {
				nextInt = -nextInt;
			}
			data[i] = (byte) nextInt;
			if (data[i] < 10) {
				data[i] += '0';
			} else {
				data[i] += 'W';
			}
		}
		String string = new String(data);
		System.gc();
		return string
				+ Integer.toString((int) (System.currentTimeMillis() / 1000));
	}

	public final int getResultCode() {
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
		byte[] dataOut;
		int tempCount = 0;
		int pos = 0;
		int shift = 8;
		int size = ((data.length << 3) / 6) + (
						((data.length << 3) % 6 != 0) ? 2 : 1);
		dataOut = new byte[size];
		for (int i = 0; i < size; i++) {
			dataOut[i] = 0;
		}
		while (tempCount < data.length) {
			byte temp = (byte) ((byte) (data[tempCount] & 0x7f) >> (8 - shift));
			if (shift < 6) {
				tempCount++;
				if (tempCount < data.length) {
					temp |= (data[tempCount] << shift);
					shift += 2;
				}
			} else {
				shift -= 6;
				if (shift == 0) {
					shift = 8;
					tempCount++;
				}
			}
			temp &= 0x3f;
			dataOut[pos++] = toUrlSafeChar(temp);
		}
		return new String(dataOut, 0, pos);
	}
	
	private String encodeString(String string) {
		return encodeBytes(string.getBytes());
	}
	
	
	private static byte toUrlSafeChar (byte data) {
		if (data < 26)
			return (byte)(data + 'a');
		if (data < 52)
			return (byte)(data + 'A' - 26);
		if (data < 62)
			return (byte)(data + '0' - 52);
		if (data == 62)
			return '_';
		return '-';
	}
	
	// Returns the index-th '|'-separated field, or null if there is none.
	private static String getField(String string, int index) {
		int start = 0;
		int fieldIndex = index;
		int end = string.indexOf('|', 1);
		for (; index > 0; index--) {
			if (start == -1)
				return null;
			start = end;
			end = string.indexOf('|', start + 1);
		}
		if (start == -1)
			return null;
		if (end == -1)
			end = string.length();
		if (fieldIndex > 0)
			start++;
		if (start == end)
			return "";
		if (start > end)
			return null;
		try {
			char result[] = new char[end - start];
			string.getChars(start, end, result, 0);
			return new String(result);
		} catch (IndexOutOfBoundsException exception) {
			return null;
		}
	}

	public final void sendRequest() {
		responseData = "";
		
		String dataToSend = encodeString
			(new StringBuffer().append("f|").append(48).append("|i|")
				.append(gameId).append("|u|").append(sessionId).append("|")
				.toString());
		resultCode = -100;
		transport.send(downloadUrl, dataToSend);
	}

	public final void processResponse() {
		String string;
		if (!transport.isBusy() && !transport.failed && transport.response != null) {
			if ((string = getField(transport.response, 0)) != null) {
				if (string.compareTo("s") == 0) {
					resultCode = 0;
					responseData = getField(transport.response, 1);
				}
				transport.response = null;
			}
		}
	}

	public final String getResponseData() {
		return responseData;
	}
}
