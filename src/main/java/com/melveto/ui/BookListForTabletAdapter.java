/*
 * Binds a list of library entries to recycled rows for a RecyclerView. The entries are downloads,
 * serial episodes, series volumes and pending page markers. An odd-sized list gets one extra blank
 * cell, so the item count is always even. onBindViewHolder picks a row layout by the item's
 * runtime type, then by its service_type, and hands each widget group to a draw helper. Taps and
 * long presses act on the current ListPageInfo.state read from the activity. In states 1, 3, 5 and
 * 7 a tap toggles an item's checked flag and reports a plus or minus one change to the fragment's
 * selection count. In other states a tap opens an item, a lock dialog or another page.
 */
package com.melveto.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.FileFormat;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.LendDTO;
import com.melveto.mylibrary.dto.LibraryDTO;
import com.melveto.mylibrary.dto.PendingDTO;
import com.melveto.mylibrary.dto.SerialSplitDTO;
import com.melveto.mylibrary.dto.SeriesDTO;
import com.melveto.ui.control.ListItem;
import com.melveto.widget.SafeAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The adapter keeps no view state of its own. Each bind redraws every widget from the item and
 * from the activity's current ListPageInfo, so a recycled holder must have all its visibilities
 * set again.
 */
public class BookListForTabletAdapter extends RecyclerView.Adapter<BookListForTabletAdapter.BookListForTabletViewHolder> {

    /**
     * Holds the caller's list reference, not a copy. getItemCount and onBindViewHolder read it on
     * every call, so the owner must notify the adapter after changing it.
     */
    private ArrayList<ListItem> bookList;
    private BookListFragment bookListFragment;
    private Context context;
    /**
     * Supplies getListPageInfo(). Its state field decides the check icons, tap behaviour and
     * long-press menu, and its serialDTO and pageNum feed serial-episode and pending rows.
     */
    private BookShelfActivity bookShelfActivity;
    /**
     * Written only when a download is tapped in state 0 or 6. It then holds the most recently
     * opened or unlock-requested download.
     */
    private DownloadDTO downloadDTO;


    /**
     * Read on each bind through isReadBookYn(), which gates the read-book mark on every row type.
     */
    private Preference pref;
    private MyLibraryManager mylibraryManager;

    public BookListForTabletAdapter(ArrayList<ListItem> bookList, Context context, BookListFragment bookListFragment, BookShelfActivity bookShelfActivity) {
        this.bookList = bookList;
        this.context = context;
        this.bookListFragment = bookListFragment;
        this.bookShelfActivity = bookShelfActivity;
        // Both collaborators are taken from the BookPlayer singleton once, at construction. Later
        // lookups such as findSeries, findLend and getLibrary go through this cached manager.
        this.mylibraryManager = BookPlayer.getInstance().getMyLibraryManager();
        this.pref = BookPlayer.getInstance().getPreference();
    }

