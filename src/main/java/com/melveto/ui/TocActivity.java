/*
 * Lists the table of contents of the book currently open in BookPlayer and jumps to the chosen
 * entry. PDF and EPUB entries are copied into one TocItem list, with the PDF player taking
 * precedence when both are present. TocAdapter draws each entry indented by its depth. Tapping an
 * entry either moves the PDF to the entry's page or loads the EPUB content it points to and opens
 * Epub30ViewerActivity, then closes this screen. With no open book the activity finishes at once.
 */
package com.melveto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubDocument;
import com.melveto.epubreader.EpubTocItem;
import com.melveto.pdfreader.PdfPlayer;
import com.melveto.pdfreader.PdfTocItem;
import com.melveto.sunny.TocItem;

import java.util.ArrayList;

public class TocActivity extends AppCompatActivity implements ListView.OnItemClickListener {
    private EpubDocument epubDocument;
    private PdfPlayer pdfPlayer;

    private ListView tocListView;
    private TocAdapter adapter;
    private ArrayList<TocItem> toc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toc);

        pdfPlayer = BookPlayer.getInstance().getPdfPlayer();
        epubDocument = BookPlayer.getInstance().getEpubDocument();
        // Neither reader is open, so there is nothing to list. Returning keeps the rest of
        // onCreate from running on null fields.
        if (pdfPlayer == null && epubDocument == null) {
            finish();
            return;
        }

        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        tocListView = (ListView) findViewById(R.id.tocList);

        View top = findViewById(androidx.legacy.v4.R.id.top);
        if (top != null) {
            top.setOnClickListener(v -> finish());
        }
        View bottom = findViewById(androidx.legacy.v4.R.id.bottom);
        if (bottom != null) {
            bottom.setOnClickListener(v -> finish());
        }
        View left = findViewById(androidx.legacy.v4.R.id.left);
        if (left != null) {
            left.setOnClickListener(v -> finish());
        }
        View right = findViewById(androidx.legacy.v4.R.id.right);
        if (right != null) {
            right.setOnClickListener(v -> finish());
        }

        // Checked before the EPUB document, so a PDF player wins if both exist. A null or empty
        // source leaves toc null.
        if (pdfPlayer != null) {
            ArrayList<PdfTocItem> tocs = pdfPlayer.getToc();
            if (tocs != null && !tocs.isEmpty()) {
                toc = new ArrayList<>();
                for (PdfTocItem item : tocs) {
                    toc.add(item);
                }
            }
        } else if (epubDocument != null) {
            ArrayList<EpubTocItem> tocs = epubDocument.getToc();
            if (tocs != null && !tocs.isEmpty()) {
                toc = new ArrayList<>();
                for (EpubTocItem item : tocs) {
                    toc.add(item);
                }
            }
        }

        // The click listener is only set when there are entries, so onItemClick never runs with a
        // null adapter.
        if (toc != null && !toc.isEmpty()) {
            adapter = new TocAdapter(this, R.layout.toc_item, toc);
            tocListView.setAdapter(adapter);
            tocListView.setOnItemClickListener(this);
        } else {
            tocListView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TocItem item = adapter.getItem(position);

        if (pdfPlayer != null) {
            pdfPlayer.movePage(item.getPage());
            finish();
        } else if (epubDocument != null) {
            // EpubDocument helpers split the entry's content string into a content path and an id.
            // loadId uses these to position the document before the viewer opens.
            String content = item.getContent();
            String path = EpubDocument.findContentName(content);
            String idref = EpubDocument.findLink(content);

            epubDocument.loadId(path, idref);
            startActivity(new Intent(this, Epub30ViewerActivity.class));
            finish();
        }
    }

    private class TocAdapter extends ArrayAdapter<TocItem> {
        private int resource;
        private LayoutInflater inflater;

        public TocAdapter(@NonNull Context context, int resource, ArrayList<TocItem> objects) {
            super(context, resource, objects);

            this.resource = resource;
            this.inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LinearLayout itemView = null;

            if (convertView == null) {
                // Inflated without a parent, so the layout attributes on the item layout's root
                // are not applied. Recycled rows are reused without inflating.
                itemView = (LinearLayout) inflater.inflate(resource, null);
            } else {
                itemView = (LinearLayout) convertView;
            }

            TextView label = (TextView) itemView.findViewById(androidx.media.R.id.text);
            // Reads from the activity's toc field, which is the same list handed to the adapter in
            // onCreate.
            TocItem item = toc.get(position);

            // Two spaces per depth level, e.g. depth 2 prefixes four spaces to the label; depth 0
            // or less adds none.
            int depth = item.getDepth();
            String tab = "";
            while (depth > 0) {
                tab += "  ";
                depth--;
            }

            label.setText(tab + item.getLabel());
            return itemView;
        }
    }

}
