package permission;

import android.content.Context;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import permissions.PermissionHelper;

/**
 * Opens the PDF with the platform renderer, with the password where the platform takes one.
 */
public class PermissionHelperImpl implements PermissionHelper {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BAD_PASSWORD = 1;
    public static final int RESULT_UNREADABLE = 2;

    private final Context context;
    private PdfRenderer renderer;

    public PermissionHelperImpl(Context context) {
        this.context = context;
    }

    @Override
    public int checkPassword(String filePath, String password) {
        close();
        try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                renderer = new PdfRenderer(fd, new LoadParams.Builder().setPassword(password).build());
            } else {
                renderer = new PdfRenderer(fd);
            }
            return RESULT_OK;
        } catch (SecurityException e) {
            return RESULT_BAD_PASSWORD;
        } catch (IOException | RuntimeException e) {
            return RESULT_UNREADABLE;
        }
    }

    @Override
    public void close() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }
}
