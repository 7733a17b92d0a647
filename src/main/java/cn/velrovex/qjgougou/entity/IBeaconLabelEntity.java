/*
 * A label's fields and its device list, made Parcelable so the settings list can pass a label to
 * the editor. writeToParcel and the private constructor must keep the same order: id, image,
 * weixinImgUrl, title, subTitle, url, state, and then the device list through
 * IBeaconEntity.CREATOR.
 */
package cn.velrovex.qjgougou.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An iBeacon label: what the shop's devices show. id 0 means the label is not on the server yet;
 * state 0 is saved, 1 is applied.
 */
public class IBeaconLabelEntity implements Parcelable {
	private long id;
	private String image;
	private String weixinImgUrl;
	private String title;
	private String subTitle;
	private String url;
	private int state;
	/**
	 * Starts empty, so a new label always has a list. setIbeacons puts the caller's own list in
	 * its place.
	 */
	private List<IBeaconEntity> ibeacons = new ArrayList<IBeaconEntity>();

	public IBeaconLabelEntity() {
	}

	private IBeaconLabelEntity(Parcel in) {
		id = in.readLong();
		image = in.readString();
		weixinImgUrl = in.readString();
		title = in.readString();
		subTitle = in.readString();
		url = in.readString();
		state = in.readInt();
		// readTypedList fills the field's starting list in place, each element built by
		// IBeaconEntity.CREATOR.
		in.readTypedList(ibeacons, IBeaconEntity.CREATOR);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getWeixinImgUrl() {
		return weixinImgUrl;
	}

	public void setWeixinImgUrl(String weixinImgUrl) {
		this.weixinImgUrl = weixinImgUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public List<IBeaconEntity> getIbeacons() {
		// Returns the field itself, not a copy; RequestUtils.labelParams reads it to send the
		// device ids.
		return ibeacons;
	}

	public void setIbeacons(List<IBeaconEntity> ibeacons) {
		this.ibeacons = ibeacons;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(image);
		dest.writeString(weixinImgUrl);
		dest.writeString(title);
		dest.writeString(subTitle);
		dest.writeString(url);
		dest.writeInt(state);
		// Writes each device through IBeaconEntity.writeToParcel, matching readTypedList above.
		dest.writeTypedList(ibeacons);
	}

	public static final Parcelable.Creator<IBeaconLabelEntity> CREATOR = new Parcelable.Creator<IBeaconLabelEntity>() {
		@Override
		public IBeaconLabelEntity createFromParcel(Parcel in) {
			return new IBeaconLabelEntity(in);
		}

		@Override
		public IBeaconLabelEntity[] newArray(int size) {
			return new IBeaconLabelEntity[size];
		}
	};
}
