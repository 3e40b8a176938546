/*
 * Shows a prompt after a session is saved, with the session folder's absolute path, and can pack
 * that folder into a zip in the cache directory. onCreate reads the folder path and session name
 * from the "session_dir" and "session_name" arguments, and the lifecycle runs it before
 * onViewCreated builds the message. createZipFile reads both fields. The yes and no buttons each
 * get a ShareClickListener holding this fragment, told apart by 0 and 1. onStart sizes the window
 * each time the dialog becomes visible.
 */
package com.example.rawx;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.connection.ShareClickListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ShareSessionDialogFragment extends DialogFragment {

    public File sessionDir;
    public String sessionName;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);

        // Without arguments, both fields keep whatever they already hold. An absent path leaves
        // sessionDir unset.
        if (getArguments() != null) {
            String sessionPath = getArguments().getString("session_dir");
            sessionName = getArguments().getString("session_name");
            if (sessionPath != null) {
                sessionDir = new File(sessionPath);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_session_popup, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        TextView titleText = view.findViewById(R.id.shareSessionTitle);
        TextView messageText = view.findViewById(R.id.shareSessionMessage);
        Button yesBtn = view.findViewById(R.id.btnShareYes);
        Button noBtn = view.findViewById(R.id.btnShareNo);

        // When sessionDir is null, the layout's own message text stays in place.
        if (sessionDir != null) {
            String message = "Session saved successfully!\n\n" +
                           "Location: " + sessionDir.getAbsolutePath() + "\n\n" +
                           "Would you like to share this session via email?";
            messageText.setText(message);
        }

        yesBtn.setOnClickListener(new ShareClickListener(this, 0));
        noBtn.setOnClickListener(new ShareClickListener(this, 1));
    }

    /**
     * Writes each regular file directly inside sessionDir into <cacheDir>/<sessionName>.zip, using
     * bare file names as entry names; subfolders and their contents are skipped. An older zip of
     * the same name is overwritten. If listFiles returns null because the path is not a directory
     * or cannot be read, an empty zip is still returned. Any IOException is logged and yields
     * null, so callers must check for it. Only IOException is caught, so sessionDir must be
     * non-null.
     */
    public final File createZipFile() {
        try {
            // Create zip file in cache directory
            File cacheDir = requireContext().getCacheDir();
            // A null sessionName gives the file name "null.zip" through string concatenation.
            File zipFile = new File(cacheDir, sessionName + ".zip");

            // Create zip output stream
            try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile))) {
                File[] files = sessionDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            // Add file to zip
                            try (FileInputStream fis = new FileInputStream(file)) {
                                ZipEntry zipEntry = new ZipEntry(file.getName());
                                zipOut.putNextEntry(zipEntry);

                                byte[] buffer = new byte[1024];
                                int length;
                                // read returns -1 at end of file, which ends the loop; each pass
                                // copies up to 1024 bytes.
                                while ((length = fis.read(buffer)) > 0) {
                                    zipOut.write(buffer, 0, length);
                                }
                                zipOut.closeEntry();
                            }
                        }
                    }
                }
            }

            // The archive is only complete here, after try-with-resources has closed the stream
            // and written the zip's central directory.
            Log.d("ShareSessionDialog", "Zip file created: " + zipFile.getAbsolutePath());
            return zipFile;

        } catch (IOException e) {
            Log.e("ShareSessionDialog", "Error creating zip file", e);
            return null;
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature has to run before the dialog's content is set, which DialogFragment
        // does later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // A transparent window means only the layout's own background is drawn.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Set custom dialog size
            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            // For example, a 1080-pixel screen at density 2.75 gives 810 against a cap of 1045, so
            // 810 is used; at 1600 pixels and density 2, the cap of 760 wins.
            int dialogWidth = (int) (screenWidth * 0.75f); // 75% of screen width
            int maxWidth = (int) (380 * getResources().getDisplayMetrics().density); // Max 380dp

            dialogWidth = Math.min(dialogWidth, maxWidth);

            getDialog().getWindow().setLayout(
                dialogWidth,
                WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
    }
}
