/*
 * Lists one book's bookmarks, highlights and memos and lets the user filter, sort, open, recolour,
 * annotate and delete them. onCreate loads every entry into scrapList from MyLibraryManager.
 * sortScrap reorders scrapList in place, and initListLayout copies the entries that match the
 * current tab and colour filter into list, which ScrapAdapter renders. For EPUB books, page
 * numbers are filled in lazily: calculatePage asks EpubDocument to paginate. Its ScrapInfoCallback
 * results are posted to the UI thread, where setPageInfo writes page_num into scrapList entries.
 * Both lists hold the same ReadInfoDTO objects, so a checked flag or page number set through one
 * is visible through the other.
 */
package com.melveto.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.bookplayer.ViewerEnvironment;
import com.melveto.digitallibrary.R;
import com.melveto.epub.ManifestItem;
import com.melveto.epub.Spine;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.ScrapInfoCallback;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.pdfreader.PdfPlayer;
import com.melveto.widget.SafeAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScrapActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, ScrapInfoCallback {

    /**
     * These values serve both as tab ids and as ReadInfoDTO info types, because initList compares
     * getInfo_type() against them directly. SCRAP has a second role as the tab that shows every
     * entry regardless of type.
     */
    public static final int SCRAP = 0;

    public static final int BOOKMARK = 1;

    public static final int HIGHLIGHTER_PEN = 2;

    public static final int MEMO = 3;

    /**
     * These are filter indices for the colour strip, not colour values. initList maps each one to
     * the matching ViewerEnvironment.HIGHLIGHT_COLOR_* constant before comparing it with
     * getColor().
     */
    private static final int HIGHLIGHT_ALL = 0;

    private static final int HIGHLIGHT_YELLOW = 1;

    private static final int HIGHLIGHT_RED = 2;

    private static final int HIGHLIGHT_GREEN = 3;

    private static final int HIGHLIGHT_BLUE = 4;

    private static final int HIGHLIGHT_UNDERLINE = 5;

    /**
     * In NORMAL mode a row tap opens that entry in the viewer. In EDIT mode a tap toggles the
     * row's checked flag instead, and the delete bar is shown.
     */
    public static final int NORMAL = 0;

    public static final int EDIT = 1;

    /**
     * This filter survives tab switches, but initList applies it only on the HIGHLIGHTER_PEN tab.
     */
    private int selectedHighlightColor = HIGHLIGHT_ALL;

    private EpubDocument epubDocument;

    private PdfPlayer pdfPlayer;

    private String book_num;

    private String split_num;

    private String file_type;

    private int state = NORMAL;

    private Button editBtn;

    private Button allBtn;

    private Button bookmarkBtn;

    private Button highlighterPenBtn;

    private Button memoBtn;

    private View allLayout;

    private View bookmarkLayout;

    private View highlighterPenLayout;

    private View memoLayout;

    private ListView listView;

    private View empty;

    private TextView emptyScrapDesc;

    private ScrapAdapter adapter;

    private View scrapBottomLayout;

    private int tab;

    /**
     * The sort constants must match the positions in R.array.scrap_sort_array. onItemSelected
     * passes the spinner position straight to sortScrap, and onCreate uses the saved value as the
     * spinner selection.
     */
    public static final int SCRAP_SORT_NEW = 0;

    public static final int SCRAP_SORT_OLD = 1;

    public static final int SCRAP_SORT_PAGE = 2;

    private boolean isSelectAll = false;

    private LinearLayout scrapColorTab;

    private TextView scrapColorTabAll;

    private ImageView scrapColorTabYellow;

    private ImageView scrapColorTabRed;

    private ImageView scrapColorTabGreen;

    private ImageView scrapColorTabBlue;

    private ImageView scrapColorTabUnderLine;

    private AppCompatSpinner scrapSortSpinner;

    private ArrayAdapter<CharSequence> scrapSortAdapter;

    /**
     * This holds every entry of the book, whatever the tab. It is sorted in place, and page_num is
     * filled in gradually by setPageInfo. The field stays null if MyLibraryManager returns null,
     * and each use checks for that.
     */
    private ArrayList<ReadInfoDTO> scrapList;

    /**
     * This is the filtered subset shown on screen. ScrapAdapter holds this same object, so it is
     * only ever cleared and refilled, never reassigned.
     */
    private ArrayList<ReadInfoDTO> list;

    /**
     * This Handler is created in onCreate and moves ScrapInfoCallback results onto that thread
     * before they touch the adapter.
     */
    private Handler postHandler;

    /**
     * A value of 0 means the EPUB page total is not known yet. calculatePage computes it only
     * while it is 0, and rows show a blinking placeholder until it is set.
     */
    private int totalPage;

    DownloadDTO book;

    private Preference pref;

    private LinearLayout scrapTabLayout;

    /**
     * This flag keeps onItemSelected from re-sorting and saving while onCreate is still wiring up
     * the spinner.
     */
    private boolean isInitFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrap);

        pref = BookPlayer.getInstance().getPreference();
        pdfPlayer = BookPlayer.getInstance().getPdfPlayer();
        epubDocument = BookPlayer.getInstance().getEpubDocument();

        // Both readers come from the shared BookPlayer. With neither one open there is nothing to
        // list or jump to, so the screen closes before touching any view.
        if(pdfPlayer == null && epubDocument == null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        book = intent.getParcelableExtra("book");
        book_num = intent.getExtras().getString("book_num");
        split_num = intent.getExtras().getString("split_num");
        file_type = intent.getExtras().getString("file_type");

        // The screen always opens on the all-entries tab with the colour filter set to all.
        tab = SCRAP;

        MyLibraryManager mgr = BookPlayer.getInstance().getMyLibraryManager();
        // The list is loaded once here and reloaded only in onActivityResult. Deletions in this
        // screen update it in memory alongside the database.
        scrapList = mgr.selectScrapList(book_num, split_num, file_type);

        list = new ArrayList<ReadInfoDTO>();

        // The optional margin views around the panel all close the screen through mClickListener,
        // the same as the back button.
        View topShadowBtn = findViewById(androidx.legacy.v4.R.id.top);
        if(topShadowBtn != null)
            topShadowBtn.setOnClickListener(mClickListener);

        View bottomShadowBtn = findViewById(androidx.legacy.v4.R.id.bottom);
        if(bottomShadowBtn != null)
            bottomShadowBtn.setOnClickListener(mClickListener);

        View leftShadowBtn = findViewById(androidx.legacy.v4.R.id.left);
        if(leftShadowBtn != null)
            leftShadowBtn.setOnClickListener(mClickListener);

        View rightShadowBtn = findViewById(androidx.legacy.v4.R.id.right);
        if(rightShadowBtn != null)
            rightShadowBtn.setOnClickListener(mClickListener);

        View backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(mClickListener);


        scrapSortAdapter = ArrayAdapter.createFromResource(this, R.array.scrap_sort_array, R.layout.appsetting_spinner_textview);
        scrapSortAdapter.setDropDownViewResource(R.layout.appsetting_spinner_dropdown_textview);
        scrapSortSpinner = findViewById(R.id.scrapSort);
        scrapSortSpinner.setAdapter(scrapSortAdapter);
        scrapSortSpinner.setOnItemSelectedListener(this);
        // The selection is restored from the saved preference. Any callback it triggers during
        // setup is ignored while isInitFinished is false, since sortScrap is called explicitly
        // below.
        scrapSortSpinner.setSelection(pref.getScrapSort());

        editBtn = (Button) findViewById(R.id.editBtn);
        editBtn.setOnClickListener(mClickListener);

        View selectAllBtn = findViewById(R.id.selectAllBtn);
        selectAllBtn.setOnClickListener(mClickListener);

        View deleteBtn = findViewById(R.id.deleteBtn);
        deleteBtn.setOnClickListener(mClickListener);

        scrapTabLayout = (LinearLayout) findViewById(R.id.scrapTapLayout);
        // PDF documents hide the type tabs, so a PDF always stays on the SCRAP tab and lists every
        // entry.
        if(pdfPlayer != null) {
            scrapTabLayout.setVisibility(View.GONE);
        }

        allLayout = findViewById(R.id.allLayout);
        allBtn = (Button) findViewById(R.id.allBtn);
        allBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changedTab(SCRAP);
            }
        });

        bookmarkLayout = findViewById(R.id.bookmarkLayout);
        bookmarkBtn = (Button) findViewById(R.id.bookmarkBtn);
        bookmarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changedTab(BOOKMARK);
            }
        });

        highlighterPenLayout = findViewById(R.id.highlighterPenLayout);
        highlighterPenBtn = (Button) findViewById(R.id.highlighterPenBtn);
        highlighterPenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changedTab(HIGHLIGHTER_PEN);
            }
        });

        memoLayout = findViewById(R.id.memoLayout);
        memoBtn = (Button) findViewById(R.id.memoBtn);
        memoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changedTab(MEMO);
            }
        });

        scrapColorTab = (LinearLayout) findViewById(R.id.scrapColorTab);
        scrapColorTabAll = (TextView) findViewById(R.id.scrapColorTabAll);
        scrapColorTabAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changedColorTab(HIGHLIGHT_ALL);
            }
        });
        scrapColorTabYellow = (ImageView) findViewById(R.id.scrapColorTabYellow);
        scrapColorTabYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changedColorTab(HIGHLIGHT_YELLOW);
            }
        });
        scrapColorTabRed = (ImageView) findViewById(R.id.scrapColorTabRed);
        scrapColorTabRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changedColorTab(HIGHLIGHT_RED);
            }
        });
        scrapColorTabGreen = (ImageView) findViewById(R.id.scrapColorTabGreen);
        scrapColorTabGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changedColorTab(HIGHLIGHT_GREEN);
            }
        });
        scrapColorTabBlue = (ImageView) findViewById(R.id.scrapColorTabBlue);
        scrapColorTabBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changedColorTab(HIGHLIGHT_BLUE);
            }
        });
        scrapColorTabUnderLine = (ImageView) findViewById(R.id.scrapColorTabUnderLine);
        scrapColorTabUnderLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changedColorTab(HIGHLIGHT_UNDERLINE);
            }
        });

        listView = (ListView) findViewById(R.id.scrapList);
        empty = findViewById(R.id.empty);
        emptyScrapDesc = (TextView) findViewById(R.id.emptyScrapDesc);
        scrapBottomLayout = findViewById(R.id.scrapBottomLayout);
        // The edit bar stays hidden until changeEditMode shows it.
        scrapBottomLayout.setVisibility(View.GONE);

        postHandler = new Handler();

        // The callback is registered before calculatePage so that results from the readContent and
        // calcScrapPage calls it starts come back here. Sorting happens before initListLayout
        // because initList copies scrapList in its current order.
        setScrapInfoCallback();

        sortScrap(pref.getScrapSort());
        initListLayout();
        calculatePage();

        isInitFinished = true;
    }

    /**
     * This rebuilds list for the current tab and filter, then sets up the screen. An empty result
     * shows the empty view and hides the list, the sort spinner, the edit button and the edit bar.
     * Otherwise the list is shown through initAdapter. Every tab, filter, sort, mode and deletion
     * change ends up here.
     */
    private void initListLayout() {
        initList();

        if(list == null || list.isEmpty()) {
            listView.setVisibility(View.GONE);

            // For PDF books the descriptive line of the empty view is hidden, leaving only the
            // rest of the empty view.
            if(pdfPlayer != null) {
                emptyScrapDesc.setVisibility(View.GONE);
            }

            empty.setVisibility(View.VISIBLE);
            scrapSortSpinner.setVisibility(View.INVISIBLE);
            editBtn.setVisibility(View.INVISIBLE);
            scrapBottomLayout.setVisibility(View.GONE);
        } else {
            empty.setVisibility(View.INVISIBLE);

            // Sorting only changes anything with two or more entries, so the spinner is hidden for
            // a single entry.
            if(list.size() > 1) {
                scrapSortSpinner.setVisibility(View.VISIBLE);
            } else{
                scrapSortSpinner.setVisibility(View.INVISIBLE);
            }

            editBtn.setVisibility(View.VISIBLE);

            // A refilter while editing keeps the delete bar visible. The bar is hidden only by
            // changeNormalMode or by an empty list.
            if(state == EDIT) {
                scrapBottomLayout.setVisibility(View.VISIBLE);
            }

            initAdapter();
        }
    }

    /**
     * The adapter is created once and bound to the shared list, along with the click listener.
     * Later calls only refresh it.
     */
    private void initAdapter() {
        if(adapter == null) {
            adapter = new ScrapAdapter(this, R.layout.scrap_item, list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        } else {
            // The list view is made visible again because the empty branch of initListLayout may
            // have set it to GONE.
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * This refills list from scrapList according to tab, keeping the sorted order. The colour
     * strip is shown only on the HIGHLIGHTER_PEN tab. A null scrapList leaves list empty.
     */
    private void initList() {
        switch(tab) {
            case SCRAP:
                list.clear();

                if(scrapList != null) {
                    for (ReadInfoDTO dto : scrapList) {
                        list.add(dto);
                    }
                }

                scrapColorTab.setVisibility(View.GONE);
                break;

            case BOOKMARK:
                list.clear();

                if(scrapList != null) {
                    for (ReadInfoDTO dto : scrapList) {
                        if (dto.getInfo_type() == BOOKMARK) {
                            list.add(dto);
                        }
                    }
                }

                scrapColorTab.setVisibility(View.GONE);
                break;

            case HIGHLIGHTER_PEN:
                list.clear();

                if(scrapList != null) {
                    for (ReadInfoDTO dto : scrapList) {
                        // Memos count as highlights here, so they appear on this tab and are
                        // filtered by colour too. For example, with the red filter a MEMO whose
                        // colour is HIGHLIGHT_COLOR_RED is listed, while a yellow HIGHLIGHTER_PEN
                        // entry is skipped.
                        if (dto.getInfo_type() == HIGHLIGHTER_PEN || dto.getInfo_type() == MEMO) {
                            switch(selectedHighlightColor) {
                                case HIGHLIGHT_ALL:
                                    list.add(dto);
                                    break;

                                case HIGHLIGHT_YELLOW:
                                    if (dto.getColor() == ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW) {
                                        list.add(dto);
                                    }
                                    break;

                                case HIGHLIGHT_RED:
                                    if (dto.getColor() == ViewerEnvironment.HIGHLIGHT_COLOR_RED) {
                                        list.add(dto);
                                    }
                                    break;

                                case HIGHLIGHT_GREEN:
                                    if (dto.getColor() == ViewerEnvironment.HIGHLIGHT_COLOR_GREEN) {
                                        list.add(dto);
                                    }
                                    break;

                                case HIGHLIGHT_BLUE:
                                    if (dto.getColor() == ViewerEnvironment.HIGHLIGHT_COLOR_BLUE) {
                                        list.add(dto);
                                    }
                                    break;

                                case HIGHLIGHT_UNDERLINE:
                                    if (dto.getColor() == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE) {
                                        list.add(dto);
                                    }
                                    break;

                            }
                        }
                    }
                }

                scrapColorTab.setVisibility(View.VISIBLE);
                break;

            case MEMO:
                list.clear();

                if(scrapList != null) {
                    for (ReadInfoDTO dto : scrapList) {
                        if (dto.getInfo_type() == MEMO) {
                            list.add(dto);
                        }
                    }
                }

                scrapColorTab.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * EPUB page numbers depend on layout, so a configuration change discards them. Pending
     * calculatePage and setPageInfo posts are dropped, totalPage and every page_num go back to 0,
     * and rows show the calculating placeholder until a later calculatePage run recomputes them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        postHandler.removeCallbacksAndMessages(null);

        totalPage = 0;

        if(scrapList != null) {
            for(ReadInfoDTO dto : scrapList) {
                dto.setPage_num(0);
            }

            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setScrapInfoCallback() {
        if(epubDocument != null) {
            epubDocument.setScrapInfoCallback(this);
        }
    }

    /**
     * This works only for EPUB books and only after EpubDocument reports that every page is
     * counted. Until then onFinishedCalcTotalPage calls it again. It is a no-op while totalPage is
     * non-zero, so it runs once per layout. It is synchronized with setPageInfo because both read
     * and change scrap state.
     */
    private synchronized void calculatePage() {
        if(epubDocument != null) {
            if(epubDocument.isCalcAllPage()) {
                if(scrapList != null) {
                    if(totalPage == 0) {
                        totalPage = epubDocument.getTotalPageCount();

                        // In two-page view the single-page total is converted, so that totals and
                        // entry pages use the same numbering.
                        if(epubDocument.isTwoPageView()) {
                            totalPage = epubDocument.calcPageNumToTwoPageView(totalPage);
                        }

                        // Contents already loaded in the viewer only need their scrap pages
                        // calculated. Any other content an entry lives in must first be read with
                        // readContent.
                        ArrayList<String> loadedContentsName = epubDocument.getLoadedContentsName();

                        ArrayList<String> readContentsName = new ArrayList<String>();

                        if(loadedContentsName != null) {
                            for (int i = 0; i < loadedContentsName.size(); i++) {
                                epubDocument.calcScrapPage(loadedContentsName.get(i));
                            }

                            // readContentsName makes sure each distinct content is read once,
                            // however many entries point into it.
                            for (int i = 0; i < scrapList.size(); i++) {
                                String content = scrapList.get(i).getContent();
                                if (!readContentsName.contains(content) && !loadedContentsName.contains(content)) {
                                    readContentsName.add(content);
                                    epubDocument.readContent(content);
                                }
                            }
                        } else {
                            for (int i = 0; i < scrapList.size(); i++) {
                                String content = scrapList.get(i).getContent();
                                if (!readContentsName.contains(content)) {
                                    readContentsName.add(content);
                                    epubDocument.readContent(content);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This fills page_num for entries still at 0 using the per-content results delivered for
     * content. The list parameter shadows the field and holds the calculated entries, matched to
     * scrapList by id. Entries that already have a page are left alone, so repeated callbacks do
     * not change them.
     */
    private synchronized void setPageInfo(String content, ArrayList<ReadInfoDTO> list) {
        boolean update = false;

        ArrayList<String> updatedList = new ArrayList<String>();
        for(int i = 0; i < scrapList.size(); i++) {
            if(scrapList.get(i).getPage_num() == 0) {
                long id = scrapList.get(i).getId();
                for (int j = 0; j < list.size(); j++) {
                    if (id == list.get(j).getId()) {
                        update = true;
                        updatedList.add(content);

                        // The book-wide page is the number of pages in earlier contents plus the
                        // entry's page inside its own content, plus 1 to make it one-based. For
                        // example, 40 earlier pages and in-content page 2 give 43.
                        int page_num = epubDocument.sumPageCountBefore(scrapList.get(i).getContent()) + list.get(j).getPage_num();

                        if(epubDocument.isTwoPageView()) {
                            scrapList.get(i).setPage_num(epubDocument.calcPageNumToTwoPageView(page_num + 1));
                        } else {
                            scrapList.get(i).setPage_num(page_num + 1);
                        }
                    }
                }
            }
        }

        // The adapter is refreshed only when at least one entry got a page.
        if(update) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posting to postHandler moves the work onto the thread that created it in onCreate, before
     * calculatePage reads the document and scrapList.
     */
    @Override
    public void onFinishedCalcTotalPage() {
        postHandler.post(new Runnable() {
            @Override
            public void run() {
                calculatePage();
            }
        });
    }

    /**
     * The content and list arguments are captured into the posted Runnable and handed to
     * setPageInfo on the handler's thread, where the adapter is refreshed.
     */
    @Override
    public void onFinishedCalcScrapPage(final String content, final ArrayList<ReadInfoDTO> list) {
        postHandler.post(new Runnable() {
            @Override
            public void run() {
                setPageInfo(content, list);
            }
        });
    }

    /**
     * This sorts scrapList in place and records the choice in the preference without saving it;
     * onItemSelected calls pref.save. Unknown values and a null scrapList leave the order
     * unchanged.
     */
    private void sortScrap(int sort) {
        if (scrapList != null) {
            switch (sort) {
                case SCRAP_SORT_NEW:
                    pref.setScrapSort(SCRAP_SORT_NEW);
                    DescendingDate descendingDate = new DescendingDate();
                    Collections.sort(scrapList, descendingDate);
                    break;
                case SCRAP_SORT_OLD:
                    pref.setScrapSort(SCRAP_SORT_OLD);
                    AscendingDate ascendingDate = new AscendingDate();
                    Collections.sort(scrapList, ascendingDate);
                    break;
                case SCRAP_SORT_PAGE:
                    pref.setScrapSort(SCRAP_SORT_PAGE);

                    // PDF entries are ordered by mark_position alone. EPUB entries first need
                    // their content's position in the spine.
                    if(pdfPlayer != null) {
                        AscendingPdfPage ascendingPdfPage = new AscendingPdfPage();
                        Collections.sort(scrapList, ascendingPdfPage);
                    } else {
                        Spine spine = epubDocument.getSpine();
                        if (spine != null) {
                            ArrayList<ManifestItem> list = spine.getDatas();

                            // Each entry's content_order is set to the index of the spine item
                            // whose href equals its content. For example, content at spine index 3
                            // sorts before content at index 5. An entry with no matching href
                            // keeps its previous content_order.
                            for(int i = 0; i < scrapList.size(); i++) {
                                ReadInfoDTO scrap = scrapList.get(i);

                                for(int j = 0; j < list.size(); j++) {
                                    if(list.get(j).getHref().equals(scrap.getContent())) {
                                        scrap.setContent_order(j);
                                    }
                                }
                            }


                            AscendingEpubPage ascendingEpubPage = new AscendingEpubPage();
                            Collections.sort(scrapList, ascendingEpubPage);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * mark_time is compared as text. The order is chronological only as long as the stored format
     * sorts that way as a string, for example a zero-padded year-first timestamp.
     */
    private class AscendingDate implements Comparator<ReadInfoDTO> {
        @Override
        public int compare(ReadInfoDTO dto1, ReadInfoDTO dto2) {
            String date1 = dto1.getMark_time();
            String date2 = dto2.getMark_time();
            return date1.compareTo(date2);
        }
    }

    /**
     * This is the same string comparison as AscendingDate with the operands swapped, giving newest
     * first.
     */
    private class DescendingDate implements Comparator<ReadInfoDTO> {
        @Override
        public int compare(ReadInfoDTO dto1, ReadInfoDTO dto2) {
            String date1 = dto1.getMark_time();
            String date2 = dto2.getMark_time();
            return date2.compareTo(date1);
        }
    }

    /**
     * mark_position is truncated to int and compared as a page index. The adapter adds 1 before
     * showing it.
     */
    private class AscendingPdfPage implements Comparator<ReadInfoDTO> {
        @Override
        public int compare(ReadInfoDTO dto1, ReadInfoDTO dto2) {
            int page1 = (int) dto1.getMark_position();
            int page2 = (int) dto2.getMark_position();
            return Integer.compare(page1, page2);
        }
    }

    /**
     * Entries are ordered by spine order first, then by truncated mark_position within the same
     * content. content_order must be set by sortScrap before this comparator is used.
     */
    private class AscendingEpubPage implements Comparator<ReadInfoDTO> {
        @Override
        public int compare(ReadInfoDTO dto1, ReadInfoDTO dto2) {
            if(dto1.getContent_order() < dto2.getContent_order()) {
                return -1;
            } else if(dto1.getContent_order() > dto2.getContent_order()) {
                return 1;
            } else {
                int page1 = (int) dto1.getMark_position();
                int page2 = (int) dto2.getMark_position();
                return Integer.compare(page1, page2);
            }
        }
    }

    /**
     * The DTO is taken from the adapter, whose items are the shared list, so position indexes the
     * filtered entries.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ReadInfoDTO dto = adapter.getItem(position);

        switch(state) {
            case NORMAL:
                // For PDF the viewer beneath jumps to the page, and the screen closes to reveal
                // it. For EPUB the target content and position are loaded first, then a fresh
                // viewer activity is started.
                if(pdfPlayer != null) {
                    pdfPlayer.movePage((int) dto.getMark_position());
                    finish();
                } else {
                    epubDocument.loadObject(dto.getContent(), dto.getMark_position());
                    Intent intent = new Intent(ScrapActivity.this, Epub30ViewerActivity.class);
                    startActivity(intent);
                    finish();
                }

                break;

            case EDIT:
                // Only the in-memory flag changes here. onClickedDeleteBtn later reads it.
                dto.setChecked(!dto.isChecked());
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * position maps directly to a SCRAP_SORT_* value. The list is rebuilt afterwards because
     * initList copies scrapList in its new order.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if(isInitFinished) {
            sortScrap(position);
            pref.save();
            initListLayout();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Leaving edit mode rebuilds the list, which also re-hides the row checkboxes on redraw.
     * Checked flags on the DTOs are kept.
     */
    private void changeNormalMode() {
        state = NORMAL;
        editBtn.setText(getString(R.string.edit));
        scrapBottomLayout.setVisibility(View.GONE);
        initListLayout();
    }

    /**
     * Only a redraw is needed here, because getView shows checkboxes and hides popup buttons
     * whenever state is EDIT.
     */
    private void changeEditMode() {
        state = EDIT;
        editBtn.setText(getString(R.string.finish));
        scrapBottomLayout.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * The chosen tab gets the frame background and white text, and every other tab is reset.
     * initListLayout then refilters list for the new tab.
     */
    private void changedTab(int tab) {
        this.tab = tab;

        switch(tab) {
            case SCRAP:
                allLayout.setBackgroundResource(R.drawable.scrap_tab_frame);
                allBtn.setTextColor(ContextCompat.getColor(this, R.color.melveto_white));
                bookmarkLayout.setBackgroundResource(0);
                bookmarkBtn.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                highlighterPenLayout.setBackgroundResource(0);
                highlighterPenBtn.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                memoLayout.setBackgroundResource(0);
                memoBtn.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                break;

            case BOOKMARK:
                allLayout.setBackgroundResource(0);
                allBtn.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                bookmarkLayout.setBackgroundResource(R.drawable.scrap_tab_frame);
                bookmarkBtn.setTextColor(ContextCompat.getColor(this, R.color.melveto_white));
                highlighterPenLayout.setBackgroundResource(0);
                highlighterPenBtn.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                memoLayout.setBackgroundResource(0);
                memoBtn.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                break;

            case HIGHLIGHTER_PEN:
                allLayout.setBackgroundResource(0);
                allBtn.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                bookmarkLayout.setBackgroundResource(0);
                bookmarkBtn.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                highlighterPenLayout.setBackgroundResource(R.drawable.scrap_tab_frame);
                highlighterPenBtn.setTextColor(ContextCompat.getColor(this, R.color.melveto_white));
                memoLayout.setBackgroundResource(0);
                memoBtn.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                break;

            case MEMO:
                allLayout.setBackgroundResource(0);
                allBtn.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                bookmarkLayout.setBackgroundResource(0);
                bookmarkBtn.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                highlighterPenLayout.setBackgroundResource(0);
                highlighterPenBtn.setTextColor(ContextCompat.getColor(this, R.color.textColor));
                memoLayout.setBackgroundResource(R.drawable.scrap_tab_frame);
                memoBtn.setTextColor(ContextCompat.getColor(this, R.color.melveto_white));
                break;

        }

        initListLayout();
    }

    /**
     * Every colour control is reset to its selector resource first, so that only the newly chosen
     * one shows the active image or colour. The list is then refiltered. Values outside the
     * HIGHLIGHT_* range reset the visuals but keep the previous filter.
     */
    private void changedColorTab(int type) {
        scrapColorTabAll.setTextColor(getResources().getColorStateList(R.color.selector_scrap_color_tab_all));
        scrapColorTabYellow.setImageResource(R.drawable.selector_scrap_color_yellow);
        scrapColorTabRed.setImageResource(R.drawable.selector_scrap_color_red);
        scrapColorTabGreen.setImageResource(R.drawable.selector_scrap_color_green);
        scrapColorTabBlue.setImageResource(R.drawable.selector_scrap_color_blue);
        scrapColorTabUnderLine.setImageResource(R.drawable.selector_scrap_color_underline);

        switch(type) {
            case HIGHLIGHT_ALL:
                selectedHighlightColor = HIGHLIGHT_ALL;
                scrapColorTabAll.setTextColor(getResources().getColorStateList(R.color.activate_scrap_color_tab_all));
                break;

            case HIGHLIGHT_YELLOW:
                selectedHighlightColor = HIGHLIGHT_YELLOW;
                scrapColorTabYellow.setImageResource(R.drawable.viewer_scrap_color_1_on);
                break;

            case HIGHLIGHT_RED:
                selectedHighlightColor = HIGHLIGHT_RED;
                scrapColorTabRed.setImageResource(R.drawable.viewer_scrap_color_2_on);
                break;

            case HIGHLIGHT_GREEN:
                selectedHighlightColor = HIGHLIGHT_GREEN;
                scrapColorTabGreen.setImageResource(R.drawable.viewer_scrap_color_3_on);
                break;

            case HIGHLIGHT_BLUE:
                selectedHighlightColor = HIGHLIGHT_BLUE;
                scrapColorTabBlue.setImageResource(R.drawable.viewer_scrap_color_4_on);
                break;

            case HIGHLIGHT_UNDERLINE:
                selectedHighlightColor = HIGHLIGHT_UNDERLINE;
                scrapColorTabUnderLine.setImageResource(R.drawable.viewer_scrap_color_5_on);
                break;
        }

        initListLayout();
    }

    /**
     * This caches a row's views in the row's tag so recycled rows skip findViewById.
     */
    static class ScrapViewHolder {
        CheckBox checkBox;
        LinearLayout memo;
        ImageView popup;
        ImageView iv;
        TextView memoText;
        TextView progress;
        TextView date;
        TextView str;
        ImageView thumbnail;

        /**
         * This is the position the row was last bound to. ThumbnailTask compares it when it
         * finishes, so a bitmap is not placed on a row that has since been reused for another
         * entry.
         */
        int holderPosition;

        private ScrapViewHolder() {}
    }

    /**
     * This renders rows from the activity's list field. getCount and getView both read that field
     * rather than the superclass storage, and since it is the same object passed to the
     * constructor, both stay in step.
     */
    class ScrapAdapter extends ArrayAdapter<ReadInfoDTO> {
        private final int resource;

        private final LayoutInflater inflater;

        public ScrapAdapter(Context context, int resource, ArrayList<ReadInfoDTO> objects) {
            super(context, resource, objects);

            this.resource = resource;

            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        /**
         * The row is bound from list at position, using the current state, the reader type and
         * totalPage. Listeners are re-set on every bind so that recycled rows act on their current
         * DTO.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ScrapViewHolder scrapViewHolder;

            View v;

            if(convertView == null) {
                v = inflater.inflate(resource, parent, false);

                scrapViewHolder = new ScrapViewHolder();
                scrapViewHolder.checkBox = (CheckBox) v.findViewById(R.id.checkBox);
                scrapViewHolder.memo = (LinearLayout) v.findViewById(R.id.memo);
                scrapViewHolder.popup = (ImageView) v.findViewById(R.id.popup);
                scrapViewHolder.iv = (ImageView) v.findViewById(R.id.highlighterPen);
                scrapViewHolder.memoText = (TextView) v.findViewById(R.id.memoText);
                scrapViewHolder.progress = (TextView) v.findViewById(R.id.page);
                scrapViewHolder.date = (TextView) v.findViewById(R.id.date);
                scrapViewHolder.str = (TextView) v.findViewById(R.id.str);
                scrapViewHolder.thumbnail = (ImageView) v.findViewById(R.id.thumbnail);

                v.setTag(scrapViewHolder);
            } else {
                v = convertView;
                scrapViewHolder = (ScrapViewHolder) v.getTag();
            }

            scrapViewHolder.holderPosition = position;

            final ReadInfoDTO dto = list.get(position);

            if(scrapViewHolder.checkBox != null) {
                if (state == EDIT) {
                    scrapViewHolder.checkBox.setChecked(dto.isChecked());
                    scrapViewHolder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    scrapViewHolder.checkBox.setVisibility(View.GONE);
                }

                // The DTO travels in the checkbox tag, so changeChecked can update the right entry
                // without knowing the position.
                scrapViewHolder.checkBox.setTag(dto);
                scrapViewHolder.checkBox.setOnClickListener(
                        new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                changeChecked(v);
                            }
                        }
                );
            }

            // Request code 1 from here and from the popup routes the result to onActivityResult,
            // which reloads the entries. The memo area is made non-clickable in edit mode just
            // below.
            scrapViewHolder.memo.setOnClickListener(
                    new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ScrapActivity.this, MemoActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("book", book);
                            intent.putExtra("readInfoDTO", dto);
                            startActivityForResult(intent, 1);
                        }
                    }
            );

            if(state == EDIT) {
                scrapViewHolder.popup.setVisibility(View.GONE);
                scrapViewHolder.memo.setClickable(false);
            } else {
                scrapViewHolder.popup.setVisibility(View.VISIBLE);
                scrapViewHolder.memo.setClickable(true);
            }

            // The popup always offers delete as item 1. HIGHLIGHTER_PEN and MEMO entries also get
            // recolour as item 2, and memo add or modify as item 3. Bookmarks get delete only.
            scrapViewHolder.popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(ScrapActivity.this, scrapViewHolder.popup);
                    popup.getMenu().add(Menu.NONE, 1, 1, getString(R.string.scrap_row_delete));
                    switch (dto.getInfo_type()) {
                        case HIGHLIGHTER_PEN:
                            popup.getMenu().add(Menu.NONE, 2, 2, getString(R.string.change_highlight_color));
                            popup.getMenu().add(Menu.NONE, 3, 3, getString(R.string.add_memo));
                            break;

                        case MEMO:
                            popup.getMenu().add(Menu.NONE, 2, 2, getString(R.string.change_highlight_color));
                            popup.getMenu().add(Menu.NONE, 3, 3, getString(R.string.modify_memo));
                            break;
                    }
                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            Intent intent;
                            switch (menuItem.getItemId()) {
                                case 1:
                                    SafeAlertDialog dialog = new SafeAlertDialog(ScrapActivity.this);
                                    dialog.setTitle(getString(R.string.scrap_delete_popup_title))
                                            .setMessage(getString(R.string.scrap_delete_popup_message))
                                            .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog1, which) -> {
                                                // Deletion reuses onClickedDeleteBtn, which removes
                                                // every checked entry in list, so other checks are cleared first.
                                                for (ReadInfoDTO item : list) {
                                                    item.setChecked(false);
                                                }
                                                dto.setChecked(true);
                                                onClickedDeleteBtn();
                                            })
                                            .setNegativeButton(getString(R.string.cancel), (dialog1, which) -> {
                                            })
                                            .show();
                                    break;

                                case 2:
                                    intent = new Intent(ScrapActivity.this, ScrapColorDialogActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("book", book);
                                    intent.putExtra("readInfoDTO", dto);
                                    startActivityForResult(intent, 1);
                                    break;

                                case 3:
                                    intent = new Intent(ScrapActivity.this, MemoActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("book", book);
                                    intent.putExtra("readInfoDTO", dto);
                                    startActivityForResult(intent, 1);
                                    break;
                            }
                            // Returning false tells PopupMenu the click was not consumed.
                            return false;
                        }
                    });
                }
            });

            // The memo area is reset on every bind, because recycled rows may have shown a memo,
            // and only MEMO entries turn it back on.
            scrapViewHolder.memo.setVisibility(View.GONE);
            int color = dto.getColor();
            if(color == ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW) {
                scrapViewHolder.iv.setImageResource(R.drawable.viewer_scrap_color_1);
            } else if(color == ViewerEnvironment.HIGHLIGHT_COLOR_RED) {
                scrapViewHolder.iv.setImageResource(R.drawable.viewer_scrap_color_2);
            } else if(color == ViewerEnvironment.HIGHLIGHT_COLOR_GREEN) {
                scrapViewHolder.iv.setImageResource(R.drawable.viewer_scrap_color_3);
            } else if(color == ViewerEnvironment.HIGHLIGHT_COLOR_BLUE) {
                scrapViewHolder.iv.setImageResource(R.drawable.viewer_scrap_color_4);
            } else if(color == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE) {
                scrapViewHolder.iv.setImageResource(R.drawable.viewer_scrap_color_5);
            }

            // For bookmarks the colour icon set above is replaced with the bookmark icon.
            switch (dto.getInfo_type()) {
                case BOOKMARK:
                    scrapViewHolder.iv.setImageResource(R.drawable.scrap_bookmark);
                    break;

                case MEMO:
                    scrapViewHolder.memo.setVisibility(View.VISIBLE);
                    scrapViewHolder.memoText.setText(dto.getMemo());
                    break;
            }

            String page = "";
            if(epubDocument != null) {
                // An EPUB row shows a page only once both its page_num and totalPage are known.
                // Otherwise it shows the blinking calculating text. Math.min keeps the page from
                // exceeding the total, for example 43 of 200 shows as 43/200 followed by the
                // percentage.
                if(dto.getPage_num() != 0 && totalPage != 0) {
                    String percent = String.valueOf((int) BookPlayer.amendBookPercentage(dto.getPage_num(), totalPage));
                    page = Math.min(dto.getPage_num(), totalPage) + "/" + totalPage + " (" + percent + "%)";
                    scrapViewHolder.progress.setAnimation(null);
                } else {
                    page = getString(R.string.calculating_scrap_page);
                    scrapViewHolder.progress.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink));
                }
            } else if(pdfPlayer != null) {
                // PDF mark_position is a zero-based page index, so index 9 in a 120-page file
                // shows as 10/120.
                String percent = String.valueOf((int) BookPlayer.amendBookPercentage((int) dto.getMark_position() + 1, pdfPlayer.getPageCount()));
                page = (dto.getMark_position() + 1) + "/" + pdfPlayer.getPageCount() + " (" + percent + "%)";
            } else {
                // With neither reader, the stored progress string is parsed and truncated, so
                // "37.8" shows as 37%.
                page = ((int) Float.parseFloat(dto.getMark_progress())) + "%";
            }
            scrapViewHolder.progress.setText(page);

            scrapViewHolder.date.setText(dto.getMark_time());
            if(epubDocument != null) {
                scrapViewHolder.thumbnail.setVisibility(View.GONE);
                scrapViewHolder.str.setText(dto.getMark_string());
            } else if(pdfPlayer != null) {
                scrapViewHolder.str.setVisibility(View.GONE);

                // Starting the task is deferred to a later main-thread message, and the thumbnail
                // height it reads is taken from the view at that time. THREAD_POOL_EXECUTOR lets
                // several rows render in parallel.
                scrapViewHolder.thumbnail.post(new Runnable() {
                    @Override
                    public void run() {
                        new ThumbnailTask(position, (int) dto.getMark_position(), scrapViewHolder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            } else {
                scrapViewHolder.thumbnail.setVisibility(View.GONE);
                scrapViewHolder.str.setText("");
            }

            // Text that already ends in a newline gets no extra bottom space. Otherwise 8dp is
            // added, converted to pixels with rounding, for example 16px at density 2.0.
            if(scrapViewHolder.str.getVisibility() == View.VISIBLE) {
                if (scrapViewHolder.str.getText().toString().endsWith("\n")) {
                    scrapViewHolder.str.setPadding(0, 0, 0, 0);
                } else {
                    scrapViewHolder.str.setPadding(0, 0, 0, (int) (8 * getResources().getDisplayMetrics().density + 0.5f));
                }
            }

            return v;
        }
    }

    /**
     * Request code 1 covers the memo and colour screens. Entries are reloaded from the database
     * and re-sorted, and the list is rebuilt. A result code of 3 additionally tells the EPUB
     * document to refresh its highlight list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1) {
            ArrayList<ReadInfoDTO> existList = scrapList;
            scrapList = BookPlayer.getInstance().getMyLibraryManager().selectScrapList(book_num, split_num, file_type);
            sortScrap(pref.getScrapSort());

            // Computed page numbers exist only on the old in-memory objects, so they are copied by
            // id onto the reloaded entries. This lets rows keep their pages instead of waiting for
            // another calculation.
            for(ReadInfoDTO newScrap : scrapList) {
                for(ReadInfoDTO existScrap : existList) {
                    if(newScrap.getId() == existScrap.getId()) {
                        newScrap.setPage_num(existScrap.getPage_num());
                        break;
                    }
                }
            }

            initListLayout();

            if(resultCode == 3) {
                epubDocument.updateHighlighterPenList();
            }
        }
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The margin areas and the back button all close the screen. The edit button toggles
            // between NORMAL and EDIT mode.
            switch (v.getId()) {
                case androidx.legacy.v4.R.id.top:
                case androidx.legacy.v4.R.id.bottom:
                case androidx.legacy.v4.R.id.left:
                case androidx.legacy.v4.R.id.right:
                case R.id.backBtn:
                    finish();
                    break;

                case R.id.editBtn:
                    if(state == NORMAL) {
                        changeEditMode();
                    } else {
                        changeNormalMode();
                    }
                    break;

                case R.id.selectAllBtn:
                    onClickedSelectAllBtn(!isSelectAll);
                    break;

                case R.id.deleteBtn:
                    onClickedDeleteBtn();
                    break;
            }
        }
    };

    /**
     * This checks or unchecks every entry in the filtered list only. isSelectAll records the last
     * bulk action, not the result of individual toggles, so the next press flips to the opposite
     * of that action.
     */
    public void onClickedSelectAllBtn(boolean allChecked) {
        for(ReadInfoDTO dto : list) {
            dto.setChecked(allChecked);
        }

        isSelectAll = allChecked;

        adapter.notifyDataSetChanged();
    }

    /**
     * The DTO's checked flag is synced from the checkbox's new state after the user taps it.
     */
    private void changeChecked(View v) {
        CheckBox checkBox = (CheckBox) v;
        ReadInfoDTO dto = (ReadInfoDTO) checkBox.getTag();
        dto.setChecked(checkBox.isChecked());
    }

    /**
     * This deletes every checked entry in the filtered list. Checked entries hidden by the current
     * filter are not touched. Local-only entries are removed from the database. Uploaded entries
     * are flagged as deleted and the change is uploaded. Each removed entry is also dropped from
     * the EPUB document, both lists and the screen.
     */
    public void onClickedDeleteBtn() {
        if(list != null && !list.isEmpty()) {
            MyLibraryManager mgr = BookPlayer.getInstance().getMyLibraryManager();

            ArrayList<ReadInfoDTO> removeList = new ArrayList<ReadInfoDTO>();
            boolean changeBookmark = false;
            for (ReadInfoDTO dto : list) {
                if (dto.isChecked()) {
                    if (!dto.isUploaded()) {
                        mgr.deleteReadInfo(dto);
                    } else {
                        dto.setDeleted(true);
                        mgr.updateReadInfoDeleted(dto);
                        BookPlayer.uploadReadInfo(book, dto.getId());
                    }

                    removeList.add(dto);

                    // EPUB entries carry a content and range, so the document drops the matching
                    // scrap from its rendering.
                    if(dto.getContent() != null && epubDocument != null) {
                        epubDocument.removeScrap(dto.getContent(), dto.getMark_position(), dto.getMark_position_end());
                    }

                    if(dto.getInfo_type() == BOOKMARK) {
                        changeBookmark = true;
                    }
                }
            }

            // The open reader is told to refresh its bookmarks once, after the loop, when any
            // removed entry was a bookmark.
            if(changeBookmark) {
                if(epubDocument != null) {
                    epubDocument.changeBookmark();
                } else if(pdfPlayer != null) {
                    pdfPlayer.changeBookmark();
                }
            }

            // Removals happen after the loop above, because removing from list while iterating it
            // would break the for-each. Entries are matched by id in both lists.
            for (ReadInfoDTO dto1 : removeList) {
                for (int i = 0; i < list.size(); i++) {
                    ReadInfoDTO dto2 = list.get(i);
                    if (dto1.getId() == dto2.getId()) {
                        list.remove(i);
                        break;
                    }
                }

                for (int i = 0; i < scrapList.size(); i++) {
                    ReadInfoDTO dto2 = scrapList.get(i);
                    if (dto1.getId() == dto2.getId()) {
                        scrapList.remove(i);
                        break;
                    }
                }
            }
        }

        // The list is refreshed even when list was empty. initListLayout then switches to the
        // empty view if nothing is left.
        adapter.notifyDataSetChanged();
        initListLayout();
    }


    /**
     * This renders one PDF page thumbnail off the UI thread for a bound row. position records the
     * row binding the task was started for.
     */
    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

        private final int position;

        private final int markPosition;

        private final ScrapViewHolder scrapViewHolder;

        public ThumbnailTask(int position, int markPosition, ScrapViewHolder scrapViewHolder) {
            this.position = position;

            this.markPosition = markPosition;

            this.scrapViewHolder = scrapViewHolder;
        }

        @Override
        protected void onPreExecute() {
            // INVISIBLE hides any stale image from a recycled row while keeping the thumbnail's
            // space in the layout.
            scrapViewHolder.thumbnail.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The page is rendered at the thumbnail view's current height.
            return pdfPlayer.getScrapThumbnailBitmap(markPosition, scrapViewHolder.thumbnail.getHeight());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // If the holder has been rebound to another position since the task started, the
            // bitmap is discarded.
            if(scrapViewHolder.holderPosition == position) {
                scrapViewHolder.thumbnail.setImageBitmap(bitmap);
                scrapViewHolder.thumbnail.setVisibility(View.VISIBLE);
            }
        }
    }
}
