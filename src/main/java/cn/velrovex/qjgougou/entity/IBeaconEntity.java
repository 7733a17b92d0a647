/*
 * A device id and its description, able to travel in an Intent as a Parcelable. The parcel holds
 * deviceId and then des, and the private constructor reads them back in that same order.
 */
package cn.velrovex.qjgougou.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One iBeacon device of the shop. Two entities with the same deviceId are equal.
 */
public class IBeaconEntity implements Parcelable {
	private long deviceId;
	private String des;

	public IBeaconEntity() {
	}

	private IBeaconEntity(Parcel in) {
		deviceId = in.readLong();
		des = in.readString();
	}

	public long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	@Override
	public boolean equals(Object o) {
		// Equality looks only at deviceId, so two entries with different des but the same id count
		// as one device.
		return o instanceof IBeaconEntity && deviceId == ((IBeaconEntity) o).deviceId;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits the same way Long.hashCode does, so equal ids give
		// equal hashes.
		return (int) (deviceId ^ (deviceId >>> 32));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(deviceId);
		dest.writeString(des);
	}

	public static final Parcelable.Creator<IBeaconEntity> CREATOR = new Parcelable.Creator<IBeaconEntity>() {
		@Override
		public IBeaconEntity createFromParcel(Parcel in) {
			return new IBeaconEntity(in);
		}

		@Override
		public IBeaconEntity[] newArray(int size) {
			return new IBeaconEntity[size];
		}
	};
}
