/*
 * Java front end to a native configuration store for test data such as keys, serial numbers,
 * calibration tables and results. Every keyed accessor first turns its string key into a native
 * index with get_idx_by_name, then hands that index to the matching typed native getter or setter
 * and passes the native result back unchanged. The string constants are the key names callers pass
 * in; the reset and erase methods take no key and act on groups of entries chosen in native code.
 * Nothing is cached on the Java side, so all state lives behind the native calls.
 */
package com.evrebex.at.platform;

/**
 * AT启航配置管理控制类
 * 用于保存一些AT测试的关键信息，如测试结果编号、当前进度等
 */
public class AtCfgControl {

    //加载启航so库
    static{
		// Runs once when the class is first initialized, before any native method can be called;
		// if the library cannot be found, the JVM throws UnsatisfiedLinkError and the class cannot
		// be used.
		System.loadLibrary("cvteatcfgjni");
    }

    /**
     * 获取指定名称对应的索引号
     */
    private static native int get_idx_by_name(String key);

    /**
     * These index-based natives are private; the public wrappers only ever feed them an index
     * freshly obtained from get_idx_by_name, so callers work by key name alone.
     */
    private static native boolean set_integer(int idx, int value);

    private static native int get_integer(int idx);

    private static native boolean set_integer_array(int idx, int[] value);

    /**
     * The Java side does no type check, so which of these typed getter and setter pairs fits a
     * given key is decided only by the native store.
     */
    private static native int[] get_integer_array(int idx);

    private static native boolean set_data_buff(int idx, byte[] value);

    private static native byte[] get_data_buff(int idx);

    private static native boolean set_string(int idx, String value);

    private static native String get_string(int idx);

    private static native boolean is_available(int idx);

    private static native boolean reset_to_def(int idx);

    private static native boolean reset_public();

    private static native boolean reset_factory();

    private static native boolean erase();

    /// Project Info Start
    public static final String IDX_ATCFG_CHECK = "IDX_ATCFG_CHECK";
    //Ethernet MAC
    public static final String IDX_ETH_MAC_NAME = "IDX_ETH_MAC_NAME";
    /**
     * Each constant's value equals its own field name, so the key string sent to the native lookup
     * is exactly the identifier a caller writes.
     */
    public static final String IDX_ETH_MAC_ID = "IDX_ETH_MAC_ID";
    public static final String IDX_ETH_MAC = "IDX_ETH_MAC";
    // Hdcp 1.4
    public static final String IDX_HDCP_14_NAME = "IDX_HDCP_14_NAME";
    public static final String IDX_HDCP_14_ID = "IDX_HDCP_14_ID";
    public static final String IDX_HDCP_14_KEY = "IDX_HDCP_14_KEY";

    // Hdcp 2.0
    public static final String IDX_HDCP_20_NAME = "IDX_HDCP_20_NAME";
    public static final String IDX_HDCP_20_ID = "IDX_HDCP_20_ID";
    public static final String IDX_HDCP_20_KEY = "IDX_HDCP_20_KEY";

    // Hdcp 2.2
    public static final String IDX_HDCP_22_NAME = "IDX_HDCP_22_NAME";
    public static final String IDX_HDCP_22_ID = "IDX_HDCP_22_ID";
    public static final String IDX_HDCP_22_KEY = "IDX_HDCP_22_KEY";

    // CI+
    public static final String IDX_CI_PLUS_NAME = "IDX_CI_PLUS_NAME";
    public static final String IDX_CI_PLUS_ID = "IDX_CI_PLUS_ID";
    public static final String IDX_CI_PLUS_KEY = "IDX_CI_PLUS_KEY";

    // Widevine
    public static final String IDX_WIDEVINE_NAME = "IDX_WIDEVINE_NAME";
    public static final String IDX_WIDEVINE_ID = "IDX_WIDEVINE_ID";
    public static final String IDX_WIDEVINE_KEY = "IDX_WIDEVINE_KEY";

    /// Project Info End /////////////////////////////////////////

    /// AT Info Start
    // Test Board Info
    public static final String IDX_BOARD_SN = "IDX_BOARD_SN";
    public static final String IDX_AT_BOARD_AGING_TIME = "IDX_AT_BOARD_AGING_TIME";

