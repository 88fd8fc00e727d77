/*
 * Shows the user's bookshelf as a RecyclerView grid and turns taps and long presses into actions.
 * Each row is one of four item kinds: a downloaded book, one episode of a serial, one volume of a
 * series, or a placeholder that loads another page. onBindViewHolder decides per kind which cover,
 * badges, labels and info line to draw, mostly through the overloaded draw helpers. Both binding
 * and clicks read the shared page state from bookShelfActivity.getListPageInfo(). States 1, 3, 5
 * and 7 switch rows into check mode. Clicks in check mode flip the item's checked flag, report the
 * change to the fragment, and redraw the whole grid.
 */
package com.melveto.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookGridAdapter extends RecyclerView.Adapter<BookGridAdapter.BookGridViewHolder> {
    /**
     * Held by reference, not copied. If the caller changes this list, it must notify the adapter
     * so that getItemCount and the bind positions stay in step.
     */
    private ArrayList<ListItem> bookList;
    private Context context;
    private BookShelfActivity bookShelfActivity;
    /**
     * Handles lock checks, ellipsized titles, the long-press and unlock dialogs, page loading and
     * the image fetcher. It must be non-null before any bind or click.
     */
    private BookListFragment bookListFragment;
    /**
     * Both this and pref come from the BookPlayer singleton in the constructor, so the app must
     * set that singleton up before the adapter is built.
     */
    private MyLibraryManager mylibraryManager;
    private Preference pref;

    /**
     * Records the last plain-state DownloadDTO that was tapped (states 0 or 6). It is only written
     * in onListItemClick.
     */
    private DownloadDTO downloadDTO;

    /**
     * Looks up every child view of a book_grid_row once when the row is inflated, so each rebind
     * reuses these references instead of searching the tree again.
     */
    public class BookGridViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextView;
        private ImageView imageView;
        private ImageView downloadIcon;
        private ImageView gridImgRibbonIcon;
        public ImageView gridFileTypeIcon;
        private RelativeLayout gridInfoLine;
        private TextView gridInfoText;
        private ImageView serialNextArrow;
        private ImageView gridCheckIcon;
        private ImageView downBackColor;
        private RelativeLayout gridClickLayout;
        private RelativeLayout gridImgLayout;
        private RelativeLayout gridPenddingLayout;
        private TextView gridPenddingText;
        private ImageView readBookImg;


        public BookGridViewHolder(View v) {
            super(v);
            mTextView = (TextView) v.findViewById(R.id.grid_text);
            imageView = (ImageView) v.findViewById(R.id.grid_book_img);
            downloadIcon = (ImageView) v.findViewById(R.id.grid_img_down_icon);
            gridImgRibbonIcon = (ImageView) v.findViewById(R.id.grid_img_ribbon_icon);
            gridFileTypeIcon = (ImageView) v.findViewById(R.id.grid_file_type_icon);
            gridInfoLine = (RelativeLayout) v.findViewById(R.id.grid_img_info_line);
            gridInfoText = (TextView) v.findViewById(R.id.grid_img_line_text);
            serialNextArrow = (ImageView) v.findViewById(R.id.serial_more_img);
            gridCheckIcon = (ImageView) v.findViewById(R.id.grid_check_icon);
            downBackColor = (ImageView) v.findViewById(R.id.down_back_color);
            gridClickLayout = (RelativeLayout) v.findViewById(R.id.grid_click_layout);
            gridImgLayout = (RelativeLayout) v.findViewById(R.id.grid_img_frame);
            gridPenddingLayout = (RelativeLayout) v.findViewById(R.id.grid_list_pending_layout);
            gridPenddingText = (TextView) v.findViewById(R.id.grid_list_pendding_text);
            readBookImg = (ImageView) v.findViewById(R.id.read_book_img);

        }
    }

    /**
     * Stores the list, context, fragment and activity. It also pulls the library manager and
     * preferences from the singleton, so binding itself never reaches back to the singleton for
     * them.
     */
    public BookGridAdapter(ArrayList<ListItem> bookList, Context context, BookListFragment bookListFragment, BookShelfActivity bookShelfActivity) {
        this.bookList = bookList;
        this.context = context;
        this.bookListFragment = bookListFragment;
        this.bookShelfActivity = bookShelfActivity;
        mylibraryManager = BookPlayer.getInstance().getMyLibraryManager();
        pref = BookPlayer.getInstance().getPreference();
    }

    @Override
    public BookGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; attaching here as
        // well would add the view twice.
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_grid_row, parent, false);
        return new BookGridViewHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(BookGridViewHolder holder, int position) {
        // The item is fetched by the bound position. The click and long-press listeners below
        // capture that item and that position when the row is bound.
        ListItem listItem = bookList.get(position);

        // Listeners are set again on every bind, so a recycled holder never keeps the previous
        // item's handlers.
        holder.gridClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onListItemClick(view, listItem, position);
            }
        });

        // Builds a context menu dialog for the pressed item. The menu rows come from a pair of
        // resource arrays: one for icons, one for labels. Which pair is used depends on the item
        // kind, its service type and whether it has a lock password.
        holder.gridClickLayout.setOnLongClickListener(new View.OnLongClickListener() {
            final String ADAPTER_ICON = "icon";
            final String ADAPTER_TEXT = "text";

            // These fields live in the listener instance, so their values stay until the next long
            // press on the same bound row sets them again.
            int iconArray = 0;
            int textArray = 0;

            @Override
            public boolean onLongClick(View v) {
                ListPageInfo pageInfo = bookShelfActivity.getListPageInfo();
                // no menu while in a check (selection) state
                if (pageInfo.state == 1 || pageInfo.state == 3 || pageInfo.state == 5 || pageInfo.state == 7)
                    return true;
                // pending placeholder rows have no menu
                if (listItem instanceof PendingDTO)
                    return true;
                // Declared ahead of the kind checks so that the title, book number and DTOs
                // collected for each kind can all reach the dialog's click callback.
                SafeAlertDialog alert = new SafeAlertDialog(bookShelfActivity);
                ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

                String mTitle = null;
                String bookNum = null;
                DownloadDTO dto = null;
                SerialSplitDTO seDTO = null;
                SeriesDTO serDTO = null;
                int   target = 0;
                // target encodes the item's kind for openDialogBookLongClick. Download service
                // type 2 gives 5. Type 8 with a single series gives 4, and type 8 otherwise gives
                // 6. Types 9 and 11 give 6. Any other type gives 1. A serial split gives 2 and a
                // series gives 3.
                if (listItem instanceof DownloadDTO) {
                    dto = (DownloadDTO) listItem;
                    mTitle = dto.getTitle();
                    bookNum = dto.getBook_num();
                    switch (dto.getService_type()) {
                        case 2:
                            target = 5;
                            break;
                        case 8:
                            // A type 8 download with exactly one serial entry is handled as that
                            // series. The title and book number are taken from the SeriesDTO that
                            // findSeries returns, not from the download.
                            if (hasSeriesOne(dto)){
                                target = 4;
                                serDTO = mylibraryManager.findSeries(dto.getId(), null,
                                        0, 0);

                                // A non-empty split name wins over the title. A null or "" split
                                // name falls back to getTitle(). The same rule appears again for
                                // SeriesDTO rows below.
                                mTitle = (serDTO.getSplit_name() != null && !"".equals(serDTO
                                        .getSplit_name())) ? serDTO.getSplit_name() : serDTO.getTitle();
                                bookNum = serDTO.getBook_num();
                            }
                            else{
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

                    // Targets 5 and 6, and also service type 3, get menu set 2; every other
                    // download gets set 1. Each set has a lock variant, picked when the fragment
                    // reports a lock password for the book.
                    if (target == 5 || target == 6 || dto.getService_type() == 3) {
                        if(bookListFragment.hasLockPassword(dto)){
                            iconArray = R.array.array_dialog_bookshelf_icon_2_lock;
                            textArray = R.array.array_dialog_bookshelf_text_2_lock;
                        }else{
                            iconArray = R.array.array_dialog_bookshelf_icon_2;
                            textArray = R.array.array_dialog_bookshelf_text_2;
                        }
                    } else {
                        if(bookListFragment.hasLockPassword(dto)){
                            iconArray = R.array.array_dialog_bookshelf_icon_1_lock;
                            textArray = R.array.array_dialog_bookshelf_text_1_lock;
                        }else{
                            iconArray = R.array.array_dialog_bookshelf_icon_1;
                            textArray = R.array.array_dialog_bookshelf_text_1;
                        }
                    }
                } else if (listItem instanceof SerialSplitDTO) {
                    // The book number comes from the page's serialDTO. This is the same number
                    // binding uses to load a split's cover.
                    target = 2;
                    seDTO = (SerialSplitDTO) listItem;
                    mTitle = seDTO.getName();
                    bookNum = bookShelfActivity.getListPageInfo().serialDTO.getBook_num();
                    iconArray = R.array.array_dialog_bookshelf_icon_3;
                    textArray = R.array.array_dialog_bookshelf_text_3;
                } else if (listItem instanceof SeriesDTO) {
                    target = 3;
                    serDTO = (SeriesDTO) listItem;

                    mTitle = (serDTO.getSplit_name() != null && !"".equals(serDTO.getSplit_name())) ? serDTO.getSplit_name() : serDTO.getTitle();
                    bookNum = serDTO.getBook_num();

                    // Series of service type 3 get menu set 4; other series share set 3 with
                    // serial splits.
                    if (serDTO.getService_type() == 3) {
                        iconArray = R.array.array_dialog_bookshelf_icon_4;
                        textArray = R.array.array_dialog_bookshelf_text_4;
                    } else {
                        iconArray = R.array.array_dialog_bookshelf_icon_3;
                        textArray = R.array.array_dialog_bookshelf_text_3;
                    }
                }

                // The label array decides how many menu rows there are. The icon array is read at
                // the same index, and getResourceId returns -1 when the icon array is shorter or
                // has no resource at that slot.
                TypedArray arr = bookShelfActivity.getResources().obtainTypedArray(iconArray);
                final String[] stringArray = bookShelfActivity.getResources().getStringArray(textArray);

                for(int i=0; i<stringArray.length; i++){
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put(ADAPTER_ICON, arr.getResourceId(i, -1));
                    item.put(ADAPTER_TEXT, stringArray[i]);
                    items.add(item);
                }
                // The TypedArray is recycled as soon as the icon ids have been copied into the
                // maps. It must not be read after this line.
                arr.recycle();

                SimpleAdapter adapter = new SimpleAdapter(bookShelfActivity, items, R.layout.adpter_row_dialog_bookshelf,
                        new String[]{ADAPTER_ICON, ADAPTER_TEXT},
                        new int[]{R.id.dialog_bookshelf_icon, R.id.dialog_bookshelf_text});

                // These final copies let the anonymous dialog callback capture values that were
                // chosen in branches after their variables were declared.
                final DownloadDTO finalDto = dto;
                final int finalTarget = target;
                final String finalTitle = mTitle;
                final String finalBook_num = bookNum;
                final SerialSplitDTO finalSeDTO = seDTO;
                final SeriesDTO finalSeriesDTO = serDTO;
                alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The handler gets the menu's label text, not its index, together with the
                        // captured target and DTOs. So the label strings and the fragment's
                        // handling must agree.
                        bookListFragment.openDialogBookLongClick(stringArray[which], finalTarget, finalTitle, finalBook_num, finalDto, finalSeDTO, finalSeriesDTO);
                    }
                });

                // Only downloads can carry a lock here. A locked book's title goes through
                // EllipseEndText; other titles are shown as they are.
                if(finalDto != null && bookListFragment.hasLockPassword(finalDto)){
                    alert.setTitle(bookListFragment.EllipseEndText(finalTitle));
                }else{
                    alert.setTitle(finalTitle);
                }

                alert.create();
                alert.show();

                return true;
            }
        });
        // Default visibilities are restored before each bind because holders are recycled. A
        // pending row hides the image frame, and a locked row shows the title text; without this
        // reset those states would leak into the next item.
        holder.gridImgLayout.setVisibility(View.VISIBLE);
        holder.gridPenddingLayout.setVisibility(View.GONE);
        holder.mTextView.setVisibility(View.GONE);

        if (listItem instanceof DownloadDTO) {
            DownloadDTO dto = (DownloadDTO)listItem;
            // A single-entry type 8 download is drawn as its series: cover, badges and info line
            // all come from the SeriesDTO. The download is still passed along so the lock check
            // can use it.
            if (hasSeriesOne(dto)) {
                drawAdapterSeries(holder, mylibraryManager.findSeries(
                        dto.getId(), null, 0, 0), dto);

                drawCheckedImage(holder.gridCheckIcon, dto);

                // The last-read marker shows only when the preference is on and the item is
                // flagged as last read. Otherwise it is set INVISIBLE, which keeps its space in
                // the layout.
                if (pref.isReadBookYn() && dto.isLastRead()) {
                	holder.readBookImg.setVisibility(View.VISIBLE);
                } else {
                	holder.readBookImg.setVisibility(View.INVISIBLE);
                }
            } else {
            	drawCheckedImage(holder.gridCheckIcon, dto);
                drawDownloadImage(holder.downloadIcon, holder.downBackColor, dto);
                drawRibbonImage(holder.gridImgRibbonIcon, dto);
                drawDownloadIconImage(holder.gridFileTypeIcon, dto);
				// The DownloadDTO overload picks the info line from the service type. Type 2 and
				// types 8, 9 and 11 show totals with the next arrow, type 3 shows the lend expiry,
				// and types 6, 7 and 10 show the rental expiry.
				drawReadingProgressInfo(holder.gridInfoLine, holder.gridInfoText, holder.serialNextArrow, (DownloadDTO) dto);

                // This runs after drawRibbonImage and drawDownloadIconImage. For service types 2,
                // 8, 9 and 11 it hides the ribbon and file-type label again, whatever those
                // helpers drew.
                switch (dto.getService_type()) {
                    case 2:
                        holder.gridImgRibbonIcon.setVisibility(View.INVISIBLE);
                        holder.gridFileTypeIcon.setVisibility(View.INVISIBLE);
                        break;
                    case 9:
                    case 11:
                    case 8:
                        holder.gridImgRibbonIcon.setVisibility(View.INVISIBLE);
                        holder.gridFileTypeIcon.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;
                }
                if (pref.isReadBookYn() && dto.isLastRead()) {
                	holder.readBookImg.setVisibility(View.VISIBLE);
                } else {
                	holder.readBookImg.setVisibility(View.INVISIBLE);
                }

                // A locked book shows no cover. The fragment's lockBookInfo fills the image, and
                // the ellipsized title is shown as text instead.
                if(bookListFragment.hasLockPassword(dto)){
                    holder.mTextView.setText(bookListFragment.EllipseEndText(dto.getTitle()));
                    holder.mTextView.setVisibility(View.VISIBLE);
                    bookListFragment.lockBookInfo(holder.imageView, null, null);
                }else{
                    loadBookImg(dto.getBook_num(),holder.imageView);
                }
            }
        } else if (listItem instanceof SerialSplitDTO) {
            SerialSplitDTO dto = (SerialSplitDTO)listItem;

            drawCheckedImage(holder.gridCheckIcon, dto);
            // A split row uses the cover of the serial that the page is showing, not one of its
            // own.
            loadBookImg(bookShelfActivity.getListPageInfo().serialDTO.getBook_num(), holder.imageView);
            drawDownloadImage(holder.downloadIcon, holder.downBackColor, dto);
            drawRibbonImage(holder.gridImgRibbonIcon, dto);
            drawSerialIconImage(holder.gridFileTypeIcon, dto);

            // The order matters. drawSerialSplitInfo first writes the episode text, then
            // drawReadingProgressInfo overwrites it with the expiry text for service types 6, 7
            // and 10. For any other type the episode text stays.
            drawSerialSplitInfo(holder.gridInfoLine, holder.gridInfoText, holder.serialNextArrow, dto);
			drawReadingProgressInfo(holder.gridInfoLine, holder.gridInfoText, holder.serialNextArrow, dto);
            if (pref.isReadBookYn() && dto.isLastRead()) {
            	holder.readBookImg.setVisibility(View.VISIBLE);
            } else {
            	holder.readBookImg.setVisibility(View.INVISIBLE);
            }
        } else if (listItem instanceof SeriesDTO) {

        	SeriesDTO dto = (SeriesDTO)listItem;
            drawAdapterSeries(holder, dto, null);

            drawCheckedImage(holder.gridCheckIcon, dto);
            if (pref.isReadBookYn() && dto.isLastRead()) {
            	holder.readBookImg.setVisibility(View.VISIBLE);
            } else {
            	holder.readBookImg.setVisibility(View.INVISIBLE);
            }
        } else if (listItem instanceof PendingDTO) {
            // The pending row hides the cover frame and shows only a page label. Position 0 shows
            // pageNum itself; any other position shows pageNum + 2, so with pageNum 3 the label
            // reads 5.
            ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();
            holder.gridImgLayout.setVisibility(View.GONE);
            if(position != 0) {
            	holder.gridPenddingText.setText((listPageInfo.pageNum + 2) + "페이지 " +
                        bookShelfActivity.getString(R.string.list_pending));
            }else {
            	holder.gridPenddingText.setText((listPageInfo.pageNum) + "페이지 " +
                        bookShelfActivity.getString(R.string.list_pending));
            }
            holder.gridPenddingLayout.setVisibility(View.VISIBLE);

            // The pending layout takes the click itself, because the grid click layout sits in the
            // hidden image frame. It goes to the same onListItemClick path.
            holder.gridPenddingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onListItemClick(view, listItem, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The row count is simply the list size; pending placeholders are ordinary entries in the
        // same list.
        return bookList.size();
    }

    /**
     * True only for service type 8 with a total serial count of exactly 1. Such a download is
     * shown and opened as a series, not as a serial list.
     */
    private boolean hasSeriesOne(DownloadDTO downloadDTO) {
        if (downloadDTO.getService_type() == 8 && downloadDTO.getTotalSerialCount() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Draws a series row. dto is non-null only on the single-series download path, so the lock
     * check can apply only there. Rows that are plain SeriesDTO pass null and always load the
     * cover.
     */
    private void drawAdapterSeries(BookGridViewHolder holder, SeriesDTO seDto, DownloadDTO dto){
        drawDownloadImage(holder.downloadIcon, holder.downBackColor, seDto);
        drawRibbonImage(holder.gridImgRibbonIcon, seDto);
        drawSeriesIconImage(holder.gridFileTypeIcon, seDto);

        switch (seDto.getService_type()){
            case 3:

                break;
            case 7:

                break;
            case 6:

                break;
            default:
                break;
        }

        // A file type of "C" hides the info line, text and next arrow. Every other file type goes
        // through the SeriesDTO progress overload.
        if(!"C".equals(seDto.getFile_type())) {
            drawReadingProgressInfo(holder.gridInfoLine, holder.gridInfoText, holder.serialNextArrow, seDto);
        } else {
            holder.gridInfoLine.setVisibility(View.INVISIBLE);
            holder.gridInfoText.setVisibility(View.INVISIBLE);
            holder.serialNextArrow.setVisibility(View.GONE);
        }

    	if(dto != null && bookListFragment.hasLockPassword(dto)){
            if ((seDto.getSplit_name() != null && !"".equals(seDto.getSplit_name())))
                holder.mTextView.setText(bookListFragment.EllipseEndText(seDto.getSplit_name()));
            else
                holder.mTextView.setText(bookListFragment.EllipseEndText(seDto.getTitle()));

            holder.mTextView.setVisibility(View.VISIBLE);
            bookListFragment.lockBookInfo(holder.imageView, null, null);
        }else{
        	loadBookImg(seDto.getBook_num(), holder.imageView);
        }
    }

    /**
     * The cover path is the default book image path, then "/", then book_num + ".jpg". When the
     * file is absent the ImageView is cleared, so it does not keep the image it showed before.
     */
    private void loadBookImg(String book_num,ImageView imageView){
		File f = new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath() + "/" + book_num + ".jpg");

		if(!f.exists()) {
		    imageView.setImageDrawable(null);
		    return;
		}

		bookListFragment.getImageFetcher().loadImage(f.getAbsolutePath(), imageView);
	}

    /**
     * Pending rows are handled first for every state. After that, the page state decides whether a
     * tap opens the item or flips its checked flag.
     */
    public void onListItemClick(View v, ListItem listItem, int position) {
        ListPageInfo listPageInfo = bookShelfActivity.getListPageInfo();
        if(listItem instanceof PendingDTO) {
            // Page loading is ignored in states 1, 3 and 5, but state 7 still reaches it.
            if (bookShelfActivity.getListPageInfo().state == 1 ||
                    bookShelfActivity.getListPageInfo().state == 3 ||
                    bookShelfActivity.getListPageInfo().state == 5) {
                return;
            }
            PendingDTO pendingDTO = (PendingDTO) listItem;
            // The placeholder's id is its direction. Integer.MAX_VALUE loads page +1, -1 loads
            // page -1, and any other id does nothing. Both loads then set the selection position
            // to 1.
            if(pendingDTO.getId() == Integer.MAX_VALUE) {
                bookListFragment.loadPage(1);
                bookListFragment.setSelectionPosition(1);
            }
            else if(pendingDTO.getId() == -1){
                bookListFragment.loadPage(-1);
                bookListFragment.setSelectionPosition(1);
            }
            return;
        }

        // States 0 and 6 open downloads, 2 opens serial splits and 4 opens series. States 1 and 7
        // check downloads, 3 checks splits and 5 checks series. An item whose kind does not match
        // the state is ignored.
        switch (bookShelfActivity.getListPageInfo().state) {
            case 0:
            case 6:
                if (listItem instanceof DownloadDTO) {
                    downloadDTO = (DownloadDTO) listItem;
                    // A single-entry type 8 download opens as its series. A locked book first goes
                    // through the unlock dialog, with mode 3 for the series path and mode 2 for a
                    // plain book, and the matching DTOs.
                    if (hasSeriesOne(downloadDTO)) {
                        SeriesDTO seriesDTO = mylibraryManager.findSeries(downloadDTO.getId(), null, 0, 0);
                        if(bookListFragment.hasLockPassword(downloadDTO)){
                            bookListFragment.openDialogBookUnLock(3, downloadDTO, seriesDTO, null, null);
                        }else{
                            bookShelfActivity.onItemClick(downloadDTO, seriesDTO);
                        }
                    } else {
                        if(bookListFragment.hasLockPassword(downloadDTO)){
                            bookListFragment.openDialogBookUnLock(2, downloadDTO, null, null, null);
                        }else{
                            bookShelfActivity.onItemClick(downloadDTO);
                        }
                    }
                }
                break;
            // A check toggle flips the flag and sends +1 or -1 to the fragment's selection count.
            // With a count of 4, checking one more item sends +1, and unchecking one sends -1.
            case 1:
            case 7:
                if (listItem instanceof DownloadDTO) {
                    DownloadDTO checkedDTO = (DownloadDTO) listItem;
                    if (checkedDTO.isChecked()) {
                        checkedDTO.setChecked(false);
                        bookListFragment.getSelectCount(-1);
                    } else {
                        checkedDTO.setChecked(true);
                        bookListFragment.getSelectCount(1);
                    }
                    // The whole data set is refreshed, not just this row, so every check icon is
                    // redrawn from the flags.
                    notifyDataSetChanged();
                }
                break;
            case 2:
                if (listItem instanceof SerialSplitDTO) {
                    // The split is opened along with the page's serialDTO, so the activity gets
                    // both the serial and the chosen episode.
                    bookShelfActivity.onItemClick(bookShelfActivity.getListPageInfo().serialDTO, (SerialSplitDTO) listItem);
                }
                break;
            case 3:
                if (listItem instanceof SerialSplitDTO) {
                    SerialSplitDTO serialSplitDTO = (SerialSplitDTO) listItem;
                    if (serialSplitDTO.isChecked()) {
                        serialSplitDTO.setChecked(false);
                        bookListFragment.getSelectCount(-1);
                    } else {
                        serialSplitDTO.setChecked(true);
                        bookListFragment.getSelectCount(1);
                    }
                    notifyDataSetChanged();
                }
                break;
            case 4:
                if (listItem instanceof SeriesDTO) {
                    bookShelfActivity.onItemClick(bookShelfActivity.getListPageInfo().serialDTO, (SeriesDTO) listItem);
                }
                break;
            case 5:
                if (listItem instanceof SeriesDTO) {
                    SeriesDTO seriesDTO = (SeriesDTO) listItem;
                    if (seriesDTO.isChecked()) {
                        seriesDTO.setChecked(false);
                        bookListFragment.getSelectCount(-1);
                    } else {
                        seriesDTO.setChecked(true);
                        bookListFragment.getSelectCount(1);
                    }
                    notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * In check states 1, 3, 5 and 7 the icon shows on or off to match the item's flag. In any
     * other state it is GONE, so it takes no room.
     */
    private void drawCheckedImage(ImageView imageView, DownloadDTO dto) {
        int state = bookShelfActivity.getListPageInfo().state;
        if (state == 1 ||
                state == 3 ||
                state == 5 ||
                state == 7) {
            if (dto.isChecked()) {
                imageView.setImageResource(R.drawable.book_select_on_icon);
            } else {
                imageView.setImageResource(R.drawable.book_select_off_icon);
            }
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as the DownloadDTO overload, but it reads the split's own checked flag.
     */
    private void drawCheckedImage(ImageView imageView, SerialSplitDTO seDto) {
        int state = bookShelfActivity.getListPageInfo().state;
        if (state == 1 ||
                state == 3 ||
                state == 5 ||
                state == 7) {
            if (seDto.isChecked()) {
                imageView.setImageResource(R.drawable.book_select_on_icon);
            } else {
                imageView.setImageResource(R.drawable.book_select_off_icon);
            }
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    private void drawCheckedImage(ImageView imageView, SeriesDTO seDto) {
        int state = bookShelfActivity.getListPageInfo().state;
        if (state == 1 ||
                state == 3 ||
                state == 5 ||
                state == 7) {
            if (seDto.isChecked()) {
                imageView.setImageResource(R.drawable.book_select_on_icon);
            } else {
                imageView.setImageResource(R.drawable.book_select_off_icon);
            }
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Service types 2 and 8 never show the download badge. For other types, expiry is checked
     * first, so an expired book that was never downloaded shows the expiration icon, not the
     * download icon.
     */
    private void drawDownloadImage(ImageView imageView, ImageView download_back,
                                   DownloadDTO downloadDTO) {
        switch (downloadDTO.getService_type()) {
            case 2:
            case 8:
                imageView.setVisibility(View.INVISIBLE);
                download_back.setVisibility(View.INVISIBLE);
                break;
            default:
                if (downloadDTO.isExpire()) {
                    imageView.setImageResource(R.drawable.book_expiration_icon); //만료 이미지
                    imageView.setVisibility(View.VISIBLE);
                    download_back.setVisibility(View.VISIBLE);
                    break;
                } else
                if (!downloadDTO.isDownloaded()) {
                    imageView.setImageResource(R.drawable.book_download_icon); // 미다운로드 이미지 설정
                    download_back.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    break;
                } else {
                    download_back.setVisibility(View.INVISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                    break;
                }
        }
    }

    /**
     * Split and series rows have no service type exemption here; only the expired, not downloaded
     * and downloaded cases apply.
     */
    private void drawDownloadImage(ImageView imageView, ImageView download_back,
                                   SerialSplitDTO seDto) {
        if (seDto.isExpire()) {
            imageView.setImageResource(R.drawable.book_expiration_icon); //만료 이미지
            imageView.setVisibility(View.VISIBLE);
            download_back.setVisibility(View.VISIBLE);
        } else if (!seDto.isDownloaded()) {
            imageView.setImageResource(R.drawable.book_download_icon); // 미다운로드 이미지 설정
            imageView.setVisibility(View.VISIBLE);
            download_back.setVisibility(View.VISIBLE);
        } else {
            download_back.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    private void drawDownloadImage(ImageView imageView, ImageView download_back,
                                   SeriesDTO serDto) {
        if (serDto.isExpire()) {
            imageView.setImageResource(R.drawable.book_expiration_icon); // 만료 이미지
            imageView.setVisibility(View.VISIBLE);
            download_back.setVisibility(View.VISIBLE);
        } else if (!serDto.isDownloaded()) {
            imageView.setImageResource(R.drawable.book_download_icon); // 미다운로드 이미지 설정
            imageView.setVisibility(View.VISIBLE);
            download_back.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
            download_back.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The "new" ribbon shows when the item has a download time but no last read time, meaning it
     * was downloaded and never opened.
     */
    private void drawRibbonImage(ImageView imageView, DownloadDTO downloadDTO) {
        if (downloadDTO.getDownload_time() != null &&
                downloadDTO.getLast_read_time() == null) {
            imageView.setImageResource(R.drawable.label_new_icon);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    private void drawRibbonImage(ImageView imageView, SerialSplitDTO seDto) {
        if (seDto.getDownload_time() != null &&
                seDto.getLast_read_time() == null) {
            imageView.setImageResource(R.drawable.label_new_icon);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    private void drawRibbonImage(ImageView imageView, SeriesDTO serDto) {
        if (serDto.getDownload_time() != null &&
                serDto.getLast_read_time() == null) {
            imageView.setImageResource(R.drawable.label_new_icon);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * It uses the same test as drawRibbonImage but in reverse. The file-type label is hidden
     * whenever the new ribbon shows, so at most one of the two is visible for a row.
     */
    private void drawDownloadIconImage(ImageView imageView3, DownloadDTO downloadDTO) {
        if (downloadDTO.getDownload_time() != null &&
                downloadDTO.getLast_read_time() == null) {
            imageView3.setVisibility(View.INVISIBLE);
        } else {
            // The format code from FileFormat picks the label. Codes 3, 5 and 7 get the epub
            // label, 8 and 15 the pdf label, 10 the mp3 label and 12 the image label. Any other
            // code hides it.
            int format = FileFormat.getFileFormat(downloadDTO.getFile_type());
            switch (format) {
                case 3:
                case 5:
                case 7:
                    imageView3.setImageResource(R.drawable.label_epub_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                case 15:
                    imageView3.setImageResource(R.drawable.label_pdf_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    imageView3.setImageResource(R.drawable.label_mp3_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                case 12:
                    imageView3.setImageResource(R.drawable.label_img_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    imageView3.setImageResource(R.drawable.label_pdf_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                default:
                    imageView3.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    private void drawSeriesIconImage(ImageView imageView3, SeriesDTO serDto) {
        if (serDto.getDownload_time() != null &&
                serDto.getLast_read_time() == null) {
            imageView3.setVisibility(View.INVISIBLE);
        } else {
            int format = FileFormat.getFileFormat(serDto.getFile_type());
            switch (format) {
                case 3:
                case 5:
                case 7:
                    imageView3.setImageResource(R.drawable.label_epub_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                case 15:
                    imageView3.setImageResource(R.drawable.label_pdf_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    imageView3.setImageResource(R.drawable.label_mp3_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                case 12:
                    imageView3.setImageResource(R.drawable.label_img_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    imageView3.setImageResource(R.drawable.label_pdf_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                default:
                    imageView3.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * The same ribbon rule and format-to-label table as the download and series versions, applied
     * to a serial split's own file type.
     */
    private void drawSerialIconImage(ImageView imageView3, SerialSplitDTO seDto) {
        if (seDto.getDownload_time() != null &&
                seDto.getLast_read_time() == null) {
            imageView3.setVisibility(View.INVISIBLE);
        } else {
            int format = FileFormat.getFileFormat(seDto.getFile_type());
            switch (format) {
                case 3:
                case 5:
                case 7:
                    imageView3.setImageResource(R.drawable.label_epub_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                case 15:
                    imageView3.setImageResource(R.drawable.label_pdf_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                case 10:
                    imageView3.setImageResource(R.drawable.label_mp3_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                case 12:
                    imageView3.setImageResource(R.drawable.label_img_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    imageView3.setImageResource(R.drawable.label_pdf_icon);
                    imageView3.setVisibility(View.VISIBLE);
                    break;
                default:
                    imageView3.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Service types 8, 9 and 11 make the view visible; every other type hides it. The view keeps
     * whatever image it already has.
     */
    private void drawSeriesPackageImage(ImageView imageView, DownloadDTO downloadDTO) {
        switch (downloadDTO.getService_type()) {
            case 8:
                imageView.setVisibility(View.VISIBLE);
                break;
            case 9:
            case 11:
                imageView.setVisibility(View.VISIBLE);
                break;
            default:
                imageView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Service type 4 titles get a preview prefix. A null title leaves the title view unchanged,
     * but the author / publisher line is always set, and a null field shows as "null".
     */
    private void drawNormalBookInfo(TextView titleView, TextView detailView,
                                    DownloadDTO downloadDTO) {
        String title = downloadDTO.getTitle();
        if (title != null && downloadDTO.getService_type() == 4) {
            title = "[미리보기]" + title;
        }
        if (title != null) {
            titleView.setText(title);
        }
        detailView.setText(downloadDTO.getAuthor() + " / " + downloadDTO.getPublisher());
    }

    /**
     * The title is decorated with the serial marker and the total count taken from
     * getTotalSerialCount.
     */
    private void drawSerialBookInfo(TextView titleView, TextView detailView,
                                    DownloadDTO downloadDTO) {
        if (downloadDTO.getTitle() != null) {
            titleView.setText("[연재]" + downloadDTO.getTitle() + "(총"
                    + downloadDTO.getTotalSerialCount() + "편)");
        }
        detailView.setText(downloadDTO.getAuthor() + " / " + downloadDTO.getPublisher());
    }

    private void drawSeriesBookInfo(TextView titleView, TextView detailView,
                                    DownloadDTO downloadDTO) {
        if (downloadDTO.getTitle() != null) {
            titleView.setText(downloadDTO.getTitle() + "(총"
                    + downloadDTO.getTotalSerialCount() + "권)");
        }
        detailView.setText(downloadDTO.getAuthor() + " / " + downloadDTO.getPublisher());
    }

    private void drawB2BBookInfo(TextView titleView, TextView detailView,
                                 DownloadDTO downloadDTO) {
        if (downloadDTO.getTitle() != null) {
            titleView.setText(downloadDTO.getTitle());
        }
        detailView.setText(downloadDTO.getAuthor() + " / " + downloadDTO.getPublisher());
    }

    private void drawRentalFreeTicketBookInfo(TextView titleView, TextView detailView,
                                              DownloadDTO downloadDTO) {
        if (downloadDTO.getTitle() != null) {
            titleView.setText(downloadDTO.getTitle());
        }
        detailView.setText(downloadDTO.getAuthor() + " / " + downloadDTO.getPublisher());
    }

    /**
     * The text is set only when the split has a name, and shows the split number followed by the
     * episode suffix. With no name it is cleared, so a recycled row does not show the old number.
     * infoLine and nextArrow are left as they are.
     */
    private void drawSerialSplitInfo(RelativeLayout infoLine, TextView text,
                                     ImageView nextArrow, SerialSplitDTO serialSplitDTO) {
        if (serialSplitDTO.getName() != null) {
            text.setText(serialSplitDTO.getSplit_num() + "화");
        } else {
            text.setText("");
        }
    }

    /**
     * A non-empty split name replaces the title, even a preview-prefixed one. File type "C"
     * replaces the author / publisher line with a fixed label.
     */
    private void drawSeriesInfo(TextView titleView, TextView detailView, SeriesDTO serDTO) {
    	String mTitle = serDTO.getTitle();
    	String split_name = serDTO.getSplit_name();

    	if (mTitle != null && serDTO.getService_type() == 4) {
        	mTitle = "[미리보기]" + mTitle;
        }

    	if ((split_name != null && !"".equals(split_name)))
    		titleView.setText(split_name);
    	else if(mTitle != null)
    		titleView.setText(mTitle);

    	if(!"C".equals(serDTO.getFile_type())){
            detailView.setText(serDTO.getAuthor() + " / " + serDTO.getPublisher());
    	}else{
            detailView.setText("이미지팩(부가콘텐츠)");
    	}
    }

    /**
     * Each branch sets the visibility of the info line, text and arrow, because recycled rows may
     * carry any earlier state. Totals use getTotalSerialCount with a suffix of episodes for type 2
     * and of volumes for types 8, 9 and 11.
     */
    private void drawReadingProgressInfo(RelativeLayout infoLine, TextView text,
                                         ImageView nextArrow, DownloadDTO downloadDTO) {
        switch (downloadDTO.getService_type()) {
            case 2:
                infoLine.setVisibility(View.VISIBLE);
                text.setVisibility(View.VISIBLE);
                nextArrow.setVisibility(View.VISIBLE);
                text.setText("총 " + String.valueOf(downloadDTO.getTotalSerialCount()) + "화");
                break;
            case 3:
                // Type 3 reads the lend record by download id and the library by user number. The
                // text then shows only the lend's expiry time, because the rental term passed is
                // 0.
                LendDTO lendDTO = mylibraryManager.findLend(downloadDTO.getId());
                LibraryDTO libraryDTO = mylibraryManager.getLibrary(downloadDTO.getUser_num());
                // When either the lend record or the library is missing, the info line is hidden.
                if (lendDTO != null && libraryDTO != null) {
                    infoLine.setVisibility(View.VISIBLE);
                    text.setVisibility(View.VISIBLE);
                    nextArrow.setVisibility(View.GONE);

                    text.setText(setExpireText(0, lendDTO.getExpire_time()));
                } else {
                    infoLine.setVisibility(View.INVISIBLE);
                    text.setVisibility(View.INVISIBLE);
                    nextArrow.setVisibility(View.GONE);
                }
                break;
            case 6:
            case 7:
            case 10:
                infoLine.setVisibility(View.VISIBLE);
                text.setVisibility(View.VISIBLE);
                // Types 6, 7 and 10 prefer the expire date. If it is null or empty, the order
                // rental term is shown instead.
                text.setText(setExpireText(downloadDTO.getOrder_rental_term(), downloadDTO.getExpire_date()));
                nextArrow.setVisibility(View.GONE);
                break;
            case 8:
            case 9:
                infoLine.setVisibility(View.VISIBLE);
                text.setVisibility(View.VISIBLE);
                nextArrow.setVisibility(View.VISIBLE);
                text.setText("총 " + String.valueOf(downloadDTO.getTotalSerialCount()) + "권");
                break;
            case 11:
				LendDTO lendDTO2 = mylibraryManager.findLend(downloadDTO.getId());
				LibraryDTO lib = mylibraryManager.getLibrary(downloadDTO.getUser_num());
				// As with type 3, the info line is hidden unless both the lend record and the
				// library are found.
				if(lendDTO2 != null && lib != null){
					infoLine.setVisibility(View.VISIBLE);
					text.setVisibility(View.VISIBLE);
					nextArrow.setVisibility(View.VISIBLE);
					text.setText("총 " + String.valueOf(downloadDTO.getTotalSerialCount()) + "권");
				} else {
					infoLine.setVisibility(View.INVISIBLE);
					text.setVisibility(View.INVISIBLE);
					nextArrow.setVisibility(View.GONE);
				}
                break;
            default:
            	infoLine.setVisibility(View.INVISIBLE);
                text.setVisibility(View.INVISIBLE);
                nextArrow.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * For split rows, types 6, 7 and 10 write the expiry text. Any other type only makes the line
     * visible, so it keeps the episode text that drawSerialSplitInfo wrote just before.
     */
    private void drawReadingProgressInfo(RelativeLayout infoLine, TextView text,
                                         ImageView nextArrow, SerialSplitDTO seDto) {
        switch (seDto.getService_type()) {
            case 6:
            case 7:
            case 10:
                infoLine.setVisibility(View.VISIBLE);
                text.setVisibility(View.VISIBLE);
                text.setText(setExpireText(seDto.getOrder_rental_term(),
                        seDto.getExpire_date()));
                nextArrow.setVisibility(View.GONE);
                break;
            default:
                infoLine.setVisibility(View.VISIBLE);
                text.setVisibility(View.VISIBLE);
                nextArrow.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Series rows look up type 3 lends with findLendPackage, by the series' download id and its
     * own id. Without both a lend and a library record, the line is hidden.
     */
    private void drawReadingProgressInfo(RelativeLayout infoLine, TextView text,
                                         ImageView nextArrow, SeriesDTO seDTO) {
        switch (seDTO.getService_type()) {
            case 6:
            case 7:
            case 10:
                infoLine.setVisibility(View.VISIBLE);
                text.setVisibility(View.VISIBLE);
                text.setText(setExpireText(seDTO.getOrder_rental_term(), seDTO.getExpire_date()));
                nextArrow.setVisibility(View.GONE);
                break;
            case 3:
				LendDTO lendDTO2 = mylibraryManager.findLendPackage(seDTO.getDownload_id(), seDTO.getId());
				LibraryDTO lib = mylibraryManager.getLibrary(seDTO.getUser_num());
				if(lendDTO2 != null && lib != null){
					infoLine.setVisibility(View.VISIBLE);
					text.setVisibility(View.VISIBLE);
					nextArrow.setVisibility(View.GONE);
					text.setText(setExpireText(0, lendDTO2.getExpire_time()));
				} else {
					infoLine.setVisibility(View.INVISIBLE);
					text.setVisibility(View.INVISIBLE);
					nextArrow.setVisibility(View.GONE);
				}
				break;
            default:
            	infoLine.setVisibility(View.INVISIBLE);
            	text.setVisibility(View.INVISIBLE);
                nextArrow.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A non-empty expire string s gives "~" followed by s. Otherwise a non-zero term of, say, 30
     * is formatted into the order_term_rental_grid string as "30". With no date and a term of 0
     * the result is "".
     */
    private String setExpireText(int rental_term, String expireDate) {
        String expireText = "";
        if (expireDate != null && !"".equals(expireDate)) {
            expireText = "~" + expireDate;
        } else {
            if (rental_term != 0) {
                expireText = bookShelfActivity.getString(R.string.order_term_rental_grid,
                        Integer.toString(rental_term));
            }
        }
        return expireText;
    }
}
