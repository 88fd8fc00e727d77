package com.melveto.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Serves the rows of the home screen widget's book list. WidgetProvider passes the widget id and
 * theme in the intent, and WidgetFactory reads them from it.
 */
public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetFactory(getApplicationContext(), intent);
	}
}
