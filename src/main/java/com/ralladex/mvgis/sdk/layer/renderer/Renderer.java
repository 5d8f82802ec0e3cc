/*
 * Abstract parcelable base for layer renderers, serialized by XStream as "Renderer"; it carries no
 * fields, so subclasses parcel their own state.
 */
package com.ralladex.mvgis.sdk.layer.renderer;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Renderer")
public abstract class Renderer
		implements Parcelable {

	protected Renderer() {
	}

	protected Renderer(Parcel in) {
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
	}
}
