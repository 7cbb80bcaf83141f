package com.belrazo.binder.ui.scan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.pdf.PdfDocument;


import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.belrazo.mepsdk.files.WebClipJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1800dp", shadows = DocScanJobTest.ShadowPdfDocument.class)
public class DocScanJobTest {
    /** Robolectric has no native PDF writer: pages are made and drawn, and the file holds a PDF header. */
    @Implements(PdfDocument.class)
    public static class ShadowPdfDocument {
        @Implementation
        protected long nativeCreateDocument() {
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            return 1;
        }

        @Implementation
        protected void nativeFinishPage(long document) {
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            out.write("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        }

        @Implementation
        protected void nativeClose(long document) {
        }
    }

    @Test
    public void scanAPageCropItAndAddItAsAFile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity chatActivity = WebClipJobTest.openAddPanel();
        WebClipJobTest.tapEntry(chatActivity, "Label 40", "Label 11");
        ShadowActivity.IntentForResult started = shadowOf(chatActivity).peekNextStartedActivityForResult();
        Activity scan = ChatJobTest.next();
        // The camera screen takes a page, the pages screen opens its crop, the crop is saved, and
        // the pages are made into a PDF.
        scan.findViewById(ViewIds.shutterButton).performClick();
        WebClipJobTest.settle(10);
        ChatJobTest.tap(scan.getWindow().getDecorView(), "El");
        WebClipJobTest.settle(5);
        ChatJobTest.tap(scan.getWindow().getDecorView(), "S7");
        WebClipJobTest.settle(10);
        ChatJobTest.tap(scan.getWindow().getDecorView(), "Wn");
        // Saving the pages as a PDF and uploading it run in the background: wait for each, as a user would.
        for (int i = 0; i < 250 && !scan.isFinishing(); i++) WebClipJobTest.settle(1);
        assertTrue(scan.isFinishing());
        shadowOf(chatActivity).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 250 && shown.stream().noneMatch(text -> text.endsWith(".pdf")); i++) {
            WebClipJobTest.settle(1);
            shown = ChatJobTest.texts(chatActivity.getWindow().getDecorView(), new ArrayList<>());
        }
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith("Scan document title") && text.endsWith(".pdf")));
    }
}
