package com.melveto.shadows;

import android.content.Intent;
import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the home screen's side of a collection widget (android.widget.RemoteViewsAdapter,
 * which connects a widget's list to the app's RemoteViewsService). As the platform does on the
 * first connection, the factory gets onCreate and then onDataSetChanged before the list asks for
 * its count and rows; each later notifyDataSetChanged runs onDataSetChanged again. Robolectric
 * 4.18.1's own ShadowRemoteViewsAdapter asks for the count right after onCreate, so a factory that
 * loads its rows in onDataSetChanged (widget.WidgetFactory) has none yet. Rows are the factory's
 * RemoteViews applied in the list as collection children, so a row tap sends the list's pending
 * intent template filled in with the row's intent.
 */
@Implements(className = "android.widget.RemoteViewsAdapter", isInAndroidSdk = false)
public class ShadowRemoteViewsAdapterFirstLoad {
    @RealObject
    private Object realAdapter;

    private RemoteViewsService.RemoteViewsFactory factory;

    private RemoteViewsService.RemoteViewsFactory factory() {
        if (factory == null) {
            Intent intent = ReflectionHelpers.getField(realAdapter, "mIntent");
            try {
                Class<? extends RemoteViewsService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class);
                factory = Robolectric.buildService(service, intent).create().bind().get().onGetViewFactory(intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            factory.onCreate();
            factory.onDataSetChanged();
        }
        return factory;
    }

    @Implementation
    protected boolean isDataReady() {
        return true;
    }

    @Implementation
    protected int getCount() {
        return factory().getCount();
    }

    @Implementation
    protected Object getItem(int position) {
        return factory().getViewAt(position);
    }

    @Implementation
    protected long getItemId(int position) {
        return factory().getItemId(position);
    }

    @Implementation
    protected boolean hasStableIds() {
        return factory().hasStableIds();
    }

    @Implementation
    protected int getItemViewType(int position) {
        return 0;
    }

    @Implementation
    protected int getViewTypeCount() {
        return factory().getViewTypeCount();
    }

    @Implementation
    protected boolean isEmpty() {
        return factory().getCount() == 0;
    }

    @Implementation
    protected View getView(int position, View convertView, ViewGroup parent) {
        RemoteViews row = factory().getViewAt(position);
        // The platform marks each row as a collection child, so its fill-in intents apply.
        int collectionChild = ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD");
        ReflectionHelpers.callInstanceMethod(row, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, collectionChild));
        return row.apply(parent.getContext(), parent);
    }

    @Implementation
    protected void notifyDataSetChanged() {
        factory().onDataSetChanged();
        DataSetObservable observers = ReflectionHelpers.getField(realAdapter, "mDataSetObservable");
        observers.notifyChanged();
    }
}
