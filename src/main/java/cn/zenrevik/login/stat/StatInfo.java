/*
 * Immutable holder of one stat's five string fields: they are set once in the constructor, never
 * changed, and only read back through the getters.
 */
package cn.zenrevik.login.stat;

/**
 * One stat as sent to the stat server or queued in StatDbHelper.
 */
class StatInfo {
	private String type;
	private String uid;
	private String gameShortName;
	private String deviceid;
	private String time;

	/**
	 * Every argument is a String and is stored unchecked, so nulls are kept and a swapped argument
	 * order still compiles.
	 */
	public StatInfo(String type, String uid, String gameShortName,
			String deviceid, String time) {
		this.type = type;
		this.uid = uid;
		this.gameShortName = gameShortName;
		this.deviceid = deviceid;
		this.time = time;
	}

	public String getType() {
		return type;
	}

	public String getUid() {
		return uid;
	}

	public String getGameShortName() {
		return gameShortName;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public String getTime() {
		return time;
	}
}
