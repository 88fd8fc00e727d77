/*
 * Shows one saved highlight or memo from a book and lets the reader write, delete or jump to it.
 * onCreate reads the "book" DownloadDTO and the "readInfoDTO" from the intent, shows the marked
 * text as the quotation and, for an existing memo (info_type 3), fills the editor and keeps the
 * bottom layout visible. Saving goes through MyLibraryManager, mirrors the change in the open
 * EpubDocument and hands the mark to BookPlayer.uploadReadInfo. Deleting removes or flags the mark
 * the same way. The caller learns the outcome from the result code: 3 after the save button, 4
 * after a confirmed delete.
 */
package com.melveto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.ViewerEnvironment;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubDocument;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;
import com.melveto.widget.SafeAlertDialog;

import java.util.Date;

public class MemoActivity extends AppCompatActivity {

    /**
     * Passed to uploadReadInfo alongside the mark's id on save and delete.
     */
    private DownloadDTO book;

    /**
     * The mark being edited; saveMemo and the delete dialog change it in place before storing it.
     */
    private ReadInfoDTO readInfoDTO;

    private EditText editText;
    private Button editBtn;


    private TextView quotation;
    private ScrollView memoMiddleLayout;
    private LinearLayout memoBottomLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo);

        book = (DownloadDTO)getIntent().getParcelableExtra("book");
        readInfoDTO = (ReadInfoDTO)getIntent().getParcelableExtra("readInfoDTO");

        View top = findViewById(R.id.top);
        // The four margin views, where the layout has them, close the screen like the back button,
        // so a tap outside the memo dismisses it.
        if(top!=null)
            findViewById(R.id.top).setOnClickListener(v -> finish());

        View bottom = findViewById(R.id.bottom);
        if(bottom!=null)
            findViewById(R.id.bottom).setOnClickListener(v -> finish());

        View left = findViewById(R.id.left);
        if(left!=null)
            findViewById(R.id.left).setOnClickListener(v -> finish());

        View right = findViewById(R.id.right);
        if(right!=null)
            findViewById(R.id.right).setOnClickListener(v -> finish());


        findViewById(R.id.backBtn).setOnClickListener(v -> finish());

        editBtn = (Button)findViewById(R.id.editBtn);
        editBtn.setOnClickListener(v -> onClickEditBtn());

        quotation = (TextView)findViewById(R.id.quotation);

        editText = (EditText)findViewById(R.id.editText);

        // LengthFilter stops input at 1000 characters; the watcher below only warns once that cap
        // is reached.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(1000);
        editText.setFilters(filterArray);

        memoMiddleLayout = (ScrollView)findViewById(R.id.memoMiddleLayout);
        // Posted so the scroll runs after layout, when the ScrollView knows its content height.
        memoMiddleLayout.post(new Runnable()
        {
            public void run()
            {
                memoMiddleLayout.fullScroll(View.FOCUS_DOWN);
            }
        });

        memoBottomLayout = (LinearLayout)findViewById(R.id.memoBottomLayout);

        findViewById(R.id.deleteBtn).setOnClickListener(v -> onClickDeleteBtn());

        findViewById(R.id.gotoPageBtn).setOnClickListener(v -> gotoPage());

        quotation.setText(readInfoDTO.getMark_string());

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Warns only while the field is focused, so the setText in onCreate, which runs
                // before requestFocus, gives no toast even for a full-length memo.
                if(editText.isFocused() && s.length() >= 1000){
                    BookPlayer.showToast(MemoActivity.this, getString(R.string.over_character_memo), Toast.LENGTH_SHORT);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // info_type 3: 메모
        if(readInfoDTO.getInfo_type() == 3){
            editText.setText(readInfoDTO.getMemo());
            editText.requestFocus();
        }else{
            // Any info_type other than 3 hides memoBottomLayout.
            memoBottomLayout.setVisibility(View.GONE);
        }
    }





    /**
     * Does nothing for null, empty or unchanged text, so the upload flag and mark time change only
     * on a real edit. The mark is flagged as not uploaded and stamped with the current time before
     * it is stored.
     */
    private void saveMemo(String memo){
        if(readInfoDTO!=null && memo!=null && !"".equals(memo)) {

            if( memo.equals(readInfoDTO.getMemo()) ) return;

            MyLibraryManager libraryManager = BookPlayer.getInstance().getMyLibraryManager();



            readInfoDTO.setUploaded(false);
            readInfoDTO.setMemo(memo);
            readInfoDTO.setMark_time(BookPlayer.dateString(new Date()));


            // Id 0 means the mark has never been stored: it is inserted and also added to the open
            // document as a memo scrap of type 3.
            if(readInfoDTO.getId() == 0){
                libraryManager.insertMemo(readInfoDTO);

                // add scrap
                EpubDocument epubDocument = BookPlayer.getInstance().getEpubDocument();
                if(epubDocument!=null){
                    // The fifth argument is 1 when the mark's colour equals the underline colour
                    // and 0 otherwise; the colour itself is passed as the last argument.
                    epubDocument.addScrap(readInfoDTO.getContent(),
                                        readInfoDTO.getMark_position(),
                                        readInfoDTO.getMark_position_end(),
                                        3 /** 메모 Scrap **/,
                                        (readInfoDTO.getColor() == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE) ? 1 /** 밑줄 **/ : 0,
                                        readInfoDTO.getColor());
                }

            }else{
                // info_type 2: 메모가 붙지 않은 스크랩
                if (readInfoDTO.getInfo_type() == 2) {
                    // A stored highlight without a memo (info_type 2) is migrated into a memo, and
                    // the document's copy is migrated to type 3 as well.
                    libraryManager.migrationMemo(readInfoDTO);

                    EpubDocument epubDocument = BookPlayer.getInstance().getEpubDocument();
                    if(epubDocument!=null){
                        // 기존 하이라이트 삭제
                        epubDocument.migrationMemo(readInfoDTO.getContent(), readInfoDTO.getMark_position(), readInfoDTO.getMark_position_end(), 3);

                    }
                }else {
                    // A mark that is already a memo is updated in place.
                    libraryManager.updateMemo(readInfoDTO);
                }
            }

            // Runs after each of the three store paths.
            BookPlayer.uploadReadInfo(book, readInfoDTO.getId());
        }
    }

    private void onClickEditBtn(){
        if(editText.getText().length() == 0){
            BookPlayer.showToast(this, "메모를 입력해 주세요.", Toast.LENGTH_SHORT);
        }else{
            saveMemo(editText.getText().toString());
            // Result 3 is set even when saveMemo skipped an unchanged memo.
            setResult(3);
            finish();
        }
    }


    private void onClickDeleteBtn(){
        new SafeAlertDialog(this)
                .setTitle(getString(R.string.memo))
                .setMessage(getString(R.string.do_you_want_delete_memo))
                .setPositiveButton(getString(R.string.confirm), (dialog, which) -> {

                    if(readInfoDTO!=null){
                        MyLibraryManager libraryManager = BookPlayer.getInstance().getMyLibraryManager();

                        // A mark never uploaded is removed locally only; an uploaded one is
                        // flagged deleted and that flag is uploaded, so the deletion can reach the
                        // server.
                        if (!readInfoDTO.isUploaded()) {
                            libraryManager.deleteReadInfo(readInfoDTO);
                        } else {
                            readInfoDTO.setDeleted(true);
                            libraryManager.updateReadInfoDeleted(readInfoDTO);

                            // 삭제 상태 업로드
                            BookPlayer.uploadReadInfo(book, readInfoDTO.getId());
                        }

                        // The document scrap is removed only when the mark has content to locate
                        // it by.
                        if(readInfoDTO.getContent()!=null){
                            // 밑줄 및 메모 삭제
                            EpubDocument epubDocument = BookPlayer.getInstance().getEpubDocument();
                            if(epubDocument!=null){
                                epubDocument.removeScrap(readInfoDTO.getContent(), readInfoDTO.getMark_position(), readInfoDTO.getMark_position_end());
                            }
                        }
                    }

                    // Result 4 is set even when readInfoDTO was null and nothing was removed.
                    setResult(4);
                    finish();
                })
                .setNegativeButton(getString(R.string.cancel),
                        // DialogInterface.OnClickListener
                        (dialog, which) -> { /*취소*/ })
                .show();
    }

    private void gotoPage(){
        EpubDocument epubDocument = BookPlayer.getInstance().getEpubDocument();
        if(epubDocument!=null){
            // Moves the open document to the mark's position, then opens the viewer; without an
            // open document the screen just closes.
            epubDocument.loadObject(readInfoDTO.getContent(), readInfoDTO.getMark_position());

            startActivity(new Intent(MemoActivity.this, Epub30ViewerActivity.class));
        }
        finish();
    }


}
