package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Folders, rename, move and delete in a conversation's files, through the interactors the Files
 * tab uses, each seen in the listing of the folder it touches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w360dp-h640dp")
public class FileFolderJobTest {

    private static <T> Callback<T> into(final Object[] result) {
        return new Callback<T>() {
            @Override
            public void onSuccess(T value) {
                result[0] = value == null ? "null" : value;
            }

            @Override
            public void onError3(int code, String message) {
                result[1] = code + " " + message;
            }
        };
    }

    /** The names listed in a folder (null: the root). */
    private static TreeSet<String> names(BinderEntity binder, Folder folder) {
        BinderFileFolderInteractor listing = new BinderFileFolderInteractor();
        listing.initializeWithDefaults(binder, null, null);
        Object[] files = new Object[2];
        listing.subscribeFiles(folder, into(files));
        Object[] folders = new Object[2];
        listing.subscribeFolders(folder, into(folders));
        TreeSet<String> names = new TreeSet<>();
        for (Object file : (List<?>) files[0]) {
            names.add(((Document2) file).getName());
        }
        for (Object sub : (List<?>) folders[0]) {
            names.add(((Folder) sub).getName() + "/");
        }
        return names;
    }

    @Test
    public void folderRenameMoveDelete() throws Exception {
        SdkManager.initSdk().init(RuntimeEnvironment.getApplication(), null);
        Object[] signed = new Object[2];
        new TermsInteractorImpl(null).linkWithAccessToken("asha", into(signed));
        Object[] made = new Object[2];
        new UserBindersInteractorImpl().createBinder2(new InviteesVO(), true, into(made));
        BinderEntity binder = new BinderEntity();
        binder.setObjectId(((UserBinder) made[0]).getId());

        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.setBinder(binder);
        List<Document2> uploaded = new ArrayList<>();
        for (String name : new String[]{"plan.png", "site.png"}) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{1, 2, 3});
            }
            Object[] result = new Object[2];
            importer.uploadResourceFile2(null, null, file.getPath(), name, false, null, into(result));
            uploaded.add((Document2) result[0]);
        }
        BinderFileFolderInteractor files = new BinderFileFolderInteractor();
        files.initializeWithDefaults(binder, null, null);

        Object[] created = new Object[2];
        files.createFolder("Plans", null, into(created));
        Folder plans = (Folder) created[0];
        assertEquals(new TreeSet<>(List.of("Plans/", "plan.png", "site.png")), names(binder, null));

        Object[] renamed = new Object[2];
        files.renameFile(uploaded.get(0), "plan-2027.png", into(renamed));
        Object[] moved = new Object[2];
        files.moveFiles(Collections.singletonList(uploaded.get(0)), null, plans, null, into(moved));
        assertNull(String.valueOf(moved[1]), moved[1]);
        assertEquals(new TreeSet<>(List.of("Plans/", "site.png")), names(binder, null));
        assertEquals(new TreeSet<>(List.of("plan-2027.png")), names(binder, plans));

        Object[] deleted = new Object[2];
        files.deleteFiles(Collections.singletonList(uploaded.get(1)), into(deleted));
        Object[] gone = new Object[2];
        files.deleteFolder(plans, true, into(gone));
        assertEquals(new TreeSet<>(), names(binder, null));
    }
}
