/*
 * Builds and refreshes home-screen widgets that show a list backed by WidgetService. onUpdate
 * reads each widget's theme and opacity from the "WidgetConfig" preferences and passes them to
 * updateWidgetListView. That method assembles the RemoteViews with the background tint, the button
 * intents and the list adapter. refreshWidgetList broadcasts REFRESH_WIDGET_LIST back to this
 * provider, and onReceive answers by telling every placed instance to reload its list. onDisabled
 * wipes the preferences once no instance remains.
 */
package com.melveto.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.ui.BookShelfActivity;
import com.melveto.ui.ExtraShortcutActivity;
import com.melveto.ui.WidgetConfigActivity;

public class WidgetProvider extends AppWidgetProvider {

    public static final String REFRESH_WIDGET_LIST = "com.melveto.digitallibrary.REFRESH_WIDGET_LIST";
    
    /**
     * Sends an explicit broadcast to this provider, where the action check in onReceive picks it
     * up.
     */
    public static void refreshWidgetList(Context context) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(REFRESH_WIDGET_LIST);
        context.sendBroadcast(intent);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        final String action = intent.getAction();

        if (action != null && action.equals(REFRESH_WIDGET_LIST)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Collects the ids of all placed instances and makes the adapter behind widget_list in
            // each one fetch its data again, without rebuilding the rest of the layout.
            manager.notifyAppWidgetViewDataChanged(manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), R.id.widget_list);
        }
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        SharedPreferences settings = context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds) {
            // Keys carry the widget id, so each instance keeps its own settings; an unset widget
            // falls back to theme 1 and opacity 35.
            appWidgetManager.updateAppWidget(appWidgetId, updateWidgetListView(context,
                    appWidgetId,
                    settings.getInt("widgetTheme:" + appWidgetId, 1),
                    settings.getInt("widgetOpacity:" + appWidgetId, 35)));
        }
    }
    
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        SharedPreferences.Editor editor = context.getSharedPreferences("WidgetConfig", Context.MODE_PRIVATE).edit();
        // onDisabled runs after the last instance is removed, so clearing the whole file drops
        // every per-widget key at once.
        editor.clear();
        editor.commit();
    }

    //테마와 배경 투명도를 적용하여 위젯 화면을 구성
    public static RemoteViews updateWidgetListView(Context context, int appWidgetId, int theme, int opacity) {

        RemoteViews widgetView;
        
        switch (theme) {
        // default falls through to case 1, so any theme other than 2 gets the black layout.
        default :
        case 1:
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_black);
            break;
        case 2:
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_white);
            break;
        }

        int color = BookPlayer.setColorAlpha(opacity, WidgetConfigActivity.getWidgetBackgroundColor(theme));
        widgetView.setInt(R.id.widget_background_image, "setColorFilter", color);
        // The alpha of the tinted color is also applied to the image, through setImageAlpha when
        // hasJellyBean is true and setAlpha otherwise.
        if (BookPlayer.hasJellyBean()) {
            widgetView.setInt(R.id.widget_background_image, "setImageAlpha", Color.alpha(color));
        } else {
            widgetView.setInt(R.id.widget_background_image, "setAlpha", Color.alpha(color));
        }

        //홈 버튼: 서재 화면으로 이동
        Intent browserIntent = new Intent(context, BookShelfActivity.class);
        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // appWidgetId as the request code keeps each widget's PendingIntent separate;
        // FLAG_UPDATE_CURRENT refreshes an existing one.
        PendingIntent intent = PendingIntent.getActivity(context, appWidgetId, browserIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetView.setOnClickPendingIntent(R.id.widget_home, intent);
        
        browserIntent = new Intent(context, WidgetConfigActivity.class);
        browserIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The extra tells the config screen which instance to edit; the different target component
        // keeps this intent apart from the home intent despite the shared request code.
        widgetView.setOnClickPendingIntent(R.id.widget_setting, PendingIntent.getActivity(context, appWidgetId, browserIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        
        Intent serviceIntent = new Intent(context, WidgetService.class);

        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.putExtra("widgetTheme", theme);
        
        //위젯마다 다른 Intent로 구분되도록 data 지정
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        widgetView.setRemoteAdapter(R.id.widget_list, serviceIntent);
        
        widgetView.setEmptyView(R.id.widget_list, R.id.empty_widget_list);
        widgetView.setOnClickPendingIntent(R.id.empty_widget_list, intent);

        Intent templateIntent = new Intent(context, ExtraShortcutActivity.class);
        templateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Item clicks use this template; fill-in intents set on individual list items are merged
        // into it before ExtraShortcutActivity starts.
        widgetView.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getActivity(context, appWidgetId, templateIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        return widgetView;
    }

}
