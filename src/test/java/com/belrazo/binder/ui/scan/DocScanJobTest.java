package com.belrazo.binder.ui.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;


import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.belrazo.mepsdk.files.WebClipJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocScanJobTest {
    @Test
    public void scanTwoPagesCropOneAndAddThemAsOnePdf() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity chatActivity = WebClipJobTest.openAddPanel();
        WebClipJobTest.tapEntry(chatActivity, "Label 40", "Label 11");
        ShadowActivity.IntentForResult started = shadowOf(chatActivity).peekNextStartedActivityForResult();
        Activity scan = ChatJobTest.next();
        // The camera screen takes a page, the pages screen opens its crop, the crop is saved, and
        // the pages are made into a PDF.
        JobSteps.tappable(scan.findViewById(ViewIds.shutterButton)).performClick();
        WebClipJobTest.settle(10);
        // The pages screen shows the page taken.
        android.widget.ImageView page = (android.widget.ImageView) ((android.view.ViewGroup) scan.findViewById(ViewIds.Hl)).getChildAt(0);
        assertTrue(page.isShown() && page.getHeight() > 0 && page.getDrawable() != null);
        JobSteps.tap(scan, "El");
        WebClipJobTest.settle(5);
        JobSteps.tap(scan, "S7");
        WebClipJobTest.settle(10);
        // A second page: the pages screen's scan button goes back to the camera.
        JobSteps.tappable(scan.findViewById(ViewIds.Il)).performClick();
        WebClipJobTest.settle(5);
        JobSteps.tappable(scan.findViewById(ViewIds.shutterButton)).performClick();
        WebClipJobTest.settle(10);
        JobSteps.tap(scan, "Wn");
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
        // The file the server keeps is one PDF of both pages.
        List<File> pdfs = new ArrayList<>();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(RuntimeEnvironment.getApplication().getCacheDir().toPath())) {
            files.filter(path -> path.toString().contains("uploads") && path.toString().endsWith(".pdf")).forEach(path -> pdfs.add(path.toFile()));
        }
        assertEquals(1, pdfs.size());
        String pdf = new String(Files.readAllBytes(pdfs.get(0).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/Count 2"));
    }
}
