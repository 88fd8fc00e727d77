/*
 * Shows the bookshelves in a left navigation drawer and lets the user add, rename, delete and
 * reorder them. initDataItems rebuilds the rows from MyLibraryManager and the saved Preference: a
 * fixed default-shelf row at position 0 comes first, then the stored shelves. NaviDrawAdapter
 * renders the rows, and BookListTouchHelperCallback handles drags and swipes. The click handlers,
 * drawer callbacks and public edit methods share the fields state (NORMAL, ADD or EDIT) and
 * selectedIndex; most of them set these fields, call resetVisible and then rebuild or refresh the
 * list. onCreateView must run before setUp, because the drawer callbacks use the adapter.
 */
package com.melveto.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.BookshelfDTO;
import com.melveto.widget.SafeAlertDialog;

import java.util.ArrayList;

public class NaviDrawFragment extends Fragment {

    private RecyclerView recyclerView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private RelativeLayout addRow;
    private TextView editRow;
    private TextView editComplete;
    private ArrayList<SimpleListItem> items;
    private Preference preference;
    private MyLibraryManager myLibraryManager;
    public static final int NORMAL = 0;
    public static final int ADD = 1;
    public static final int EDIT = 2;

    /**
     * Holds NORMAL, ADD or EDIT; resetVisible treats ADD the same as NORMAL, so only EDIT changes
     * which toolbar rows are visible.
     */
    private int state = NORMAL;
    /**
     * Row position that gets the selected flag when rows are rebuilt. Row 0, the default shelf, is
     * always built with that flag false, so a value of 0 marks no row at all.
     */
    private int selectedIndex = 0;
    private NaviDrawAdapter adapter;
    private BookShelfActivity bookShelfActivity;
    private ItemTouchHelper mItemTouchHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be a BookShelfActivity, or this cast throws ClassCastException;
        // the activity is used later to refresh the book list after shelf changes.
        bookShelfActivity = (BookShelfActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_navi_draw, container, false);

        final int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Once the first layout pass has given the drawer its layout params, this sets it to four
        // fifths of the screen width and then removes itself, so it runs only once.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) layout.getLayoutParams();
                // Integer division runs before the multiply: a 1080-pixel screen gives 216 * 4 =
                // 864, and a 1081-pixel screen also gives 864.
                params.width = (screenWidth / 5) * 4;

