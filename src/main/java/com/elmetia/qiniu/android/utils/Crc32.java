package com.elmetia.qiniu.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public final class Crc32 {

	/**
	 * Reads the file in 64 KiB chunks and returns its CRC32. A read error partway through is
	 * printed and swallowed, so the value returned then covers only the bytes read before the
	 * error.
	 */
	public static long checksumFile(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		int read = 0;
		byte[] buf = new byte[65536];
		CRC32 crc32 = new CRC32();
		try {
			while ((read = in.read(buf)) != -1) {
				crc32.update(buf, 0, read);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the stream on every path, including when reading fails.
			in.close();
		}

		return crc32.getValue();
	}
	/**
	 * 计算文件的crc32值。
	 *
	 * @param bytes byte array of the file.
	 * @return crc32 long value.
	 */
	public static long checksum(byte[] bytes) {
		// A null array throws NullPointerException here. An empty array gives a CRC32 of 0.
		return checksumRange(bytes, 0, bytes.length);
	}

	/**
	 * 计算文件某个区间的crc32值。
	 *
	 * @param bytes   byte array for the bundle.
	 * @param offset the beggining offset.
	 * @param length length of the range.
	 * @return crc32 long value.
	 */
	public static long checksumRange(byte[] bytes, int offset, int length) {
		CRC32 crc32 = new CRC32();
		// Throws ArrayIndexOutOfBoundsException if offset or length fall outside the array.
		crc32.update(bytes, offset, length);
		return crc32.getValue();
	}
}
