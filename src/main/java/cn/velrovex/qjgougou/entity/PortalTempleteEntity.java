/*
 * Holds the portal's image urls in order, so they can go between screens as a Parcelable and be
 * sent by RequestUtils as a String array.
 */
package cn.velrovex.qjgougou.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's portal page: the urls of its images, in order.
 */
public class PortalTempleteEntity implements Parcelable {
	private List<String> images = new ArrayList<String>();

	public PortalTempleteEntity() {
	}

	private PortalTempleteEntity(Parcel in) {
		// createStringArrayList builds a new list in the order writeStringList wrote it, replacing
		// the empty starting list.
		images = in.createStringArrayList();
	}

	public List<String> getImages() {
		// Returns the field itself, so changes to it are what a later save sends.
		return images;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(images);
	}

	public static final Parcelable.Creator<PortalTempleteEntity> CREATOR = new Parcelable.Creator<PortalTempleteEntity>() {
		@Override
		public PortalTempleteEntity createFromParcel(Parcel in) {
			return new PortalTempleteEntity(in);
		}

		@Override
		public PortalTempleteEntity[] newArray(int size) {
			return new PortalTempleteEntity[size];
		}
	};
}
