/*
 * Holds a shop owner's account and network details. The static currentUser is the session that
 * every screen shares. LoginActivity replaces it on success with userId, mobile and password, and
 * screens such as IBeaconSettingActivity read its userId for each request. The other fields are
 * plain strings with getters and setters and no format checks.
 */
package cn.velrovex.qjgougou.entity;

/**
 * The logged-in shop owner (currentUser, set by the login screen) and the saved logins that
 * utils.UserDataTools keeps.
 */
public class User {
	/**
	 * Null until a login succeeds; code that calls getUserId on it must run after that.
	 */
	public static User currentUser = null;

	/**
	 * The server's id from the login reply's body.userId; RequestUtils sends it as text under
	 * "userId".
	 */
	private long userId;
	private String mobile;
	/**
	 * Holds the password as it was typed at login, untrimmed.
	 */
	private String password;
	private String imsi;
	private String imei;
	private String ssid;
	private String bssid;
	private String wlanuserip;
	private String wlanusermac;
	private String wlanacip;
	private String wlanacname;
	private String wlanapmac;
	private String portalIp;
	private String logonsessid;
	private String pwdType;
	private String authen;
	private String booktime;
	private String validperiod;
	private String wlandig;
	private String logoutIp;
	private String uuid;
	private String token;
	/**
	 * Primitive fields start as 0 and false until a setter runs.
	 */
	private int loginState;
	private boolean vip;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public String getWlanuserip() {
		return wlanuserip;
	}

	public void setWlanuserip(String wlanuserip) {
		this.wlanuserip = wlanuserip;
	}

	public String getWlanusermac() {
		return wlanusermac;
	}

	public void setWlanusermac(String wlanusermac) {
		this.wlanusermac = wlanusermac;
	}

	public String getWlanacip() {
		return wlanacip;
	}

	public void setWlanacip(String wlanacip) {
		this.wlanacip = wlanacip;
	}

	public String getWlanacname() {
		return wlanacname;
	}

	public void setWlanacname(String wlanacname) {
		this.wlanacname = wlanacname;
	}

	public String getWlanapmac() {
		return wlanapmac;
	}

	public void setWlanapmac(String wlanapmac) {
		this.wlanapmac = wlanapmac;
	}

	public String getPortalIp() {
		return portalIp;
	}

	public void setPortalIp(String portalIp) {
		this.portalIp = portalIp;
	}

	public String getLogonsessid() {
		return logonsessid;
	}

	public void setLogonsessid(String logonsessid) {
		this.logonsessid = logonsessid;
	}

	public String getPwdType() {
		return pwdType;
	}

	public void setPwdType(String pwdType) {
		this.pwdType = pwdType;
	}

	public String getAuthen() {
		return authen;
	}

	public void setAuthen(String authen) {
		this.authen = authen;
	}

	public String getBooktime() {
		return booktime;
	}

	public void setBooktime(String booktime) {
		this.booktime = booktime;
	}

	public String getValidperiod() {
		return validperiod;
	}

	public void setValidperiod(String validperiod) {
		this.validperiod = validperiod;
	}

	public String getWlandig() {
		return wlandig;
	}

	public void setWlandig(String wlandig) {
		this.wlandig = wlandig;
	}

	public String getLogoutIp() {
		return logoutIp;
	}

	public void setLogoutIp(String logoutIp) {
		this.logoutIp = logoutIp;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getLoginState() {
		return loginState;
	}

	public void setLoginState(int loginState) {
		this.loginState = loginState;
	}

	public boolean isVip() {
		return vip;
	}

	public void setVip(boolean vip) {
		this.vip = vip;
	}
}
