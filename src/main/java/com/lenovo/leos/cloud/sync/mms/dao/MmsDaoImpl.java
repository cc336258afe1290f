/*
 * Backs up and restores MMS messages through the Android telephony content provider. For backup,
 * getMmsEntities turns inbox and sent messages that have parts into RequestMmsEntity objects, and
 * doZipSelectedEntityByPduId writes one message's parts to temp files and zips them. For restore,
 * createMms inserts the pdu row, then two address rows, then one part row per file from an
 * unpacked directory, borrowing an SMS thread id for the address. Part file names carry their
 * content type as a URL-encoded prefix on backup, and insertPartValues strips it on restore. The
 * tempSmsUri field is shared by getMmsThreadId and createMms, so createMms calls on one instance
 * must not overlap.
 */
package com.lenovo.leos.cloud.sync.mms.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;
import com.lenovo.leos.cloud.sync.mms.util.FileTypeJudge;
import com.lenovo.leos.cloud.sync.mms.util.MmsFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MmsDaoImpl implements MmsDao {

	private static final Uri CONTENT_MMS_URI = Uri.parse("content://mms");
	private static final String CONTENT_MMS_PART_URI = "content://mms/part";
	private static final String[] MMS_FIELDS = new String[] { "date", "msg_box" };
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	/**
	 * Set by getMmsThreadId when it had to insert a placeholder SMS; createMms deletes that row in
	 * its finally block and resets this to null.
	 */
	private Uri tempSmsUri = null;

	/**
	 * Walks the tree depth first and returns only regular files, in listing order, so nested
	 * directories of an unpacked backup are flattened into one list.
	 */
	private List<File> getSubFiles(File baseDir) { // 获取目录下所有文件
		List<File> ret = new ArrayList<File>();
		File[] tmp = baseDir.listFiles();
		for (int i = 0; i < tmp.length; i++) {
			if (tmp[i].isFile()) {
				ret.add(tmp[i]);
			}
			if (tmp[i].isDirectory()) {
				ret.addAll(getSubFiles(tmp[i]));
			}
		}
		return ret;

	}

	/**
	 * Types the file by its content through FileTypeJudge rather than by its name. An unrecognised
	 * file becomes text/plain, and any type name containing "xml" is treated as a SMIL layout.
	 */
	private String getMimeType(File file) throws IOException {
		FileTypeJudge.FileType type = FileTypeJudge.getType(file.getAbsolutePath());
		String typeString = null;
		if (type == null)
			typeString = "text/plain";
		else {
			typeString = type.getName();
			if (typeString.contains("xml"))
				typeString = "application/smil";
		}
		return typeString;
	}

	/*
	 * 每个sms会话有一个标识id，对应mms的thread_id。若本次插入sms找不到，则插入一条一会删除的记录
	 */
	private int getMmsThreadId(Context context, String phone, long date) {
		// Reuses the thread_id of the first SMS row with exactly this address. If there is none,
		// it inserts a read placeholder SMS so the provider creates a thread, then queries again.
		// It returns -1 if neither query yields a row.
		ContentResolver cr = context.getContentResolver();
		int thread_id = -1;
		Cursor cursor = cr.query(Uri.parse("content://sms"), null, "address=?", new String[] { phone }, null);
		Cursor tempSmsCursor = null;
		try {
			if (cursor != null && cursor.moveToNext()) {
				thread_id = cursor.getInt(cursor.getColumnIndex("thread_id"));
			} else {
				ContentValues values = new ContentValues();
				values.put("date", date);
				values.put("read", 1);
				values.put("type", 1);
				values.put("address", phone);
				values.put("body", "Don't Panic! It's a temp message, will be deleted soon.");

				// Remembering the inserted row lets createMms remove the placeholder after the MMS
				// rows exist.
				tempSmsUri = cr.insert(Uri.parse("content://sms"), values);
				tempSmsCursor = cr.query(Uri.parse("content://sms"), null, "address=?", new String[] { phone }, null);
				if (tempSmsCursor != null && tempSmsCursor.moveToNext()) {
					thread_id = tempSmsCursor.getInt(tempSmsCursor.getColumnIndex("thread_id"));
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
			if (tempSmsCursor != null)
				tempSmsCursor.close();
		}
		return thread_id;
	}

	/**
	 * Only the date and msg_box columns are projected, so callers cannot read other columns from
	 * this cursor.
	 */
	public Cursor getMmsCursor(Context context, String where, String[] params, String orderBy) {
		ContentResolver contentResolver = context.getContentResolver();
		return contentResolver.query(CONTENT_MMS_URI, MMS_FIELDS, where, params, orderBy);
	}

	/**
	 * Flips the locked flag of the stored MMS matching the mark's date and type (used as msg_box).
	 * The update applies only if that message has an address row containing the mark's address. If
	 * nothing matches the date and box it throws JSONException. Only the first matching pdu is
	 * checked, so another message with the same date and box but a different address is ignored.
	 */
	@Override
	public void updateMms(Context context, JSONObject mark) throws JSONException {
		ContentResolver cr = context.getContentResolver();
		String selection = "date=? and msg_box=?";
		String[] selectArg = new String[] { mark.getLong("date") + "", mark.getInt("type") + "" };
		Cursor cursor = cr.query(CONTENT_MMS_URI, null, selection, selectArg, null);
		Cursor addrCursor = null;
		try {
			/*
			 * 发送和接收的电话号码组共同决定一条彩信，不同的号码组可能有相同date和msg_box的数据
			 */
			if (cursor.getCount() == 0) {
				throw new JSONException("cant find update mms in db");
			} else if (cursor.moveToNext()) {
				// The first column of the unprojected pdu cursor is read as the pdu id used to
				// build the addr URI and the update filter.
				int pduId = cursor.getInt(0);
				Uri addrMmsUri = Uri.parse("content://mms/" + pduId + "/addr");
				int locked = cursor.getInt(cursor.getColumnIndex("locked"));
				addrCursor = cr.query(addrMmsUri, null, "address like ?", new String[] { "%" + mark.getString("address") + "%" }, null);
				if (addrCursor.getCount() != 0) {
					ContentValues values = new ContentValues();
					// Toggles: 0 becomes 1, and any non-zero value becomes 0.
					values.put("locked", (locked == 0) ? 1 : 0);
					cr.update(CONTENT_MMS_URI, values, "_id=" + pduId, null);
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
			if (addrCursor != null)
				addrCursor.close();
		}
	}

	@Override
	public boolean exists(Context context, RequestMmsEntity entity, List<RequestMmsEntity> localEntities) {
		List<RequestMmsEntity> list;
		boolean flag = false;
		if (localEntities == null) {
			list = getMmsEntities(context);
		} else {
			list = localEntities;
		}
		for (RequestMmsEntity mmsEntity : list) {
			String cloudMmsPhone = SmsUtil.formatPhone(entity.getAddress());
			String localMmsPhone = SmsUtil.formatPhone(mmsEntity.getAddress());
			if (cloudMmsPhone.equals(localMmsPhone) && entity.getType() == mmsEntity.getType() && entity.getDate() == mmsEntity.getDate()) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	@Override
	public void removeDamagedDataAfterException(Context context, RequestMmsEntity entity) {
		// Deletes every pdu row with the entity's date and box, without regard to address, so
		// unrelated messages that share both values are removed too.
		ContentResolver cr = context.getContentResolver();
		cr.delete(CONTENT_MMS_URI, "date=? and msg_box=?", new String[] { entity.getDate() + "", entity.getType() + "" });
	}

	private ContentValues putPduValues(int threadId, RequestMmsEntity entity) throws UnsupportedEncodingException {
		ContentValues values = new ContentValues();
		values.put("thread_id", threadId);
		values.put("date", entity.getDate());

		// The subject's UTF-8 bytes are re-read as ISO-8859-1 so each byte survives as one char,
		// and sub_cs 106 (the IANA number for UTF-8) marks the charset. mmsCursor2Entity reverses
		// this: a two-byte UTF-8 character becomes two chars here and is joined again on read.
		values.put("sub", new String(entity.getSubject().getBytes("utf-8"), "iso8859-1"));
		values.put("sub_cs", 106);
		values.put("ct_t", entity.getRelated());
		values.put("m_cls", entity.getMessageClass());
		values.put("m_type", entity.getMessageType());
		values.put("msg_box", entity.getType());
		values.put("locked", entity.getLocked());
		values.put("read", entity.getRead());
		values.put("seen", 1);
		return values;
	}

	/**
	 * Builds the remote and local address rows. For a received message (type 1) the remote gets
	 * 0x89 (137) and the local number 0x97 (151); for sent (type 2) they are swapped. This matches
	 * getAddrByPduID, which reads 151 for box 2 and 137 otherwise, so it always reads back the
	 * remote address. Other types get no type column.
	 */
	private List<ContentValues> putAddrValues(String phoneNumber, RequestMmsEntity entity) {
		List<ContentValues> addrValues = new ArrayList<ContentValues>();

		ContentValues remoteValues = new ContentValues();
		ContentValues localValues = new ContentValues();
		remoteValues.put("address", entity.getAddress());
		remoteValues.put("charset", 106);
		localValues.put("address", phoneNumber);
		localValues.put("charset", 106);

		if (entity.getType() == 1) {
			remoteValues.put("type", 0x89);
			localValues.put("type", 0x97);
		} else if (entity.getType() == 2) {
			remoteValues.put("type", 0x97);
			localValues.put("type", 0x89);
		}

		addrValues.add(remoteValues);
		addrValues.add(localValues);
		return addrValues;
	}

	private Uri insertPartValues(ContentResolver cr, Uri uri, File partFile, String partType) throws IOException {
		ContentValues values = new ContentValues();
		Uri partUri = null;
		boolean writeData = false;
		// Returns null without inserting a row when the file is not there.
		if (!partFile.exists() && partFile.length() == 0) {
			return partUri;
		}
		InputStream is = null;
		OutputStream os = null;
		is = new FileInputStream(partFile);
		try {
			// Backup names are URL-encoded content type plus cid, so decoding and stripping the
			// type recovers the cid. Example: "image%2Fjpega" decodes to "image/jpega", and
			// removing "image/jpeg" leaves "a".
			String realFileName = URLDecoder.decode(partFile.getName());
			try {
				if (realFileName.startsWith(partType))
					realFileName = realFileName.substring(partType.length());
			} catch (Exception e) {
				e.printStackTrace();
			}
			values.put("ct", partType);
			// SMIL parts are given seq -1 below; every other part keeps seq 0.
			values.put("seq", 0);
			values.put("cid", "<" + realFileName + ">");
			int mimeType = getMimeType(partType);
			switch (mimeType) {
			case 0: // smil
			case 1: { // plain text
				if (mimeType == 0) {
					values.put("seq", -1);
				}
				byte[] data = new byte[2048];
				int count;
				String text;
				// The whole file becomes the text column, decoded with the platform default charset.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				while ((count = is.read(data)) != -1) {
					bytes.write(data, 0, count);
				}
				// An empty text file gets no text or chset column, and its name is not given
				// ".txt".
				if (bytes.size() > 0) {
					text = new String(bytes.toByteArray());
					values.put("chset", 106);
					values.put("text", text);
					if (!realFileName.contains(".txt")) {
						realFileName = realFileName + ".txt";
					}
				}
				break;
			}
			// Picture is also the fallback for any type getMimeType(String) does not list. An
			// extension is added only for jpeg, gif, bmp and png, so for example audio keeps its
			// bare name.
			case 2: { // picture
				writeData = true;
				if (partType.contains("jpeg"))
					realFileName += ".jpg";
				else if (partType.contains("gif"))
					realFileName += ".gif";
				else if (partType.contains("bmp"))
					realFileName += ".bmp";
				else if (partType.contains("png"))
					realFileName += ".png";
				break;
			}
			case 3: { // vCard
				writeData = true;
				realFileName += ".vcf";
				values.put("fn", realFileName);
				values.put("name", realFileName);
				break;
			}
			case 4: { // vCalendar
				writeData = true;
				realFileName += ".vcs";
				values.put("fn", realFileName);
				values.put("name", realFileName);
				break;
			}
			}
			// The final name, with any added extension, goes into cl; vCard and vCalendar parts
			// also carry it in fn and name.
			values.put("cl", realFileName);
			partUri = cr.insert(uri, values);
			// Binary types were not read above, so the stream is still at the start and is copied
			// in full into the part's data through the returned part URI.
			if (writeData) {
				final int BUFFER_SIZE = 1024;
				byte[] buffer = new byte[BUFFER_SIZE];
				os = cr.openOutputStream(partUri);
				int count;
				while ((count = is.read(buffer)) >= 0) {
					os.write(buffer, 0, count);
				}
			}
		} finally {
			if (is != null)
				is.close();
			if (os != null)
				os.close();
		}
		return partUri;
	}

	/**
	 * Maps a content type to the switch cases in insertPartValues: 0 smil, 1 plain text, 3 vCard,
	 * 4 vCalendar. Every other string is 2 and is handled as picture data.
	 */
	private int getMimeType(String type) {
		return (type.equals("application/smil")) ? 0 : (type.equals("text/plain")) ? 1 : (type
				.equals("text/x-vcard") ? 3 : (type.equals("text/x-vcalendar") ? 4 : 2));
	}

	/**
	 * Inserts every file under the directory as a part of the same message. It returns the URI of
	 * the last part inserted, or null when the tree holds no files.
	 */
	private Uri insertPartValues(ContentResolver cr, Uri uri, File partFiles)
			throws MalformedURLException, IOException {
		Uri partsUri = null;
		List<File> files = getSubFiles(partFiles);
		for (File file : files) {
			partsUri = insertPartValues(cr, uri, file, getMimeType(file));
		}
		return partsUri;
	}

	/**
	 * Inserts rows in list order and returns only the last resulting URI, or null for an empty
	 * list.
	 */
	private Uri insertValues(ContentResolver cr, Uri uri, List<ContentValues> values) {
		Uri resultUri = null;
		for (ContentValues value : values) {
			resultUri = cr.insert(uri, value);
		}
		return resultUri;
	}

	private Uri insertValues(ContentResolver cr, Uri uri, ContentValues values) {
		return cr.insert(uri, values);
	}

	/**
	 * Insert order matters: the pdu row must exist first, because its URI is the base for the addr
	 * and part URIs.
	 */
	@Override
	public void createMms(Context context, RequestMmsEntity entity, File partFiles) throws Exception {
		ContentResolver cr = context.getContentResolver();
		Uri mmsPduUri = CONTENT_MMS_URI;

		try {
			// The thread lookup receives the entity date multiplied by 1000, while putPduValues
			// stores the entity date unchanged.
			Uri newMMS = insertValues(cr, mmsPduUri, putPduValues(getMmsThreadId(context, entity.getAddress(), entity.getDate() * 1000L), entity));
			Uri mmsAddrUri = Uri.parse(newMMS.toString() + "/addr");
			Uri mmsPartUri = Uri.parse(newMMS.toString() + "/part");
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The device's own number becomes the local address row and may be null when the SIM
			// does not expose it.
			String localPhoneNumber = tm.getLine1Number();

			insertValues(cr, mmsAddrUri, putAddrValues(localPhoneNumber, entity));
			// A missing or non-directory parts path throws only after the pdu and address rows are
			// already inserted.
			if (partFiles.exists() && partFiles.isDirectory())
				insertPartValues(cr, mmsPartUri, partFiles);
			else
				throw new FileNotFoundException();
		} finally {
			if (tempSmsUri != null) {
				// Runs on success and on failure, so a placeholder SMS created for the thread
				// lookup never stays in the SMS store.
				cr.delete(tempSmsUri, "address=?", new String[] { entity.getAddress() });
				tempSmsUri = null;
			}
		}
	}

	@Override
	public List<RequestMmsEntity> getMmsEntities(Context context) {
		List<RequestMmsEntity> list = new ArrayList<RequestMmsEntity>();
		RequestMmsEntity requestThreadSmsEntity;
		Cursor mmsCursor = null;
		Cursor partCursor = null;
		try {
			String sql = "msg_box >= ? and msg_box <= ? ";
			mmsCursor = context.getContentResolver().query(CONTENT_MMS_URI, null, sql, new String[] { "1", "2" }, "date desc");
			if (mmsCursor != null && mmsCursor.getCount() > 0) {
				while (mmsCursor.moveToNext()) {
					int pduId = mmsCursor.getInt(mmsCursor.getColumnIndex("_id"));
					partCursor = context.getContentResolver().query(Uri.parse(CONTENT_MMS_URI + "/" + pduId + "/part"), null, null, null, null);
					if (partCursor != null) {
						if (partCursor.getCount() > 0) {
							requestThreadSmsEntity = new RequestMmsEntity();

							// skip rows whose fourth column is 3 or 4
							if (!mmsCursor.isNull(0) && mmsCursor.getInt(3) != 3
									&& mmsCursor.getInt(3) != 4) {
								requestThreadSmsEntity = mmsCursor2Entity(context, mmsCursor);
								if (requestThreadSmsEntity != null)
									list.add(requestThreadSmsEntity);
							}
						}
						// The part cursor is closed and cleared on each pass, so the finally block
						// closes only one left open by an exception.
						partCursor.close();
						partCursor = null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mmsCursor != null)
				mmsCursor.close();
			if (partCursor != null)
				partCursor.close();
		}
		return list;
	}

	/**
	 * Copies pdu columns into a new entity and returns null if any read fails, including a missing
	 * address.
	 */
	private RequestMmsEntity mmsCursor2Entity(Context context, Cursor mmsCursor) {
		RequestMmsEntity mmsEntity = new RequestMmsEntity();

		try {
			mmsEntity.pduId = mmsCursor.getInt(mmsCursor.getColumnIndex("_id"));
			int msg_box = mmsCursor.getInt(mmsCursor.getColumnIndex("msg_box"));
			mmsEntity.address = getAddrByPduID(context, "" + mmsCursor.getInt(mmsCursor.getColumnIndex("_id")), msg_box);
			// "+86" is stripped so stored numbers match the formatted cloud numbers. A null
			// address throws here, and the catch returns null so the message is left out.
			if (mmsEntity.address.startsWith("+86")) {
				mmsEntity.address = mmsEntity.address.substring(3);
			}
			mmsEntity.date = mmsCursor.getLong(mmsCursor.getColumnIndex("date"));
			mmsEntity.read = mmsCursor.getInt(mmsCursor.getColumnIndex("read"));
			mmsEntity.type = mmsCursor.getInt(mmsCursor.getColumnIndex("msg_box"));
			// 主题按 ISO-8859-1 存储，转回 UTF-8 以支持中文主题
			String sub = mmsCursor.getString(mmsCursor.getColumnIndex("sub"));
			if (sub == null)
				sub = "";
			// Example: a subject stored as the two chars from the UTF-8 bytes 0xC3 0xA9 becomes
			// the single character é again.
			sub = new String(sub.getBytes("ISO-8859-1"), "UTF-8");
			mmsEntity.subject = sub;

			mmsEntity.serviceCenter = "";

			mmsEntity.locked = mmsCursor.getInt(mmsCursor.getColumnIndex("locked"));
			mmsEntity.related = mmsCursor.getString(mmsCursor.getColumnIndex("ct_t"));

			// The abstract is the start of the message's first plain-text part, or null if it has
			// none.
			mmsEntity.abst = getAbstByPduID(context, "" + mmsCursor.getInt(mmsCursor.getColumnIndex("_id")));

			mmsEntity.messageClass = mmsCursor.getString(mmsCursor.getColumnIndex("m_cls"));
			mmsEntity.messageType = mmsCursor.getInt(mmsCursor.getColumnIndex("m_type"));
			mmsEntity.tmpFilepath = "";
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return mmsEntity;
	}

	@Override
	public String doZipSelectedEntityByPduId(Context context, int pduId) throws Exception {
		String path = "";
		Cursor partCursor = null;
		InputStream is = null;
		try {
			partCursor = context.getContentResolver().query(Uri.parse(CONTENT_MMS_URI + "/" + pduId + "/part"), null, null, null, null);
			if (partCursor != null) {
				if (partCursor.getCount() > 0) {
					while (partCursor.moveToNext()) {
						int partId = partCursor.getInt(partCursor.getColumnIndex("_id"));

						String fileName = partCursor.getString(partCursor.getColumnIndex("cid"));
						if (TextUtils.isEmpty(fileName))
							fileName = partCursor.getString(partCursor.getColumnIndex("cl"));
						String contentType = partCursor.getString(partCursor.getColumnIndex("ct"));
						contentType = contentType.toLowerCase();

						if(fileName == null || "".equals(fileName)){
							throw new RuntimeException("cid is null");
						}
						
						fileName = fileName.replace("<", "").replace(">", "");
						// Prefixing the lower-cased content type lets insertPartValues strip it on
						// restore. Example: type "image/jpeg" and cid "<a>" give "image%2Fjpega".
						fileName = URLEncoder.encode(contentType + fileName);

						// vCard, vCalendar and any type mentioning neither smil nor text are
						// copied as raw part data. SMIL and other text parts are written from the
						// text column with the XML header.
						if (contentType.contains("text/x-vcard") || contentType.contains("text/x-vcalendar")
								|| (!contentType.contains("smil") && !contentType.contains("text"))) {
							is = context.getContentResolver().openInputStream(Uri.parse("content://mms/part/" + partId));
							MmsFileUtil.putTempFile(pduId + "", fileName, is);
						} else {
							String text = partCursor.getString(partCursor.getColumnIndex("text"));
							MmsFileUtil.putTempFile(pduId + "", fileName, text, XML_HEADER);
						}
					}

					// 打包zip文件
					path = MmsFileUtil.zip(pduId, pduId + ".zip");
				}
			}
		} finally {
			if (partCursor != null)
				partCursor.close();
			if (is != null)
				try {
					is.close();
				} catch (Exception e) {
				}
		}
		return path;
	}

	/**
	 * Sent messages (box 2) read the 151 address row and all others the 137 row, so the result is
	 * the remote party. It returns the first match, or null when none exists or the query fails.
	 */
	private String getAddrByPduID(Context context, String pdu_id, int msg_box) {
		Cursor addrCursor = null;
		String addr = null;
		try {
			if (msg_box == 2) {
				addrCursor = context.getContentResolver().query(Uri.parse("content://mms/" + pdu_id + "/addr"), null, "type=?",
						new String[] { "151" }, null);
			} else {
				addrCursor = context.getContentResolver().query(Uri.parse("content://mms/" + pdu_id + "/addr"), null, "type=?",
						new String[] { "137" }, null);
			}

			if (addrCursor != null) {
				if (addrCursor.getCount() > 0) {
					if (addrCursor.moveToNext()) {
						addr = addrCursor.getString(addrCursor.getColumnIndex("address"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (addrCursor != null)
				addrCursor.close();
		}
		return addr;
	}

	private String getAbstByPduID(Context context, String pdu_id) {
		Cursor partCursor = null;
		String text = null;
		try {
			// Takes only the first text/plain part of this pdu; a null text column yields "".
			partCursor = context.getContentResolver().query(Uri.parse("content://mms/" + pdu_id + "/part"), null, "mid=? and ct=?",
					new String[] { "" + pdu_id, "text/plain" }, null);
			if (partCursor != null) {
				if (partCursor.getCount() > 0) {
					if (partCursor.moveToNext()) {
						text = partCursor.getString(partCursor.getColumnIndex("text"));

						if (text == null)
							text = "";

						// 摘要最多取前50个字符
						text = text.substring(0, 50 < text.length() ? 50 : text.length());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (partCursor != null)
				partCursor.close();
		}

		return text;
	}

	@Override
	public String doQueryLocalMmsNumber(Context context) {
		Cursor mmsCursor = null;
		Cursor partCursor = null;
		int mmsCount = 0;
		try {
			String sql = "msg_box >= ? and msg_box <= ? ";
			mmsCursor = context.getContentResolver().query(CONTENT_MMS_URI, new String[] { "_id" }, sql, new String[] { "1", "2" }, null);
			// The first getCount call already sets mmsCount.
			if (mmsCursor != null && (mmsCount = mmsCursor.getCount()) > 0) {
				mmsCount = mmsCursor.getCount();
				while (mmsCursor.moveToNext()) {
					int pduId = mmsCursor.getInt(mmsCursor.getColumnIndex("_id"));
					partCursor = context.getContentResolver().query(Uri.parse(CONTENT_MMS_URI + "/" + pduId + "/part"), null, null, null, null);
					if (partCursor != null) {
						if (partCursor.getCount() <= 0) {
							mmsCount--;
						}
						partCursor.close();
						partCursor = null;
					}
				}
			} else {
				mmsCount = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mmsCursor != null)
				mmsCursor.close();
			if (partCursor != null)
				partCursor.close();
		}
		return mmsCount + "";
	}

}
