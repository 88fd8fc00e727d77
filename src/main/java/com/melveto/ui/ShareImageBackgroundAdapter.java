/*
 * Feeds a list of share-image backgrounds, one image per Drawable, and sends taps back to
 * ShareImageActivity. A tap on position 0 opens the custom-background picker. When backgroundUri
 * is non-empty, position 1 is treated as the custom image, and long-pressing it asks the activity
 * to delete it. A tap on any other position selects that background. The selected position is read
 * from Preference on each bind, so the highlight border only moves after the activity changes that
 * value and the list is rebound.
 */
package com.melveto.ui;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;

import java.util.List;

public class ShareImageBackgroundAdapter extends RecyclerView.Adapter<ShareImageBackgroundAdapter.BackgroundView> {
    private Preference pref;
    private ShareImageActivity shareImageActivity;
    private List<Drawable> backgroundList;
    /**
     * Compared with equals on every bind, so it must not be null; a non-empty value marks position
     * 1 as the custom image.
     */
    private String backgroundUri;

    public ShareImageBackgroundAdapter(Preference pref, ShareImageActivity shareImageActivity, List<Drawable> backgroundList, String backgroundUri) {
        this.pref = pref;
        this.shareImageActivity = shareImageActivity;
        this.backgroundList = backgroundList;
        this.backgroundUri = backgroundUri;
    }

    @NonNull
    @Override
    public BackgroundView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_image_background_item, parent, false);
        BackgroundView backgroundView = new BackgroundView(view);
        return backgroundView;
    }

    @Override
    public void onBindViewHolder(@NonNull BackgroundView holder, int finalPosition) {
        Drawable drawable = backgroundList.get(finalPosition);
        holder.backgroundImage.setImageDrawable(drawable);
        // Holders are recycled, so the else branch must clear both the badge and the long-press
        // listener. Otherwise a holder reused at another position would keep the delete action.
        if (finalPosition == 1 && !backgroundUri.equals("")) {
            holder.backgroundCustomImageIcon.setVisibility(View.VISIBLE);

            holder.backgroundImage.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            shareImageActivity.popupCustomBackgroundDelete();
                            return true;
                        }
                    }
            );

        } else {
            holder.backgroundCustomImageIcon.setVisibility(View.GONE);
            holder.backgroundImage.setOnLongClickListener(null);
        }

        // The border marks the saved selection; a click alone does not move it until the list is
        // rebound.
        if (finalPosition == pref.getShareImagePosition()) {
            holder.backgroundImageBorder.setVisibility(View.VISIBLE);
        } else {
            holder.backgroundImageBorder.setVisibility(View.GONE);
        }

        holder.backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onListItemClick(finalPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return backgroundList.size();
    }

    private void onListItemClick(int position) {
        if (position == 0) {
            shareImageActivity.openCustomBackground();
        } else {
            // Tapping the background that is already selected does nothing, so changeBackground is
            // only called for a real change, and always with false as its second argument.
            if (pref.getShareImagePosition() != position) {
                shareImageActivity.changeBackground(position, false);
            }
        }
    }

    public class BackgroundView extends RecyclerView.ViewHolder {
        private ImageView backgroundImage;
        private ImageView backgroundCustomImageIcon;
        private View backgroundImageBorder;

        public BackgroundView(@NonNull View itemView) {
            super(itemView);
            backgroundImage = (ImageView) itemView.findViewById(R.id.share_image_background_image);
            backgroundCustomImageIcon = (ImageView) itemView.findViewById(R.id.share_image_background_custom_image_icon);
            backgroundImageBorder = itemView.findViewById(R.id.share_image_background_image_border);
        }
    }
}
