/*
 * Shows a dialog that collects a bookshelf name and, once the name is non-empty and unused in the
 * library manager, hands it to the host's navigation drawer fragment to add a shelf (state 1) or
 * rename the shelf at a given position (state 2). State, position and the previous title arrive
 * through setArguments, which must run before the view is built because onCreateView reads them to
 * choose the heading and prefill the field. The host context must be a BookShelfActivity, whose
 * drawer fragment receives the result and has its state cleared when the dialog closes outside
 * rename mode.
 */
package com.melveto.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.widget.SafeAlertDialog;

public class NaviBookAddDialogFragment extends DialogFragment {

    /**
     * Set by casting the attach context, so attaching to anything other than a BookShelfActivity
     * throws ClassCastException.
     */
    private BookShelfActivity bookShelfActivity;
    private MyLibraryManager myLibraryManager;
    /**
     * 1 adds a shelf and 2 renames one; with any other value, including the default 0, the OK
     * button does nothing.
     */
    private int state = 0;
    private int position = 0;
    /**
     * Can become null, because getString returns null when the bundle has no "title" key, which is
     * why the prefill checks for null first.
     */
    private String oldTitle = "";

    public TextView titleText;
    public TextView subTitleText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bookShelfActivity = (BookShelfActivity) context;
    }

    @Override
    public void setArguments(Bundle args) {
        // Fields are copied here rather than read in onCreate; args must be non-null, and missing
        // int keys read as 0.
        super.setArguments(args);
        state = args.getInt("state");
        position = args.getInt("position");
        oldTitle = args.getString("title");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navi_add_dialog, container);
        myLibraryManager = BookPlayer.getInstance().getMyLibraryManager();

        Button okBtn = (Button) view.findViewById(R.id.ok_btn);
        Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
        titleText = (TextView) view.findViewById(R.id.book_add_title);
        subTitleText = (TextView) view.findViewById(R.id.book_add_subtitle);


        // 입력 텍스트
        final EditText bookshelfTitle = (EditText) view.findViewById(R.id.bookshelf_name);

        // Only rename mode changes the heading and prefills the field; add mode keeps the layout's
        // own texts and an empty field.
        if (state == 2) {
            titleText.setText("책장명 수정");
            if (oldTitle != null && !oldTitle.equals("")) {
                bookshelfTitle.setText(oldTitle);
            }
        }

        getDialog().setTitle("북큐브내서재");
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The transparent window background leaves only the inflated layout's own drawing visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setGravity(Gravity.CENTER);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In add mode a blank name or a taken name only shows an alert, so the dialog
                // stays open for correction; only a free name is added and the dialog dismissed.
                if (state == 1) {
                    if ("".equals(String.valueOf(bookshelfTitle.getText()))) {
                        new SafeAlertDialog(getActivity())
                            .setTitle("책장 추가")
                            .setMessage("책장명을 입력 해 주세요.")
                            .setPositiveButton("확인", (dialog, which) -> {})
                            .show();
                    } else {
                        String title = bookshelfTitle.getText().toString();

                        // A null result from getBookshelf is what counts as no shelf having this
                        // name yet.
                        if (myLibraryManager.getBookshelf(title) == null) {
                            bookShelfActivity.getNaviDrawFragment().addBookshelf(title);
                            dismiss();
                        } else {
                            new SafeAlertDialog(getActivity())
                                .setTitle("책장 추가")
                                .setMessage("동일한 책장명이 있습니다")
                                .setPositiveButton("확인", (dialog, which) -> {})
                                .show();
                        }
                    }
                } else if (state == 2) {
                    // Rename mode applies the same blank and duplicate checks, testing the text
                    // after toString.
                    String title = bookshelfTitle.getText().toString();

                    if ("".equals(title)) {
                        new SafeAlertDialog(getActivity())
                            .setTitle("책장 수정")
                            .setMessage("책장명을 입력 해 주세요.")
                            .setPositiveButton("확인", (dialog, which) -> {})
                            .show();
                    } else if (myLibraryManager.getBookshelf(title) == null) {
                        // The position passed in the arguments tells the drawer which row to
                        // rename.
                        bookShelfActivity.getNaviDrawFragment().editBookshelf(title, position);
                        dismiss();
                    } else {
                        new SafeAlertDialog(getActivity())
                            .setTitle("책장 수정")
                            .setMessage("동일한 책장명이 있습니다")
                            .setPositiveButton("확인", (dialog, which) -> {})
                            .show();
                    }
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The window size is reapplied from the dimension resources on every resume.
        int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_popup_width);

        int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialog_popup_height);

        //set it your existing width and height
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // After an add or a cancel the drawer's state is cleared, while after a rename it is left
        // as it was.
        if (state != 2) {
            bookShelfActivity.getNaviDrawFragment().clearState();
        }
    }
}
