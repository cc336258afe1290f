/*
 * Copies MMS messages between the Android telephony content provider and backup files. To restore,
 * createMms finds or creates a conversation thread through getMmsThreadId, inserts the message
 * row, two address rows, and one part row for each file found under a folder. getMmsThreadId may
 * insert a temporary SMS and record it in tempSmsUri, and createMms deletes that SMS in its
 * finally block, so calls to createMms on one instance must not overlap. To back up,
 * getMmsEntities turns inbox and sent-box rows into RequestMmsEntity objects, adding an address
 * and a short abstract read from the addr and part tables. doZipSelectedEntityByPduId writes each
 * part of one message to temporary files and zips them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.DBUtil;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.FileTypeJudge;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MmsDaoImpl implements MmsDao {

	private static final String TAG = "MmsDaoImpl";

	private static final int MMS_ADDR_TYPE_INBOX = 137;

	private static final int MMS_ADDR_TYPE_OUTBOX = 151;

	private static final int MIME_SMIL = 0;

	private static final int MIME_TEXT = 1;

	private static final int MIME_OTHER = 2;

	private static final int MIME_VCARD = 3;

	private static final Uri CONTENT_MMS_URI = Uri.parse("content://mms");

	private static final String CONTENT_MMS_PART_URI = "content://mms/part";

	/** 临时会话对应的地址 */
	private Uri tempSmsUri = null;

	private static final String[] MMS_FIELDS = { "date", "msg_box" };;

	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	/**
	 * Depth-first walk that returns plain files only; directories are descended into but never
	 * added, and a null or empty listing adds nothing.
	 */
	private List<File> getSubFiles(File file) {
		List<File> files = new ArrayList<File>();
		File[] list = file.listFiles();
		if (list != null && list.length > 0) {
			for (int i = 0; i < list.length; i++) {
				if (list[i].isFile()) {
					files.add(list[i]);
				}
				if (list[i].isDirectory()) {
					files.addAll(getSubFiles(list[i]));
				}
			}
		}
		return files;

	}

	/**
	 * An undetected type falls back to text/plain, and any detected name containing "xml" is
	 * treated as the SMIL layout part.
	 */
	private String getMimeType(File file) throws IOException {
		FileTypeJudge.FileType type = FileTypeJudge.getType(file.getAbsolutePath());
		if (type == null) {
			return "text/plain";
		}
		String mime = type.getName();
		if (mime.contains("xml")) {
			return "application/smil";
		}
		return mime;
	}

	/**
	 * 根据地址查询会话id，不存在会话时插入一条临时短信以建立会话.
	 * 
	 * @return 会话id，查不到时为-1
	 */
	private int getMmsThreadId(Context context, String address, long date) {
		// Closed together in the finally block, so both cursors are released even when the insert
		// or query throws.
		Cursor cr = null;
		Cursor tempCursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			// The match is on the exact address, so the first SMS with this address decides the
			// thread.
			cr = resolver.query(Uri.parse("content://sms"), null,
					"address=?", new String[] { address }, null);
			int threadId = -1;
			if (cr != null && cr.moveToNext()) {
				int col = cr.getColumnIndex("thread_id");
				threadId = cr.getInt(col);
			} else {
				// No SMS exists for this address, so a placeholder is inserted to make the
				// provider create a thread, then re-queried to read that thread id.
				ContentValues values = new ContentValues();
				values.put("date", date);
				values.put("read", 1);
				values.put("type", 1);
				values.put("address", address);
				values.put("body", "Don't Panic! It's a temp message, will be deleted soon.");
				tempSmsUri = resolver.insert(Uri.parse("content://sms"), values);
				tempCursor = resolver.query(Uri.parse("content://sms"), null,
						"address=?", new String[] { address }, null);
				if (tempCursor != null && tempCursor.moveToNext()) {
					int col = tempCursor.getColumnIndex("thread_id");
					threadId = tempCursor.getInt(col);
				}
			}

			// Stays -1 when neither query returns a row, and that value is passed on to the
			// message row unchanged.
			return threadId;
		} finally {
			DBUtil.close(cr, tempCursor);
		}
	}

	/**
	 * 查询 CONTENT_MMS_URI 中彩信的日期与信箱字段.
	 */
	public Cursor getMmsCursor(Context context, String selection,
			String[] selectionArgs, String sortOrder) {
		ContentResolver resolver = context.getContentResolver();
		return resolver.query(CONTENT_MMS_URI, MMS_FIELDS, selection,
				selectionArgs, sortOrder);
	}

	@Override
	public void updateMms(Context context, long date, int type, String address)
			throws JSONException {
		ContentResolver resolver = context.getContentResolver();
		// Both values are matched as strings against the date and msg_box columns.
		String[] fields = { date + "", type + "" };
		Cursor cr = null;
		Cursor addressCursor = null;
		try {
			cr = resolver.query(CONTENT_MMS_URI, null,
					"date=? and msg_box=?", fields, null);
			if (cr != null && cr.moveToNext()) {
				// The first column of the first matching row is used as the message id for the
				// addr lookup and the update.
				int id = cr.getInt(0);
				Uri mmsUri = Uri.parse("content://mms/" + id + "/addr");
				int lock = cr.getInt(cr.getColumnIndex("locked"));
				// A substring match, so an address with or without a country prefix still matches
				// the stored one.
				addressCursor = resolver.query(mmsUri, null,
						"address like ?", new String[] { "%" + address + "%" }, null);

				if (addressCursor.getCount() != 0) {
					ContentValues values = new ContentValues();
					// Toggles the lock: 0 becomes 1 and any other value becomes 0; nothing changes
					// when no address matches.
					values.put("locked", (lock == 0 ? 1 : 0));
					resolver.update(CONTENT_MMS_URI, values, "_id=" + id, null);
				}
			} else {
				// Raised when no message has this date and box, so callers see a failed update.
				throw new JSONException("cant find update mms in db");
			}
		} finally {
			DBUtil.close(cr, addressCursor);
		}
	}

	@Override
	public boolean exists(Context context, RequestMmsEntity entity,
			List<RequestMmsEntity> entities) {
		// Linear scan; a match needs the same formatted phone, the same box type and the same
		// date.
		for (RequestMmsEntity localEntity : entities) {
			if (SmsUtil.formatPhone(entity.getAddress()).equals(SmsUtil.formatPhone(localEntity.getAddress()))
					&& entity.getType() == localEntity.getType()
					&& entity.getDate() == localEntity.getDate()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void removeDamagedDataAfterException(Context context,
			RequestMmsEntity entity) {
		ContentResolver resolver = context.getContentResolver();
		// Deletes every message row with this date and box, not only the one just created.
		resolver.delete(CONTENT_MMS_URI, "date=? and msg_box=?", new String[] {
				entity.getDate() + "", entity.getType() + "" });
	}

	private ContentValues putPduValues(int threadID, RequestMmsEntity entity) {

		ContentValues pduValues = new ContentValues();
		pduValues.put("thread_id", threadID);
		pduValues.put("date", entity.getDate());
		pduValues.put("sub", entity.getSubject());
		// 106 is the IANA MIBenum for UTF-8, used here and for the address and text charsets.
		pduValues.put("sub_cs", 106);
		pduValues.put("ct_t", entity.getRelated());
		pduValues.put("m_cls", entity.getMessageClass());
		pduValues.put("m_type", entity.getMessageType());
		// The entity type is stored as msg_box; createMms and the readers rely on 1 for inbox and
		// 2 for sent.
		pduValues.put("msg_box", entity.getType());
		pduValues.put("locked", entity.getLocked());
		pduValues.put("read", entity.getRead());
		pduValues.put("seen", 1);

		return pduValues;
	}

	/**
	 * Builds two rows, one for the counterpart and one for this phone's own number, with address
	 * types swapped by direction.
	 */
	private List<ContentValues> putAddrValues(String myAddress,
			RequestMmsEntity entity) {
		List<ContentValues> values = new ArrayList<ContentValues>();
		ContentValues adrsValues = new ContentValues();
		ContentValues adrsValues2 = new ContentValues();

		adrsValues.put("address", entity.getAddress());
		adrsValues.put("charset", 106);

		adrsValues2.put("address", myAddress);
		adrsValues2.put("charset", 106);

		// For type 1 the counterpart gets MMS_ADDR_TYPE_INBOX and the own number
		// MMS_ADDR_TYPE_OUTBOX; type 2 reverses them; any other type leaves "type" unset.
		if (entity.getType() == 1) {
			adrsValues.put("type", MMS_ADDR_TYPE_INBOX);
			adrsValues2.put("type", MMS_ADDR_TYPE_OUTBOX);
		} else if (entity.getType() == 2) {
			adrsValues.put("type", MMS_ADDR_TYPE_OUTBOX);
			adrsValues2.put("type", MMS_ADDR_TYPE_INBOX);
		}

		values.add(adrsValues);
		values.add(adrsValues2);

		return values;
	}

	private Uri insertPartValues(ContentResolver resolver, Uri uri, File file,
			String type) throws IOException {

		Uri partUri = null;
		ContentValues partValues = new ContentValues();
		if (!file.exists() && file.length() == 0) {
			return partUri;
		}

		InputStream inputStream = new FileInputStream(file);
		OutputStream outputStream = null;
		try {

			// File names come from doZipSelectedEntityByPduId as URL-encoded content type plus
			// cid. For example, "image%2Fjpegabc" decodes to "image/jpegabc", and when the type is
			// "image/jpeg" the prefix is removed, leaving "abc".
			String cl = URLDecoder.decode(file.getName());

			try {
				if (cl.startsWith(type)) {
					cl = cl.substring((type).length());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			boolean isTextPart = false;

			partValues.put("ct", type);
			// Ordinary parts use sequence 0; the SMIL part is changed to -1 below.
			partValues.put("seq", 0);
			partValues.put("cid", "<" + cl + ">");

			// Chooses how the content is stored: SMIL and plain text go inline into the text
			// column, while every other type is streamed after the row exists.
			int mimeType = getMimeType(type);
			if (mimeType == MIME_SMIL || mimeType == MIME_TEXT) {
				if (mimeType == MIME_SMIL) {
					partValues.put("seq", -1);
				}

				String fc = null;
				byte[] buffer = new byte[2048];
				int length;
				// The whole file is read before it goes into the text column.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				while ((length = inputStream.read(buffer)) != -1) {
					bytes.write(buffer, 0, length);
				}
				if (bytes.size() > 0) {
					// Decoded with the platform default charset although chset records UTF-8; an
					// empty file leaves text and chset unset and gets no ".txt" suffix.
					fc = new String(bytes.toByteArray(), Charset.defaultCharset()
							.name());
					partValues.put("chset", 106);
					partValues.put("text", fc);
					if (!cl.contains(".txt")) {
						cl += "." + "txt";
					}
				}
			}else if (mimeType == MIME_OTHER) {
				isTextPart = true;
				// The extension comes from the content type; types other than jpeg, gif, bmp and
				// png keep the bare cid as cl.
				if(type.contains("jpeg")){
					cl += ".jpg";
				}else if(type.contains("gif")){
					cl += ".gif";
				}else if(type.contains("bmp")){
					cl += ".bmp";
				}else if(type.contains("png")){
					cl += ".png";
				}
			}else if(mimeType == MIME_VCARD){
				isTextPart = true;
				cl += ".vcf";
				partValues.put("fn", cl);
				partValues.put("name", cl);
			}
			
			partValues.put("cl", cl);

			// The part row must exist first, because its returned uri is where openOutputStream
			// writes the binary content.
			partUri = resolver.insert(uri, partValues);

			// 图片、名片等内容通过数据流写入
			if (isTextPart) {
				byte[] buffer = new byte[1024];
				outputStream = resolver.openOutputStream(partUri);
				// A null stream from the provider skips the copy, leaving the row without data.
				while (outputStream != null) {
					int length = inputStream.read(buffer);
					if (length < 0) {
						break;
					}
					outputStream.write(buffer, 0, length);
				}
			}
			return partUri;
		} finally {
			// Both streams are closed even if the insert or the copy throws.
			inputStream.close();
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	/**
	 * Exact string matches only; anything else, including vcard spelled differently, counts as
	 * MIME_OTHER.
	 */
	private int getMimeType(String type) {
		if(type.equals("application/smil")){
			return MIME_SMIL;
		}else if(type.equals("text/plain")){
			return MIME_TEXT;
		}else if(type.equals("text/x-vcard")){
			return MIME_VCARD;
		}
		return MIME_OTHER;
		
	}

	/**
	 * Inserts one part for each file under the folder, in listing order, and returns the uri of
	 * the last one, or null when there are no files.
	 */
	private Uri insertPartValues(ContentResolver resolver, Uri uri, File file)
			throws IOException {
		Uri tempuri = null;
		List<File> subFiles = getSubFiles(file);
		for (File f : subFiles) {
			String type = getMimeType(f);
			tempuri = insertPartValues(resolver, uri, f, type);
		}
		return tempuri;
	}



	/**
	 * Returns the uri of the last inserted row, or null for an empty list.
	 */
	private Uri insertValues(ContentResolver resolver, Uri uri,
			List<ContentValues> values) {
		Uri tempuri = null;
		for (ContentValues value : values) {
			tempuri = insertValues(resolver, uri, value);
		}
		return tempuri;
	}

	private Uri insertValues(ContentResolver resolver, Uri uri,
			ContentValues values) {
		return resolver.insert(uri, values);
	}

	@Override
	public void createMms(Context context, RequestMmsEntity entity, File folder)
			throws IOException {
		ContentResolver resolver = context.getContentResolver();
		Uri mms = CONTENT_MMS_URI;
		int threadId = -1;
		try {
			// 父表插入
			threadId = getMmsThreadId(context, entity.getAddress(), entity.getDate() * 1000);

			ContentValues pduValues = putPduValues(threadId, entity);
			Uri mmsId = insertValues(resolver, mms, pduValues);

			// Address and part rows are children of the new message row, so they are addressed
			// under its uri.
			Uri addrUri = Uri.parse(mmsId.toString() + "/addr");
			Uri partUri = Uri.parse(mmsId.toString() + "/part");

			TelephonyManager tManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String myAddress = tManager.getLine1Number();

			// 子表插入
			List<ContentValues> list = putAddrValues(myAddress, entity);
			insertValues(resolver, addrUri, list);

			// The message and address rows are already inserted at this point, so a missing folder
			// leaves them behind; removeDamagedDataAfterException can remove them by date and box.
			if (folder.exists() && folder.isDirectory()) {
				insertPartValues(resolver, partUri, folder);
			} else {
				throw new FileNotFoundException();
			}
		} finally {
			// Runs even when insertion fails, so the placeholder SMS never outlives this call.
			if(tempSmsUri != null) {
				resolver.delete(tempSmsUri, "address=?", new String[] { entity.getAddress() });
				tempSmsUri = null;
			}
		}
	}


	@Override
	public List<RequestMmsEntity> getMmsEntities(Context context) {
		List<RequestMmsEntity> entities = new ArrayList<RequestMmsEntity>();
		Cursor mmsCr = null;
		Cursor partsCr = null;
		try {
			// Boxes 1 and 2 only, newest first.
			mmsCr = context.getContentResolver().query(CONTENT_MMS_URI, null,
					"msg_box >= ? and msg_box <= ? ",
					new String[] { "1", "2" }, "date desc");
			if (mmsCr != null && mmsCr.getCount() > 0) {
				while (mmsCr.moveToNext()) {
					int id = mmsCr.getInt(mmsCr.getColumnIndex("_id"));
					Uri partUri = Uri.parse(CONTENT_MMS_URI + "/" + id + "/part");

					partsCr = context.getContentResolver().query(partUri, null,
							null, null, null);

					// Messages without any part are skipped, matching the count in
					// doQueryLocalMmsNumber.
					if (partsCr != null && partsCr.getCount() > 0) {
						// Also skipped when the first column is null or the fourth column holds 3
						// or 4.
						if(!mmsCr.isNull(0) && mmsCr.getInt(3) != 3 && mmsCr.getInt(3) != 4) {							
							entities.add(mmsCursor2Entity(context, mmsCr));
						}
					}

					if (partsCr != null) {
						DBUtil.close(partsCr);
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the scan, and the entities collected so far are still returned.
			LogUtil.e(TAG, "Unexcepted Exception happended", e);
		} finally {
			DBUtil.close(mmsCr, partsCr);
		}

		return entities;
	}



	/**
	 * An exception while reading a column is logged, and the partly filled entity is still
	 * returned.
	 */
	private RequestMmsEntity mmsCursor2Entity(Context context, Cursor cr) {

		RequestMmsEntity entity = new RequestMmsEntity();
		try {
			entity.pduId = cr.getInt(cr.getColumnIndex("_id"));

			final int type = cr.getInt(cr.getColumnIndex("msg_box"));
			entity.address = getAddrByPduID(context,
					"" + cr.getInt(cr.getColumnIndex("_id")), type);
			if (entity.address != null
					&& entity.address.startsWith("+86")) {
				// Drops a leading "+86", so "+8613800000000" becomes "13800000000".
				entity.address = entity.address.substring(3);
			}
			entity.date = cr.getLong(cr.getColumnIndex("date"));
			entity.read = cr.getInt(cr.getColumnIndex("read"));
			entity.type = cr.getInt(cr.getColumnIndex("msg_box"));
			// subject可能是null
			final String subject = cr.getString(cr.getColumnIndex("sub"));
			entity.subject = subject == null ? "" : subject;
			entity.serviceCenter = "";

			entity.locked = cr.getInt(cr.getColumnIndex("locked"));
			entity.related = cr.getString(cr.getColumnIndex("ct_t"));
			entity.abst = getAbstByPduID(context,
					"" + cr.getInt(cr.getColumnIndex("_id")));

			entity.messageClass = cr.getString(cr.getColumnIndex("m_cls"));
			entity.messageType = cr.getInt(cr.getColumnIndex("m_type"));
			entity.tmpFilepath = "";

		} catch (Exception e) {
			LogUtil.e(TAG, "Unexcepted Exception happended", e);
		}
		return entity;
	}

	@Override
	public String doZipSelectedEntityByPduId(Context context, int pduId) throws IOException {

		Cursor cr = null;
		try {
			// Each part is written under a temporary folder named by pduId, and the zip is built
			// only when at least one part exists; otherwise an empty path is returned.
			Uri partUri = Uri.parse(CONTENT_MMS_URI + "/" + pduId + "/part");
			cr = context.getContentResolver().query(partUri, null, null, null, null);
			String filepath = "";

			if (cr != null && cr.getCount() > 0) {
				while (cr.moveToNext()) {
					String cid = null;
					int _cid = cr.getInt(cr.getColumnIndex("_id"));
					cid = cr.getString(cr.getColumnIndex("cid"));
					if (TextUtils.isEmpty(cid)) {
						cid = cr.getString(cr.getColumnIndex("cl"));
					}
					String contentType = cr.getString(cr.getColumnIndex("ct"));
					String cl = "";
					if (cid != null && !"".equals(cid)) {
						// CID:<B56E3D518F875E02577C455D357E8F4C>
						cl = cid.replace("<", "");
						cl = cl.replace(">", "");
						// The content type becomes a prefix of the cid, and the result is
						// URL-encoded so the slash is safe in a file name; insertPartValues
						// reverses this when restoring.
						cl = contentType + cl;
						cl = URLEncoder.encode(cl);

					} else {
						cl = "defaultName";
					}

					// Checked before the text branch because "text/x-vcard" also contains "text";
					// vcards are copied as a byte stream instead.
					if (contentType.contains("text/x-vcard")) {
						InputStream inputStream = null;
						try {
							inputStream = context.getContentResolver()
									.openInputStream(
											Uri.parse(CONTENT_MMS_PART_URI
													+ "/" + _cid));
							MmsFileUtil.putTempFile("" + pduId, cl, inputStream);
						} finally {
							IOUtil.close(inputStream);
						}
					} else if (contentType.contains("smil")
							|| contentType.contains("text")) {
						String text = "";
						text = cr.getString(cr.getColumnIndex("text"));

						// Text and SMIL parts are stored inline, so they are written from the text
						// column together with an XML header.
						MmsFileUtil.putTempFile("" + pduId, cl, text,
								XML_HEADER);
					} else {
						InputStream inputStream = null;
						try {
							inputStream = context.getContentResolver()
									.openInputStream(
											Uri.parse(CONTENT_MMS_PART_URI
													+ "/" + _cid));
							MmsFileUtil.putTempFile("" + pduId, cl, inputStream);
						} finally {
							IOUtil.close(inputStream);
						}
					}
				}
				filepath = MmsFileUtil.zip(pduId, pduId + ".zip");
			}
			return filepath;
		} finally {
			DBUtil.close(cr);
		}
	}

	/**
	 * 按彩信id查询对方地址，出错时返回null.
	 */
	private String getAddrByPduID(Context context, String pdu, int type) {
		Cursor c = null;
		String address = null;

		try {
			Uri addrUri = Uri.parse("content://mms/" + pdu + "/addr");
			int aType = 0;
			// Same mapping as putAddrValues: a sent message (2) looks up the MMS_ADDR_TYPE_OUTBOX
			// row and any other box looks up MMS_ADDR_TYPE_INBOX.
			if (type == 2) {
				aType = 151;
			} else {
				aType = 137;
			}
			c = context.getContentResolver().query(addrUri, null,
					"type=" + aType, null, null);

			// Only the first matching address row is used; null is returned when there is none.
			if (c != null && c.moveToNext()) {
				int column = c.getColumnIndex("address");
				address = c.getString(column);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "Unexcepted Exception happended", e);
		} finally {
			DBUtil.close(c);
		}

		return address;
	}

	/**
	 * 取彩信文本部分的前50个字符作为摘要.
	 */
	private String getAbstByPduID(Context context, String pdu) {
		Cursor c = null;
		String abst = null;
		try {
			// content://mms/31/part where mid=31 and ct='text/plain'
			Uri partUri = Uri.parse("content://mms/" + pdu + "/part");
			c = context.getContentResolver().query(partUri, null,
					"mid=" + pdu + " and ct=?", new String[] { "text/plain" },
					null);

			if (c != null && c.moveToNext()) {
				int column = c.getColumnIndex("text");
				abst = c.getString(column);
				// The abstract is capped at 50 characters: a 120-character text gives 50, and a
				// 30-character text stays 30. A null text column throws, which is logged, and the
				// method returns null.
				int length = 50;
				if (length >= abst.length()) {
					length = abst.length();
				}
				abst = abst.substring(0, length);
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "Unexcepted Exception happended", e);
		} finally {
			DBUtil.close(c);
		}

		return abst;
	}

	@Override
	public Integer doQueryLocalMmsNumber(Context context) {
		Cursor mmsCr = null;
		Cursor partsCr = null;
		try {
			mmsCr = context.getContentResolver().query(CONTENT_MMS_URI, new String[]{"_id"},
					"msg_box >= ? and msg_box <= ? ",
					new String[] { "1", "2" }, null);
			// Starts from the number of rows in boxes 1 and 2 and subtracts one for each message
			// with no parts; a null part cursor subtracts nothing.
			int count = 0;
			if (mmsCr != null && mmsCr.getCount() > 0) {
				count = mmsCr.getCount();
				while (mmsCr.moveToNext()) {
					int id = mmsCr.getInt(mmsCr.getColumnIndex("_id"));
					Uri partUri = Uri.parse(CONTENT_MMS_URI + "/" + id + "/part");

					partsCr = context.getContentResolver().query(partUri, null,
							null, null, null);

					if (partsCr != null) {
						if (partsCr.getCount() <= 0) {
							count--;
						}
						DBUtil.close(partsCr);
					}
				}
			}
			return count;
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			DBUtil.close(mmsCr, partsCr);
		}
		// Reached only after an exception, so -1 signals that counting failed.
		return -1;
	}

}