    public static final String IDX_AT_AGING_MODE = "IDX_AT_AGING_MODE";

    public static final String IDX_AT_RESULT = "IDX_AT_RESULT";

    // White Balance
    public static final String IDX_WB_VGA = "IDX_WB_VGA";
    /**
     * One key per input source, so each source keeps its own white-balance data.
     */
    public static final String IDX_WB_ATV = "IDX_WB_ATV";
    public static final String IDX_WB_CVBS = "IDX_WB_CVBS";
    public static final String IDX_WB_SVIDEO = "IDX_WB_SVIDEO";
    public static final String IDX_WB_YPBPR = "IDX_WB_YPBPR";
    public static final String IDX_WB_SCART = "IDX_WB_SCART";
    public static final String IDX_WB_HDMI = "IDX_WB_HDMI";
    public static final String IDX_WB_DTV = "IDX_WB_DTV";
    public static final String IDX_WB_RVU = "IDX_WB_RVU";
    public static final String IDX_WB_OTHER = "IDX_WB_OTHER";

    //ADC
    public static final String IDX_ADC_VGA = "IDX_ADC_VGA";
    public static final String IDX_ADC_YPBPR = "IDX_ADC_YPBPR";
    public static final String IDX_ADC_SCART = "IDX_ADC_SCART";

    /// AT Info End /////////////////////////////////////////
    /////////////////////////////////////////////////////////
    /// Customer Info Start
    public static final String IDX_CUS_PROJECT_ID = "IDX_CUS_PROJECT_ID";
    public static final String IDX_CUS_PROJECT_NAME = "IDX_CUS_PROJECT_NAME";
    public static final String IDX_CUS_VERSION = "IDX_CUS_VERSION";
    public static final String IDX_CUS_SN = "IDX_CUS_SN";
    public static final String IDX_CUS_FAC_MODE = "IDX_CUS_FAC_MODE";
    public static final String IDX_CUS_FAC_WARMUP = "IDX_CUS_FAC_WARMUP";
    public static final String IDX_UPGRADE_IMPORT_CH = "IDX_UPGRADE_IMPORT_CH";

    /// Customer Info End /////////////////////////////////////////
    public static int getIdxByName(String key) {
        // Returns the raw native index; no public method accepts an index, so the value only shows
        // how a name resolves.
        return get_idx_by_name(key);
    }

    public static boolean setInteger(String key, int value) {
        // Each call repeats the name lookup, so every read or write of a key costs two native
        // calls.
        return set_integer(get_idx_by_name(key),  value);
    }

    public static int getInteger(String key) {
        return get_integer(get_idx_by_name(key));
    }

    public static boolean setIntegerArray(String key, int[] value) {
        return set_integer_array(get_idx_by_name(key), value);
    }

    public static int[] getIntegerArray(String key) {
        return get_integer_array(get_idx_by_name(key));
    }

    public static boolean setDataBuff(String key, byte[] value) {
        return set_data_buff(get_idx_by_name(key), value);
    }

    public static byte[] getDataBuff(String key) {
        return get_data_buff(get_idx_by_name(key));
    }

    public static boolean setString(String key, String value) {
        return set_string(get_idx_by_name(key), value);
    }

    public static String getString(String key) {
        return get_string(get_idx_by_name(key));
    }

    public static boolean isAvailable(String key) {
        return is_available(get_idx_by_name(key));
    }

    /**
     * Resets only the entry for this key, unlike resetPublic and resetFactory below, which act on
     * whole groups without a key.
     */
    public static boolean resetToDef(String key) {
        return reset_to_def(get_idx_by_name(key));
    }

    /** 根据默认值，重置公版配置值
     *
     * @return true：成功，false：失败.
     */
    public static boolean resetPublic() {
        return reset_public();
    }

    /** 根据默认值，重置工厂配置值
     *
     * @return true：成功，false：失败.
     */
    public static boolean resetFactory() {
        return reset_factory();
    }

    /** 删除所有配置文件
     *
     * @return true：成功，false：失败.
     */
    public static boolean eraseAll() {
        // Calls erase with no index, so unlike resetToDef it cannot be limited to one key.
        return erase();
    }
}
