package com.melveto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melveto.ui.IntentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The tests' side of the stand-in server (stubs/server, started for the whole test run): fills its
 * data folder (see standin.StandInServer for the layout), reads what it recorded, and follows the
 * app's screens.
 */
public final class StandIn {
    private StandIn() {
    }

    public static File data(String relative) {
        return new File(new File(System.getProperty("standin.dir"), "data"), relative);
    }

    /** Empties the data folder: no samples, orders, books, files, update or registrations. */
    public static void clear() {
        delete(data(""));
        data("").mkdirs();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    public static File put(String relative, byte[] bytes) throws IOException {
        File file = data(relative);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Writes a rows file, one row a line. */
    public static File rows(String relative, String... rows) throws IOException {
        return put(relative, String.join("\n", rows).getBytes(StandardCharsets.UTF_8));
    }

    /** One row: name, value, name, value ... */
    public static String row(String... pairs) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            row.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        return row.toString();
    }

    /** A small JPEG, for covers. */
    public static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The registrations the server received, one a line. */
    public static String devices() throws IOException {
        File log = data("devices.log");
        return log.isFile() ? Files.readString(log.toPath()) : "";
    }

    /** The dialog now showing, or null. */
    public static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Clicks a button of the dialog and runs what the click posts. */
    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static String message(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : String.valueOf(message.getText());
    }

    /** Lets the background work finish; waits until the dialog shows or 10 s pass. */
    public static AlertDialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 40 && dialog() == null; i++)
            StartTest.settle();
        return dialog();
    }

    /**
     * The launcher with the given intent, answering the Play services question "아니요" as the start
     * does; returns the screen it starts.
     */
    public static Activity launch(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Activity launcher = Robolectric.buildActivity(IntentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog play = dialog();
        if (play != null)
            click(play, DialogInterface.BUTTON_NEGATIVE);
        return next(launcher);
    }

    /**
     * Lets the screen's background work finish (up to 10 s) and builds the screen it starts; fails
     * with the dialog's message if it shows one instead.
     */
    public static Activity awaitNext(Activity current) throws InterruptedException {
        for (int i = 0; i < 40 && shadowOf(current).peekNextStartedActivity() == null; i++) {
            if (dialog() != null)
                throw new AssertionError("dialog: " + message(dialog()));
            StartTest.settle();
        }
        return next(current);
    }

    /** Builds the screen the given one started, or returns null when it started none. */
    public static Activity next(Activity current) {
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next == null || next.getComponent() == null)
            return null;
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- reading-info sync and sign-in ----

    /** The reading info the server keeps for a member and book (readinfo/...), one map a row. */
    public static java.util.List<java.util.Map<String, String>> readInfo(String member, String book, String split, String fileType) throws IOException {
        java.util.List<java.util.Map<String, String>> rows = new java.util.ArrayList<>();
        File file = data("readinfo/" + member + "/" + book + "-" + split + "-" + fileType + ".txt");
        if (file.isFile())
            for (String line : Files.readAllLines(file.toPath())) {
                if (line.isBlank()) continue;
                java.util.Map<String, String> row = new java.util.LinkedHashMap<>();
                for (String pair : line.split("&"))
                    row.put(pair.substring(0, pair.indexOf('=')), java.net.URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
                rows.add(row);
            }
        return rows;
    }

    /** Waits (up to 10 s) until the server has logged a registration containing all the parts. */
    public static String awaitDevices(String... parts) throws Exception {
        for (int i = 0; i < 40; i++) {
            String devices = devices();
            if (java.util.Arrays.stream(devices.split("\n")).anyMatch(line -> java.util.Arrays.stream(parts).allMatch(line::contains)))
                return devices;
            StartTest.settle();
        }
        throw new AssertionError("not logged: " + java.util.Arrays.toString(parts) + " in " + devices());
    }
}