                layout.setLayoutParams(params);

                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

        });

        preference = BookPlayer.getInstance().getPreference();
        myLibraryManager = BookPlayer.getInstance().getMyLibraryManager();
        items = new ArrayList<SimpleListItem>();

        editComplete = (TextView) layout.findViewById(R.id.edit_complete);
        editComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving edit mode clears the selection and brings back the add and edit rows.
                state = NORMAL;
                selectedIndex = 0;
                resetVisible(state);
                adapter.reflashList();
            }
        });

        addRow = (RelativeLayout) layout.findViewById(R.id.addRow);
        addRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets state ADD, position 0 and an empty title as its arguments; the
                // shelf itself is not added here.
                state = ADD;
                FragmentManager fragmentManager = getFragmentManager();
                NaviBookAddDialogFragment dialog = new NaviBookAddDialogFragment();

                Bundle arg = new Bundle();
                arg.putInt("state", state);
                arg.putInt("position", 0);
                arg.putString("title", "");
                dialog.setArguments(arg);
                dialog.show(fragmentManager, "");
            }
        });

        editRow = (TextView) layout.findViewById(R.id.editRow);
        editRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering edit mode hides the add and edit rows and shows the done button;
                // selectedIndex is kept as it is.
                state = EDIT;
                resetVisible(state);
                adapter.reflashList();
            }
        });

        // Visibility and rows are set up before the adapter is created, because the adapter is
        // handed this same items list.
        resetVisible(state);

        initDataItems();

        //recyclerview 로 drawer list 를 구성하고 itemtouchlistener 를 등록함.
        recyclerView = (RecyclerView) layout.findViewById(R.id.drawerList);
        adapter = new NaviDrawAdapter(getContext(), this, items, bookShelfActivity);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Drag and swipe gestures on rows go through BookListTouchHelperCallback, which is given
        // both this fragment and the adapter.
        ItemTouchHelper.Callback callback = new BookListTouchHelperCallback(this,adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        return layout;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


    /**
     * EDIT shows only the done button; every other state shows the add and edit rows. INVISIBLE
     * keeps each hidden view's space in the layout.
     */
    private void resetVisible(int state) {
        if (state == EDIT) {
            addRow.setVisibility(View.INVISIBLE);
            editComplete.setVisibility(View.VISIBLE);
            editRow.setVisibility(View.INVISIBLE);
        } else {
            addRow.setVisibility(View.VISIBLE);
            editRow.setVisibility(View.VISIBLE);
            editComplete.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Must be called after onCreateView because the callbacks use adapter; naviDrawOpen and
     * naviDrawClose also depend on mDrawerLayout, which is only assigned here.
     */
    public void setUp(DrawerLayout drawerLayout, final Toolbar toolbar) {
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(),
                mDrawerLayout,
                toolbar,
                R.string.draw_open,
                R.string.draw_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rows are rebuilt on every open, so shelf changes or a new saved shelf name made
                // elsewhere show up.
                initDataItems();
                adapter.reflashList();
               getActivity().supportInvalidateOptionsMenu();

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
                // Closing drops any edit mode; state is reset before initDataItems so that no row
                // is built with the edit flag.
                state = NORMAL;
                selectedIndex = 0;
                resetVisible(state);
                initDataItems();
                adapter.reflashList();

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
//                전체적으로 1~.5까지 진행할 수 있도록 범위를 조정함.
                if (Build.VERSION.SDK_INT >= 11) {
                    toolbar.setAlpha(1 - slideOffset/2);
                } else {
                    AlphaAnimation anim = new AlphaAnimation(1 - slideOffset/2, 1 - slideOffset/2);
                    anim.setDuration(100);
                    anim.setFillAfter(true);
                    toolbar.startAnimation(anim);
                }
            }

        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Posted to the drawer's queue so it runs after the current setup has finished. Themes 1
        // and 2 then replace the toolbar navigation icon; any other theme value keeps the toggle's
        // icon.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
                int theme = BookPlayer.getInstance().getPreference().getBookshelfTheme();
             switch(theme){
                    case 1:
                        toolbar.setNavigationIcon(R.drawable.bookcase_icon_1);
                        break;
                    case 2:
                        toolbar.setNavigationIcon(R.drawable.bookcase_icon_2);
                        break;
                }
            }
        });
    }


    /**
     * selectedIndex is cleared before the rows are rebuilt, so the new shelf's row is not marked
     * selected.
     */
    public void addBookshelf(String name) {
        selectedIndex = 0;
        //책장을 추가한다.
        myLibraryManager.addBookshelf(name);
        initDataItems();
        adapter.notifyDataSetChanged();

        //normal 로 변경한다.
        state = NaviDrawFragment.NORMAL;
        resetVisible(state);

    }

    public void moveNextBookshelf(int direction) {
        // Delegates to the adapter, which defines what direction means.
        adapter.swipeBookshelf(direction);
    }
    public void moveBookshelfItem(){
        // Rebuilds the rows from storage with no selection and returns to NORMAL.
        selectedIndex= 0;
        initDataItems();
        adapter.notifyDataSetChanged();
        state = NaviDrawFragment.NORMAL;
        resetVisible(state);
    }
    public void deleteBookShelf(final int index) {
        // index is a row position, so 0 is the default row. The shelf is looked up again by the
        // row's display name, and the result may be null.
        SimpleListItem item = items.get(index);
        final BookshelfDTO bookshelf = myLibraryManager.getBookshelf(item.getText());

        new SafeAlertDialog(getContext())
                .setTitle("책장 삭제")
                .setMessage("삭제시 책장안에 저장된 모든 책은 기본책장으로 이동합니다")
                .setPositiveButton("확인",
                        (dialog, which) -> {
                            // A null lookup skips the deletion, but the list is still rebuilt and
                            // the mode reset below.
                            if(bookshelf!=null) {
                                myLibraryManager.deleteBookshelf(bookshelf.getId());

                                // If the deleted shelf was the current one, the saved name falls
                                // back to the default-shelf literal, the book list reselects a
                                // shelf, the activity display is reset and the drawer closes.
                                if(preference.getBookshelfName().equals(bookshelf.getName())){
                                    preference.setBookshelfName("기본책장");
                                    preference.save();
                                    bookShelfActivity.getBookListFragment().selectBookShelf();
                                    bookShelfActivity.displayReset();
                                    naviDrawClose();
                                }
                            }
//                            목록을 재구성함
                            initDataItems();
                            selectedIndex= 0;

//                            상태값을 normal 로 바꾸고 편집모드 관련 view 들의 상태를 변경한다음 adapter 에 적용
                            state = NaviDrawFragment.NORMAL;
                            resetVisible(state);
                            adapter.notifyDataSetChanged();

                        })
                .setNegativeButton("취소",
                        (dialog, which) -> {
                        })
                .show();
    }

    public void editBookshelf(final String name, final int position) {
        // Only saved-shelf rows get a BookshelfDTO object in initDataItems; row 0 has none, so
        // bookshelf is null for it and no rename happens.
        SimpleListItem item = items.get(position);
        final BookshelfDTO bookshelf = (BookshelfDTO) item.getObject();

        if(bookshelf!=null && !bookshelf.getName().equals(name)) {

            // The saved current-shelf name is updated as well, so the preference still points at
            // the shelf after it is renamed.
            if(preference.getBookshelfName().equals(bookshelf.getName())){
                preference.setBookshelfName(name);
                preference.save();
            }
            bookshelf.setName(name);
            myLibraryManager.updateBookshelf(bookshelf);
        }
        // The book list is refreshed even when nothing was renamed.
        bookShelfActivity.getBookListFragment().selectBookShelf();
        bookShelfActivity.displayReset();
        selectedIndex = 0;

        //목록을 재구성함
        initDataItems();
        state = NaviDrawFragment.NORMAL;
        resetVisible(state);
        adapter.notifyDataSetChanged();

    }

    //현재 저장되어있는 책장 리스트를 바탕으로 아이템 목록을 새로 구성한다.
    private void initDataItems(){
        // Clears and refills the same list instance the adapter holds, so callers only need to
        // notify the adapter afterwards.
        items.clear();

        // The count is cast to int and used as the page size, so a single call fetches every shelf
        // starting at offset 0.
        long count = myLibraryManager.getBookshelfCount();
        int size = (int)count;

        ArrayList<BookshelfDTO> bookshelfDTOs = BookPlayer.getInstance().getMyLibraryManager().getBookshelfList(0, size);

        // 사용자가 현재 선택한 서재. 없을경우 기본서재로 선택된다.

        String bookshelfName = preference.getBookshelfName();
        // When no name is saved, the default shelf counts as the current one.
        if(bookshelfName==null){
            bookshelfName = getString(R.string.default_book_shelf);
        }

        //기본적으로 "기본서재" Item 을 추가한다.
        SimpleListItem item = new SimpleListItem(0, getString(R.string.default_book_shelf), false,null,
                bookshelfName.equals(getString(R.string.default_book_shelf))?true:false,
                false, false);
        items.add(    item);

        // 동적으로 저장된 책장을 바탕으로 드로우 아이템 목록을 추가한다.
        int index = 0;
        while(bookshelfDTOs!=null && index < bookshelfDTOs.size()){
            // Row i+1 maps to bookshelfDTOs[i]. The third argument is true for the row equal to
            // selectedIndex, the fifth for the row whose name matches the saved name, and the
            // last, in EDIT (state 2), for every row other than selectedIndex. Example: two
            // shelves in EDIT with selectedIndex 2 gives row 1 the edit flag and row 2 the
            // selected flag.
            item = new SimpleListItem(index+1, bookshelfDTOs.get(index).getName(),
                    index+1 == selectedIndex?true:false, null,
                    bookshelfName.equals(bookshelfDTOs.get(index).getName())?true:false,
                    false,
                    state==2 && index+1 != selectedIndex?true:false);
            item.setObject(bookshelfDTOs.get(index));
            items.add(item);
            index++;
        }
    }

    public void clearState() {
        // Resets only the field; neither visibility nor the rows are updated.
        this.state = NORMAL;

    }

    public void naviDrawOpen(){
        // Both this and naviDrawClose need setUp to have run first.
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }
    public void naviDrawClose(){
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    public int getNaviDrawState(){
        return state;
    }
}
