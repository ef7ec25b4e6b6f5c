/*
 * Encodes bytes six bits at a time through a fixed 64-symbol table. It writes only as many symbols
 * as the bits need and adds no padding.
 */
package eltario.her.util;

/**
 * 打乱码表的Base64编码, 输出只含 A-Z a-z 0-9 - _ , 不补'=', 可直接放进URL参数
 */
public class ObfuseTableBase64 {
	// A-Z a-z 0-9 - _ 的一个固定排列
	private static final byte[] TABLE = "JjgNArhY_-KLsV0QHf4b2FeZuyU81Dz3qRPcCTa9OdSowWtl6GEBMnxkim5vXp7I".getBytes();

	public static byte[] encode(byte[] data) {
		int len = data.length;
		// The length is ceil(bits/6): 1 byte gives 2 symbols, 2 bytes give 3, and 3 bytes give 4.
		byte[] out = new byte[(len * 8 + 5) / 6];
		int o = 0;
		for (int i = 0; i < len; i += 3) {
			// 每3字节拼成24位, 不足的补0
			int b = (data[i] & 0xff) << 16;
			if (i + 1 < len) b |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < len) b |= data[i + 2] & 0xff;
			// The o < out.length bound cuts the last group short. For a 1-byte input only the k=18
			// and k=12 symbols are written and the zero-filled rest is dropped.
			for (int k = 18; k >= 0 && o < out.length; k -= 6) {
				out[o++] = TABLE[(b >> k) & 0x3f];
			}
		}
		return out;
	}
}
