/*
 * Binds the navigation drawer's list of bookshelf names, highlights the shelf whose name is stored
 * in Preference, shows each shelf's book count, and in drawer state 2 shows edit, delete and move
 * controls on every row except the one titled "기본책장". In drawer state 0, tapping a row or calling
 * swipeBookshelf makes that shelf current: the name is saved, the book list and activity display
 * are refreshed, and the drawer closes. Drag callbacks swap rows in the shared list, then
 * onItemMoved writes each row's index back as its sort value through MyLibraryManager. Edit opens
 * NaviBookAddDialogFragment in rename mode, and delete passes the row position to the drawer
 * fragment.
 */
package com.melveto.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.BookshelfDTO;

import java.util.Collections;
import java.util.List;

public class NaviDrawAdapter extends RecyclerView.Adapter<NaviDrawAdapter.NaviDrawViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list is stored as given, so swaps here also change it; index 0 is special,
     * since its count uses getBookCount(0) and onItemMoved skips it.
     */
    private List<SimpleListItem> data;
    private NaviDrawFragment naviDrawFragment;
    private BookShelfActivity bookShelfActivity;
    private Preference preference;
    /**
     * Holds only the most recently created holder and is overwritten on each onCreateViewHolder.
     */
    private NaviDrawViewHolder holder;
    private MyLibraryManager myLibraryManager;

    public NaviDrawAdapter(Context context,
                           NaviDrawFragment naviDrawFragment,
                           List<SimpleListItem> data,
                           BookShelfActivity bookShelfActivity) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.naviDrawFragment = naviDrawFragment;
        this.data = data;
        this.bookShelfActivity = bookShelfActivity;
        this.preference = BookPlayer.getInstance().getPreference();
        this.myLibraryManager = BookPlayer.getInstance().getMyLibraryManager();
    }

    @Override
    public NaviDrawViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.navi_list_row, parent, false);
        holder = new NaviDrawViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(NaviDrawViewHolder holder, final int position) {
        // The listener is set again on every bind, capturing the position that row was bound at.
        holder.naviListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickItem(position);
            }
        });

        SimpleListItem listItem = data.get(position);
        // A row is current when its text equals the saved shelf name, and that row gets the point
        // colour whatever the theme; other rows take the theme 1 or 2 text colour, and any other
        // theme value leaves the colour unchanged.
        if (preference.getBookshelfName().equals(listItem.getText())) {
            holder.title.setTextColor(context.getResources().getColor(R.color.appsetting_point1));
            holder.bookCount.setTextColor(context.getResources().getColor(R.color.appsetting_point1));
        } else {
            int bookshelfTheme = preference.getBookshelfTheme();
            switch (bookshelfTheme) {
                case 1:
                    holder.title.setTextColor(context.getResources().getColor(R.color.main_textColor1));
                    holder.bookCount.setTextColor(context.getResources().getColor(R.color.main_textColor1));
                    break;
                case 2:
                    holder.title.setTextColor(context.getResources().getColor(R.color.main_textColor2));
                    holder.bookCount.setTextColor(context.getResources().getColor(R.color.main_textColor2));
                    break;
            }
        }
        holder.title.setText(listItem.getText());

        // Row 0 passes 0 to getBookCount, while other rows look up the shelf by name and count by
        // its id; if no shelf matches, the count text is not set.
        if (position == 0) {
            int bookCount = myLibraryManager.getBookCount(position);
            holder.bookCount.setText(String.valueOf(bookCount));
        } else {
            // 1. 이름으로 책장 정보 획득
            BookshelfDTO bookshelfDTO = myLibraryManager.getBookshelf(listItem.getText());
            if (bookshelfDTO != null) {
                long id = bookshelfDTO.getId();
                int bookCount = myLibraryManager.getBookCount(id);
                holder.bookCount.setText(String.valueOf(bookCount));
            }
        }

        // Both branches set all three buttons because rows are recycled, so a row leaving edit
        // mode or showing "기본책장" must hide what an earlier bind showed.
        if (naviDrawFragment.getNaviDrawState() == 2) {
            if (!holder.title.getText().equals("기본책장")) {
                holder.editBtn.setVisibility(View.VISIBLE);
                holder.deleteBtn.setVisibility(View.VISIBLE);
                holder.moveBtn.setVisibility(View.VISIBLE);
            } else {
                holder.editBtn.setVisibility(View.GONE);
                holder.deleteBtn.setVisibility(View.GONE);
                holder.moveBtn.setVisibility(View.GONE);
            }
        } else {
            holder.editBtn.setVisibility(View.GONE);
            holder.deleteBtn.setVisibility(View.GONE);
            holder.moveBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class NaviDrawViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private RelativeLayout editBtn;
        private RelativeLayout deleteBtn;
        private RelativeLayout moveBtn;
        private RelativeLayout naviListItem;
        private TextView bookCount;

        public NaviDrawViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(androidx.media.R.id.title);
            editBtn = (RelativeLayout) itemView.findViewById(R.id.edit_btn);
            deleteBtn = (RelativeLayout) itemView.findViewById(R.id.delete_btn);
            moveBtn = (RelativeLayout) itemView.findViewById(R.id.move_btn);
            naviListItem = (RelativeLayout) itemView.findViewById(R.id.navi_row);
            bookCount = (TextView) itemView.findViewById(R.id.book_count);

            editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the rename dialog with state 2, the holder's position at click time
                    // and the row's current title, which the dialog reads in setArguments.
                    FragmentManager fragmentManager = bookShelfActivity.getNaviDrawFragment().getFragmentManager();
                    NaviBookAddDialogFragment dialogFragment = new NaviBookAddDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("state", 2);
                    bundle.putInt("position", getPosition());
                    bundle.putString("title", String.valueOf(title.getText()));
                    dialogFragment.setArguments(bundle);
                    dialogFragment.show(fragmentManager, "");
                }
            });

            // Deletion is passed to the drawer fragment using the holder's position at the time of
            // the click.
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteBookshelf(getPosition());
                }
            });
        }

        /**
         * Drag feedback: light grey while the row is held, and reset to colour 0, which is
         * transparent, when it is released.
         */
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        public void onItemClear() {
            itemView.setBackgroundColor(0);
        }
    }

    public void deleteBookshelf(int position) {
        bookShelfActivity.getNaviDrawFragment().deleteBookShelf(position);
    }

    public void reflashList() {
        // 데이타 목록 갱신
        notifyDataSetChanged();
    }

    public void onItemDismiss(int position) {
    }

    /**
     * Swapping in the backing list keeps data in the same order as the displayed rows; the move is
     * always accepted.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(data, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Persists the new order starting at index 1. For example, [first, A, B] dragged to [first, B,
     * A] gives B sort 1 and A sort 2, each written through updateBookshelf. Each object from index
     * 1 on must be a BookshelfDTO for the cast to succeed.
     */
    public void onItemMoved() {
        BookshelfDTO bookshelf = null;
        for (int i=1; i<data.size(); i++) {
            bookshelf = (BookshelfDTO) data.get(i).getObject();

            bookshelf.setSort(i);

            myLibraryManager.updateBookshelf(bookshelf);
        }
    }

    public void onClickItem(int position) {
        // Taps select a shelf only in drawer state 0 and are ignored in the other states.
        if (naviDrawFragment.getNaviDrawState() == 0) {
            select(position);
        }
    }

    /**
     * Saves the chosen name to the preference before refreshing the book list and display, then
     * rebinds every row so the highlight moves to the new row, and closes the drawer.
     */
    private void select(int position) {
        if (naviDrawFragment.getNaviDrawState() == 0) {
            SimpleListItem listItem = data.get(position);
            String title = listItem.getText();
            preference.setBookshelfName(title);
            preference.save();
            bookShelfActivity.getBookListFragment().selectBookShelf();
            bookShelfActivity.displayReset();
            notifyDataSetChanged();
            naviDrawFragment.naviDrawClose();
        }
    }

    public void swipeBookshelf(int swipeType) {
        // Swiping needs at least two shelves; with fewer rows nothing changes.
        if (data != null && data.size() > 1) {
            String preBookshelf = preference.getBookshelfName();
            SimpleListItem item = null;
            int order = 0;
            // Finds the current shelf by name and steps from its getOrder value, wrapping at both
            // ends. For example, with four rows, type 1 (next) turns 3 into 0, and any other type
            // (previous) turns 0 into 3. If no name matches, order stays 0 and the first row is
            // chosen.
            for (int i=0; i<data.size(); i++) {
                item = data.get(i);
                if (item.getText().equals(preBookshelf)) {
                    order = item.getOrder();
                    if (swipeType == 1) {
                        // 다음 책장
                        if (order == data.size() - 1) {
                            order = 0;
                        } else {
                            order += 1;
                        }
                    } else {
                        // 이전 책장
                        if (order == 0) {
                            order = data.size() - 1;
                        } else {
                            order -= 1;
                        }
                    }
                }
            }
            // select checks the drawer state again, so a swipe while the drawer is in edit or move
            // mode has no effect.
            select(order);
        }
    }
}
