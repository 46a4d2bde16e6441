/*
 * Keeps a list of remembered login accounts in an encrypted file, most recent first, and caches it
 * in the static accounts field after the first read. Reads go through loadAccounts, which loads
 * the file once and may return only accounts whose isExpired() is true. Writes go through
 * addAccount, saveAccount and removeAccount, which change the cached list and then call
 * saveAccounts to serialize it to JSON, encrypt it and write it with writeUTF. Saves run on the
 * thread pool but lock SsoManager.class, the same lock the synchronized static methods hold, so
 * loads and saves do not interleave.
 */
package com.elmetia.login;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.CryptoUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.PasswordHasher;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.ThreadPool;
import com.elmetia.core.BindingState;
import com.elmetia.model.SsoUser;
import com.elmetia.model.UserModel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SsoManager {
	private static ArrayList<SsoUser> accounts;
	private static ArrayList<SsoUser> filteredAccounts;

	/**
	 * Encrypt and decrypt both use this derived key, so changing the seed makes every existing
	 * file unreadable.
	 */
	private static String getKey() {
		return PasswordHasher.hash("SSO_KEY_SEED_PLACEHOLDER");
	}

	/**
	 * Produces encrypted JSON with an "accounts" array and "version" "1.0"; a null or empty list,
	 * or any failure, gives null.
	 */
	private static String serialize(ArrayList<SsoUser> accounts) {
		if (accounts != null && !accounts.isEmpty()) {
			try {
				long s = System.currentTimeMillis();
				JSONObject jo = new JSONObject();
				JSONArray ja = new JSONArray();
				for (SsoUser su : accounts) {
					ja.put(su.toJson());
				}
				jo.put("accounts", ja); //$NON-NLS-1$
				jo.put("version", "1.0"); //$NON-NLS-1$//$NON-NLS-2$
				String content = jo.toString();
				KTLog.debug("KTSSOManager", "sso.serialize:time=" + (System.currentTimeMillis() - s)); //$NON-NLS-1$//$NON-NLS-2$
				long se = System.currentTimeMillis();
				String res = CryptoUtils.encrypt(content, getKey());
				KTLog.debug("KTSSOManager", "sso.encrypt: time =" + (System.currentTimeMillis() - se)); //$NON-NLS-1$ //$NON-NLS-2$
				return res;
			} catch (Exception e) {
				KTLog.error("KTSSOManager", "", e);
			}
		}
		return null;
	}

	public synchronized static ArrayList<SsoUser> loadAccounts(Context context, boolean filterExpiredAccount) {
		// Only the first successful call reads the file; while the file is missing or unreadable,
		// the cache stays null and each call tries again.
		if (accounts == null) {
			String storeDir = getStorageDir(context);
			if (TextUtils.isEmpty(storeDir)) {
				return null;
			}

			long s = System.currentTimeMillis();
			File ssoFile = new File(storeDir + ".ktsso"); //$NON-NLS-1$
			if (ssoFile.exists() && ssoFile.length() > 0) {
				try {
					FileInputStream fis = new FileInputStream(ssoFile);
					DataInputStream dis = new DataInputStream(fis);
					// The file holds one string written by writeUTF in saveAccounts, so the two
					// must stay paired.
					String data = dis.readUTF();
					dis.close();
					fis.close();

					accounts = deserialize(data);
					// Like the cached branch, a filtered first load filters a copy: the cache keeps the
					// locked accounts, so the next save writes them back for after their day.
					ArrayList<SsoUser> loaded = filterExpiredAccount ? new ArrayList<SsoUser>(accounts) : accounts;
					if (filterExpiredAccount) {
						// Keeps only accounts whose isExpired() is true, as the cached branch
						// does; i steps back after a removal so the element shifted into slot i is
						// not skipped.
						for (int i = 0; i < loaded.size(); i++) {
							SsoUser su = loaded.get(i);
							if (!su.isExpired()) {
								loaded.remove(i);
								i--;
							}
						}
					}
					KTLog.debug("KTSSOManager", "sso.load,time=" + (System.currentTimeMillis() - s)); //$NON-NLS-1$//$NON-NLS-2$
					// A filtered first load returns null rather than an empty list when nothing
					// passes; hasAccounts treats both the same.
					return loaded.isEmpty() ? null : loaded;
				} catch (Exception e) {
					KTLog.error("KTSSOManager", "", e); //$NON-NLS-1$//$NON-NLS-2$
				}
			}
		} else if (filterExpiredAccount) {
			filteredAccounts = new ArrayList<SsoUser>();
			SsoUser su;
			for (int i = 0; i < accounts.size(); i++) {
				su = accounts.get(i);
				if (su.isExpired()) {
					filteredAccounts.add(su);
				}
			}
			return filteredAccounts;
		}
		// Unfiltered calls return the cached list itself, so callers that change it change the
		// cache.
		return accounts;
	}

	private static ArrayList<SsoUser> deserialize(String content) {
		if (!TextUtils.isEmpty(content)) {
			try {
				long s = System.currentTimeMillis();
				content = CryptoUtils.decrypt(content, getKey());
				KTLog.debug("KTSSOManager", "sso.decrypt: time =" + (System.currentTimeMillis() - s)); //$NON-NLS-1$//$NON-NLS-2$

				long ss = System.currentTimeMillis();
				JSONObject jo = new JSONObject(content);
				String version = jo.optString("version"); //$NON-NLS-1$
				// Any version other than "1.0" yields null; an empty or absent array yields an
				// empty list.
				if ("1.0".equals(version)) { //$NON-NLS-1$
					JSONArray ja = jo.optJSONArray("accounts"); //$NON-NLS-1$
					ArrayList<SsoUser> al = new ArrayList<SsoUser>();
					if (ja != null && ja.length() > 0) {
						SsoUser su;
						for (int i = 0, size = ja.length(); i < size; i++) {
							su = new SsoUser();
							su.fromJSON(ja.optJSONObject(i), null);
							al.add(su);
						}
					}
					KTLog.debug("KTSSOManager", "sso.deserialize: time =" + (System.currentTimeMillis() - ss)); //$NON-NLS-1$ //$NON-NLS-2$
					return al;
				}
			} catch (Exception e) {
				KTLog.error("KTSSOManager", "", e); //$NON-NLS-1$//$NON-NLS-2$
			}
		}
		return null;
	}

	/**
	 * 保存原生登录帐号信息。先把accounts加载到内存，然后添加新帐号或更新老帐号，最后保存到文件。
	 */
	public synchronized static void addAccount(final Context context, final SsoUser su) {
		// A null account or user is dropped at once; the rest runs later on the thread pool, so
		// the method returns before the file is written.
		if (su == null || su.user == null) {
			return;
		}
		ThreadPool.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				if (!isValidAccount(su.user)) {
					return;
				}
				// the pool runs saves side by side; they change the one cached list
				synchronized (SsoManager.class) {
				ArrayList<SsoUser> als = loadAccounts(context, false);
				if (als == null) {
					als = new ArrayList<SsoUser>();
				}

				int index = -1;
				for (int i = 0, size = als.size(); i < size; i++) {
					if (als.get(i).user.userId.equals(su.user.userId)) {
						index = i;
						break;
					}
				}

				// The account always ends at index 0: a new userId is inserted there, while an
				// existing entry is taken out and the new object is put at the front.
				if (index == -1) {
					als.add(0, su);
				} else {
					als.remove(index);
					als.add(0, su);
				}
				saveAccounts(context, als);
				}
			}
		});
	}

	public synchronized static void saveAccount(final Context context, final UserModel user) {
		ThreadPool.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				if (!isValidAccount(user)) {
					return;
				}

				synchronized (SsoManager.class) {
				ArrayList<SsoUser> als = loadAccounts(context, false);
				if (als == null) {
					als = new ArrayList<SsoUser>();
				}

				int indexOf = -1;
				for (int i = 0, size = als.size(); i < size; i++) {
					SsoUser saved = als.get(i);
					if (saved.user.userId.equals(user.userId)) {
						indexOf = i;
						break;
					}
				}

				// Unlike addAccount, an existing entry keeps its SsoUser object: its user is
				// replaced, clear() is called on it, and it moves to the front.
				SsoUser su;
				if (indexOf == -1) {
					su = new SsoUser();
					su.user = user;
					als.add(0, su);
				} else {
					su = als.remove(indexOf);
					su.user = user;
					su.clear();
					als.add(0, su);
				}
				saveAccounts(context, als);
				}
			}
		});
	}

	/**
	 * 删除原生登录帐号。
	 */
	public synchronized static void removeAccount(Context context, String userId) {
		if (!TextUtils.isEmpty(userId)) {
			// Runs on the caller's thread; after a removal, the file is rewritten, or deleted if
			// the list became empty, and "kt.sso.deleted" is posted with the removed account as
			// obj.
			ArrayList<SsoUser> accounts = loadAccounts(context, false);
			int index = -1;
			if (accounts != null && !accounts.isEmpty()) {
				int i = 0;
				for (SsoUser su : accounts) {
					if (userId.equals(su.user.userId)) {
						index = i;
						break;
					}
					i++;
				}
			}

			if (index != -1) {
				SsoUser remove = accounts.remove(index);
				saveAccounts(context, accounts);
				Notification n = new Notification("kt.sso.deleted"); //$NON-NLS-1$
				n.obj = remove;
				NotificationCenter.post(n);
			}
		}
	}

	/**
	 * 异步读取Singleton缓存里的accounts，如果为空则从文件加载。读取结果异步返回。
	 */
	public synchronized static void loadAccountsAsync(final Context context, final boolean filterExpiredAccount, final Handler h) {
		ThreadPool.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				// The result, possibly null, is posted to the Handler as a message with what 0.
				ArrayList<SsoUser> accounts = loadAccounts(context, filterExpiredAccount);
				if (h != null) {
					h.obtainMessage(0, accounts).sendToTarget();
				}
			}
		});
	}

	/**
	 * 是否有主登录帐号登录过。
	 */
	public static boolean hasAccounts(Context context) {
		// Counts only accounts that pass the isExpired() filter.
		ArrayList<SsoUser> accounts = loadAccounts(context, true);
		return accounts != null && !accounts.isEmpty();
	}

	/**
	 * 帐号仓库地址。
	 * 
	 * @return 如果文件夹不存在则创建，如果创建失败则返回null
	 */
	private static String getStorageDir(Context context) {
		boolean external = SysUtils.canWriteExternalStorage(context);
		boolean defaultRegion = BindingState.getRegion() == 0;
		String dir = BindingState.isTestEnvironment(context) ? "/.elmetia/.sso/test/" : "/.elmetia/.sso/"; //$NON-NLS-1$ //$NON-NLS-2$
		String env = defaultRegion ? ".china/" : ".international/"; //$NON-NLS-1$ //$NON-NLS-2$
		// Example: no writable external storage, region 0 and no test environment give filesDir +
		// "/.elmetia/.sso/.china/".
		String url = (external ? android.os.Environment.getExternalStorageDirectory() : context.getFilesDir()) + dir + env;
		File f = new File(url);
		// Null when the directory is missing and cannot be created, which makes loads return null
		// and saves do nothing.
		return !f.exists() && !f.mkdirs() ? null : url;
	}

	/**
	 * 持久化主登录帐号信息。
	 */
	private synchronized static void saveAccounts(Context context, ArrayList<SsoUser> accounts) {
		String dir = getStorageDir(context);
		if (!TextUtils.isEmpty(dir)) {
			String file = dir + ".ktsso"; //$NON-NLS-1$
			KTLog.debug("KTSSOManager", "saveAccounts:file=" + file); //$NON-NLS-1$ //$NON-NLS-2$
			// An empty or null list deletes the file instead of writing an empty one.
			if (accounts != null && !accounts.isEmpty()) {
				String newContent = serialize(accounts);
				try {
					FileOutputStream fos = new FileOutputStream(file);
					DataOutputStream dos = new DataOutputStream(fos);
					dos.writeUTF(newContent);
					dos.flush();
					dos.close();
					fos.close();
				} catch (Exception e) {
					KTLog.error("KTSSOManager", "", e); //$NON-NLS-1$//$NON-NLS-2$
				}
			} else {
				File ssoFile = new File(file);
				if (ssoFile.exists() && !ssoFile.delete()) {
					KTLog.debug("KTSSOManager", "Delete SSO Account Failed!"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	private static boolean isValidAccount(UserModel user) {
		if (user != null) {
			boolean validUserId = !TextUtils.isEmpty(user.gameUserId);
			boolean validPlatformCode = !TextUtils.isEmpty(user.platformLoginCode);
			return validPlatformCode && !validUserId;
		}
		return false;
	}
}