    @Override
    public BookListForTabletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row to the parent itself. The parent
        // is passed only so the row's layout parameters are resolved against it.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_list_row, parent, false);
        BookListForTabletViewHolder listHolder = new BookListForTabletViewHolder(itemView);
        return listHolder;

    }

    @Override
    public void onBindViewHolder(BookListForTabletViewHolder holder, int position) {

        // Recomputes the same odd-size test as getItemCount. The position one past the last item
        // can then be recognised as the padding cell.
        boolean isEmpty = false;

        // 홀수 개일 때 마지막 칸은 빈 칸으로 채움
        if (bookList.size() >= 2) {
            // For any size of 1 or more this branch pair reduces to "size is odd". With 5 items,
            // isEmpty is true, getItemCount returns 6, and position 5 becomes the blank cell. With
            // 4 items no padding exists.
            if (((bookList.size()) % 2) == 1) isEmpty = true;
        } else if (bookList.size() == 1) {
            isEmpty = true;
        }

        // position == bookList.size() is reachable only when getItemCount added the extra slot.
        // Calling bookList.get here would be out of range.
        if (isEmpty && position == bookList.size()) {
            holder.booklistLayoutEmpty.setVisibility(View.VISIBLE);
            holder.bookListLayout.setVisibility(View.GONE);
            holder.bookListLayoutPendding.setVisibility(View.GONE);

            holder.libraryName.setVisibility(View.INVISIBLE);
            // Clears both listeners because the holder may carry handlers from an earlier binding.
            // Without this, tapping the blank cell would act on a stale item.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
        } else {
            holder.bookListLayout.setVisibility(View.VISIBLE);
            holder.bookListLayoutPendding.setVisibility(View.GONE);
            holder.booklistLayoutEmpty.setVisibility(View.GONE);
            // Starts hidden on every bind. Only drawB2BBookInfo makes it visible, and only when a
            // library name is found.
            holder.libraryName.setVisibility(View.INVISIBLE);

            // Captured by the anonymous listeners below, which is allowed because this local is
            // never reassigned.
            ListItem listItem = bookList.get(position);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the bound item and position through to onListItemClick, which holds
                    // all tap logic.
                    onListItemClick(v, listItem, position);
                }
            });

            // iconArray and textArray are fields of this listener object, not locals. Each branch
            // below assigns them before they are read to build the menu.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                private final String ADAPTER_ICON = "icon";
                private final String ADAPTER_TEXT = "text";
                int iconArray, textArray;

                @Override
                public boolean onLongClick(View v) {

                    // The state is read at press time, not at bind time. A mode change after
                    // binding is therefore honoured without a rebind.
                    ListPageInfo info = bookShelfActivity.getListPageInfo();

                    // No context menu in the selection states 1, 3, 5 and 7, or for pending page
                    // markers. The listener still returns true in those cases.
                    if (info.state != 1 && info.state != 3
                            && info.state != 5 && info.state != 7
                            && !(listItem instanceof PendingDTO)) {

                        SafeAlertDialog mylibraryLongClickDlg = new SafeAlertDialog(bookShelfActivity);
                        List<HashMap<String, Object>> arrayList = new ArrayList<>();

                        // target tells openDialogBookLongClick which kind of entry the menu is
                        // for. Single downloads get 1, 4, 5 or 6, serial episodes get 2, and
                        // series rows get 3.
                        int target = 0;
                        String title = null;
                        String book_num = null;
                        DownloadDTO download = null;
                        SerialSplitDTO serialSplit = null;
                        SeriesDTO series = null;

                        if (listItem instanceof DownloadDTO) {
                            download = (DownloadDTO) listItem;
                            title = download.getTitle();
                            book_num = download.getBook_num();

                            // Maps service_type to a menu target. For example, 2 gives 5, 9 or 11
                            // gives 6, and 1 falls to the default of 1. Type 8 is split further by
                            // hasSeriesOne.
                            switch (download.getService_type()) {
                                case 2:
                                    target = 5;
                                    break;
                                case 8:
                                    // A type-8 download with exactly one volume is treated as that
                                    // series volume. The dialog then uses the series' title and
                                    // book_num instead of the download's.
                                    if (hasSeriesOne(download)) {
                                        target = 4;
                                        series = mylibraryManager.findSeries(download.getId(), null, 0, 0);
                                        // A non-empty split name wins over the series title. The
                                        // same rule is used for SeriesDTO rows below and in
                                        // drawSeriesInfo.
                                        if (series.getSplit_name() != null && !"".equals(series.getSplit_name())) {
                                            title = series.getSplit_name();
                                        } else {
                                            title = series.getTitle();
                                        }
                                        book_num = series.getBook_num();
                                    } else {
                                        target = 6;
                                    }

                                    break;
                                case 9:
                                case 11:
                                    target = 6;
                                    break;
                                default:
                                    target = 1;
                                    break;
                            }

                            // Targets 5 and 6 and service type 3 share the second menu set.
                            // Everything else uses the first. Each set has a lock variant chosen
                            // when the fragment reports a lock password for the download.
                            if (target == 5 || target == 6 || download.getService_type() == 3) {
                                if (bookListFragment.hasLockPassword(download)) {
                                    iconArray = R.array.array_dialog_bookshelf_icon_2_lock;
                                    textArray = R.array.array_dialog_bookshelf_text_2_lock;
                                } else {
                                    iconArray = R.array.array_dialog_bookshelf_icon_2;
                                    textArray = R.array.array_dialog_bookshelf_text_2;
                                }
                            } else {
                                if (bookListFragment.hasLockPassword(download)) {
                                    iconArray = R.array.array_dialog_bookshelf_icon_1_lock;
                                    textArray = R.array.array_dialog_bookshelf_text_1_lock;
                                } else {
                                    iconArray = R.array.array_dialog_bookshelf_icon_1;
                                    textArray = R.array.array_dialog_bookshelf_text_1;
                                }
                            }
                        } else if (listItem instanceof SerialSplitDTO) {
                            // A serial episode has no book_num of its own here. The menu uses the
                            // parent serial held in ListPageInfo.serialDTO.
                            serialSplit = (SerialSplitDTO) listItem;
                            title = serialSplit.getName();
                            book_num = bookShelfActivity.getListPageInfo().serialDTO.getBook_num();

                            iconArray = R.array.array_dialog_bookshelf_icon_3;
                            textArray = R.array.array_dialog_bookshelf_text_3;

                            target = 2;
                        } else if (listItem instanceof SeriesDTO) {
                            series = (SeriesDTO) listItem;
                            if (series.getSplit_name() != null && !"".equals(series.getSplit_name())) {
                                title = series.getSplit_name();
                            } else {
                                title = series.getTitle();
                            }
                            book_num = series.getBook_num();
                            // Series of service type 3 get menu set 4. Every other series uses set
                            // 3, the same set as serial episodes.
                            if (series.getService_type() == 3) {
                                iconArray = R.array.array_dialog_bookshelf_icon_4;
                                textArray = R.array.array_dialog_bookshelf_text_4;
                            } else {
                                iconArray = R.array.array_dialog_bookshelf_icon_3;
                                textArray = R.array.array_dialog_bookshelf_text_3;
                            }

                            target = 3;
                        }

                        // Icons come from a TypedArray and labels from a string array, paired by
                        // index. Both resource arrays must have matching order and the icon array
                        // at least as many entries as the labels.
                        TypedArray icons = bookShelfActivity.getResources().obtainTypedArray(iconArray);
                        String[] textArrays = bookShelfActivity.getResources().getStringArray(textArray);
                        for (int loop = 0; loop < textArrays.length; loop++) {
                            HashMap<String, Object> hashMap = new HashMap<>();
                            // getResourceId returns the -1 default when the icon array has no
                            // resource at that index.
                            hashMap.put(ADAPTER_ICON, icons.getResourceId(loop, -1));
                            hashMap.put(ADAPTER_TEXT, textArrays[loop]);
                            arrayList.add(hashMap);
                        }
                        // A TypedArray must be recycled after use. All resource ids have already
                        // been copied into the maps at this point.
                        icons.recycle();
                        // SimpleAdapter copies each map's "icon" and "text" values into the row's
                        // icon and text views, matched by the order of the two arrays.
                        SimpleAdapter adapter = new SimpleAdapter(bookShelfActivity, arrayList, R.layout.adpter_row_dialog_bookshelf,
                                new String[]{ADAPTER_ICON, ADAPTER_TEXT}, new int[]{R.id.dialog_bookshelf_icon, R.id.dialog_bookshelf_text});
                        // The anonymous click listener can only capture effectively final locals.
                        // target, title and the DTOs are reassigned above, so they are copied into
                        // final variables first.
                        int finalTarget = target;
                        String finalTitle = title;
                        String finalBook_num = book_num;
                        DownloadDTO finalDto = download;
                        SerialSplitDTO finalSeDTO = serialSplit;
                        SeriesDTO finalSeriesDTO = series;
                        mylibraryLongClickDlg.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passes the tapped label string, not its index.
                                // openDialogBookLongClick therefore has to match on the text of
                                // the chosen menu entry.
                                bookListFragment.openDialogBookLongClick(textArrays[which], finalTarget, finalTitle, finalBook_num, finalDto, finalSeDTO, finalSeriesDTO);
                            }
                        });

                        // 잠금 되어있을때 다이얼로그 제목 처리.
                        String resultTitle;
                        // For a locked download the dialog title is taken from whatever the row's
                        // title view currently shows, not from the real book title. Series and
                        // serial-episode rows always use the computed title.
                        if (download != null) {
                            if (bookListFragment.hasLockPassword(download)) {
                                resultTitle = holder.mTextView.getText().toString();
                            } else {
                                resultTitle = title;
                            }
                        } else {
                            resultTitle = title;
                        }
                        mylibraryLongClickDlg.setTitle(resultTitle);
                        // create() is called before show() on the SafeAlertDialog, which is the
                        // order this dialog wrapper is used in here.
                        mylibraryLongClickDlg.create();
                        mylibraryLongClickDlg.show();
                    }
                    // Returning true marks the long press as handled in every state, including
                    // those where no dialog opened.
                    return true;
                }
            });

            if (listItem instanceof DownloadDTO) {

                DownloadDTO download = (DownloadDTO) listItem;

                // A single-volume type-8 download is rendered through the series path, using the
                // SeriesDTO looked up by download id, so it looks like a series row.
                if (hasSeriesOne(download)) {
                    drawAdapterSeries(holder, mylibraryManager.findSeries(download.getId(), null, 0, 0), download);
                    drawCheckedImage(holder.checkBox, download);
                    if (pref.isReadBookYn() && download.isLastRead()) {
                        holder.readBookImg.setVisibility(View.VISIBLE);
                    } else {
                        holder.readBookImg.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Both lines start as the title. The service-type switch below overwrites
                    // them, and service types not listed there keep the title on both lines.
                    holder.mTextView.setText(download.getTitle());
                    holder.mTextView2.setText(download.getTitle());

                    drawCheckedImage(holder.checkBox, download);
                    drawDownloadImage(holder.downloadIcon, holder.downloadBack, holder.expireText, download);
                    drawRibbonImage(holder.listImgRibbonIcon, download);
                    drawDownloadIconImage(holder.listFileTypeIcon, download);

                    // Each case chooses a text helper. Types 2, 8 and 9 also hide the ribbon and
                    // file-type icons that were drawn just above, so these lines must stay after
                    // those draw calls.
                    switch (download.getService_type()) {
                        case 1:
                        case 4:
                        case 5:
                        case 12:
                            drawNormalBookInfo(holder.mTextView, holder.mTextView2, download);
                            break;
                        case 2:
                            holder.listImgRibbonIcon.setVisibility(View.INVISIBLE);
                            holder.listFileTypeIcon.setVisibility(View.INVISIBLE);
                            drawSerialBookInfo(holder.mTextView, holder.mTextView2, download);
                            break;
                        case 3:
                        case 11:
                            drawB2BBookInfo(holder.mTextView, holder.mTextView2, holder.libraryName, download);
                            break;
                        case 8:
                        case 9:
                            holder.listImgRibbonIcon.setVisibility(View.INVISIBLE);
                            holder.listFileTypeIcon.setVisibility(View.INVISIBLE);
                            drawSeriesBookInfo(holder.mTextView, holder.mTextView2, download);
                            break;
                        case 6:
                        case 7:
                        case 10:
                            drawRentalFreeTicketBookInfo(holder.mTextView, holder.mTextView2, download);
                            break;
                    }

                    // Runs after drawDownloadImage. expireText and mTextView3 are the same view,
                    // so the visibility set here for the return-date text is the one that remains.
                    drawReadingProgressInfo(holder.progressBar, holder.downProgressText, holder.mTextView3, holder.serialNextInfoLayout, holder.nextInfoText, download);

                    if (pref.isReadBookYn() && download.isLastRead()) {
                        holder.readBookImg.setVisibility(View.VISIBLE);
                    } else {
                        holder.readBookImg.setVisibility(View.INVISIBLE);
                    }

                    // A locked download never loads its cover. The fragment's lockBookInfo fills
                    // the image and both text views instead, after the text helpers have run.
                    if (bookListFragment.hasLockPassword(download)) {
                        bookListFragment.lockBookInfo(holder.imageView, holder.mTextView, holder.mTextView2);
                    } else {
                        loadBookImg(download.getBook_num(), holder.imageView);
                    }
                }
            } else if (listItem instanceof SerialSplitDTO) {
                SerialSplitDTO serialSplit = (SerialSplitDTO) listItem;

                drawCheckedImage(holder.checkBox, serialSplit);
                // Episodes show the parent serial's cover, located through
                // ListPageInfo.serialDTO's book_num.
                loadBookImg(bookShelfActivity.getListPageInfo().serialDTO.getBook_num(), holder.imageView);

                drawDownloadImage(holder.downloadIcon, holder.downloadBack, serialSplit);
                drawRibbonImage(holder.listImgRibbonIcon, serialSplit);
                drawSerialIconImage(holder.listFileTypeIcon, serialSplit);

                drawSerialSplitInfo(holder.mTextView, holder.mTextView2, serialSplit);
                drawReadingProgressInfo(holder.progressBar, holder.downProgressText, holder.mTextView3, holder.serialNextInfoLayout, serialSplit);


                if (pref.isReadBookYn() && serialSplit.isLastRead()) {
                    holder.readBookImg.setVisibility(View.VISIBLE);
                } else {
                    holder.readBookImg.setVisibility(View.INVISIBLE);
                }
            } else if (listItem instanceof SeriesDTO) {
                SeriesDTO series = (SeriesDTO) listItem;

                drawAdapterSeries(holder, series, null);
                drawCheckedImage(holder.checkBox, series);
                if(pref.isReadBookYn() && series.isLastRead()) {
                    holder.readBookImg.setVisibility(View.VISIBLE);
                }else{
                    holder.readBookImg.setVisibility(View.INVISIBLE);
                }
            } else if(listItem instanceof PendingDTO) {
                // Pending markers hide the book layout and show only the page label. The label's
                // number depends on whether the marker is first or later in the list.
                ListPageInfo list = bookShelfActivity.getListPageInfo();
                holder.bookListLayout.setVisibility(View.GONE);
                if(position == 0){
                    holder.bookListLayoutPenddingText.setText(list.pageNum + "페이지 " + bookShelfActivity.getString(R.string.list_pending));
                }else{
                    // Addition is evaluated before the string concatenation. With pageNum 3 the
                    // text starts with "5" for a marker that is not at position 0, while a marker
                    // at position 0 shows 3.
                    holder.bookListLayoutPenddingText.setText(list.pageNum+2 + "페이지 " + bookShelfActivity.getString(R.string.list_pending));
                }
                holder.bookListLayoutPendding.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds one slot when the list size is odd. For example 1 becomes 2 and 7 becomes 8, while
        // 0 and even sizes are returned unchanged.
        boolean isEmpty = false;
        if (bookList.size() >= 2) {
            if ((bookList.size() % 2) == 1) isEmpty = true;
        } else if (bookList.size() == 1) {
            isEmpty = true;
        }

        if (isEmpty) {
            return bookList.size() +1;
        }

        return bookList.size();
    }


    /**
     * True only for service_type 8 with a total serial count of exactly 1. Such downloads are
     * shown and opened as their single series volume.
     */
    private boolean hasSeriesOne(DownloadDTO download) {
        return download.getService_type() == 8 && download.getTotalSerialCount() == 1;
    }

    /**
     * download is non-null only when called for a single-volume download. Only then can the lock
     * check apply. SeriesDTO rows pass null and always load the series cover.
     */
    private void drawAdapterSeries(BookListForTabletViewHolder holder, SeriesDTO series, DownloadDTO download) {
        drawDownloadImage(holder.downloadIcon, holder.downloadBack, series);
        drawRibbonImage(holder.listImgRibbonIcon, series);
        drawSeriesIconImage(holder.listFileTypeIcon, series);

        // Only these service types rewrite and show the two text lines. For any other type the
        // text views keep what an earlier bind of this holder put in them.
        switch (series.getService_type()) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
                drawSeriesInfo(holder.mTextView, holder.mTextView2, series);
                holder.mTextView.setVisibility(View.VISIBLE);
                holder.mTextView2.setVisibility(View.VISIBLE);
                break;
        }

        // File type "C" hides all progress and return-date widgets. Other file types go through
        // the series progress drawer.
        if (!"C".equals(series.getFile_type())) {
            drawReadingProgressInfo(holder.progressBar, holder.downProgressText, holder.mTextView3, holder.serialNextInfoLayout, series);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.serialNextInfoLayout.setVisibility(View.GONE);

            holder.downProgressText.setVisibility(View.INVISIBLE);
            holder.mTextView3.setVisibility(View.INVISIBLE);
        }

        if (download != null && bookListFragment.hasLockPassword(download)) {
            bookListFragment.lockBookInfo(holder.imageView, holder.mTextView, holder.mTextView2);
        } else {
            loadBookImg(series.getBook_num(), holder.imageView);
        }
    }

    private void loadBookImg(String book_num, ImageView img) {
        // The cover is read from "<default book image path>/<book_num>.jpg". When the file is
        // missing, the ImageView is cleared.
        File Image = new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath() + "/" + book_num + ".jpg");
        if (!Image.exists()) {
            img.setImageDrawable(null);
            return;
        }

        // Loading is delegated to the fragment's image fetcher with the file's absolute path.
        bookListFragment.getImageFetcher().loadImage(Image.getAbsolutePath(), img);
    }

    /**
     * 변경 할 수 있는 expire time 형식이면 새 형식으로 변경.
     * 변경에 실패하면 원래 문자열을 돌려준다.
     */
    private String expireTimeFormatter(String expire_time) {
        // null and "" are returned as they are. Strings of 16 characters or fewer are also
        // returned unchanged. Only longer strings are parsed with BookPlayer.dateFormat and
        // rewritten with newDateFormat, and a parse failure returns the string unchanged.
        if (expire_time != null && !expire_time.equals("")) {
            if (expire_time.length() > 16) {
                // Both formats are shared static instances from BookPlayer. This method only reads
                // them.
                SimpleDateFormat simpleDateFormat = BookPlayer.dateFormat;
                SimpleDateFormat newformat = BookPlayer.newDateFormat;
                try {
                    Date date = simpleDateFormat.parse(expire_time);
                    expire_time = newformat.format(date);
                } catch (Exception e) {
                }
            }
        }
        return expire_time;
    }

    /**
     * Pending markers are handled first and always return. Every other item is handled by the
     * current ListPageInfo.state, and item types that do not match the state's case are ignored.
     */
    public void onListItemClick(View v, ListItem item, int position) {
        if (item instanceof PendingDTO) {
            int state = bookShelfActivity.getListPageInfo().state;
            // Paging taps are ignored in states 1, 3 and 5. State 7 is not in this list, so paging
            // still works there.
            if (state != 1 && state != 3 && state != 5) {
                PendingDTO pendingDTO = (PendingDTO) item;

                // 다음 / 이전 페이지 로드
                if (pendingDTO.getId() == Integer.MAX_VALUE) {
                    // A pending id of Integer.MAX_VALUE loads the next page and -1 loads the
                    // previous page. Both then set selection position 1. A pending item with any
                    // other id does nothing.
                    bookListFragment.loadPage(1);
                    bookListFragment.setSelectionPosition(1);
                } else if (pendingDTO.getId() == -1) {
                    bookListFragment.loadPage(-1);
                    bookListFragment.setSelectionPosition(1);
                }
            }
            return;
        }
        // States 0 and 6 open a download. States 1 and 7 toggle a download. State 2 opens an
        // episode and state 3 toggles one. State 4 opens a series and state 5 toggles one.
        switch (bookShelfActivity.getListPageInfo().state) {
            case 0:
            case 6:
                if (item instanceof DownloadDTO) {
                    downloadDTO = (DownloadDTO) item;
                    // A single-volume series is opened together with its SeriesDTO. Unlock mode 3
                    // carries that series, while mode 2 carries only the download.
                    if (hasSeriesOne(downloadDTO)) {
                        SeriesDTO series = mylibraryManager.findSeries(downloadDTO.getId(), null, 0, 0);
                        if (bookListFragment.hasLockPassword(downloadDTO)) {
                            bookListFragment.openDialogBookUnLock(3, downloadDTO, series, null, null);
                        } else {
                            bookShelfActivity.onItemClick(downloadDTO, series);
                        }
                    } else {
                        if (bookListFragment.hasLockPassword(downloadDTO)) {
                            bookListFragment.openDialogBookUnLock(2, downloadDTO, null, null, null);
                        } else {
                            bookShelfActivity.onItemClick(downloadDTO);
                        }
                    }
                }
                break;
            case 1:
            case 7:
                if (item instanceof DownloadDTO) {
                    DownloadDTO download = (DownloadDTO) item;
                    // Each toggle flips the flag and sends +1 or -1 to the fragment's
                    // getSelectCount, so the fragment's count follows the number of checked items.
                    if (download.isChecked()) {
                        download.setChecked(false);
                        bookListFragment.getSelectCount(-1);
                    } else {
                        download.setChecked(true);
                        bookListFragment.getSelectCount(1);
                    }
                    // The whole list is redrawn so drawCheckedImage shows the new on or off icon.
                    notifyDataSetChanged();
                }
                break;
            case 2:
                if (item instanceof SerialSplitDTO) {
                    SerialSplitDTO serialDTO = (SerialSplitDTO) item;
                    // Opens the episode together with the parent serial from ListPageInfo, because
                    // the episode alone does not carry the serial's record.
                    bookShelfActivity.onItemClick(bookShelfActivity.getListPageInfo().serialDTO, serialDTO);
                }
                break;
            case 3:
                if (item instanceof SerialSplitDTO) {
                    SerialSplitDTO serialDTO = (SerialSplitDTO) item;
                    if (serialDTO.isChecked()) {
                        serialDTO.setChecked(false);
                        bookListFragment.getSelectCount(-1);
                    } else {
                        serialDTO.setChecked(true);
                        bookListFragment.getSelectCount(1);
                    }

                    notifyDataSetChanged();
                }
                break;
            case 4:
                if (item instanceof SeriesDTO) {
                    SeriesDTO series = (SeriesDTO) item;
                    bookShelfActivity.onItemClick(bookShelfActivity.getListPageInfo().serialDTO, series);
                }
                break;
            case 5:
                if (item instanceof SeriesDTO) {
                    SeriesDTO serialDTO = (SeriesDTO) item;
                    if (serialDTO.isChecked()) {
                        serialDTO.setChecked(false);
                        bookListFragment.getSelectCount(-1);
                    } else {
                        serialDTO.setChecked(true);
                        bookListFragment.getSelectCount(1);
                    }

                    notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The check icon is visible only in states 1, 3, 5 and 7 and is GONE otherwise. The
     * SerialSplitDTO and SeriesDTO overloads below follow the same rule.
     */
    private void drawCheckedImage(ImageView check, DownloadDTO download) {
        switch (bookShelfActivity.getListPageInfo().state) {
            case 1:
            case 3:
            case 5:
            case 7:
                if (download.isChecked()) {
                    check.setImageResource(R.drawable.book_select_on_icon);
                } else {
                    check.setImageResource(R.drawable.book_select_off_icon);
                }
                check.setVisibility(View.VISIBLE);
                break;
            default:
                check.setVisibility(View.GONE);

        }
    }

    private void drawCheckedImage(ImageView check, SerialSplitDTO serialDTO) {
        switch (bookShelfActivity.getListPageInfo().state) {
            case 1:
            case 3:
            case 5:
            case 7:
                if (serialDTO.isChecked()) {
                    check.setImageResource(R.drawable.book_select_on_icon);
                } else {
                    check.setImageResource(R.drawable.book_select_off_icon);
                }
                check.setVisibility(View.VISIBLE);
                break;
            default:
                check.setVisibility(View.GONE);
        }
    }

    private void drawCheckedImage(ImageView check, SeriesDTO seriesDTO) {
        switch (bookShelfActivity.getListPageInfo().state) {
            case 1:
            case 3:
            case 5:
            case 7:
                if (seriesDTO.isChecked()) {
                    check.setImageResource(R.drawable.book_select_on_icon);
                } else {
                    check.setImageResource(R.drawable.book_select_off_icon);
                }
                check.setVisibility(View.VISIBLE);
                break;
            default:
                check.setVisibility(View.GONE);
        }
    }

    private void drawDownloadImage(ImageView downloadIcon, ImageView downBackColor, TextView expireText, DownloadDTO download) {
        // Types 2 and 8 never show the download or expiry badge. For other types, expiry takes
        // precedence over the not-downloaded badge, so an expired book that was never downloaded
        // shows the expiry icon.
        switch (download.getService_type()) {
            case 2:
            case 8:
                downloadIcon.setVisibility(View.INVISIBLE);
                downBackColor.setVisibility(View.INVISIBLE);
                // expireText is bound to the same row_text3 view as mTextView3.
                // drawReadingProgressInfo runs later in the bind and sets its visibility again.
                expireText.setVisibility(View.VISIBLE);
                break;
            default:
                if (download.isExpire()) {
                    downloadIcon.setImageResource(R.drawable.book_expiration_icon);
                    downloadIcon.setVisibility(View.VISIBLE);
                    downBackColor.setVisibility(View.VISIBLE);
                } else if (!download.isDownloaded()) {
                    downloadIcon.setImageResource(R.drawable.book_download_icon);
                    downBackColor.setVisibility(View.VISIBLE);
                    downloadIcon.setVisibility(View.VISIBLE);
                } else {
                    downloadIcon.setVisibility(View.INVISIBLE);
                    downBackColor.setVisibility(View.INVISIBLE);
                }
        }
    }

    /**
     * Same precedence as the download case, with no service-type exception. Expired beats not
     * downloaded, and a downloaded, unexpired episode hides both views.
     */
    private void drawDownloadImage(ImageView downloadIcon, ImageView downBackColor, SerialSplitDTO seDTO) {
        if (seDTO.isExpire()) {
            downloadIcon.setImageResource(R.drawable.book_expiration_icon);
            downloadIcon.setVisibility(View.VISIBLE);
            downBackColor.setVisibility(View.VISIBLE);
        } else if (!seDTO.isDownloaded()) {
            downloadIcon.setImageResource(R.drawable.book_download_icon);
            downloadIcon.setVisibility(View.VISIBLE);
            downBackColor.setVisibility(View.VISIBLE);
        } else {
            downBackColor.setVisibility(View.INVISIBLE);
            downloadIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Series rows follow the same badge rules: the expiry icon first, then the download icon, else
     * both hidden.
     */
    private void drawDownloadImage(ImageView downloadIcon, ImageView downBackColor, SeriesDTO series) {
        if (series.isExpire()) {
            downloadIcon.setImageResource(R.drawable.book_expiration_icon);
            downloadIcon.setVisibility(View.VISIBLE);
            downBackColor.setVisibility(View.VISIBLE);
        } else if (!series.isDownloaded()) {
            downloadIcon.setImageResource(R.drawable.book_download_icon);
            downloadIcon.setVisibility(View.VISIBLE);
            downBackColor.setVisibility(View.VISIBLE);
        } else {
            downloadIcon.setVisibility(View.INVISIBLE);
            downBackColor.setVisibility(View.INVISIBLE);
        }
    }

    private void drawRibbonImage(ImageView listImgRibbonIcon, DownloadDTO download) {
        // The "new" label appears when the item has a download time but no last-read time, meaning
        // downloaded but never opened. The two overloads below use the same test.
        if (download.getDownload_time() != null && download.getLast_read_time() == null) {
            listImgRibbonIcon.setImageResource(R.drawable.label_new_icon);
            listImgRibbonIcon.setVisibility(View.VISIBLE);
        } else {
            listImgRibbonIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void drawRibbonImage(ImageView listImgRibbonIcon, SerialSplitDTO seDTO) {
        if (seDTO.getDownload_time() != null && seDTO.getLast_read_time() == null) {
            listImgRibbonIcon.setImageResource(R.drawable.label_new_icon);
            listImgRibbonIcon.setVisibility(View.VISIBLE);
        } else {
            listImgRibbonIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void drawRibbonImage(ImageView listImgRibbonIcon, SeriesDTO series) {
        if (series.getDownload_time() != null && series.getLast_read_time() == null) {
            listImgRibbonIcon.setImageResource(R.drawable.label_new_icon);
            listImgRibbonIcon.setVisibility(View.VISIBLE);
        } else {
            listImgRibbonIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void drawDownloadIconImage(ImageView seriesImage, DownloadDTO download) {
        // Uses the same downloaded-but-unread test as drawRibbonImage and hides the file-type
        // label in that case. This keeps the label from showing together with the "new" ribbon.
        if (download.getDownload_time() != null && download.getLast_read_time() == null) {
            seriesImage.setVisibility(View.INVISIBLE);
        } else {
            // FileFormat.getFileFormat maps the file_type string to a code. Codes 3, 5 and 7 get
            // the epub label, 10 the mp3 label, 8 and 15 the pdf label, and 12 the image label.
            // Any other code hides the label.
            switch (FileFormat.getFileFormat(download.getFile_type())) {
                case 3:
                case 5:
                case 7:
                    seriesImage.setImageResource(R.drawable.label_epub_icon);
                    seriesImage.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    seriesImage.setImageResource(R.drawable.label_mp3_icon);
                    seriesImage.setVisibility(View.VISIBLE);
                    break;
                case 8:
                case 15:
                    seriesImage.setImageResource(R.drawable.label_pdf_icon);
                    seriesImage.setVisibility(View.VISIBLE);
                    break;
                case 12:
                    seriesImage.setImageResource(R.drawable.label_img_icon);
                    seriesImage.setVisibility(View.VISIBLE);
                    break;
                default:
                    seriesImage.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Same hide-when-new rule and format-to-label mapping as drawDownloadIconImage, applied to the
     * series' own file_type.
     */
    private void drawSeriesIconImage(ImageView seriesImage, SeriesDTO series) {
        if (series.getDownload_time() != null && series.getLast_read_time() == null) {
            seriesImage.setVisibility(View.INVISIBLE);
        } else {
            switch (FileFormat.getFileFormat(series.getFile_type())) {
                case 3:
                case 5:
                case 7:
                    seriesImage.setImageResource(R.drawable.label_epub_icon);
                    seriesImage.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    seriesImage.setImageResource(R.drawable.label_mp3_icon);
                    seriesImage.setVisibility(View.VISIBLE);
                    break;
                case 8:
                case 15:
                    seriesImage.setImageResource(R.drawable.label_pdf_icon);
                    seriesImage.setVisibility(View.VISIBLE);
                    break;
                case 12:
                    seriesImage.setImageResource(R.drawable.label_img_icon);
                    seriesImage.setVisibility(View.VISIBLE);
                    break;
                default:
                    seriesImage.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Same rule again for an episode, using the episode's file_type, not the parent serial's.
     */
    private void drawSerialIconImage(ImageView seriesImage, SerialSplitDTO seDTO) {
        if (seDTO.getDownload_time() != null && seDTO.getLast_read_time() == null) {
            seriesImage.setVisibility(View.INVISIBLE);
        } else {
            switch (FileFormat.getFileFormat(seDTO.getFile_type())) {
                case 3:
                case 5:
                case 7:
                    seriesImage.setImageResource(R.drawable.label_epub_icon);
                    seriesImage.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    seriesImage.setImageResource(R.drawable.label_mp3_icon);
                    seriesImage.setVisibility(View.VISIBLE);
                    break;
                case 8:
                case 15:
                    seriesImage.setImageResource(R.drawable.label_pdf_icon);
                    seriesImage.setVisibility(View.VISIBLE);
                    break;
                case 12:
                    seriesImage.setImageResource(R.drawable.label_img_icon);
                    seriesImage.setVisibility(View.VISIBLE);
                    break;
                default:
                    seriesImage.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    private void drawNormalBookInfo(TextView row_text, TextView row_text2, DownloadDTO download) {
        String title = download.getTitle();
        // Service type 4 gets the bracketed prefix in front of the title. When the title is null
        // the view keeps the text set earlier in onBindViewHolder.
        if (title != null && download.getService_type() == 4) {
            title = "[미리보기]" + download.getTitle();
        }
        if (title != null) {
            row_text.setText(title);
        }
        // String concatenation turns a null author or publisher into the text "null". This line
        // does not guard against that.
        row_text2.setText(download.getAuthor() + " | " + download.getPublisher());
    }

    private void drawSerialBookInfo(TextView row_text, TextView row_text2, DownloadDTO download) {
        if (download.getTitle() != null) {
            row_text.setText(download.getTitle());
        }
        row_text2.setText(download.getAuthor() + " | " + download.getPublisher());
    }

    private void drawSeriesBookInfo(TextView row_text, TextView row_text2, DownloadDTO download) {
        if (download.getTitle() != null) {
            row_text.setText(download.getTitle());
        }
        row_text2.setText(download.getAuthor() + " | " + download.getPublisher());
    }

    /**
     * Used for service types 3 and 11. Besides title and author line, it may reveal the row's
     * library-name view.
     */
    private void drawB2BBookInfo(TextView row_text, TextView row_text2, TextView row_text4, DownloadDTO download) {
        if (download.getTitle() != null) {
            row_text.setText(download.getTitle());
        }
        row_text2.setText(download.getAuthor() + " | " + download.getPublisher());

        // The library is looked up by the download's user_num. The name view is shown only when
        // both the record and its name are non-null, and otherwise stays hidden as set at the
        // start of the bind.
        LibraryDTO library = mylibraryManager.getLibrary(download.getUser_num());
        String library_name = library != null ? library.getLibrary_name() : null;
        if (library != null && library_name != null) {
            row_text4.setVisibility(View.VISIBLE);
            row_text4.setText(library_name);
        }
    }

    private void drawRentalFreeTicketBookInfo(TextView row_text, TextView row_text2, DownloadDTO download) {
        if (download.getTitle() != null) {
            row_text.setText(download.getTitle());
        }
        row_text2.setText(download.getAuthor() + " | " + download.getPublisher());
    }

    /**
     * Null names and non-positive counts both become empty strings. A reused row therefore never
     * keeps an earlier episode's text.
     */
    private void drawSerialSplitInfo(TextView row_text, TextView row_text2, SerialSplitDTO seDTO) {
        if (seDTO.getName() != null) {
            row_text.setText(seDTO.getName());
        } else {
            row_text.setText("");
        }
        if (seDTO.getSerialcount() > 0) {
            // A count of 12 is shown as "12화". A count of 0 or less gives an empty second line.
            row_text2.setText(seDTO.getSerialcount() + "화");
        } else {
            row_text2.setText("");
        }
    }

    private void drawSeriesInfo(TextView row_text, TextView row_text2, SeriesDTO series) {
        String title = series.getTitle();
        String s_title = series.getSplit_name();
        // The preview prefix is added only to the full title. A series with a split name shows
        // that name without the prefix, even for service type 4.
        if (title != null && series.getService_type() == 4) {
            title = "[미리보기]" + series.getTitle();
        }
        if (s_title != null && !"".equals(s_title)) {
            row_text.setText(s_title);
        } else if (title != null) {
            row_text.setText(title);
        }
        // File type "C" replaces the author and publisher line with a fixed label.
        if (!"C".equals(series.getFile_type())) {
            row_text2.setText(series.getAuthor() + " | " + series.getPublisher());
        } else {
            row_text2.setText("이미지팩(부가콘텐츠)");
        }
    }

    /**
     * 전체 화수 표시
     */
    private void drawSerialNextInfo(LinearLayout serialNextInfoLayout, TextView nextInfoText, DownloadDTO download) {
        serialNextInfoLayout.setVisibility(View.VISIBLE);
        // With a total serial count of 30 this shows "총 30화".
        nextInfoText.setText("총 " + String.valueOf(download.getTotalSerialCount()) + "화");
    }

    /**
     * 전체 권수 표시
     */
    private void drawSerieseNextInfo(LinearLayout serialNextInfoLayout, TextView nextInfoText, DownloadDTO download) {
        serialNextInfoLayout.setVisibility(View.VISIBLE);
        // The same total count is labelled with "권" here. A total of 5 shows "총 5권".
        nextInfoText.setText("총 " + String.valueOf(download.getTotalSerialCount()) + "권");
    }

    private void drawReadingProgressInfo(ProgressBar readingProgress, TextView progress, TextView returnDate, LinearLayout serialNextInfoLayout, TextView nextInfoText, DownloadDTO download) {
        // Chooses what the right side of the row shows by service type. The choices are reading
        // progress, a return or expiry date, a total-count label, or a mix of these.
        switch (download.getService_type()) {
            case 1:
            case 4:
            case 5:
                // read_progress is a string that must be null or parseable by Float.parseFloat.
                // Null counts as 0. The cast truncates, so "42.9" gives a bar at 42 and the text
                // "42%".
                float progressValue = download.getRead_progress() != null ? Float.parseFloat(download.getRead_progress()) : 0.0F;
                readingProgress.setProgress((int) progressValue);
                readingProgress.setVisibility(View.VISIBLE);
                progress.setText(String.valueOf((int) progressValue) + "%");
                progress.setVisibility(View.VISIBLE);
                returnDate.setVisibility(View.INVISIBLE);
                serialNextInfoLayout.setVisibility(View.GONE);
                break;
            case 2:
                readingProgress.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                returnDate.setVisibility(View.INVISIBLE);
                drawSerialNextInfo(serialNextInfoLayout, nextInfoText, download);
                break;
            case 3:
                // A lend record is looked up by download id. Its presence alone decides whether
                // the progress and return date are shown, and the date itself comes from the
                // download's expire_date.
                LendDTO lend = mylibraryManager.findLend(download.getId());
                // For service type 3, the progress and return date are set only when a lend record
                // exists. Without one, the progress, percent and return date are hidden.
                serialNextInfoLayout.setVisibility(View.GONE);
                if (lend != null) {
                    float lendProgress = download.getRead_progress() != null ? Float.parseFloat(download.getRead_progress()) : 0.0F;
                    readingProgress.setProgress((int) lendProgress);
                    readingProgress.setVisibility(View.VISIBLE);
                    progress.setText(String.valueOf((int) lendProgress) + "%");
                    progress.setVisibility(View.VISIBLE);
                    returnDate.setText(setExpireText(0, download.getExpire_date()));
                    returnDate.setVisibility(View.VISIBLE);
                } else {
                    readingProgress.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    returnDate.setVisibility(View.INVISIBLE);
                }
                break;
            case 6:
            case 7:
            case 10:
                float readProgress = download.getRead_progress() != null ? Float.parseFloat(download.getRead_progress()) : 0.0F;
                readingProgress.setProgress((int) readProgress);
                readingProgress.setVisibility(View.VISIBLE);
                progress.setText(String.valueOf((int) readProgress) + "%");
                progress.setVisibility(View.VISIBLE);
                // Rental types pass the order rental term, so setExpireText can fall back to the
                // rental-term text when no expire date is set.
                returnDate.setText(setExpireText(download.getOrder_rental_term(), download.getExpire_date()));
                returnDate.setVisibility(View.VISIBLE);
                serialNextInfoLayout.setVisibility(View.GONE);
                break;
            case 8:
            case 9:
                readingProgress.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                returnDate.setVisibility(View.INVISIBLE);
                // Types 8 and 9 show the total volume count in place of progress.
                drawSerieseNextInfo(serialNextInfoLayout, nextInfoText, download);
                break;
            case 11:
                readingProgress.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                // Type 11 shows the total volume count and, only when a lend record exists for the
                // download id, the expire date.
                LendDTO orderSeries = mylibraryManager.findLend(download.getId());
                serialNextInfoLayout.setVisibility(View.VISIBLE);
                if (orderSeries != null) {
                    returnDate.setText(setExpireText(0, download.getExpire_date()));
                    returnDate.setVisibility(View.VISIBLE);
                } else {
                    returnDate.setVisibility(View.INVISIBLE);
                }
                drawSerieseNextInfo(serialNextInfoLayout, nextInfoText, download);
                break;
            default:
                float value = download.getRead_progress() != null ? Float.parseFloat(download.getRead_progress()) : 0.0F;
                readingProgress.setProgress((int) value);
                readingProgress.setVisibility(View.VISIBLE);
                progress.setText(String.valueOf((int) value) + "%");
                progress.setVisibility(View.VISIBLE);
                serialNextInfoLayout.setVisibility(View.GONE);
                // Unknown types use GONE rather than INVISIBLE for the return-date text, so it
                // takes no space in the row.
                returnDate.setVisibility(View.GONE);
                break;
        }
    }

    private void drawReadingProgressInfo(ProgressBar readingProgress, TextView progress, TextView returnDate, LinearLayout serialNextInfoLayout, SerialSplitDTO seDTO) {
        // Episodes always show progress. Only rental types 6, 7 and 10 also show the expiry or
        // rental-term text.
        switch (seDTO.getService_type()) {
            case 6:
            case 7:
            case 10:
                float progressValue = seDTO.getRead_progress() != null ? Float.parseFloat(seDTO.getRead_progress()) : 0.0F;
                readingProgress.setProgress((int) progressValue);
                progress.setText(String.valueOf((int) progressValue) + "%");
                readingProgress.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                serialNextInfoLayout.setVisibility(View.GONE);
                returnDate.setText(setExpireText(seDTO.getOrder_rental_term(), seDTO.getExpire_date()));
                returnDate.setVisibility(View.VISIBLE);
                break;
            default:
                float readProgress = seDTO.getRead_progress() != null ? Float.parseFloat(seDTO.getRead_progress()) : 0.0F;
                readingProgress.setProgress((int) readProgress);
                progress.setText(String.valueOf((int) readProgress) + "%");
                readingProgress.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                serialNextInfoLayout.setVisibility(View.GONE);
                returnDate.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void drawReadingProgressInfo(ProgressBar readingProgress, TextView progress, TextView returnDate, LinearLayout serialNextInfoLayout, SeriesDTO series) {
        // Series of type 3 take their expiry from the lend-package record. Types 6, 7 and 10 use
        // the series' own expire_date and rental term, and types 1, 4 and 5 show progress only.
        switch (series.getService_type()) {
            case 1:
            case 4:
            case 5:
                float progressValue = series.getRead_progress() != null ? Float.parseFloat(series.getRead_progress()) : 0.0F;
                readingProgress.setProgress((int) progressValue);
                readingProgress.setVisibility(View.VISIBLE);
                progress.setText(String.valueOf((int) progressValue) + "%");
                progress.setVisibility(View.VISIBLE);
                serialNextInfoLayout.setVisibility(View.GONE);
                returnDate.setVisibility(View.INVISIBLE);
                break;
            case 3:
                float progressValue2 = series.getRead_progress() != null ? Float.parseFloat(series.getRead_progress()) : 0.0F;
                readingProgress.setProgress((int) progressValue2);
                progress.setText(String.valueOf((int) progressValue2) + "%");
                readingProgress.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                serialNextInfoLayout.setVisibility(View.GONE);
                // The package lend is found by the pair of download id and series id. The expiry
                // shown below is that record's expire_time, not the series' expire_date.
                LendDTO orderSeries = mylibraryManager.findLendPackage(series.getDownload_id(), series.getId());
                mylibraryManager.getLibrary(series.getUser_num());
                if (orderSeries != null) {
                    returnDate.setText(setExpireText(0, orderSeries.getExpire_time()));
                    returnDate.setVisibility(View.VISIBLE);
                } else {
                    returnDate.setVisibility(View.INVISIBLE);
                }
                break;
            case 6:
            case 7:
            case 10:
                float progressValue3 = series.getRead_progress() != null ? Float.parseFloat(series.getRead_progress()) : 0.0F;
                readingProgress.setProgress((int) progressValue3);
                progress.setText(String.valueOf((int) progressValue3) + "%");
                readingProgress.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                serialNextInfoLayout.setVisibility(View.GONE);
                returnDate.setText(setExpireText(series.getOrder_rental_term(), series.getExpire_date()));
                returnDate.setVisibility(View.VISIBLE);
                break;
            default:
                // Any other series type hides progress, percentage, total-count layout and return
                // date alike.
                readingProgress.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                serialNextInfoLayout.setVisibility(View.GONE);
                returnDate.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * A non-empty expire date wins over the rental term. For example, a null date with a term of 7
     * fills R.string.order_term_rental with "7", and a null date with a term of 0 returns "".
     */
    private String setExpireText(int order_rental_term, String expire_date) {
        if (expire_date != null && !"".equals(expire_date)) {
            // The date goes through expireTimeFormatter first, so strings of 16 characters or
            // fewer, or ones that fail to parse, appear unchanged before the expire suffix.
            expire_date = expireTimeFormatter(expire_date) + " " + bookShelfActivity.getString(R.string.expire);
        } else if (order_rental_term != 0) {
            expire_date = bookShelfActivity.getString(R.string.order_term_rental, Integer.toString(order_rental_term));
        } else {
            expire_date = "";
        }
        return expire_date;
    }


    /**
     * Looks up every widget once, when the row is inflated. onBindViewHolder and the draw helpers
     * then only change content and visibility on these cached references.
     */
    public class BookListForTabletViewHolder extends RecyclerView.ViewHolder {

        private TextView mTextView, mTextView2, mTextView3;
        private ImageView imageView;
        private ProgressBar progressBar;
        private TextView downProgressText;
        private ImageView checkBox;
        private ImageView downloadIcon;
        private ImageView downloadBack;
        private TextView expireText;                    // reading progress 대신에 표시될 text.
        private ImageView listImgRibbonIcon;
        private ImageView listFileTypeIcon;
        private TextView nextInfoText;
        private LinearLayout serialNextInfoLayout;
        private RelativeLayout progressBarLayout;
        private RelativeLayout bookListLayout, bookListLayoutPendding, booklistLayoutEmpty;
        private TextView bookListLayoutPenddingText;
        private ImageView readBookImg;

        private TextView libraryName;

        public BookListForTabletViewHolder(View itemView) {
            super(itemView);

            mTextView = itemView.findViewById(R.id.row_text);
            mTextView2 = itemView.findViewById(R.id.row_text2);
            mTextView3 = itemView.findViewById(R.id.row_text3);
            imageView = itemView.findViewById(R.id.list_img);
            checkBox = itemView.findViewById(R.id.list_check_icon);
            progressBar = itemView.findViewById(R.id.progressBar);
            downProgressText = itemView.findViewById(R.id.down_progress_text);
            downloadIcon = itemView.findViewById(R.id.list_img_down_icon);
            downloadBack = itemView.findViewById(R.id.down_back_color);
            // Looked up by the same id as mTextView3, so expireText and mTextView3 refer to one
            // view.
            expireText = itemView.findViewById(R.id.row_text3);
            listImgRibbonIcon = itemView.findViewById(R.id.list_img_ribbon_icon);
            listFileTypeIcon = itemView.findViewById(R.id.list_file_type_icon);
            serialNextInfoLayout = itemView.findViewById(R.id.serial_next_layout);
            progressBarLayout = itemView.findViewById(R.id.progress_bar_layout);
            nextInfoText = itemView.findViewById(R.id.serial_count_text);

            bookListLayout = itemView.findViewById(R.id.book_list_layout);
            // The book layout, the pending layout and the blank-cell layout share one row. Each
            // bind shows exactly one of them.
            bookListLayoutPendding = itemView.findViewById(R.id.book_list_layout_pendding);
            bookListLayoutPenddingText = itemView.findViewById(R.id.book_list_layout_pendding_text);
            booklistLayoutEmpty = itemView.findViewById(R.id.book_list_empty);

            // row_text4 holds the library name written by drawB2BBookInfo.
            libraryName = itemView.findViewById(R.id.row_text4);
            readBookImg = itemView.findViewById(R.id.read_book_img);
        }
    }
}
