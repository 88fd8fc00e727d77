/*
 * Holds the state of a paged list (query, paging counters, pending-load flags, scroll position and
 * an attached DownloadDTO) so it can be passed in a Bundle or Intent as a Parcelable. The Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them.
 */
package com.melveto.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.melveto.mylibrary.dto.DownloadDTO;

public class ListPageInfo implements Parcelable
{
    String query;

    int state;
    int total;
    int pageNum;
    int start;
    boolean isPendingNext;
    boolean isPendingPrev;
    int position;
    int scrollY;

    DownloadDTO serialDTO;

    /**
     * start and serialDTO are not set here, so they keep their defaults of 0 and null.
     */
    public ListPageInfo(int state)
    {
        this.state = state;

        query = null;
        total = 0;
        pageNum = 0;
        isPendingNext = false;
        isPendingPrev = false;
        position = 0;
        scrollY = 0;
    }
    
    public ListPageInfo(Parcel src)
    {
        state = src.readInt();
        query = src.readString();
        total = src.readInt();
        pageNum = src.readInt();
        start = src.readInt();
        // Booleans travel as ints, 1 for true and 0 for false, matching writeToParcel.
        isPendingNext = src.readInt() == 1;
        isPendingPrev = src.readInt() == 1;
        position = src.readInt();
        scrollY = src.readInt();
        // Read last because it is written last; adding a field means changing both methods at the
        // same place in the order.
        serialDTO = (DownloadDTO)src.readParcelable(DownloadDTO.class.getClassLoader());
    }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(state);
            dest.writeString(query);
            dest.writeInt(total);
            dest.writeInt(pageNum);
            dest.writeInt(start);
            dest.writeInt(isPendingNext ? 1 : 0);
            dest.writeInt(isPendingPrev ? 1 : 0);
            dest.writeInt(position);
            dest.writeInt(scrollY);
            // A null serialDTO is written and read back as null.
            dest.writeParcelable(serialDTO, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }


    /**
     * Parcelable needs this public static CREATOR to rebuild instances, for example when the list
     * state is restored from a saved Bundle.
     */
    public static final Creator<ListPageInfo> CREATOR = new Creator<ListPageInfo>() {
        @Override
        public ListPageInfo createFromParcel(Parcel src) {
            return new ListPageInfo ( src );
        }

        @Override
        public ListPageInfo[] newArray(int size) {
            return new ListPageInfo[size];
        }
    };
}
