package com.melveto.ui.control;

import android.os.Parcelable;

/**
 * A list row that can also be sent through a Parcel, for example as an Intent extra. Each
 * implementation writes itself in writeToParcel and provides its own CREATOR.
 */
public interface ListItemParcelable extends ListItem, Parcelable {
}
