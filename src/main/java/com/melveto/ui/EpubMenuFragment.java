/*
 * Builds the EPUB menu panel, whose five buttons each call one menu action on the host
 * EpubMenuActivity.
 */
package com.melveto.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melveto.digitallibrary.R;

public class EpubMenuFragment extends Fragment {
	
	private EpubMenuActivity epubMenu;
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		// The fragment must be attached to an EpubMenuActivity; any other host makes this cast
		// throw.
		epubMenu = (EpubMenuActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Button clicks use the activity captured in onAttach.
		View view = inflater.inflate( R.layout.navi_epub_menu, container, false);
		view.findViewById(R.id.tocBtn).setOnClickListener(v -> epubMenu.tocMenu());
		view.findViewById(R.id.scrapBtn).setOnClickListener(v -> epubMenu.scrapMenu());
		view.findViewById(R.id.reviewBtn).setOnClickListener(v -> epubMenu.reviewMenu());
		view.findViewById(R.id.viewerSettingBtn).setOnClickListener(v -> epubMenu.viewerMenu());
		view.findViewById(R.id.settingBtn).setOnClickListener(v -> epubMenu.settingMenu());
		
		return view;
	}

}
