/*
 * Gathers diagnostic logs into one zip archive and hands it on, either to a callback or to an
 * email chooser. Both public entry points run the same background steps: dump logcat into log.txt
 * in the app files directory, ask the binder service for further log file paths with a blocking
 * GET_LOG request, and zip everything into the binder data folder. The archive's absolute path
 * then reaches onPostExecute on the main thread, where a missing path shows an error toast.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import app.ApplicationDelegate;
import app.util2.StringUtils;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.util.Log;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import rpc.BinderService;
import util.StringUtils2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class LogExporter {
    private static final String TAG = "K";

    /**
     * Receives the archive's absolute path and its file name once the zip exists.
     */
    public interface LogReadyCallback{

        void onLogReady(String log, String name);
    }

    /**
     * Returns the target file even when nothing was zipped; with a null or empty array no archive
     * is written, so callers check existence themselves.
     */
    public static File zipLogs(File outFolder, File[] logFiles){
        File zipFile = new File(outFolder, "ExampleProductionLogs.zip");
        if(logFiles != null && logFiles.length > 0) {
            ZipArchiver.zipFiles(logFiles, zipFile);
        }
        return zipFile;

    }

    public static void prepareLogAttachment(final Context context, final LogReadyCallback listener) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String> () {

            @Override
            protected String doInBackground(Void... voids) {
                // If dumping logcat fails the error is only printed and the file is still added to
                // the list.
                File f = new File(context.getFilesDir(), "log.txt");
                try {
                    LogcatUtil.dumpLogcatToFile(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ArrayList<File> fileList = fetchLogFileList();
                // Adding the dump means the array passed to zipLogs is never empty, so zipping is
                // always attempted.
                fileList.add(f);
                File zipFile = zipLogs(new File(ApplicationDelegate.getBinderDataPath()), fileList.toArray(new File[0]));
                // A null result here becomes the error toast in onPostExecute.
                if (zipFile.exists() && zipFile.canRead()) {
                    return zipFile.getAbsolutePath();
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String logPath) {
                Log.i(TAG, "onPostExecute: logPath={}", logPath);
                if (StringUtils2.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                    return;
                }

                File file = new File(logPath);
                // If the file is gone or no listener was given, nothing happens and no toast is
                // shown.
                if (file.exists()) {

                    if(listener != null) {

                        listener.onLogReady(logPath, file.getName());
                    }
                }
            }
        };
        task.execute();

    }

    public static void emailLogs(final Context context, final String subject, final String content, final String emailAddress) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String> () {
            @Override
            protected String doInBackground(Void... voids) {
                File f = new File(context.getFilesDir(), "log.txt");
                try {
                    LogcatUtil.dumpLogcatToFile(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ArrayList<File> fileList = fetchLogFileList();
                fileList.add(f);
                File zipFile = zipLogs(new File(ApplicationDelegate.getBinderDataPath()), fileList.toArray(new File[0]));
                if (zipFile.exists() && zipFile.canRead()) {
                    return zipFile.getAbsolutePath();
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String logPath) {
                Log.i(TAG, "onPostExecute: logPath={}", logPath);
                if (StringUtils2.isEmpty(logPath)) {
                    Toast.makeText(context, "Attachment Error", Toast.LENGTH_SHORT).show();
                } else {
                    {
                        Intent selectorIntent = new Intent(Intent.ACTION_SEND);
                        selectorIntent.setType("application/zip");
                        // The recipient is only set when an address is given; otherwise the user
                        // picks one in the mail app.
                        if (!StringUtils.isNullOrEmpty(emailAddress)) {
                            selectorIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                        }
                        selectorIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        selectorIntent.putExtra(Intent.EXTRA_TEXT, content);
                        File f = new File(logPath);
                        if(f.exists()){
                            // The archive goes out as a provider URI from FileUris rather than a
                            // raw path; the chooser only opens when the file still exists.
                            selectorIntent.putExtra(Intent.EXTRA_STREAM, FileUris.getProviderUri(ApplicationDelegate.getContext(), f));
                            context.startActivity(Intent.createChooser(selectorIntent, "Email Logs.."));
                        }
                    }
                }
            }
        };
        task.execute();

    }

    /**
     * Appends each path from the response's "files" string list; a non-success status, missing
     * data or missing list leaves the list unchanged. requestId is not used.
     */
    private static void collectLogFiles(ArrayList<File> list, ApiResponse response, String requestId) {
        if (response.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
            return;
        }
        ResponseData data = response.getData();
        if (data == null) {
            return;
        }
        List<String> files = data.getStringList("files");
        if (files == null) {
            return;
        }
        for (String filePath : files) {
            list.add(new File(filePath));
        }
    }

    /**
     * Blocks the calling thread until the async callback fires, which is why it is only called
     * from doInBackground.
     */
    private static ArrayList<File> fetchLogFileList() {
        ArrayList<File> list = new ArrayList<File>();
        BinderService binderService = SdkManager.getSdk();
        ApiRequest request = new ApiRequest("GET_LOG");
        request.addParam("aaa", "bbb");
        request.setRequestId(UUID.randomUUID().toString());
        final CountDownLatch latch = new CountDownLatch(1);
        // Counting down in finally releases the waiting thread even if collecting throws.
        binderService.startRequestAsync(request, (ApiResponse response, String requestId) -> {
            try {
                collectLogFiles(list, response, requestId);
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ArrayList<File>();
        }
        return list;
    }

}
