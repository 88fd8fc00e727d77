/*
 * Searches the open book, PDF or EPUB, for a typed query and lists each hit with its page, a quote
 * with the match colored and, when the book's page count is known, a percentage. Search runs away
 * from the UI thread. The engine calls back through the SearchResultCallback methods, which build
 * SearchResult items and post them onto the main thread through postHandler. Each callback returns
 * searchContinue, so stopSearchThread can halt the engine. On leaving, the query and list are
 * handed to the viewer through IntentDataHolder, and on launch they are read back from the
 * "search" extra so an earlier search reappears.
 */
package com.melveto.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.IntentDataHolder;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.SearchContext;
import com.melveto.epubreader.SearchResult;
import com.melveto.epubreader.SearchResultCallback;
import com.melveto.pdfreader.PdfPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, SearchResultCallback {

    private EpubDocument epubDocument;
    private PdfPlayer pdfPlayer;

    private Handler postHandler;
    private SearchContext searchCtx;
    /**
     * Returned from every result callback; true keeps the engine searching, and false, set by
     * stopSearchThread, asks it to stop.
     */
    private boolean searchContinue;

    private String query;
    private EditText queryEdt;

    private SearchAdapter adapter;
    private ArrayList<SearchResult> list;

    private ProgressBar loadingProgress;
    private TextView emptySearch;

    private ListView listView;
    private Thread searchThread;

    /**
     * Running sum of the page counts reported by receiveResult for the files scanned so far; it
     * turns a page within a file into a page of the whole book and is the divisor for percentages.
     */
    private int totalPageCount;

    /**
     * Set once a search finishes; while false, submitting the same query again restarts the search
     * instead of being ignored.
     */
    private boolean isSearchOk;

    private SearchProcess searchProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        // Created on the main thread, so Runnables posted from search callbacks run on the UI
        // thread, where the list and views may be touched.
        postHandler = new Handler();

        pdfPlayer = BookPlayer.getInstance().getPdfPlayer();
        epubDocument = BookPlayer.getInstance().getEpubDocument();

        // The screen needs one open document; with neither, it closes before any view is set up.
        if (pdfPlayer == null && epubDocument == null) {
            finish();
            return;
        }

        list = new ArrayList<SearchResult>();

        if ( this.getIntent() != null ) {

            // An earlier query and result list are restored first; a plain "query" extra that
            // differs then replaces the query and drops the restored results, since they belong to
            // another search.
            loadPreviousSearch(getIntent().getBundleExtra("search"));

            String savedQuery = getIntent().getStringExtra("query");
            if(savedQuery != null) {
                if(!savedQuery.equals(query)) {
                    query = savedQuery;
                    list.clear();
                }
            }
        }

        // Edge views around the panel, where the layout has them, close the screen on tap without
        // the viewer handoff that onBackPressed does.
        View top = findViewById(androidx.legacy.v4.R.id.top);
        if(top != null) {
            top.setOnClickListener(view1 -> finish());
        }

        View bottom = findViewById(androidx.legacy.v4.R.id.bottom);
        if(bottom != null) {
            bottom.setOnClickListener(view1 -> finish());
        }

        View left = findViewById(androidx.legacy.v4.R.id.left);
        if(left != null) {
            left.setOnClickListener(view1 -> finish());
        }

        View right = findViewById(androidx.legacy.v4.R.id.right);
        if(right != null) {
            right.setOnClickListener(view1 -> finish());
        }

        findViewById(R.id.backBtn).setOnClickListener(view -> {
            onBackPressed();
        });

        queryEdt = (EditText) findViewById(R.id.queryEdt);
        queryEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchedQuery = queryEdt.getText().toString().trim();
                    if (searchedQuery.length() > 0) {
                        // The search reruns when the query is new or the last run did not finish;
                        // an identical finished query keeps its list. Returning true consumes
                        // every editor action.
                        if (query == null || !query.equals(searchedQuery) || !isSearchOk) {
                            query = searchedQuery;
                            startSearchThread();
                        }
                    } else {
                        Toast.makeText(SearchActivity.this, getString(R.string.search_query_limit), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        findViewById(R.id.koreanDicBtn).setOnClickListener(view -> {
            if (queryEdt != null) {
                String word = queryEdt.getText().toString();
                // Only words of two or more characters are looked up; the word is URL-encoded as
                // UTF-8, a charset every Java platform must support, and its dictionary page opens
                // in a browser.
                if (word.length() > 1) {
                    try {
                        String encodeURI = URLEncoder.encode(word, "utf-8");
                        openBrowserIntent("http://m.krdic.naver.com/search/all/0/" + encodeURI + "/?format=HTML&isMobile=true");
                    } catch (UnsupportedEncodingException e1) {
                    }
                }
            }
        });

        findViewById(R.id.englishDicBtn).setOnClickListener(view -> {
            if (queryEdt != null) {
                String word = queryEdt.getText().toString();
                if (word.length() > 1) {
                    try {
                        String encodeURI = URLEncoder.encode(word, "utf-8");
                        openBrowserIntent("http://m.endic.naver.com/search.nhn?searchOption=all&query=" + encodeURI);
                    } catch (UnsupportedEncodingException e1) {
                    }
                }
            }
        });

        // Same lookup, opening the encyclopedia article for the word.
        findViewById(R.id.encyclopediaBtn).setOnClickListener(view -> {
            if (queryEdt != null) {
                String word = queryEdt.getText().toString();
                if (word.length() > 1) {
                    try {
                        String encodeURI = URLEncoder.encode(word, "utf-8");
                        openBrowserIntent("http://ko.m.wikipedia.org/wiki/" + encodeURI);
                    } catch (UnsupportedEncodingException e1) {
                    }
                }
            }
        });

        findViewById(R.id.queryBtn).setOnClickListener(view -> {
            onClickedQueryBtn();
        });

        listView = findViewById(R.id.searchList);
        loadingProgress = findViewById(R.id.loadingProgress);
        emptySearch = findViewById(R.id.emptySearch);

        initAdapter();

        // The restored query is shown in the box; the restored list is already in the adapter, so
        // no search is started.
        if (query != null){
            queryEdt.setText(query);
        }
    }

    /**
     * Back does not simply close: it stops any search and starts the viewer for the open document
     * type with the query and results attached, so the viewer can reopen this list later.
     */
    @Override
    public void onBackPressed() {

        Intent intent = null;
        stopSearchThread();
        if ( pdfPlayer != null ) {
            intent = new Intent(this, PdfViewerActivityGL.class);
        } else {
            intent = new Intent(this, Epub30ViewerActivity.class);
        }
        saveSearchData(intent);
        startActivity(intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change stops the running search; results already posted stay in the
        // list.
        stopSearchThread();
    }

    /**
     * The first call builds the adapter over the shared list; later calls only show the list and
     * refresh it.
     */
    private void initAdapter() {
        if (adapter == null){
            adapter = new SearchAdapter(this, R.layout.search_item, list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }else{
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The bundle carries an id rather than the list itself, and IntentDataHolder maps the id back
     * to the ArrayList; if nothing is held for the id, the current list is left as it is.
     */
    private void loadPreviousSearch(Bundle search) {
        if (search != null){
            query = search.getString("query");

            @SuppressWarnings("unchecked")
            ArrayList<SearchResult> restoredList = (ArrayList<SearchResult>) IntentDataHolder.getDataHolder(search.getString("searchListId"));
            if (restoredList != null){
                list.clear();
                list.addAll(restoredList);
            }
        }
    }

    /**
     * Counterpart of loadPreviousSearch: the list is parked in IntentDataHolder and only its id
     * goes into the intent under the same keys.
     */
    private void saveSearchData(Intent intent) {
        Bundle search = new Bundle();
        search.putString("query", query);
        search.putString("searchListId",IntentDataHolder.setDataHolder(this.list));
        intent.putExtra("search", search);
    }

    /**
     * Order matters: the old search is stopped before searchContinue is set back to true, or the
     * stop would clear the flag for the new run; the list and page sum are reset so results of two
     * runs never mix.
     */
    private synchronized void startSearchThread() {
        isSearchOk = false;
        hideSoftKeyboard();
        stopSearchThread();
        showSearchStarted();
        searchContinue = true;
        totalPageCount = 0;
        list.clear();

        // PDF search runs on a new thread; EPUB search is started from here with the shared
        // SearchContext, and both report through the same callbacks.
        if ( pdfPlayer != null ) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    pdfPlayer.search(query, SearchActivity.this);
                }
            });
            t.start();
        } else {

            // The context is built once and reused: 6 characters before and 100 after each match
            // make up the quote, search data is not saved, and matches get a translucent red with
            // alpha 0x47.
            if (searchCtx == null) {
                searchCtx = new SearchContext();
                searchCtx.setQutationBeforeCharCount(6);
                searchCtx.setQutationAfterCharCount(100);
                searchCtx.setSaveSearchData(false);
                searchCtx.setSearchColor(Color.argb(0x47,0xee, 0x1c, 0x24));
            }
            // Search data left in the document by an earlier run is cleared before the new search.
            epubDocument.clearSearchDatas();
            epubDocument.search(query, searchCtx, SearchActivity.this);
        }
    }


    /**
     * Hides the progress bar, clears searchContinue and asks the engine of the open document to
     * stop; callbacks that still arrive see false and return it.
     */
    private synchronized void stopSearchThread() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }

        if (searchProcess != null) {
            searchProcess.stopSearch();
            searchProcess = null;
        } else {
            searchContinue = false;

            if ( pdfPlayer != null ) {
                pdfPlayer.stopSearch();
            } else if ( epubDocument != null ) {
                epubDocument.stopSearch();
            }
        }
        searchThread = null;
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void openBrowserIntent(String address){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        startActivity(intent);
    }

    public void onClickedQueryBtn() {
        if (queryEdt != null) {
            String q = queryEdt.getText().toString().trim();

            if (q.length() > 0) {
                // Same rerun rule as the keyboard search action: new query or unfinished last run.
                if (query == null || !query.equals(q) || !isSearchOk) {
                    query = q;
                    startSearchThread();
                }
            } else {
                Toast.makeText(this, getString(R.string.search_query_limit), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // For a PDF the player moves straight to the hit, with the page made zero-based again and
        // the query and list handed over; for an EPUB the document loads the hit by file and
        // object position and the viewer starts with the search data. The screen closes either
        // way.
        SearchResult selectedItem = adapter.getItem(arg2);
        stopSearchThread();
        if ( pdfPlayer != null ) {

            Bundle searchInfo = new Bundle();
            searchInfo.putString("query",query);
            searchInfo.putString("searchListId",IntentDataHolder.setDataHolder(list));

            pdfPlayer.moveSearchResult(selectedItem.getPageNum()-1, selectedItem.getRectList(),searchInfo);

        } else {
            epubDocument.loadSearch(selectedItem.getFileName(), selectedItem.getObjectCount(), query);
            Intent intent = new Intent(this, Epub30ViewerActivity.class);
            saveSearchData(intent);
            startActivity(intent);
        }
        finish();
    }

    /**
     *
     * @param re , adding to ArrayList
     */
    private void addList(final SearchResult re){
        // Callbacks arrive from the search engine; the add and the refresh are both posted to the
        // UI thread, so the adapter never sees the list change elsewhere.
        if (postHandler != null) {
            postHandler.post(new Runnable() {
                public void run() {
                    if (list != null) {
                        list.add(re);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     *
     * @param totalPageCount , calculating all percentage
     */
    private void calcPercentage(final int totalPageCount){
        if (postHandler != null) {
            postHandler.post(new Runnable() {
                public void run() {
                    if (list != null) {
                        for (SearchResult result : list) {
                            // Share of the book at the hit's page, rounded: page 30 of 120 gives
                            // 25%. Called only when totalPageCount is not zero, so there is no
                            // division by zero.
                            int percent = Math.round(((float) result.getPageNum() / (float) totalPageCount) * 100);
                            result.setPercentage(percent + "%");
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * search started
     */
    private void showSearchStarted(){
        loadingProgress.setVisibility(View.VISIBLE);
        emptySearch.setVisibility(View.GONE);
    }

    /**
     * search finished
     */
    private void showSearchFinished(){
        if (postHandler != null) {
            postHandler.post(new Runnable() {
                public void run() {
                    // Marks the search complete, so the same query is skipped if submitted again;
                    // the empty label appears only when no hit is in the list.
                    isSearchOk = true;
                    loadingProgress.setVisibility(View.GONE);
                    Toast.makeText(SearchActivity.this, getString(R.string.end_search), Toast.LENGTH_SHORT)
                            .show();
                    if (list == null || list.isEmpty()) {
                        emptySearch.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * hide progress bar
     */
    private void hideProgress(){
        if (postHandler != null) {
            postHandler.post(new Runnable() {
                public void run() {
                    if (loadingProgress != null) {
                        loadingProgress.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    ////////////////////////// SearchResultCallback Start///////////////////////////////////
    @Override
    public boolean receiveResult(String fileName, int pageCount, int pageNum, long objectCount, String qutation) {
        // A call with pageNum -1 only reports a file's page count, which is added to the running
        // sum; a call with a page number is a hit inside the file whose count was added last.
        if (pageCount > 0 && pageNum == -1) {
            totalPageCount += pageCount;
        }

        if (pageNum > -1) {
            SearchResult re = new SearchResult();
            re.setFileName(fileName);
            // Turns the in-file page into a book page: with 40 pages before, a 10-page file makes
            // the sum 50, and a hit on its page 3 becomes 50 - 10 + 3 = 43.
            re.setPageNum(totalPageCount - pageCount + pageNum);
            re.setObjectCount(objectCount);
            re.setQutation(qutation);

            addList(re);
        }

        return searchContinue;
    }

    @Override
    public boolean onSearchResult(int page, String quotation, ArrayList<float[]> rectList, int order) {
        SearchResult result = new SearchResult();
        // PDF pages arrive zero-based and are stored one-based for display; onItemClick subtracts
        // 1 again.
        result.setPageNum(page + 1);
        result.setQutation(quotation);
        result.setRectList(rectList);
        result.setOrder(order);
        addList(result);
        return searchContinue;
    }

    @Override
    public boolean onSearchResult(String fileName, long objectCount, String qutation) {

        // The book page is the pages of earlier files plus the page of the hit inside this file.
        int startPageIndex = epubDocument.sumPageCountBefore(fileName);

        if (epubDocument.isScrollView()){
            int point = epubDocument.getPoint(fileName, objectCount);
            int top = epubDocument.getViewRect().height();
            // In scroll view the extra pages are the hit's offset divided by the view height,
            // rounded up: point 2500 with height 1000 gives 2 + 1 = 3.
            startPageIndex = startPageIndex + (point / top) + ((point%top)>0?1:0);
        }else {
            startPageIndex = startPageIndex + epubDocument.getPage(fileName, objectCount);
        }

        SearchResult re = new SearchResult();
        re.setFileName(fileName);
        // Stored one-based like PDF hits.
        re.setPageNum(startPageIndex + 1);
        re.setObjectCount(objectCount);
        re.setQutation(qutation);

        addList(re);

        return searchContinue;
    }

    @Override
    public void onFinishedSearch() {
        // searchContinue still true means the search ran to its end rather than being stopped;
        // only then are percentages filled in and the end toast shown.
        if (searchContinue){
            if (totalPageCount != 0) {
                calcPercentage(totalPageCount);
            }
            showSearchFinished();
        }else{
            hideProgress();
        }
    }

    ////////////////////////// SearchResultCallback End//////////////////////////////////////

    /**
     * 검색 결과를 표현하는 Adapter
     */
    private class SearchAdapter extends ArrayAdapter<SearchResult> {
        private int _R_layout_id;
        private LayoutInflater inflater;

        public SearchAdapter(Context context, int resource, ArrayList<SearchResult> objects) {
            super(context, resource, objects);
            _R_layout_id = resource;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Counts the activity's list, the same list the adapter was built on.
            return list.size();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            LinearLayout listItemView;

            // Recycled rows are reused; a new row inflates the item layout into a LinearLayout
            // wrapper.
            if (convertView == null) {
                listItemView = new LinearLayout(getContext());
                inflater.inflate(_R_layout_id,listItemView, true);
            } else {
                listItemView = (LinearLayout) convertView;
            }

            SearchResult result = list.get(position);

            TextView percentageView = listItemView.findViewById(R.id.percentage);
            if (result.getPercentage() != null) {
                String percentage = result.getPercentage();
                percentageView.setText(percentage + "");
            }else{
                percentageView.setText("");
            }

            TextView pageView = listItemView.findViewById(R.id.page);

            // In two-page view the document converts the stored single-page number for display.
            if (epubDocument != null && epubDocument.isTwoPageView()){
                int twopPageIndex = epubDocument.calcPageNumToTwoPageView(result.getPageNum());
                pageView.setText(twopPageIndex + "");
            }else{
                pageView.setText(result.getPageNum() + "");
            }

            TextView qutationView = listItemView.findViewById(R.id.qutation);
            Spannable qutationSpannable;
            if (result.getQutation() != null) {
                qutationSpannable = new SpannableString(result.getQutation());

                // A PDF quote may hold the query several times, so matches are walked
                // case-insensitively, with the query taken literally, to the one whose count
                // equals the hit's order; order 2 colors the second occurrence.
                if (pdfPlayer != null){
                    Pattern pattern = Pattern.compile(Pattern.quote(query.toLowerCase()));
                    Matcher matcher = pattern.matcher(result.getQutation().toLowerCase());
                    int findCount =0;
                    boolean found = false;
                    while(matcher.find()){
                        findCount++;
                        if (findCount == result.getOrder()){
                            found = true;
                            break;
                        }
                    }

                    // highlight only the occurrence matching this result's order
                    if (found) {
                        qutationSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SearchActivity.this, R.color.search_result)),
                                matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                }else{
                    // For an EPUB the first case-insensitive occurrence is colored, over the
                    // query's length.
                    int start = result.getQutation().toLowerCase().indexOf(query.toLowerCase());
                    if (start >= 0) {
                        qutationSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SearchActivity.this, R.color.search_result)),
                                start, start + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

            } else {
                qutationSpannable = new SpannableString("");
            }
            qutationView.setText(qutationSpannable);

            return listItemView;
        }

    }

    private class SearchProcess implements Runnable {

        @Override
        public void run() {

            searchContinue = true;
            totalPageCount = 0;
            list.clear();

            if (searchContinue && totalPageCount != 0) {
                calcPercentage(totalPageCount);
            }

            if (searchContinue)
                showSearchFinished();
            else
                hideProgress();
        }

        private void stopSearch() {
            searchContinue = false;
        }
    }

}
