/*
 * Keeps a list of accounts in the elmetia/d file on external storage. syncAccount reads the file
 * and looks for the current user id. If that entry is marked verified, it sets overrideFlag and
 * enables KTLog debug output. If the user is absent, saveAccounts appends the current user and
 * device id and rewrites the whole file. Records are written with DataOutputStream, and every byte
 * is complemented by invertBytes both on write and on read.
 */
package com.elmetia.storage;

import android.content.Context;
import android.os.Environment;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AccountStore {

	public final static void syncAccount(Context context) {

		// Does nothing without write access to external storage, and overrideFlag then stays
		// false.
		if (SysUtils.canWriteExternalStorage(context)) {
			String path = Environment.getExternalStorageDirectory() + "/elmetia";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			path += "/d";
			file = new File(path);

			String accountId = SysUtils.getUserId(context);

			try {
				if (file.exists()) {
					InputStream input = new FileInputStream(file);
					byte[] b = new byte[input.available()];
					input.read(b);
					input.close();
					// Complementing again restores the stored bytes, since ~~x equals x.
					byte[] b2 = invertBytes(b);

					DataInputStream dos = new DataInputStream(new ByteArrayInputStream(b2));
					// File layout: an int count, then for each entry userId (UTF), verified
					// (boolean) and deviceId (UTF).
					int c = dos.readInt();
					boolean found = false;
					ArrayList<AccountEntry> list = new ArrayList<AccountEntry>();
					for (int i = 0; i < c; i++) {
						AccountEntry e = new AccountEntry();
						list.add(e);
						e.readFrom(dos);
						if (accountId.equals(e.userId)) {
							found = true;
							if (e.verified) {
								overrideFlag = true;
								KTLog.setDebugEnabled(true);
							}
							// Stopping early leaves later entries unread. That does no harm,
							// because list is saved only when no match was found.
							break;
						}
					}

					// the current account is appended only when it is not stored yet
					if (!found) {
						// list holds every entry read, so saveAccounts writes them all back plus
						// the new entry.
						saveAccounts(context, list);
					}

				}
				else {
					// no file yet: store the current account
					saveAccounts(context, null);
				}
			} catch (Exception e) {
				// Any read or parse error, such as a truncated file, is printed and the file is
				// left unchanged.
				e.printStackTrace();
			}
		}
	}


	private final static void saveAccounts(Context context, ArrayList<AccountEntry> list) throws IOException {
		if (SysUtils.canWriteExternalStorage(context)) {
			String path = Environment.getExternalStorageDirectory() + "/elmetia";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			path += "/d";
			if (list == null) {
				list = new ArrayList<AccountStore.AccountEntry>();
			}
			// The new entry's verified stays false; only an entry already in the file can be
			// verified.
			AccountEntry e = new AccountEntry();
			e.userId = SysUtils.getUserId(context);
			e.deviceId = SysUtils.getDeviceId(context);
			list.add(e);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			int c = list.size();
			dos.writeInt(c);
			for (int i = 0; i < c; i++) {
				e = list.get(i);
				e.writeTo(dos);
			}
			dos.close();
			// The whole list is built in memory and then written to the file in a single write.
			byte[] b = invertBytes(bos.toByteArray());

			OutputStream output = new FileOutputStream(path);
			output.write(b, 0, b.length);
			output.close();
		}
	}


	/**
	 * Set only when syncAccount finds a verified entry, and never reset.
	 */
	private static boolean overrideFlag;

	public static boolean getOverrideFlag() {
		return overrideFlag;
	}


	/**
	 * Applies bitwise NOT to each byte, so 0x00 becomes 0xFF and 0x0F becomes 0xF0. The result is
	 * a new array and b is left as it was.
	 */
	private final static byte[] invertBytes(byte[] b) {
		int c = b.length;
		byte[] dest = new byte[c];
		byte k;
		for (int i = 0; i < c; i++) {
			k = (byte)~(b[i]);
			dest[i] = k;
		}

		return dest;
	}


	static class AccountEntry {
		boolean verified;
		String userId;
		String deviceId;

		/**
		 * The field order must match writeTo exactly, or every later entry is misread.
		 */
		void readFrom(DataInputStream d) throws IOException {
			userId = d.readUTF();
			verified = d.readBoolean();
			deviceId = d.readUTF();
		}

		void writeTo(DataOutputStream d) throws IOException {
			d.writeUTF(userId);
			d.writeBoolean(verified);
			d.writeUTF(deviceId);
		}
	}

}
