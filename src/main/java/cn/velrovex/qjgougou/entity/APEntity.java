package cn.velrovex.qjgougou.entity;

/**
 * One access point of the shop. Two entities with the same apmac are equal.
 */
public class APEntity {
	private String apmac;
	private String ssid;

	public String getApmac() {
		return apmac;
	}

	public void setApmac(String apmac) {
		this.apmac = apmac;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof APEntity && apmac != null && apmac.equals(((APEntity) o).apmac);
	}

	@Override
	public int hashCode() {
		return apmac == null ? 0 : apmac.hashCode();
	}
}
