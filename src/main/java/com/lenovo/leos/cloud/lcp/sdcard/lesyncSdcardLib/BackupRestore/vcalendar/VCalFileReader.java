package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcalendar;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the VEVENT components of a vCalendar file one by one. The file is read when the reader is
 * made; each component comes back as its lines from BEGIN:VEVENT to END:VEVENT joined by CRLF.
 */
public class VCalFileReader {
    private static final String BEGIN_VEVENT = "BEGIN:VEVENT";
    private static final String END_VEVENT = "END:VEVENT";

    private final List<String> mComponents = new ArrayList<String>();
    private int mNext = 0;
    private boolean mClosed = false;

    /**
     * @throws IOException when the file cannot be opened or read, or is not a vCalendar file.
     */
    public VCalFileReader(Uri uri, Context context) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            boolean sawCalendar = false;
            StringBuilder current = null;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.equalsIgnoreCase("BEGIN:VCALENDAR")) {
                    sawCalendar = true;
                } else if (trimmed.equalsIgnoreCase(BEGIN_VEVENT)) {
                    current = new StringBuilder(BEGIN_VEVENT);
                } else if (current != null) {
                    current.append("\r\n").append(line);
                    if (trimmed.equalsIgnoreCase(END_VEVENT)) {
                        mComponents.add(current.toString());
                        current = null;
                    }
                }
            }
            if (!sawCalendar) {
                throw new IOException("not a vCalendar file: " + uri);
            }
        } finally {
            reader.close();
        }
    }

    public int getComponentsCount() {
        return mComponents.size();
    }

    public boolean hasNextComponent() throws IOException {
        checkOpen();
        return mNext < mComponents.size();
    }

    public String readNextComponent() throws IOException {
        checkOpen();
        if (mNext >= mComponents.size()) {
            throw new IOException("no more VEVENT");
        }
        return mComponents.get(mNext++);
    }

    public String getFirstComponentInfo() throws IOException {
        checkOpen();
        return mComponents.isEmpty() ? null : mComponents.get(0);
    }

    public void close() throws IOException {
        mClosed = true;
    }

    private void checkOpen() throws IOException {
        if (mClosed) {
            throw new IOException("reader closed");
        }
    }
}
