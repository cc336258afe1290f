/*
 * Guesses a file's type from its leading bytes. getFileContent reads up to the first 28 bytes,
 * bytesToHexString turns them into a hex string, and getType compares that string against each
 * FileType signature. getName then turns a matched constant into a MIME-like type string built
 * from the constant's name.
 */
package com.lenovo.leos.cloud.sync.mms.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileTypeJudge {

    private FileTypeJudge() {

    }

    /**
     * 将文件头转换成16进制字符串
     *
     * @param src
     * @return 16进制字符串
     */
    private static String bytesToHexString(byte[] src) {

        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255, so -1 becomes ff rather than a
            // sign-extended value. A one-digit result, such as a for 10, is padded to 0a, giving
            // exactly two characters per byte.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * 得到文件头
     *
     * @param filePath
     * @return 文件头
     * @throws IOException
     */
    private static String getFileContent(String filePath) throws IOException {
        // Fixed 28-byte buffer: if read returns fewer bytes, the unfilled tail stays zero, so the
        // hex string is always 56 characters long.
        byte[] b = new byte[28];
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(filePath);
            inputStream.read(b, 0, b.length);
        } catch (IOException e) {
            // Failures are printed and rethrown, so getType passes the IOException on to its
            // caller.
            e.printStackTrace();
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }

            }
        }
        return bytesToHexString(b);
    }

    /**
     * 判断文件类型
     *
     * @param filePath
     * @return 文件类型
     * @throws IOException
     */
    public static FileType getType(String filePath) throws IOException {
        String fileHead = getFileContent(filePath);
        if (fileHead == null || fileHead.length() == 0) {
            return null;
        }

        // Uppercased because Integer.toHexString yields lowercase digits, while the signatures are
        // written in uppercase.
        fileHead = fileHead.toUpperCase();

        FileType[] fileTypes = FileType.values();
        // Constants are tried in declaration order and the first whose signature is a prefix wins,
        // so reordering the enum can change results where one signature starts another. No match
        // returns null.
        for (FileType type : fileTypes) {
            if (fileHead.startsWith(type.getValue())) {
                return type;
            }
        }
        return null;
    }
    
    /**
     * 文件头类型
     */
    public enum FileType {
        /**
         * Ogg (ogg)
         */
        AOGG("4F676753"),
        /**
         * JPEG (jpg)
         */
        IJPEG("FFD8FF"),
        /**
         * PNG (png)
         */
        IPNG("89504E47"),
        /**
         * GIF (gif)
         */
        IGIF("47494638"),
        /**
         * TIFF (tif)
         */
        ITIFF("49492A00"),
        /**
         * Windows Bitmap (bmp)
         */
        IBMP("424D"),
        /**
         * CAD (dwg) AutoCAD Drawing
         */
        IDWG("41433130"),
        /**
         * Photoshop (psd)
         */
        IPSD("38425053"),
        /**
         * Rich Text Format (rtf)
         */
        TRTF("7B5C727466"),
        /**
         * Extensible Markup Language (xml)
         */
        AXML("3C3F786D6C"),
        /**
         * HyperText Markup Language (html)
         */
        THTML("68746D6C3E"),
        /**
         * Outlook Express (eml)
         */
        MEML("44656C69766572792D646174653A"),
        /**
         * Outlook Express (dbx)
         */
        TDBX("CFAD12FEC5FD746F"),
        /**
         * Outlook (pst)
         */
        TPST("2142444E"),
        /**
         * MS Word/Excel (doc.xls.ppt) Microsoft Office applications Document
         */
        AXLS_DOC("D0CF11E0"),
        /**
         * MDB (mdb) MS Access
         */
        AMDB("5374616E64617264204A"),
        /**
         * WordPerfect (wpd)
         */
        AWPD("FF575043"),
        /**
         * Postscript (eps.ps)
         */
        AEPS("252150532D41646F6265"),
        /**
         * Adobe Acrobat (pdf)
         */
        APDF("255044462D312E"),
        /**
         * Quicken (qdf)
         */
        AQDF("AC9EBD8F"),
        /**
         * Windows Password (pwl)
         */
        APWL("E3828596"),
        /**
         * ZIP Archive (zip)
         */
        AZIP("504B0304"),
        /**
         * RAR Archive (rar)
         */
        ARAR("52617221"),
        /**
         * Wave (wav)
         */
        UWAV("57415645"),
        /**
         * AVI (avi)
         */
        UAVI("41564920"),
        /**
         * Real Audio (ram)
         */
        URAM("2E7261FD"),
        /**
         * 3GPP (3gp)
         */
        V3GPP("000000186674797"),
        /**
         * Real Media (rmvb/rm/ram)
         */
        VRM("2E524D46"),

        /**
         * MPEG (mpg)
         */
        UMPG("000001BA"),

        /**
         * Quicktime (mov)
         */
        VMOV("6D6F6F76"),
        /**
         * Windows Media (wmv)
         */
        VASF("3026B2758E66CF11"),
        /**
         * AMR (amr)
         */
        UAMR("2321414D520A"),
        /**
         * vCard
         */
        XVCARD("424547494E3A56434152"),
        /**
         * vCalendar
         */
        XVCALENDAR("424547494E3A5643414C"),
        /**
         * MIDI (mid)
         */
        UMID("4D546864");

        /**
         * Hex prefix compared against the uppercase header string; the first letter of the
         * constant name, not this value, decides getName's category.
         */
        private String value = "";

        FileType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public String getName() {

            String name = name();

            // Example: IJPEG becomes image/jpeg, AXLS_DOC becomes application/xls_doc and MEML
            // becomes message/eml. Only the first letter is dropped and the rest is lowercased.
            if (name.startsWith("A")) {
                name = "application/" + name.substring(1).toLowerCase();
            } else if (name.startsWith("I")) {
                name = "image/" + name.substring(1).toLowerCase();
            } else if (name.startsWith("V")) {
                name = "video/" + name.substring(1).toLowerCase();
            } else if (name.startsWith("U")) {
                name = "audio/" + name.substring(1).toLowerCase();
            } else if (name.startsWith("T")) {
                name = "text/" + name.substring(1).toLowerCase();
            } else if (name.startsWith("M")) {
                name = "message/" + name.substring(1).toLowerCase();
            } else if (name.startsWith("XVCARD")) {
                name = "text/x-vCard".toLowerCase();
            } else if (name.startsWith("XVCALENDAR")) {
                name = "text/x-vcalendar".toLowerCase();
            }

            return name;

        }

        public void setValue(String value) {
            // Enum constants are single shared instances, so this changes the signature for every
            // later getType call in the process.
            this.value = value;
        }
    }

}
