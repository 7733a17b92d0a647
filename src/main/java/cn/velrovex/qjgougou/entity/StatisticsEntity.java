/*
 * A plain holder for the package name, version name and version code. RequestUtils.requestUpdate
 * sends all three as text params.
 */
package cn.velrovex.qjgougou.entity;

/**
 * The installed app's package and version, sent with the update check.
 */
public class StatisticsEntity {
	private String packageName;
	private String appVersion;
	/**
	 * An int, so it goes out as its decimal text, for example 12 becomes "12".
	 */
	private int versionCode;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
}
