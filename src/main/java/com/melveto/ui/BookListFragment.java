/*
 * Shows the books of the chosen shelf, of one serial or series, or of a search as a paged
 * RecyclerView list or grid, and runs the long-press actions on them: shortcut, delete, lock,
 * unlock and info dialogs. The host BookShelfActivity owns a ListPageInfo whose state, page
 * number, total and query drive the reloads. The refresh methods clear the shared bookList, ask
 * MyLibraryManager for one page of ITEM_COUNT_PER_PAGE rows, add loading rows for neighbouring
 * pages, then notify whichever adapter displayListOrGrid installed. Cover thumbnails come from an
 * ImageFetcher whose work pauses during flings and whose cache follows the fragment's resume,
 * pause and destroy calls.
 */
package com.melveto.ui;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.MelvetoURLUtil;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.hyoyeon.job.SwipeBookShelf;
import com.melveto.mylibrary.Asc;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.Sort;
import com.melveto.mylibrary.dto.BookshelfDTO;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.PendingDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.ui.bitmap.ImageCache;
import com.melveto.ui.bitmap.ImageFetcher;
import com.melveto.ui.control.ListItem;
import com.melveto.widget.SafeAlertDialog;
import com.melveto.widget.WidgetProvider;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Must be hosted by a BookShelfActivity; paging state is read from that activity's ListPageInfo on
 * each call rather than kept here, so a state change made by the activity takes effect on the next
 * refresh.
 */
public class BookListFragment extends Fragment {
    /**
     * Rows fetched per query page; also used by the page arithmetic in calcPageValiables and as
     * the upper bound of the select-all count.
     */
    public static final int ITEM_COUNT_PER_PAGE = 100;
    /**
     * Subdirectory name handed to ImageCacheParams for the thumbnail disk cache.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Sort key and direction of the last query; each refresh*List method recomputes both from
     * preferences before querying.
     */
    private Asc asc;
    /**
     * Selection total shown by the activity; resetSelectCount sets it to 0 and getSelectCount adds
     * to it.
     */
    private int editSelectCount = 0;
    /**
     * Screen density captured in onCreate, used to turn the dp thumbnail size into pixels for the
     * ImageFetcher.
     */
    private float density;
    private Sort sort;
    /**
     * Select-all flag; together with mask it is passed to every manager list query, so a change
     * takes effect only on the next refresh.
     */
    private boolean isSelectAll;
    private boolean mask;
    /**
     * Re-entrancy guard for loadPage: a page request made while a page load is still running
     * returns at once.
     */
    private boolean isPending;
    /**
     * Shelf id for the download list count and query; stays 0 until a named shelf is resolved, and
     * falls back to 0 when the name is not found.
     */
    private long bookshelf_id = 0;
    /**
     * Detail-page link for the current serial or series, built by detailPageMaker; empty until
     * then.
     */
    private String detailPageUrl = "";
    /**
     * Selectors passed to listingByDevice and gridListingByDevice.
     */
    private final int DEVICE_IS_PHONE = 0;
    private final int DEVICE_IS_TABLET = 1;
    /**
     * Thumbnail size in dp set by bookImgSizeCalc; multiplied by density for the ImageFetcher.
     */
    private int bookImgWidth = 0;
    private int bookImgHeight = 0;
    /**
     * 0 means no pending swipe animation; 1 and 2 choose the push-left and push-right entry
     * animations that the next refreshBookList plays once and then clears.
     */
    private int swipeDirection = 0;
    /**
     * Built from SwipeBookShelf and given every list touch through the item-touch listener in
     * onCreateView.
     */
    private GestureDetector gestureDetector;

    private BookShelfActivity bookShelfActivity;
    private MyLibraryManager mylibraryManager;
    private Preference pref;

    /**
     * Single backing list shared with whichever adapter is installed; the refresh code clears and
     * refills it in place so the adapter sees new rows after notifyDataSetChanged, and it may hold
     * PendingDTO loading rows at either end.
     */
    private ArrayList<ListItem> bookList;

    private Animation animation;
    private RecyclerView bookListRecyclerView;
    private RecyclerView.LayoutManager bookListLayoutManager;
    /**
     * Replaced every time displayListOrGrid runs; refreshBookList does nothing while it is null.
     */
    private RecyclerView.Adapter bookListAdapter;
    /**
     * Kept so the next layout switch can remove it before adding another; without that, offsets
     * would stack up.
     */
    private BookItemDecoration bookItemDecoration;

    private ImageFetcher mImageFetcher;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A host that is not a BookShelfActivity fails here with ClassCastException; nearly every
        // later method calls back into this activity.
        bookShelfActivity = (BookShelfActivity) context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Masking and select-all start off; the same pair is passed to each list query.
        mask = false;
        isSelectAll = false;
        // Manager and preference are taken from the BookPlayer singleton and reused for every
        // query below.
        mylibraryManager = BookPlayer.getInstance().getMyLibraryManager();
        bookList = new ArrayList<>();
        pref = BookPlayer.getInstance().getPreference();
        // Created here because onAttach has already stored the activity that SwipeBookShelf
        // reports to.
        gestureDetector = new GestureDetector(new SwipeBookShelf(bookShelfActivity));

