/*
 * Tests importing through the UserFileInputActivity file browser, using the ShelfSupport helpers
 * for app launch, file writing and library lookups. The first test walks into a folder, imports
 * two EPUBs with similar names, checks each library record and then the shelf. The second shows
 * that a PDF is not recorded and that a long press returns the file's path as the browser's
 * result.
 */
package com.melveto.ui;

import static com.melveto.ui.ShelfSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.DownloadDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Importing a local book file with the file browser UserFileInputActivity. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * Reads the file list's adapter items in order as strings, including the parent entry.
     */
    private static String[] names(UserFileInputActivity browser) {
        ListView list = browser.findViewById(R.id.fileList);
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = (String) list.getAdapter().getItem(i);
        return names;
    }

    @Test
    public void anEpubInAFolderIsCopiedIntoTheLibraryAndShownOnTheShelf() throws Exception {
        // Launches the app first so the library and app environment exist before importing.
        launch();
        File epub = writeEpub("Books/Journey-to-the-West.epub", "Journey", "Wu Cheng'en", "Classics");
        UserFileInputActivity browser = Robolectric.buildActivity(UserFileInputActivity.class, new Intent()).setup().get();
        // The browser opens at the root of external storage.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), text(browser, com.radaee.viewlib.R.id.path));
        tapFileRow(browser, "Books");
        // The parent entry comes first, then the folder's single file.
        assertEquals(Arrays.asList("..", "Journey-to-the-West.epub"), Arrays.asList(names(browser)));
        tapFileRow(browser, "Journey-to-the-West.epub");
        // Tapping a file imports it and finishes the browser.
        assertTrue(browser.isFinishing());

        // The book number is the file name; the title starts with it cut to nine characters and keeps the book's own.
        DownloadDTO book = library().findBook("Journey-to-the-West");
        // Local imports are recorded with service type 12.
        assertEquals(12, book.getService_type());
        // The book number "Journey-to-the-West" cut to nine characters gives "Journey-t", joined
        // by a slash to the EPUB's own title.
        assertEquals("Journey-t/Journey", book.getTitle());
        assertEquals("Wu Cheng'en", book.getAuthor());
        // The record points at the file's path as written in the folder.
        assertEquals(epub.getAbsolutePath(), book.getFile_name());
        assertTrue(book.isDownloaded());
        // A cover image named after the book number is saved in the default book image folder.
        assertTrue(new File(BookPlayer.getInstance().getAppEnvironment().getDefaultBookImgPath(), "Journey-to-the-West.jpg").exists());

        // A second file whose name starts the same is a book of its own.
        File east = writeEpub("Books/Journey-to-the-East.epub", "Eastward", "A Writer", "Classics");
        browser = Robolectric.buildActivity(UserFileInputActivity.class, new Intent()).setup().get();
        tapFileRow(browser, "Books");
        tapFileRow(browser, "Journey-to-the-East.epub");
        assertEquals(east.getAbsolutePath(), library().findBook("Journey-to-the-East").getFile_name());
        assertEquals(epub.getAbsolutePath(), library().findBook("Journey-to-the-West").getFile_name());

        BookShelfActivity shelf = launch();
        assertEquals(2, titles(shelf).size());
        assertTrue(titles(shelf).containsAll(Arrays.asList("Journey-t/Journey", "Journey-t/Eastward")));
        row(shelf, 0).performClick();
        // Tapping a shelf row opens the book through LoadActivity.
        assertEquals(LoadActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyEpubFilesAreImportedAndALongPressReturnsThePath() throws Exception {
        launch();
        File pdf = new File(Environment.getExternalStorageDirectory(), "paper.pdf");
        // An empty file is enough, since only its extension matters.
        new FileOutputStream(pdf).close();
        UserFileInputActivity browser = importFile(pdf);
        assertTrue(browser.isFinishing());
        assertNull(library().findBook("paper"));
        // No record of any kind is added for the PDF.
        assertEquals(0, library().getAllBookCount());

        browser = Robolectric.buildActivity(UserFileInputActivity.class, new Intent()).setup().get();
        ListView list = browser.findViewById(R.id.fileList);
        int row = Arrays.asList(names(browser)).indexOf("paper.pdf");
        // Builds the row view so it can be handed to the long-click listener.
        View view = list.getAdapter().getView(row, null, list);
        assertEquals("paper.pdf", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
        list.getOnItemLongClickListener().onItemLongClick(list, view, row, row);
        // A long press finishes with result code 3 and puts the full path in the "file" extra.
        assertEquals(3, shadowOf(browser).getResultCode());
        assertEquals(pdf.getAbsolutePath(), shadowOf(browser).getResultIntent().getStringExtra("file"));
    }
}
