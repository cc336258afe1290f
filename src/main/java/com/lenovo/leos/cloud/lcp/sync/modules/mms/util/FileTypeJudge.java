/*
 * Guesses a file's type by reading its first bytes, turning them into hex text and matching that
 * text against the header prefixes held by the FileType constants. getType drives the path:
 * getFileHeaderText reads a fixed-size header, bytesToHexString encodes it, and the first constant
 * whose value starts the uppercased text is returned. If no constant matches, the result is null.
 * FileType.getName turns a constant's name into a MIME-style string.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public final class FileTypeJudge {

    // 文件类型及其文件头（16进制）
    public enum FileType {
        /**
         * Each constant's first letter picks the MIME category in getName and the rest becomes the
         * subtype; the string is compared as a prefix of uppercase hex text, so values must be
         * written in uppercase hex.
         */
        AOGG ("4F676753"),
        IJPEG ("FFD8FF"),
        IPNG ("89504E47"),
        IGIF ("47494638"),
        ITIFF ("49492A00"),
        IBMP ("424D"),
        IDWG ("41433130"),
        IPSD ("38425053"),
        TRTF ("7B5C727466"),
        AXML ("3C3F786D6C"),
        THTML ("68746D6C3E"),
        MEML ("44656C69766572792D646174653A"),
        TDBX ("CFAD12FEC5FD746F"),
        TPST ("2142444E"),
        AXLS_DOC ("D0CF11E0"),
        AMDB ("5374616E64617264204A"),
        AWPD ("FF575043"),
        AEPS ("252150532D41646F6265"),
        APDF ("255044462D312E"),
        AQDF ("AC9EBD8F"),
        APWL ("E3828596"),
        AZIP ("504B0304"),
        ARAR ("52617221"),
        UWAV ("57415645"),
        UAVI ("41564920"),
        URAM ("2E7261FD"),
        V3GPP ("000000186674797"),
        VRM ("2E524D46"),
        UMPG ("000001BA"),
        VMOV ("6D6F6F76"),
        VASF ("3026B2758E66CF11"),
        UAMR ("2321414D520A"),
        XVCARD ("424547494E3A"),
        UMID ("4D546864");

        /**
         * Mutable through setValue, and because enum constants are shared, a change alters
         * matching for every later getType call.
         */
        private String value = "";

        private FileType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Builds the name from the prefix letter: IJPEG gives "image/jpeg" and MEML gives
         * "message/eml". XVCARD hits none of the earlier branches, since none tests X, and becomes
         * "text/x-vCard", lowercased to "text/x-vcard". Lowercasing uses the default locale.
         */
        public String getName() {
            String name = name();
            if (name.startsWith("A")) {
                name = "application/" + name.substring(1);
            } else if (name.startsWith("I")) {
                name = "image/" + name.substring(1);
            } else if (name.startsWith("V")) {
                name = "video/" + name.substring(1);
            } else if (name.startsWith("U")) {
                name = "audio/" + name.substring(1);
            } else if (name.startsWith("T")) {
                name = "text/" + name.substring(1);
            } else if (name.startsWith("M")) {
                name = "message/" + name.substring(1);
            }  else if (name.startsWith("XVCARD")) {
                name = "text/" + "x-vCard";
            }
            return name.toLowerCase(Locale.getDefault());
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    private static final String TAG = "FileTypeJudge";

    private FileTypeJudge() {
    }

    /*
     * 读取的文件头字节数
     */
    private static final int FILE_TYPE_HEADER_SIZE = 28;

    /*
     * 将二进制转换为16进制字符串
     */
    private static String bytesToHexString(byte[] buffer) {
        StringBuilder stringBuilder = new StringBuilder();
        // Null or empty input yields null rather than an empty string.
        if (buffer == null || buffer.length <= 0) {
            return null;
        }

        int buffLength = buffer.length;
        for (int i = 0; i < buffLength; i++) {
            // Masking with 0xFF drops sign extension, so byte -1 becomes 255 and prints as "ff". A
            // value under 16, such as 10, prints as "a" and gets a leading zero, giving "0a".
            // Output is lowercase, two characters per byte.
            String hv = Integer.toHexString((buffer[i]) & 0xFF);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /*
     * 读取文件头并转换为16进制字符串
     */
    private static String getFileHeaderText(String strFilePath) throws IOException {
        FileInputStream is = null;
        // The buffer holds 28 bytes; when read returns fewer, the remaining positions stay zero,
        // so the hex text still has 56 characters.
        final byte[] buffer = new byte[FILE_TYPE_HEADER_SIZE];

        try {
            is = new FileInputStream(strFilePath);
            // A single read call is made; getting fewer than 28 bytes only logs a warning and is
            // not treated as an error.
            final int size = is.read(buffer);
            if (size < FILE_TYPE_HEADER_SIZE) {
                LogUtil.w(TAG, "WARNING: the header size is too small!");
            }
        } finally {
            // Runs whether or not the read throws; an IOException still propagates to getType's
            // caller.
            IOUtil.close(is);
        }

        return bytesToHexString(buffer);
    }

    /*
     * 获取文件类型，这里不考虑相同文件头的区分问题（比如.doc与.ppt，其文件头是一样的，
     * 只能由扩展名来区分 它们）
     */
    public static FileType getType(String strFilePath) throws IOException {
        final String strFileHeader = getFileHeaderText(strFilePath);

        if (null == strFileHeader || strFileHeader.length() == 0) {
            return null;
        }
        // The hex text is lowercase while the constants are uppercase; Locale.ENGLISH keeps this
        // conversion independent of the device locale.
        final String strUpCaseFileHeader = strFileHeader.toUpperCase(Locale.ENGLISH);

        FileType retType = null;

        // Scans constants in declaration order and stops at the first prefix match, so where one
        // value is a prefix of another, the earlier-declared constant wins.
        loop: for (final FileType ft : FileType.values()) {
            if (strUpCaseFileHeader.startsWith(ft.getValue())) {
                retType = ft;
                break loop;
            }
        }

        return retType;
    }
}
