/*
 * Callback for filling an object from JSON, where type is one of the three outcome codes below.
 */
package eltario.her.util;

/**
 * 使用json填充对象的能力提供接口
 */
public interface JsonInflater {
	public static final int TYPE_NETWORK_ERROR = 0;
	public static final int TYPE_SERVER_ERROR = 1;
	public static final int TYPE_OK = 2;
	void inflateByJson(int type, String json, int responseCode);
}