        // Must come after pref is set, since it reads the list or thumbnail setting, and before
        // the ImageFetcher below, which takes the computed size.
        bookImgSizeCalc();

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        // Gives ImageCache a memory share of 0.25.
        cacheParams.setMemCacheSizePercent(0.25f);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        // Example: phone list mode is 65 by 90 dp, so at density 3.0 the fetcher is built for 195
        // by 270 pixels; the int cast drops fractions.
        mImageFetcher = new ImageFetcher(getActivity(), (int)(bookImgWidth*density), (int)(bookImgHeight*density));
        // The cache is attached through the activity's fragment manager, not this fragment's.
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_book_list, container, false);

        bookListRecyclerView = v.findViewById(R.id.book_list_view);
        // Pausing fetch work while the list flings (SETTLING) avoids decoding thumbnails for rows
        // that only scroll past; dragging or idle lets work resume.
        bookListRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }
        });
        bookListRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // When the detector consumes the event, returning true intercepts it, so the rows
                // do not also receive it; the rest of the gesture then goes to the empty
                // onTouchEvent below.
                return gestureDetector.onTouchEvent(e);
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {}
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
        });
        // Installs layout manager and adapter; refreshBookList returns early until this has run,
        // so it must happen before onResume reloads.
        displayListOrGrid(pref.getIsListOrThumnail());

        return v;
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Maps the preferred shelf name to an id; when the name equals the fixed literal below,
        // bookshelf_id keeps the value it already had.
        String bookshelf = BookPlayer.getInstance().getPreference().getBookshelfName();
        if (!"기본책장".equals(bookshelf)) {
            BookshelfDTO bDto = mylibraryManager.getBookshelf(bookshelf);
            // A name with no stored shelf falls back to id 0.
            if (bDto != null)
                bookshelf_id = bDto.getId();
            else
                bookshelf_id = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets fetch tasks run again after onPause told them to exit early.
        mImageFetcher.setExitTasksEarly(false);
        // Full reload scrolled to the top each time the fragment returns to the foreground.
        refreshBookList(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any pause left by a fling, tells running fetch tasks to stop early, and writes
        // the cache out.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cache opened in onCreate; the fetcher must not be used after this.
        mImageFetcher.closeCache();
    }

    /**
     * Reloads the current page for the state in ListPageInfo, re-reading the total and re-clamping
     * the page; initFlag also scrolls to the first row, and that scroll runs before the null
     * checks, so the RecyclerView must already exist.
     */
    public void refreshBookList(boolean initFlag) {
        if (initFlag)
            bookListRecyclerView.scrollToPosition(0);

        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();
        // Before an adapter is installed, or while the activity has no page info, nothing is
        // reloaded.
        if (bookList == null || listPageInfo == null || bookListAdapter == null)
            return;

        // Clearing in place keeps the adapter's reference to the same list.
        bookList.clear();

        // States come in pairs: the even one for browsing and the odd partner set by onChangeEdit;
        // both members of a pair load the same rows. Any other state leaves the list empty.
        switch (listPageInfo.state) {
            case 0:
            case 1:
                refreshDownloadList(true);
                break;
            case 2:
            case 3:
                refreshSerialList(true);
                break;
            case 4:
            case 5:
                refreshSeriesList(true);
                break;
            case 6:
            case 7:
                refreshSearchList(true);
                break;
        }

        // 스와이프 했을 경우
        if (swipeDirection == 1) {
            // Plays the entry animation matching the swipe once, then resets the direction so
            // later refreshes are not animated.
            animation = AnimationUtils.loadAnimation(bookListRecyclerView.getContext(), R.anim.push_left_in);
            bookListRecyclerView.setAnimation(animation);
            swipeDirection = 0;
        } else if (swipeDirection == 2) {
            animation = AnimationUtils.loadAnimation(bookListRecyclerView.getContext(), R.anim.push_right_in);
            bookListRecyclerView.setAnimation(animation);
            swipeDirection = 0;
        }

        // Full rebind, since the contents were replaced rather than edited item by item.
        bookListAdapter.notifyDataSetChanged();
        // Lets the activity update the shelf name it shows after the reload.
        bookShelfActivity.onChangedBookShelfName();
    }

    /**
     * Loads one page of downloaded books for bookshelf_id. With calcPage true it first reads the
     * book count and re-clamps the current page; loadPage passes false to keep the page it has
     * just chosen.
     */
    private void refreshDownloadList(boolean calcPage) {
        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();

        sort = BookPlayer.getInstance().getPreference().getDefaultSort();

        // Time-based keys (download, last read, order time) run newest first; expiry, title,
        // author, publisher and any other key run ascending.
        switch (sort) {
            case DOWNLOAD:
                asc = Asc.Descending;
                break;
            case LAST_READ:
                asc = Asc.Descending;
                break;
            case ORDER_TIME:
                asc = Asc.Descending;
                break;
            case EXPIRE_DATE:
                asc = Asc.Asending;
                break;
            case TITLE:
                asc = Asc.Asending;
                break;
            case AUTHOR:
                asc = Asc.Asending;
                break;
            case PUBLISHER:
                asc = Asc.Asending;
                break;
            default:
                asc = Asc.Asending;
                break;
        }

        if (calcPage) {
            // calcPageValiables with offset 0 only clamps the stored page into the new range and
            // resets start and the loading-row flags.
            listPageInfo.total = mylibraryManager.getBookCount(bookshelf_id);
            calcPageValiables(listPageInfo, 0);
        }

        // The read-book preference is forwarded to the query unchanged.
        boolean isReadBookYn = pref.isReadBookYn();

        ArrayList<DownloadDTO> list = mylibraryManager.getBookList(bookshelf_id, sort, asc, listPageInfo.start, ITEM_COUNT_PER_PAGE, mask, isSelectAll, isReadBookYn);
        // Adds loading rows around the page as the flags set by calcPageValiables say.
        appendPending(list);
    }

    /**
     * Loads one page of the parts of the serial held in listPageInfo.serialDTO, which must be set
     * in states 2 and 3, and rebuilds detailPageUrl for it.
     */
    private void refreshSerialList(boolean calcPage) {
        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();

        sort = BookPlayer.getInstance().getPreference().getDefaultSerialSort();

        // 정렬 순서는 Sort 의 선언 순서(ordinal)로 정한다.
        switch (sort.ordinal()) {
            // Ordinals 0, 1, 2 and 7 sort descending; 6, 15 and every other ordinal sort
            // ascending, so reordering the Sort constants changes this mapping.
            case 0:
                asc = Asc.Descending;
                break;
            case 1:
                asc = Asc.Descending;
                break;
            case 2:
                asc = Asc.Descending;
                break;
            case 7:
                asc = Asc.Descending;
                break;
            case 6:
                asc = Asc.Asending;
                break;
            case 15:
                asc = Asc.Asending;
                break;
            default:
                asc = Asc.Asending;
                break;
        }

        if (calcPage) {
            // The count is keyed by the id of the serial DTO, the same id used by the query below.
            listPageInfo.total = mylibraryManager.getSerialCount(listPageInfo.serialDTO.getId());
            calcPageValiables(listPageInfo, 0);
        }

        boolean isReadBookYn = pref.isReadBookYn();

        ArrayList<SerialSplitDTO> list = mylibraryManager.getSerialList(listPageInfo.serialDTO.getId(), sort, asc, listPageInfo.start, ITEM_COUNT_PER_PAGE, mask, isSelectAll, isReadBookYn);
        // Runs before appendPending so detailPageUrl matches the rows being shown.
        detailPageMaker(listPageInfo);
        appendPending(list);
    }

    /**
     * Same flow as refreshSerialList but for the volumes of a series; the series id also comes
     * from listPageInfo.serialDTO.
     */
    private void refreshSeriesList(boolean calcPage) {
        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();

        sort = BookPlayer.getInstance().getPreference().getDefaultSeriesSort();

        // SERIES_DESC and the three time-based keys sort descending; SERIES_ASC, EXPIRE_DATE and
        // any other key sort ascending.
        switch (sort) {
            case DOWNLOAD:
                asc = Asc.Descending;
                break;
            case LAST_READ:
                asc = Asc.Descending;
                break;
            case ORDER_TIME:
                asc = Asc.Descending;
                break;
            case EXPIRE_DATE:
                asc = Asc.Asending;
                break;
            case SERIES_ASC:
                asc = Asc.Asending;
                break;
            case SERIES_DESC:
                asc = Asc.Descending;
                break;
            default:
                asc = Asc.Asending;
                break;
        }

        if (calcPage) {
            listPageInfo.total = mylibraryManager.getSeriesCount(listPageInfo.serialDTO.getId());
            calcPageValiables(listPageInfo, 0);
        }

        boolean isReadBookYn = pref.isReadBookYn();

        ArrayList<SeriesDTO> list = mylibraryManager.getSeriesList(listPageInfo.serialDTO.getId(), sort, asc, listPageInfo.start, ITEM_COUNT_PER_PAGE, mask, isSelectAll, isReadBookYn);
        detailPageMaker(listPageInfo);
        appendPending(list);
    }

    /**
     * Puts fetched rows into bookList between optional loading rows whose ids, -1 and
     * Integer.MAX_VALUE, mark the first and last place; a null list adds nothing, not even the
     * loading rows.
     */
    private <T extends ListItem>void appendPending(ArrayList<T> list) {
        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();

        if (list != null) {
            // 이전 페이지에 해당하는 목록이 있으면 로딩 중 바를 표시한다.
            if (listPageInfo.isPendingPrev) {
                // Index 0 keeps the previous-page row above every book.
                bookList.add(0, new PendingDTO(-1, "로딩중 입니다."));
            }
            bookList.addAll(list);

            // 다음 페이지에 해당하는 목록이 있으면 로딩 중 바를 표시한다.
            if (listPageInfo.isPendingNext) {
                // Appended last so the next-page row sits below every book.
                bookList.add(new PendingDTO(Integer.MAX_VALUE, "로딩중 입니다."));
            }
        }
    }

    public void intoDepth() {
        // Resets paging, selection and scroll through clear(); the reload uses whatever
        // ListPageInfo the activity holds at that moment.
        clear();
    }

    public void outDepth() {
        // Going back reloads from the top only while the activity still has page info.
        if (bookShelfActivity.getListPageInfo() != null)
            refreshBookList(true);
    }

    public void onChangeEdit(boolean show) {
        // Moves the state to its edit partner (0→1, 2→3, 4→5, 6→7) or back, then reloads the same
        // page without scrolling; a state already on the requested side is left unchanged.
        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();

        if (show) {
            switch (listPageInfo.state) {
                case 0:
                    listPageInfo.state = 1;
                    break;
                case 6:
                    listPageInfo.state = 7;
                    break;
                case 2:
                    listPageInfo.state = 3;
                    break;
                case 4:
                    listPageInfo.state = 5;
                    break;
            }
        } else {
            switch (listPageInfo.state) {
                case 1:
                    listPageInfo.state = 0;
                    break;
                case 7:
                    listPageInfo.state = 6;
                    break;
                case 3:
                    listPageInfo.state = 2;
                    break;
                case 5:
                    listPageInfo.state = 4;
                    break;
            }
        }

        refreshBookList(false);
    }

    /**
     * Toggles select-all, updates the activity's count, then sets mask and reloads the current
     * page in place.
     */
    public void onClickedSelectAllBtn() {
        if (isSelectAll)
            isSelectAll = false;
        else
            isSelectAll = true;

        // Selecting all counts at most one page of items, because only the current page is loaded.
        // The loading rows of the pages before and after are not books.
        if (isSelectAll) {
            resetSelectCount();
            int size = bookList.size();
            // Example: a middle page with 100 books and 2 loading rows counts 102 → 100; a last
            // page of 37 books with one loading row counts 37.
            for (ListItem item : bookList)
                if (item instanceof PendingDTO) size--;

            if(size <= ITEM_COUNT_PER_PAGE) {
                // getSelectCount adds to the count that was just reset to 0, so the total equals
                // the argument.
                getSelectCount(size);
            } else {
                getSelectCount(ITEM_COUNT_PER_PAGE);
            }
        } else {
            resetSelectCount();
        }

        mask = true;
        refreshBookList(false);
    }

    public void onClickedSelectAllCancelBtn() {
        // Clears select-all and the count, reports 0 to the activity, then reloads in place with
        // mask on.
        isSelectAll = false;
        resetSelectCount();
        bookShelfActivity.editCountReset(editSelectCount);
        mask = true;
        refreshBookList(false);
    }

    /**
     * Returns to page 0 and reloads with a scroll to the top; start and pageNum are reset even
     * when the manager is missing, but the flags and the reload are skipped then.
     */
    public void clear() {
        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();
        listPageInfo.start = 0;
        listPageInfo.pageNum = 0;
        if (mylibraryManager != null) {
            isSelectAll = false;
            mask = false;
            refreshBookList(true);
        }
    }

    public void clearEditMode() {
        // Only clears the flags and the count; the list is not reloaded here.
        if (mylibraryManager != null) {
            isSelectAll = false;
            mask = false;
        }
        resetSelectCount();
    }

    /**
     * Empties the shown list without touching ListPageInfo, so the next refresh brings rows back.
     */
    public void clearSearchList() {
        bookList.clear();
        bookListAdapter.notifyDataSetChanged();
    }

    /**
     * Moves pageNum by nOffset, clamps it to the pages total allows, and derives start and both
     * loading-row flags; returns true only when the page number changed. Example: total 250 gives
     * 3 pages; from page 0 with offset +1, pageNum becomes 1, start 100 and both flags are set;
     * from page 2 with offset +1, pageNum clamps back to 2 and the result is false.
     */
    private boolean calcPageValiables(ListPageInfo listInfo, int nOffset) {
        int pageNum = listInfo.pageNum + nOffset;
        // Ceiling division: 250 rows give 2 + 1 = 3 pages, 200 rows give exactly 2.
        int pageCount = listInfo.total / ITEM_COUNT_PER_PAGE + (listInfo.total % ITEM_COUNT_PER_PAGE != 0 ? 1 : 0);

        if (pageNum < 0) pageNum = 0;
        if (pageNum >= pageCount) pageNum = pageCount - 1;

        boolean rv = pageNum != listInfo.pageNum;
        listInfo.pageNum = pageNum;
        listInfo.start = listInfo.pageNum * ITEM_COUNT_PER_PAGE;

        // A loading row goes above when an earlier page exists and below when a later one exists;
        // a list that fits on one page gets neither.
        if (listInfo.pageNum > 0) listInfo.isPendingPrev = true;
        else listInfo.isPendingPrev = false;
        if (listInfo.pageNum < pageCount - 1) listInfo.isPendingNext = true;
        else listInfo.isPendingNext = false;

        return rv;
    }

    // 현재의 LIMIT 값을 변경한다.
    public void loadPage(int offset) {
        // Changes page by offset and reloads only if the page moved; the total is not re-read
        // (calcPage false), and unlike refreshBookList there is no scroll, no animation and no
        // shelf-name callback.
        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();

        if (isPending) {
            return;
        }
        // Set before the reload and cleared after it, so a nested loadPage call during the reload
        // is ignored.
        isPending = true;

        // 페이지 변경 시 전체 선택을 해제한다.
        isSelectAll = false;
        mask = false;

        // When clamping leaves the page unchanged, as at the first or last page, the list is left
        // as it is.
        if (calcPageValiables(listPageInfo, offset)) {
            bookList.clear();

            switch (listPageInfo.state) {
                case 0:
                case 1:
                    refreshDownloadList(false);
                    break;
                case 2:
                case 3:
                    refreshSerialList(false);
                    break;
                case 4:
                case 5:
                    refreshSeriesList(false);
                    break;
                case 6:
                case 7:
                    refreshSearchList(false);
                    break;
            }

            bookListAdapter.notifyDataSetChanged();
        }

        isPending = false;
    }

    /**
     * Deletes every checked row of the current page in edit states 1, 3, 5 and 7. In states 3 and
     * 5, once no entries remain the parent book is deleted as well and the activity resets its
     * display; otherwise selection is cleared and the page reloads in place. Other states delete
     * nothing but still reload.
     */
    public void onClickedDeleteBtn() {
        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();

        ArrayList<Long> download_id = new ArrayList<>();

        // Collects ids only from the rows of the current page.
        for (ListItem item : bookList) {
            if (item.isChecked()) {
                download_id.add(item.getId());
            }
        }

        boolean isAllDelete = false;

        switch (listPageInfo.state) {
            case 1:
                mylibraryManager.deleteBookList(download_id);
                break;
            case 7:
                mylibraryManager.deleteBookList(download_id);
                break;
            case 3:
                mylibraryManager.deleteSerialList(listPageInfo.serialDTO.getId(), download_id);
                int cnt = mylibraryManager.getSerialCount(listPageInfo.serialDTO.getId());
                if (cnt == 0) {
                    isAllDelete = true;
                }
                break;
            case 5:
                mylibraryManager.deleteSeriesList(listPageInfo.serialDTO.getId(), download_id);
                int cnt2 = mylibraryManager.getSeriesCount(listPageInfo.serialDTO.getId());
                if (cnt2 == 0) {
                    isAllDelete = true;
                }
        }

        if (isAllDelete) {
            // Deleted by the id of listPageInfo.serialDTO, the parent of the emptied serial or
            // series.
            mylibraryManager.deleteBook(listPageInfo.serialDTO.getId());
            bookShelfActivity.displayReset();
        } else {
            isSelectAll = false;
            mask = false;
            refreshBookList(false);
        }

        // The widget list is refreshed after every delete path.
        WidgetProvider.refreshWidgetList(bookShelfActivity);
    }

    // 북아이템 롱클릭 시
    public void openDialogBookLongClick(String longClickNum, int pos, String book_title, String bookNum, DownloadDTO info, SerialSplitDTO seDTO, SeriesDTO sDTO) {
        // Dispatches on the chosen menu label by comparing it with these localized strings, so the
        // labels offered must come from the same resources. pos decides which DTO is read: 2 uses
        // seDTO, 3 uses sDTO (4 too for info), anything else uses info.
        String shortcut = bookShelfActivity.getResources().getString(R.string.dialog_book_add_shortcut);
        String delete = bookShelfActivity.getResources().getString(R.string.dialog_bookshelf_book_delete);
        String lock = bookShelfActivity.getResources().getString(R.string.dialog_book_lock);
        String lockCancel = bookShelfActivity.getResources().getString(R.string.dialog_book_lock_cancel);
        String bookinfo = bookShelfActivity.getResources().getString(R.string.dialog_book_info);
        if (longClickNum.equals(shortcut)) {
            addBookShortcut(pos, book_title, bookNum, info, seDTO, sDTO);
        } else if (longClickNum.equals(delete)) {
            // Delete takes the id from the DTO matching pos: 2 the serial part, 3 the series
            // volume, otherwise the downloaded book.
            ArrayList<Long> listId = new ArrayList<>();
            switch(pos) {
                case 2:
                    listId.add(seDTO.getId());
                    break;
                case 3:
                    listId.add(sDTO.getId());
                    break;
                default:
                    listId.add(info.getId());
                    break;
            }
            openDialogBookDelete(pos, book_title, listId);
        } else if (longClickNum.equals(lock)) {
            // Lock and unlock both act on info, the downloaded-book DTO.
            openDialogBookLock(info);
        } else if (longClickNum.equals(lockCancel)) {
            openDialogBookUnLock(1, info, null, null, null);
        } else if (longClickNum.equals(bookinfo)) {
            // A locked book asks for its password first; destination 5 then shows the info dialog
            // from the same DTO.
            if (info != null && hasLockPassword(info)) {
                openDialogBookUnLock(5, info, null, null, book_title);
            } else
                switch (pos) {
                    case 2:
                        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();
                        // Serial parts take author and publisher from the parent serialDTO, but
                        // ISBN and price from the part itself.
                        openDialogBookInfo(book_title, listPageInfo.serialDTO.getAuthor(), listPageInfo.serialDTO.getPublisher(), seDTO.getIsbn(), seDTO.getFixed_price());
                        break;
                    case 3:
                    case 4:
                        openDialogBookInfo(book_title, sDTO.getAuthor(), sDTO.getPublisher(), sDTO.getIsbn(), sDTO.getFixed_price());
                        break;
                    default:
                        openDialogBookInfo(book_title, info.getAuthor(), info.getPublisher(), info.getIsbn(), info.getFixed_price());
                        break;
                }
        }
    }

    // 북아이템 롱클릭 시 다이얼로그 '바로가기추가'
    private void addBookShortcut(int pos, String bookTitle, String bookNum, DownloadDTO info, SerialSplitDTO seDTO, SeriesDTO sDTO) {
        // Builds a home-screen shortcut that relaunches this app with extras naming the target
        // (pos), the book number and a JSON copy of the book. The icon is the cover file <default
        // image path>/<bookNum>.jpg, resized and scaled to the launcher icon size, or the app icon
        // when that file does not exist.
        File bookCoverFile = new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath() + "/" + bookNum + ".jpg");
        Bitmap bitmap;
        if (bookCoverFile.exists()) {
            Bitmap bookCoverImgBitmap = BitmapFactory.decodeFile(bookCoverFile.getAbsolutePath());
            bitmap = BookPlayer.resizeCoverImg(bookCoverImgBitmap);
            int iconSize = (int) bookShelfActivity.getResources().getDimension(android.R.dimen.app_icon_size);
            bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
        } else {
            bitmap = BitmapFactory.decodeResource(bookShelfActivity.getResources(), com.melveto.openoz.R.drawable.ic_launcher);
        }

        // Launch intent of this package; NEW_TASK plus CLEAR_TASK below make the shortcut start a
        // fresh task.
        Intent shortcutIntent = bookShelfActivity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(bookShelfActivity.getBaseContext().getPackageName());

        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        shortcutIntent.putExtra("shortcutTarget", pos);
        shortcutIntent.putExtra("shortcutBookNum", bookNum);

        // pos 1 and 5 store the downloaded book, 2 the serial part, 3 and 4 the series volume plus
        // its parent's series number, 6 the book plus its own series number; any other pos stores
        // a null object.
        String bookObject = null;
        try {
            switch (pos) {
                case 1:
                case 5:
                    bookObject = mylibraryManager.makeDownloadDTO2JsonShortcut(info).toString();
                    break;
                case 2:
                    bookObject = mylibraryManager.makeSerialSplit2JsonShortcut(seDTO).toString();
                    break;
                case 3:
                case 4:
                    DownloadDTO series = mylibraryManager.getBook(sDTO.getDownload_id());
                    shortcutIntent.putExtra("shortcutSeriesNum", series.getSeries_num());
                    bookObject = mylibraryManager.makeSeriesDTO2JsonShortcut(sDTO).toString();
                    break;
                case 6:
                    shortcutIntent.putExtra("shortcutSeriesNum", info.getSeries_num());
                    bookObject = mylibraryManager.makeDownloadDTO2JsonShortcut(info).toString();
                    break;
            }
            shortcutIntent.putExtra("shortcutBookObject", bookObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (BookPlayer.hasOreo()) {
            ShortcutManager shortcutManager = bookShelfActivity.getSystemService(ShortcutManager.class);
            // The current time in milliseconds serves as the shortcut id, so repeated requests
            // make separate shortcuts.
            String dynamicUniqueId = Long.toString(System.currentTimeMillis());

            if (shortcutManager.isRequestPinShortcutSupported()) {
                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(bookShelfActivity, dynamicUniqueId).
                                setShortLabel(bookTitle).setLongLabel(bookTitle).setIcon(Icon.createWithBitmap(bitmap)).setIntent(shortcutIntent).build();
                Intent pinnedShortcutCallbackIntent =
                        shortcutManager.createShortcutResultIntent(pinShortcutInfo);
                // The broadcast is sent back when the launcher confirms the pin.
                PendingIntent successCallback = PendingIntent.getBroadcast(bookShelfActivity, 0, pinnedShortcutCallbackIntent, 0);
                shortcutManager.requestPinShortcut(pinShortcutInfo, successCallback.getIntentSender());
            } else {
                // A launcher without pin support gets a toast and no shortcut.
                BookPlayer.showToast(bookShelfActivity, bookShelfActivity.getString(R.string.dialog_not_support_device), Toast.LENGTH_SHORT);
            }
        } else {
            Intent addShortcutIntent = new Intent();
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, bookTitle);
            addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            // The legacy install broadcast is used when hasOreo() is false; duplicate false asks
            // the launcher not to add a second copy.
            addShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            addShortcutIntent.putExtra("duplicate", false);
            bookShelfActivity.sendBroadcast(addShortcutIntent);
        }
    }

    // 다이얼로그 '책삭제'
    // 대상이 5 또는 6이면 전체 시리즈 삭제 안내를 함께 보여준다
    private void openDialogBookDelete(int viewType, String title, final ArrayList<Long> downloadIDs) {
        // Confirms a long-press delete; view types 5 and 6 add a line about the whole series.
        // Confirm runs onLongClickDelete with the ids; cancel does nothing.
        String strRequest = bookShelfActivity.getString(R.string.dialog_request_delete);
        String strConfirm = strRequest;
        if (viewType == 6 || viewType == 5) {
            strConfirm = strRequest + "\n" + bookShelfActivity.getString(R.string.dialog_all_series_delete);
        }

        new SafeAlertDialog(bookShelfActivity).setIcon(R.drawable.ic_dialog_delete).setTitle(bookShelfActivity.getString(R.string.dialog_book_delete))
                .setMessage("<" + title + "> " + strConfirm)
                .setPositiveButton(bookShelfActivity.getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> onLongClickDelete(downloadIDs)).setNegativeButton(bookShelfActivity.getString(R.string.cancel), (dialog, which) -> {

        }).show();
    }

    // 다이얼로그 '북 잠금'
    private void openDialogBookLock(DownloadDTO info) {
        // Sets a lock password on info once both entries are non-empty and equal.
        final LayoutInflater inflater = bookShelfActivity.getLayoutInflater();
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialog_book_lock, null);
        EditText lockPassword = layout.findViewById(R.id.input_lock_password);
        EditText lockPasswordConfirm = layout.findViewById(R.id.input_lock_password_confirm);
        final AlertDialog.Builder builder = new AlertDialog.Builder(bookShelfActivity);
        builder.setIcon(R.drawable.ic_dialog_lock);
        builder.setTitle(bookShelfActivity.getString(R.string.dialog_book_lock));
        builder.setMessage(bookShelfActivity.getString(R.string.dialog_input_lock_password) + "\n" +
                bookShelfActivity.getString(R.string.dialog_input_lock_password2));
        builder.setView(layout);
        // Empty handlers only create the buttons; the positive one is rewired after show().
        builder.setPositiveButton(bookShelfActivity.getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> {
        });
        builder.setNegativeButton(bookShelfActivity.getString(R.string.cancel), (dialog, which) -> {
        });

        AlertDialog lockDialog = builder.create();
        lockPassword.requestFocus();
        lockDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        lockDialog.show();

        // getButton returns the button only after show(). Replacing its listener keeps the dialog
        // open when validation fails, since the builder's handler would dismiss on any click.
        Button pButton = lockDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success the password is saved, the dialog closes and the page reloads so the
                // row is rebound.
                if (compareLockPassword(lockPassword.getText().toString(), lockPasswordConfirm.getText().toString())) {
                    saveLockPassword(info, lockPassword.getText().toString());
                    lockDialog.dismiss();
                    refreshBookList(false);
                    BookPlayer.showToast(bookShelfActivity, bookShelfActivity.getString(R.string.dialog_complete_lock_password), Toast.LENGTH_SHORT);
                }
            }
        });

        lockPasswordConfirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the confirm field submits exactly like the positive button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    lockDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    // 다이얼로그 '북 잠금 해제'
    // destination : 1 잠금 해제, 2 다운로드 책 열기, 3 시리즈 책 열기, 4 연재 책 열기, 5 북 정보
    public void openDialogBookUnLock(int destination, DownloadDTO dto, SeriesDTO sDTO, SerialSplitDTO seDTO, String book_title) {
        // Asks for the book's password, then carries out destination (see the comment above). dto
        // is always the one checked; sDTO and seDTO are only passed on when a book is opened.
        final LayoutInflater inflater = bookShelfActivity.getLayoutInflater();
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialog_book_lock, null);
        LinearLayout llRowConfirm = layout.findViewById(R.id.row_lock_password_confirm);
        // Unlocking needs one field, so the confirm row is hidden.
        llRowConfirm.setVisibility(View.GONE);
        EditText lockPassword = layout.findViewById(R.id.input_lock_password);
        lockPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
        final AlertDialog.Builder builder = new AlertDialog.Builder(bookShelfActivity);
        builder.setIcon(R.drawable.ic_dialog_lock);
        if (destination == 1) {
            builder.setTitle(bookShelfActivity.getString(R.string.dialog_book_lock_cancel));
            builder.setMessage(bookShelfActivity.getString(R.string.dialog_require_lock_password_for_cancel));
        } else {
            builder.setTitle(bookShelfActivity.getString(R.string.dialog_lock_password_confirm));
            builder.setMessage(bookShelfActivity.getString(R.string.dialog_require_lock_password_for_next));
        }
        builder.setView(layout);
        builder.setPositiveButton(bookShelfActivity.getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> { });
        builder.setNegativeButton(bookShelfActivity.getString(R.string.cancel), (dialog, which) -> {});

        AlertDialog lockDialog = builder.create();
        lockPassword.requestFocus();
        lockDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        lockDialog.show();

        Button pButton = lockDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or wrong input shows a toast and keeps the dialog open.
                if (availableLockPassword(dto, lockPassword.getText().toString())) {
                    lockDialog.dismiss();
                    switch (destination) {
                        case 1:
                            // An empty string clears the lock, since hasLockPassword treats empty
                            // and null as unlocked.
                            saveLockPassword(dto, "");
                            refreshBookList(false);
                            BookPlayer.showToast(bookShelfActivity, bookShelfActivity.getString(R.string.dialog_complete_lock_password_cancel), Toast.LENGTH_SHORT);
                            break;
                        case 2:
                            bookShelfActivity.onItemClick(dto);
                            break;
                        case 3:
                            // Enters the series depth only when it has more than one volume, then
                            // opens the volume.
                            if (mylibraryManager.getSeriesCount(dto.getId()) > 1) {
                                bookShelfActivity.intoBookDepth(dto);
                            }
                            bookShelfActivity.onItemClick(dto, sDTO);
                            break;
                        case 4:
                            // Serial parts always enter the depth before the part opens.
                            bookShelfActivity.intoBookDepth(dto);
                            bookShelfActivity.onItemClick(dto, seDTO);
                            break;
                        case 5:
                            openDialogBookInfo(book_title, dto.getAuthor(), dto.getPublisher(), dto.getIsbn(), dto.getFixed_price());
                            break;
                    }
                }
            }
        });

        lockPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    lockDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    // 비밀번호와 비밀번호 확인 값 체크
    private boolean compareLockPassword(String passwd, String passwdConfirm) {
        // Checks run in order: empty password, empty confirmation, mismatch; only the first
        // failure is reported by toast.
        if("".equals(passwd)) {
            BookPlayer.showToast(bookShelfActivity, bookShelfActivity.getString(R.string.dialog_require_lock_password), Toast.LENGTH_SHORT);
            return false;
        } else if ("".equals(passwdConfirm)) {
            BookPlayer.showToast(bookShelfActivity, bookShelfActivity.getString(R.string.dialog_require_lock_password_confirm), Toast.LENGTH_SHORT);
            return false;
        } else if(!passwd.equals(passwdConfirm)) {
            BookPlayer.showToast(bookShelfActivity, bookShelfActivity.getString(R.string.dialog_different_lock_password), Toast.LENGTH_SHORT);
            return false;
        } else {
            return true;
        }
    }

    // 입력한 비밀번호가 잠금 비밀번호와 일치하는지 확인
    private boolean availableLockPassword(DownloadDTO dto, String passwd) {
        if ("".equals(passwd)) {
            BookPlayer.showToast(bookShelfActivity, bookShelfActivity.getString(R.string.dialog_require_lock_password), Toast.LENGTH_SHORT);
            return false;
        } else {
            // Plain string comparison with the stored value; a book whose stored password is null
            // never matches.
            if (!passwd.equals(dto.getLock_password())) {
                BookPlayer.showToast(bookShelfActivity, bookShelfActivity.getString(R.string.dialog_incorrect_lock_password), Toast.LENGTH_SHORT);
                return false;
            } else {
                return true;
            }
        }

    }

    // 잠금 중인지 여부 판단
    public boolean hasLockPassword(DownloadDTO dto) {
        // Null and empty both count as unlocked.
        String passwd = dto.getLock_password();
        return passwd != null && !"".equals(passwd);
    }

    // 잠금 아이템 UI 처리
    public void lockBookInfo(ImageView ivThumbnail, TextView tvTitle, TextView tvAuthorPublisher) {
        // Swaps the cover for the lock image, shortens the title and blanks author and publisher;
        // either text view may be null.
        ivThumbnail.setImageDrawable(ContextCompat.getDrawable(bookShelfActivity, R.drawable.thumbnail_lock));
        if (tvTitle != null)
            tvTitle.setText(EllipseEndText(tvTitle.getText().toString()));
        if (tvAuthorPublisher != null)
            tvAuthorPublisher.setText("");
    }

    // 세 글자 이후는 ... 으로 줄인다
    public String EllipseEndText(String str) {
        // Keeps the first three chars: "abcdef" becomes "abc...", while "abc" stays as it is.
        if (str.length() > 3)
            return str.substring(0, 3) + "...";
        else
            return str;
    }

    // 잠금비밀번호 DB 저장
    private void saveLockPassword(DownloadDTO info, String passwd) {
        // The DTO is changed in memory first, then the change is persisted and the widget
        // refreshed.
        info.setLock_password(passwd);
        mylibraryManager.updateLockPassword(info);
        WidgetProvider.refreshWidgetList(bookShelfActivity);
    }

    // 다이얼로그 '북 정보'
    private void openDialogBookInfo(String title, String author, String pub, String isbn, int price) {
        String strTitle = bookShelfActivity.getString(R.string.dialog_book_title);
        String strAuthor = bookShelfActivity.getString(R.string.dialog_book_author);
        String strPub = bookShelfActivity.getString(R.string.dialog_book_publisher);
        String strIsbn = bookShelfActivity.getString(R.string.dialog_book_isbn);
        String strPrice = bookShelfActivity.getString(R.string.dialog_book_price);

        // Null fields print as empty through isNullWork; price is printed as the raw integer.
        String strMsg = strTitle + " : " + isNullWork(title) + "\n"
                + strAuthor + " : " + isNullWork(author) + "\n"
                + strPub + " : " + isNullWork(pub) + "\n"
                + strIsbn + " : " + isNullWork(isbn) + "\n"
                + strPrice + " : " + price;
        new SafeAlertDialog(bookShelfActivity).setIcon(R.drawable.ic_dialog_info).setTitle(bookShelfActivity.getString(R.string.dialog_book_info))
                .setMessage(strMsg).setPositiveButton(bookShelfActivity.getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> {
        }).show();
    }

    // 롱클릭 다이얼로그 '책삭제' 확인 시
    public void onLongClickDelete(ArrayList<Long> downloadIDs) {
        // Long-press delete for browsing states 0, 2, 4 and 6, the partners of the states
        // onClickedDeleteBtn handles; an emptied serial or series removes its parent book and
        // resets the display. Selection flags are not touched here.
        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();

        boolean isAllDelete = false;

        switch (listPageInfo.state) {
            case 0:
                mylibraryManager.deleteBookList(downloadIDs);
                break;
            case 6:
                mylibraryManager.deleteBookList(downloadIDs);
                break;
            case 2:
                mylibraryManager.deleteSerialList(listPageInfo.serialDTO.getId(), downloadIDs);
                int cnt = mylibraryManager.getSerialCount(listPageInfo.serialDTO.getId());
                if (cnt == 0) {
                    isAllDelete = true;
                }
                break;
            case 4:
                mylibraryManager.deleteSeriesList(listPageInfo.serialDTO.getId(), downloadIDs);
                int cnt2 = mylibraryManager.getSeriesCount(listPageInfo.serialDTO.getId());
                if (cnt2 == 0) {
                    isAllDelete = true;
                }
        }

        if (isAllDelete) {
            mylibraryManager.deleteBook(listPageInfo.serialDTO.getId());
            bookShelfActivity.displayReset();
        } else {
            refreshBookList(false);
        }
        WidgetProvider.refreshWidgetList(bookShelfActivity);
    }

    public void doSearch(String keyword) {
        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();
        // The keyword is stored before clear() so the reload, in search state 6 or 7, queries it
        // from page 0.
        listPageInfo.query = keyword;

        clear();
    }

    /**
     * Search results always sort by title ascending; without a query nothing is loaded and the
     * list stays empty. Unlike the other lists, the read-book preference is not passed.
     */
    private void refreshSearchList(boolean calcPage) {
        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();

        if (listPageInfo.query != null) {
            sort = Sort.TITLE;

            if (calcPage) {
                listPageInfo.total = mylibraryManager.getSearchCount(listPageInfo.query);
                calcPageValiables(listPageInfo, 0);
            }

            ArrayList<DownloadDTO> list = mylibraryManager.getSearchList(listPageInfo.query, sort, Asc.Asending, listPageInfo.start, ITEM_COUNT_PER_PAGE, mask, isSelectAll);
            appendPending(list);
        }
    }

    // 편집에서 선택된 아이템을 선택된 북쉘프로 옮기고 북쉘프 id를 갱신한다
    public void selectBookShelf() {
        // Only edit states 1 and 7 move checked books; bookshelf_id is re-resolved from the
        // preferred shelf name in every state, falling back to 0.
        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();
        String selectedBookshelf = BookPlayer.getInstance().getPreference().getBookshelfName();    // 편집 -> 선택된 북쉘프명
        int state = listPageInfo.state;

        if (state == 1 || state == 7) {
            ArrayList<Long> downloadIDs = new ArrayList<>();

            for (ListItem item : bookList) {
                if (item.isChecked())
                    downloadIDs.add(item.getId());
            }
            mylibraryManager.moveBookshelf(selectedBookshelf, downloadIDs);
        }

        BookshelfDTO bDto = mylibraryManager.getBookshelf(selectedBookshelf);
        if (bDto != null)
            bookshelf_id = bDto.getId();
        else
            bookshelf_id = 0;
    }

    // 편집에서 선택된 아이템이 있는지 확인
    public boolean isSelectedItem() {
        // True when any row is checked in an edit state (1, 3, 5 or 7); browsing states always
        // give false.
        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();
        int state = listPageInfo.state;
        ArrayList<Long> downloadIDs = new ArrayList<>();

        if (state == 1 || state == 7 || state == 3 || state == 5) {
            for (ListItem item : bookList) {
                if (item.isChecked())
                    downloadIDs.add(item.getId());
            }
        }
        return downloadIDs.size() != 0;
    }

    public void setSelectionPosition(int pos) {
        bookListRecyclerView.scrollToPosition(pos);
    }

    public String getDetailPageUrl() {
        return detailPageUrl;
    }

    // 북아이템 상세보기 페이지 링크 만들기
    private void detailPageMaker(ListPageInfo listPageInfo) {
        // Picks the link by service type: 8 and 9 use the series number when present, otherwise
        // the book number; 2 passes the book number as a serial number; 11 clears it; other types
        // keep the previous URL. Types 2, 8 and 9 get the member number appended.
        switch (listPageInfo.serialDTO.getService_type()) {
            case 8:
            case 9:
                if (listPageInfo.serialDTO.getSeries_num() == null || "".equals(listPageInfo.serialDTO.getSeries_num()))
                    detailPageUrl = "https://www.store.example/mRoute.asp?site=melveto&page_type=detail&login=N&book_num="
                            + listPageInfo.serialDTO.getBook_num();
                else
                    detailPageUrl = "https://www.store.example/mRoute.asp?site=melveto&page_type=detail&login=N&series_num="
                            + listPageInfo.serialDTO.getSeries_num();

                detailPageUrl = MelvetoURLUtil.appendMemberNum(detailPageUrl);
                break;
            case 2:
                detailPageUrl = "https://www.store.example/mRoute.asp?site=storycube&page_type=detail&login=N&serial_num="
                        + listPageInfo.serialDTO.getBook_num();

                detailPageUrl = MelvetoURLUtil.appendMemberNum(detailPageUrl);
                break;
            case 11:
                detailPageUrl = "";
                break;
        }
    }

    // 북쉘프 리스트/그리드뷰 처리
    public void displayListOrGrid(int type) {
        // 0 is the list mode and 1 the grid mode; other values change nothing.
        if (type == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {		// API 14 미만에서는 기기 구분을 하지 않는다.
                // A smallest width of 600 dp or more counts as a tablet and gets the two-column
                // layout.
                if (getResources().getConfiguration().smallestScreenWidthDp >= 600) {
                    listingByDevice(DEVICE_IS_TABLET);
                } else {
                    listingByDevice(DEVICE_IS_PHONE);
                }
            } else {
                listingByDevice(DEVICE_IS_PHONE);
            }
        } else if (type == 1) {
            // Grid always takes the phone branch; gridListingByDevice sizes its cells for tablets
            // through BookPlayer.isTablet().
            gridListingByDevice(DEVICE_IS_PHONE);
        }
    }

    // 기기에 따른 북쉘프 리스트 형태 구분
    private void listingByDevice(int deviceType) {
        // Each call builds a new adapter over the same bookList and swaps it in, so later
        // notifyDataSetChanged calls reach the current one.
        if (deviceType == DEVICE_IS_PHONE) {
            // Removes a decoration left by a grid or tablet layout; this phone list adds none.
            if (bookListRecyclerView != null && bookItemDecoration != null)
                bookListRecyclerView.removeItemDecoration(bookItemDecoration);
            bookListLayoutManager = new LinearLayoutManager(getContext());
            bookListAdapter = new BookListAdapter(bookList, getContext(), this, bookShelfActivity);

            bookListRecyclerView.setItemAnimator(new DefaultItemAnimator());
            bookListRecyclerView.setLayoutManager(bookListLayoutManager);
            bookListRecyclerView.setAdapter(bookListAdapter);
            bookListRecyclerView.invalidate();
        } else if (deviceType == DEVICE_IS_TABLET) {
            int spanCount = 2;
            if (bookListRecyclerView != null && bookItemDecoration != null)
                bookListRecyclerView.removeItemDecoration(bookItemDecoration);
            bookListLayoutManager = new GridLayoutManager(getContext(), spanCount);
            bookListAdapter = new BookListForTabletAdapter(bookList, getContext(), this, bookShelfActivity);

            bookListRecyclerView.setItemAnimator(new DefaultItemAnimator());
            bookListRecyclerView.setHasFixedSize(true);
            bookListRecyclerView.setLayoutManager(bookListLayoutManager);
            bookListRecyclerView.setAdapter(bookListAdapter);

            // With zero spacing the decoration adds no offsets, but it is still kept so a later
            // switch removes it.
            int spacing = 0;
            bookItemDecoration = new BookItemDecoration(spanCount, spacing);
            bookListRecyclerView.addItemDecoration(bookItemDecoration);
            bookListRecyclerView.invalidate();
        }
    }

    // 기기에 따른 북쉘프 그리드 형태 구분
    private void gridListingByDevice(int deviceType) {
        if (deviceType == DEVICE_IS_PHONE) {
            // Fits as many cells of 100 dp (130 dp on tablets) plus 12 dp spacing as the width
            // allows. Example: 1080 px at density 2.0 gives spacing 24, cell 224, and (1080 - 24)
            // / 224 = 4 columns.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float screenWidth = displayMetrics.widthPixels;
            int spacing = (int)(12 * displayMetrics.density);
            int desiredWidth = (int)((BookPlayer.isTablet() ? 130 : 100) * displayMetrics.density) + spacing;
            // The cast applies to the difference only; the division is integer and truncates.
            int spanCount = (int)(screenWidth - spacing) / desiredWidth;

            if (bookListRecyclerView != null && bookItemDecoration != null)
                bookListRecyclerView.removeItemDecoration(bookItemDecoration);
            bookListLayoutManager = new GridLayoutManager(getContext(), spanCount);
            bookListAdapter = new BookGridAdapter(bookList, getContext(), this, bookShelfActivity);

            bookListRecyclerView.setItemAnimator(new DefaultItemAnimator());
            bookListRecyclerView.setHasFixedSize(true);
            bookListRecyclerView.setLayoutManager(bookListLayoutManager);
            bookListRecyclerView.setAdapter(bookListAdapter);

            bookItemDecoration = new BookItemDecoration(spanCount, spacing);
            bookListRecyclerView.addItemDecoration(bookItemDecoration);
            bookListRecyclerView.invalidate();
        }
    }
    // 리스트/그리드 형태와 기기에 따라 책아이템 이미지 크기를 정한다
    private void bookImgSizeCalc() {
        // Sizes in dp: tablet list 102x140, tablet grid 130x180, phone list 65x90, phone grid
        // 100x140. Called once from onCreate, so the size follows the mode in force then.
        if (BookPlayer.isTablet()) {
            if (pref.getIsListOrThumnail() == 0) {
                bookImgWidth = 102;
                bookImgHeight = 140;
            } else {
                bookImgWidth = 130;
                bookImgHeight = 180;
            }
        } else {
            if (pref.getIsListOrThumnail() == 0) {
                bookImgWidth = 65;
                bookImgHeight = 90;
            } else {
                bookImgWidth = 100;
                bookImgHeight = 140;
            }
        }
    }


    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    /**
     * Returns the live list used by the adapter, not a copy.
     */
    public ArrayList<ListItem> getBookList() { return (bookList == null) ? null : bookList; }

    /**
     * Adds count to the total while the total is not negative, and always reports the total to the
     * activity.
     */
    public void getSelectCount(int count) {
        if (editSelectCount >= 0)
            editSelectCount = editSelectCount + count;

        bookShelfActivity.editCountReset(editSelectCount);
    }

    public void resetSelectCount() {
        editSelectCount = 0;
        bookShelfActivity.editCountReset(editSelectCount);
    }

    /**
     * Evens out grid columns: left and right offsets are split so every column gets about
     * spacing·(spanCount+1)/spanCount in all, the first row gets top spacing and every row bottom
     * spacing. Other layout managers get no offsets.
     */
    public class BookItemDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;

        public BookItemDecoration() {}

        public BookItemDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
        }
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            if(parent.getLayoutManager() instanceof GridLayoutManager) {
                int position = parent.getChildAdapterPosition(view);
                // Example with spanCount 3 and spacing 12: column 0 gets left 12 and right 4,
                // column 1 gets 8 and 8, column 2 gets 4 and 12, so outer edges get full spacing
                // and each inner gap is 12. The column comes from the position, so every item is
                // taken to fill one span.
                int column = position % spanCount;

                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                // Only first-row items get a top offset; the bottom offsets of the row above space
                // the rest.
                if( position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            }
        }
    }

    // 화면 구성이 바뀌면 리스트/그리드 레이아웃을 다시 구성한다
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds layout manager and adapter, since smallest width and screen width, which pick
        // the layout and column count, can change.
        displayListOrGrid(pref.getIsListOrThumnail());
    }

    public void setSwipeDirection(int direction) {
        // Read and cleared by the next refreshBookList.
        swipeDirection = direction;
    }

    private String isNullWork(String bookinfo) {
        // Null becomes an empty string in the info dialog.
        return (bookinfo == null) ? "" : bookinfo;
    }
}
