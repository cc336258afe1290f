/*
 * Reads, counts, inserts, updates and deletes text messages through the Android SMS content
 * provider for SD-card backup and restore. Backup reads keep only inbox and sent messages that
 * have a thread and an address. Each row is turned into an Sms by column position and handed to a
 * Visitor along with its running index and a total. traverseSms fetches pages of 1000 rows, and
 * the conversation queries pack a whole grouped SQL query into the projection. Writes queue into
 * the shared ops list, which is applied every MAX_OPS_IN_ONE_BATCH operations; addSms keeps
 * temSmsList index-aligned with ops, so a final applyBatch call is needed to flush any partial
 * batch.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task.sms.dao;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 短信数据Dao
 */
public class SmsSdcardDaoImpl implements SmsSdcardDao{

    /**
     * Taken once when the object is built; every resolver call in this class goes through it.
     */
    private Context context = ContextUtil.getContext();

    /**
     * These match the type codes of the Android SMS provider; this class uses only SENT, bound as
     * a where argument, and DRAFT, which is skipped while traversing.
     */
    public static final int MESSAGE_TYPE_ALL    = 0;
    public static final int MESSAGE_TYPE_INBOX  = 1;
    public static final int MESSAGE_TYPE_SENT   = 2;
    public static final int MESSAGE_TYPE_DRAFT  = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5; // for failed outgoing messages
    public static final int MESSAGE_TYPE_QUEUED = 6; // for messages to send later


    /**
     * SMS_URI and SMS_ALL parse the same URI; SMS_ALL supplies the provider authority for the
     * batch calls.
     */
    private static final Uri SMS_URI = Uri.parse("content://sms");
    public static final Uri SMS_ALL = Uri.parse("content://sms");
    public static final Uri SMS_CONVERSATION = Uri.parse("content://sms/conversations");
    /**
     * Public and not final, so any caller can change this shared flush threshold; the delete path
     * flushes before adding and addSms flushes after adding.
     */
    public static int MAX_OPS_IN_ONE_BATCH=50;

    /**
     * 关于短信查询属性的设置
     */
    public static final String[] SMS_FIELDS = new String[]{
            "_id", "thread_id", "address", "date", "read", "status", "type", "subject", "body", "service_center", "locked"
    };

    /**
     * 短信批处理操作集合整理在一次批处理的操作数量,配合MAX_OPS_IN_ONE_BATCH中进行
     */
    private ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    /**
     * Entry m is the Sms behind insert operation m in ops, so that applyBatch can match batch
     * result m to its message.
     */
    private List<Sms> temSmsList=new ArrayList<Sms>();

    /**
     * 遍历短信
     * @param visitor 遍历的规则(一个抽象类)，具体实现由备份恢复端决定
     * @param selectionz
     * @param sortOrder
     */
    public void traverseSmsold(Visitor visitor, String selectionz, String[] selectionArgs, String sortOrder) {
        // Uses getSmsCursor's filter and walks the whole result in one pass; the finally closes
        // the cursor even if the visitor throws.
        Cursor cursor = getSmsCursor(selectionz, selectionArgs, sortOrder);
        if (cursor == null) {
            return;
        }

        try {
            doTraverseSms(cursor, visitor);
        } finally {
            cursor.close();
        }
    }

    /**
     * 遍历短信，分页查询（每页1000条）
     */
    @Override
    public void traverseSms(Visitor visitor, String selectionz, String[] selectionArgs, String sortOrder) {
        // Unlike getSmsCursor, the message types are written literally here, so selectionArgs bind
        // only the placeholders in the caller's selection.
        ContentResolver resolver = context.getContentResolver();
        // 过滤掉草稿箱短信；
        StringBuilder selection = new StringBuilder(
                " thread_id is not null and address is not null and (sms.type=1 or sms.type=2)");
        // The caller's text is joined with "and", so it must be a bare condition with no WHERE
        // keyword.
        if (selectionz != null) {
            selection.append(" and ");
            selection.append(selectionz);
        }
        int limit=1000;

        // 先查询总记录数，与备份进度相关
        Cursor cursor = null;
        int smdCount=0;
        // The total comes from a separate query with the same filter and is passed to every
        // onVisit call. Rows with a null _id still count toward it, so the index can stop short of
        // the total.
        smdCount=getSmdCount(selectionArgs, sortOrder, resolver, selection);
        // With no matching rows the visitor is never called.
        if(smdCount==0){
            return;
        }
        int offSetProvide=0;
        int index=0;//计数
        while (true) {
            // The page limits ride on the sort string, which the provider places after ORDER BY.
            // For example, the third page with "date desc" becomes "date desc LIMIT 1000 OFFSET
            // 2000".
            String limitSql=sortOrder+" LIMIT "+limit+" OFFSET "+offSetProvide;
            //查询Sms数据
            try {
                cursor = resolver.query(SMS_URI, SMS_FIELDS, selection.toString(), selectionArgs, limitSql);
                if(cursor==null) return;
                int rows= cursor.getCount();
                // An empty page is the normal end of the loop; the other exits are a null cursor,
                // the visitor declining, or an exception.
                if(rows==0) return;

                while (cursor.moveToNext()) {
                    // 备份数据过滤掉id为空的
                    if (cursor.isNull(0)) {
                        continue;
                    }

                    Sms item = cursorToSms(cursor);
                    // index runs across all pages and is never reset; a false return from the
                    // visitor ends the whole traversal, not just the page.
                    if (!visitor.onVisit(item, index++, smdCount)) {
                        return;
                    }
                }

                // The offset advances by every row fetched, skipped null-id rows included, so
                // later pages do not fetch those rows again.
                offSetProvide=offSetProvide+rows;
            } catch(Exception e){
                e.printStackTrace();
                return;
            } finally {
                if(cursor!=null) cursor.close();
            }
        }
    }

    /**
     * Runs the full query only to read getCount, then closes it; a null cursor counts as zero.
     */
    private int getSmdCount(String[] selectionArgs, String sortOrder, ContentResolver resolver, StringBuilder selection) {
        int smdCount;
        Cursor cursor;
        // 先查询总记录数，与备份进度相关
        cursor = resolver.query(SMS_URI, SMS_FIELDS, selection.toString(), selectionArgs, sortOrder);
        if (cursor == null) {
            return 0;
        }

        smdCount = cursor.getCount();
        cursor.close();
        return smdCount;
    }

    @Override
    public void traverseAllSms(Visitor visitor, String sortOrder) {
        // Passes no extra selection, but getSmsCursor still limits the rows to inbox and sent
        // messages.
        Cursor cursor = getSmsCursor(null, null, sortOrder);
        if (cursor == null) {
            return;
        }

        try {
            doTraverseSms(cursor, visitor);
        } finally {
            cursor.close();
        }
    }

    /**
     * The sent type is bound as the first argument, and the caller's arguments shift one place
     * right. For example, selectionArgs {"5"} becomes whereArgs {"2","5"}, which lines up because
     * the caller's condition comes after the fixed "?".
     */
    public Cursor getSmsCursor(String selectionz, String[] selectionArgs, String sortOrder) {
        ContentResolver resolver = context.getContentResolver();
        // 过滤掉草稿箱短信；
        StringBuilder selection = new StringBuilder(
                " thread_id is not null and address is not null and (sms.type=1 or sms.type=?)");
        // With no caller arguments, the array holds only the sent-type value for the fixed
        // placeholder.
        String[] whereArgs = selectionArgs == null ? new String[]{MESSAGE_TYPE_SENT + ""}
                : new String[selectionArgs.length + 1];
        if (selectionz != null) {
            selection.append(" and ");
            selection.append(selectionz);
        }

        if (selectionArgs != null) {
            whereArgs[0] = MESSAGE_TYPE_SENT + "";
            System.arraycopy(selectionArgs, 0, whereArgs, 1, selectionArgs.length);
        }

        Cursor cursor = resolver.query(SMS_URI, SMS_FIELDS, selection.toString(), whereArgs, sortOrder);
        return cursor;
    }

    /**
     * Queries every SMS row with no filter, drafts included, using the caller's projection; the
     * caller must close the cursor.
     */
    public Cursor getAutobackupCheckCursor(String[] projection) {
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(SMS_ALL, projection,
                null, null,
                null);
        return cursor;
    }

    /**
     * Same filter and argument shifting as the other getSmsCursor, but the columns come from the
     * caller's SMS_FIELD.
     */
    public Cursor getSmsCursor(String[] SMS_FIELD, String selectionz, String[] selectionArgs, String sortOrder) {
        ContentResolver resolver = context.getContentResolver();
        // 过滤掉草稿箱短信；
        StringBuilder selection = new StringBuilder(
                " thread_id is not null and address is not null  and (sms.type=1 or sms.type=?)");
        String[] whereArgs = selectionArgs == null ? new String[]{MESSAGE_TYPE_SENT + ""}
                : new String[selectionArgs.length + 1];
        if (selectionz != null) {
            selection.append(" and ");
            selection.append(selectionz);
        }

        if (selectionArgs != null) {
            whereArgs[0] = MESSAGE_TYPE_SENT + "";
            System.arraycopy(selectionArgs, 0, whereArgs, 1, selectionArgs.length);
        }

        Cursor cursor = resolver.query(SMS_URI, SMS_FIELD, selection.toString()
                , whereArgs, sortOrder);

        return cursor;
    }


    /**
     * 获取全部-会话cursor
     * @return
     *
     * <table border=3>
     * <caption>query方法参数对应sql语句中的值</caption>
     *    <tr bgcolor='f4f4f4'> <td> Query参数<br>
     *    <td> sql语句<br>
     *        <tr><td> projection<br>
     *        <td> select中选取的字段<br>
     *        <tr><td> selection<br>
     *        <td> where之后，限定表的列之后条件之前的部分<br>
     *        <tr><td> selectionArgs<br>
     *        <td> where 之后，条件部分逻辑运算符(如:=、>、<等)号后面引用的参数值<br>
     *        <tr><td> sortOrder<br>
     *        <td> 排序，即la'st 部分的 orderBy<br>
     *   </table>
     */
    private Cursor getSmsConversationCursor(){
        // The single projection string is placed after SELECT and carries its own FROM, WHERE,
        // GROUP BY and ORDER BY. The trailing "--" turns whatever the provider appends into an SQL
        // comment, so this depends on the provider inserting the text verbatim. Each result row is
        // one thread, with columns 0 smsCount, 1 address, 2 body and 3 thread id.
        String[] projection = new String[] {
                "count(1) AS smsCount,a.address , a.body, b._id  from sms AS a,threads AS b " +
                        "where a.thread_id=b._id and a.address is not null and " +
                        "(a.type=1 or a.type=2)  GROUP BY b._id ORDER BY  a.date desc  --"
        };
        /**
         *
         * a.address 地址
         * body 短信内容
         * date 时间
         *
         * 说明:
         * 1.Sqlite支持下列的聚合函数AVG, COUNT, MAX, MIN, SUM, 和TOTAL.
         * 2.1, 1), COUNT(*)即查询所有的行数; 如果只是计算某一列有多少个(去掉null空值)，
         * 		       那么该列名要作为COUNT()的输入参数。如: select count(field_name) .
         * 		 2),输入参数字段为null时会被自动过滤掉.
         * 		 3),如果输入参数字段内容为空字符串,该字段将被当作非null进行统计.
         * 		 4),查询返回整型int类型
         * 3. GROUP BY其功能是将数据表中的数据按照某个（或者某几个）字段来分组
         *
         * 注意:
         * 1.添加GROUP BY + COUNT(1) + ORDER BY 语句后,聚合函数的统计仅仅限于GROUP BY的列中.
         * 2.由于添加了GROUP BY语句, ORDER BY语句必须放在GROUP BY+其他语句之后
         */
        ContentResolver resolver = context.getContentResolver();
        // Selection, arguments and sort order are null because the projection text already holds
        // them.
        Cursor cursor = resolver.query(SMS_URI,
                projection, null, null, null);
        return cursor;
    }

    /**
     * Blacklisted addresses are embedded as quoted SQL literals in a "not in" list; a null or
     * empty list falls back to the unfiltered grouped query.
     */
    private Cursor getSmsConversationCursor(List<String> blackList){
        ContentResolver resolver = context.getContentResolver();
        if(blackList!=null && !blackList.isEmpty()){
            StringBuilder builder = new StringBuilder();
            for(int i=0;i<blackList.size();i++){
                if(i!=0){
                    builder.append(",");
                }
                builder.append("'");
                // Doubling single quotes keeps each literal closed, so O'Neil becomes 'O''Neil'.
                builder.append(String.valueOf(blackList.get(i)).replace("'", "''"));
                builder.append("'");
            }
            String[] projection = new String[] {
                    "count(1) AS smsCount,a.address , a.body, b._id  from sms AS a,threads AS b " +
                            "where a.thread_id=b._id and a.address is not null and " +
                            "(a.type=1 or a.type=2) and a.address not in (" + builder + ") GROUP BY b._id ORDER BY  a.date desc  --"
            };

            Cursor cursor = resolver.query(SMS_URI,
                    projection, null, null, null);
            return cursor;
        }else{
            return getSmsConversationCursor();
        }

    }
    /**
     * Returns address, body and type for one thread's inbox and sent messages, newest first.
     */
    private Cursor getSmsConversationCursor(int threadid){
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[] {
                "address", "body", "type"
        };
        String where = " sms.address is not null and (sms.type=1 or sms.type=2) and sms.thread_id = ? ";
        String[] conditionValues = new String[] { threadid + "" };
        String sortOrder = " sms.date desc";
        Cursor cursor = resolver.query(SMS_URI,
                projection, where, conditionValues, sortOrder);
        return cursor;

    }

    /**
     * count is the cursor's full size, so rows skipped below still count toward the total the
     * visitor sees.
     */
    private void doTraverseSms(Cursor cursor, Visitor visitor) {

        int index = 0;
        int count = cursor.getCount();
        while (cursor.moveToNext()) {
            // 备份数据过滤掉地址为空和id为空,草稿箱的
            if (cursor.isNull(0) || cursor.getInt(SMS_INDEX_TYPE) == MESSAGE_TYPE_DRAFT) {
                continue;
            }

            Sms item = cursorToSms(cursor);
            if (!visitor.onVisit(item, index++, count)) {
                break;
            }
        }
    }

    /**
     * Positions into SMS_FIELDS; reordering that array breaks cursorToSms and the column names
     * that buildUpdateSms2Opertions looks up through these.
     */
    protected  final static int SMS_INDEX_ID			= 0;
    protected  final static int SMS_INDEX_THREADID		= 1;
    protected  final static int SMS_INDEX_ADDRESS 		= 2;
    protected  final static int SMS_INDEX_DATE 			= 3;
    protected  final static int SMS_INDEX_READ 			= 4;
    protected  final static int SMS_INDEX_STATUS 		= 5;
    protected  final static int SMS_INDEX_TYPE 		= 6;
    protected  final static int SMS_INDEX_SUBJECT 		= 7;
    protected  final static int SMS_INDEX_BODY			= 8;
    protected  final static int SMS_INDEX_SERVICE_CENTER = 9;
    protected  final static int SMS_INDEX_LOCKED		= 10;

    /**
     * Reads purely by position, so it only fits cursors queried with the SMS_FIELDS projection.
     */
    private Sms cursorToSms(Cursor cursor) {
        Sms sms = new Sms();
        sms.setId(cursor.getInt(SMS_INDEX_ID));
        sms.setThreadId(cursor.getInt(SMS_INDEX_THREADID));
        sms.setAddress(cursor.getString(SMS_INDEX_ADDRESS));
        sms.setDate(cursor.getLong(SMS_INDEX_DATE));
        sms.setRead(cursor.getInt(SMS_INDEX_READ));
        sms.setStatus(cursor.getInt(SMS_INDEX_STATUS));
        sms.setType(cursor.getInt(SMS_INDEX_TYPE));
        sms.setSubject(cursor.getString(SMS_INDEX_SUBJECT));
        sms.setBody(cursor.getString(SMS_INDEX_BODY));
        sms.setServiceCenter(cursor.getString(SMS_INDEX_SERVICE_CENTER));
        sms.setLocked(cursor.getInt(SMS_INDEX_LOCKED));
        return sms;
    }

    @Override
    public void delSms(int id) {
        ContentResolver cr = context.getContentResolver();
        // Deletes right away, with one provider call per id.
        cr.delete(SMS_URI, "_id=?", new String[]{String.valueOf(id)});
    }

    @Override
    public void delSmsOpertion(int id) {
        // Only queues a delete into the shared ops list; it takes effect when a later batch is
        // applied.
        deleteRawContactDataById(id);
    }

    private ContentProviderOperation newDeleteSmsOpertion(int id) {
        return ContentProviderOperation.newDelete(SMS_URI).withSelection("_id=?", new String[]{String.valueOf(id)})
                .build();
    }

    private void deleteRawContactDataById(int id){
        // The check runs before adding, so when 50 are already queued they are applied and this
        // delete starts the next batch; anything below the threshold stays queued.
        if(ops.size()>=MAX_OPS_IN_ONE_BATCH){
            commit(ops);
        }
        ops.add(newDeleteSmsOpertion(id));
    }

    @Override
    public void commitDelSmsLastBatch(final List<Integer> delSmsList) {
        // Runs on a new thread and returns at once, so the delete has not necessarily happened
        // when the caller continues. Every id goes into one statement; for example [3,7,9] gives
        // "_id in (3, 7, 9)", and the log compares the requested count with the rows actually
        // deleted.
        new Thread( new Runnable(){
            @Override
            public void run() {
                StringBuffer idss = new StringBuffer();
                int waitSize = delSmsList.size();
                for(int i=0;i<waitSize;i++){
                    Integer id = delSmsList.get(i);
                    if(i!=0){
                        idss.append(", ");
                    }
                    idss.append(id);
                }
                int count = context.getContentResolver().delete(SMS_URI, "_id in ("+idss+")", null);
                String s = "应该删除："+waitSize+",-----实际删除重复短信个数："+count;
                LogUtil.d("SmsDaoImpl", s);
            }
        }).start();
    }


    private void commit(ArrayList<ContentProviderOperation> opLenovos){
        digestDBBatchOperation(opLenovos);
    }

    /**
     * Returns null without calling the provider for a null or empty list.
     */
    public ContentProviderResult[] digestDBBatchOperation(ArrayList<ContentProviderOperation> operations){

        if(operations==null || operations.size()<=0){
            return null;
        }
        ContentProviderResult[] cprs =null;
        try {
            cprs = context.getContentResolver().applyBatch(SMS_ALL.getAuthority(),operations);
            // The list is cleared on success and on failure alike, so failed operations are
            // dropped, not retried.
            operations.clear();
            return cprs;
        } catch (Exception e) {
            e.printStackTrace();
            operations.clear();
            // On failure the stored size is halved plus one: 150 becomes 76, then 39, then 20.
            SettingTools.saveInt("CONTACT_DB_COMMIT_SIZE", SettingTools.readInt("CONTACT_DB_COMMIT_SIZE",150)/2 + 1);
            return null;
        }
    }

    @Override
    public String createSms(Sms sms) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("address", sms.getAddress());
        cv.put("date", sms.getDate());
        cv.put("type", sms.getType());
        cv.put("subject", sms.getSubject());
        cv.put("body", sms.getBody());
        cv.put("service_center", sms.getServiceCenter());
        cv.put("locked", sms.getLocked());
        cv.put("read", 1);

        Uri insertUri = cr.insert(SMS_URI, cv);
        return insertUri == null ? null : insertUri.getLastPathSegment();
    }

	@Override
	public void addSms(Sms item,Map<String, Integer[]> smsMap) {
		if (ops == null) {
            LogUtil.e("aa", "SmsBatch->addInsertSms() :SmsBatch->init()must call first");
            return;
        }

		// Added before its operation, so the message and the operation share the same index.
		temSmsList.add(item);
        ContentProviderOperation.Builder cpb = ContentProviderOperation.newInsert(SMS_ALL);

        cpb.withValue("address", item.getAddress());
        cpb.withValue("date", item.getDate());
        cpb.withValue("type", item.getType());
        cpb.withValue("subject", item.getSubject());
        cpb.withValue("body", item.getBody());
        cpb.withValue("service_center", item.getServiceCenter());
        cpb.withValue("locked", item.getLocked());
        // read is always stored as 1 here, whereas buildInsertSms2Opertions copies the message's
        // own value.
        cpb.withValue("read", 1);
        ops.add(cpb.build());

        // At exactly 50 queued operations the batch is applied, and smsMap receives entries for
        // those messages.
        if(ops.size()>=MAX_OPS_IN_ONE_BATCH){
            applyBatch(smsMap);
        }
	}

    public  void applyBatch(Map<String, Integer[]> smsMap){
        if (ops == null) {
            LogUtil.e("aa", "SmsBatch->addInsertSms() :SmsBatch->init()must call first");
            return;
        }
        ContentProviderResult[] resultTmp=null;
        try {
        	resultTmp=context.getContentResolver().applyBatch(SMS_ALL.getAuthority(),ops);
            //取到UID,并根据UID 添加到已存在的-UID集合里
        	for(int m=0;m<resultTmp.length;m++){
                if(resultTmp[m]==null)continue;
            	smsMap.put(SmsUtil.getSmsUid(temSmsList.get(m)), new Integer[]{Integer.valueOf(resultTmp[m].toString().replaceAll("\\D", "")),temSmsList.get(m).getLocked()});
        	}
        } catch (RemoteException e) {
            LogUtil.e("ab", "SmsBatch->applyBatch"+e.getMessage());
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            LogUtil.e("ac", "SmsBatch->applyBatch"+e.getMessage());
            e.printStackTrace();
        }catch (UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) {
            LogUtil.e("ac", "SmsBatch->applyBatch"+e.getMessage());
            e.printStackTrace();
        }finally{
        	// Clearing both lists together keeps their indices aligned for the next batch.
        	temSmsList.clear();
        	ops.clear();
        }
    }

    @Override
    public void updateSms(Sms sms) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("address", sms.getAddress());
        values.put("date", sms.getDate());
        values.put("type", sms.getType());
        values.put("subject", sms.getSubject());
        values.put("body", sms.getBody());
        values.put("service_center", sms.getServiceCenter());
        values.put("locked", sms.getLocked());   // 更新时不在设置read
        cr.update(SMS_URI, values, "_id=?", new String[] { String.valueOf(sms.getId()) });
    }

    @Override
    public String doQueryLocalSmsNumber() {
        return doQueryLocalSmsNumber(null);
    }

    @Override
    public String doQueryLocalSmsNumber(List<String> blackList) {
        int result = 0;
        Cursor conversationCursor = getSmsConversationCursor(blackList);
        try {
            // A null cursor throws here and lands in the catch, giving "0"; an error partway
            // through returns the sum so far.
            while (conversationCursor.moveToNext()) {
                if(SmsUtil.isBlackListContainsPhone(blackList, conversationCursor.getString(1))){
                    continue;
                }
                int smsCount = conversationCursor.getInt(0);
                result += smsCount;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }finally{
            if (conversationCursor != null) {
                conversationCursor.close();
            }
        }
        return String.valueOf(result);
    }

    @Override
    public List<SmsConversation> getSmsConversation() {
        return getSmsConversation(null);
    }

    @Override
    public List<SmsConversation> getSmsConversation(List<String> blackList) {
        // Builds one conversation per grouped thread row; the elapsed time is printed to standard
        // output.
        List<SmsConversation> conversationList = new ArrayList<SmsConversation>();
        long t=System.currentTimeMillis();

        Cursor conversationCursor = getSmsConversationCursor(blackList);
        try {
            while (conversationCursor.moveToNext()) {
                SmsConversation conversation = new SmsConversation();
                conversation.setCount(conversationCursor.getInt(0));
                conversation.setAddress(conversationCursor.getString(1));
                // The blacklist check runs before the remaining fields are read, so skipped rows
                // cost nothing more.
                if(SmsUtil.isBlackListContainsPhone(blackList, conversation.getAddress())){
                    continue;
                }
                conversation.setContent(conversationCursor.getString(2));
                conversation.setThreadId(conversationCursor.getInt(3));
                // Duplicates are judged by SmsConversation's own equality, and conversations with
                // a null address are dropped.
                if(conversationList.contains(conversation)) continue;
                if(conversation.getAddress()==null) continue;

                conversationList.add(conversation);
            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            if (conversationCursor != null) {
                conversationCursor.close();
            }
        }
        long t2=System.currentTimeMillis();
        System.out.println("sms查询用时:"+(t2-t));
        return conversationList;
    }


    /**
     * 根据智能短信单条会话的threadId设置有效短信条数
     *
     * @param smsConversation
     */
    private void setSmsCountAddressContent(SmsConversation smsConversation) {
        // Counts every inbox and sent message in the thread and takes address and body from the
        // newest one; a null address is stored as "". An empty thread leaves the conversation
        // unchanged.
        Cursor smsCursor = null;
        try {

            smsCursor = getSmsConversationCursor(smsConversation.getThreadId());
            int count = smsCursor.getCount();
            if (count != 0) {
                if (smsCursor.moveToNext()) {
                    smsConversation.setCount(count);
                    smsConversation.setAddress(smsCursor.getString(0) == null ? "" : smsCursor.getString(0));
                    smsConversation.setContent(smsCursor.getString(1));
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (smsCursor != null) {
                smsCursor.close();
            }
        }
    }

    /**
     * Looks up the number as given, then with the +86 prefix toggled. For example, "+86123" also
     * tries "123" and "123" also tries "+86123"; replace removes every "+86", not only the leading
     * one.
     */
    private String getConatactId(Map<String, String> phoneName, String phone){
        if (phoneName.get(phone) != null) {
            return phoneName.get(phone);
        }
        if (phone.startsWith("+86")) {
            phone = phone.replace("+86", "");
            // 去掉"+86"看看阿
            if (phoneName.get(phone) != null) {
                return phoneName.get(phone);
            }

        } else if (!phone.startsWith("+86")) {
            phone = "+86" + phone;
            if (phoneName.get(phone) != null) {
                return phoneName.get(phone);
            }

        }
        return null;
    }
    /**
     * checkList index i refers to allConversationList index i. Two checked threads 4 and 9 give "
     * thread_id in ('4','9') ", and with none checked the caller's selection is used alone.
     */
    @Override
    public void getSelectSms(Visitor visitor, String selection, String[] selectionArgs,
            String sortOrder, List<Boolean> checkList, List<SmsConversation> allConversationList) {
        StringBuilder threadIdsBuff = new StringBuilder();
        for (int i = 0;i < checkList.size(); i++) {
            if (checkList.get(i)) {
                SmsConversation s = allConversationList.get(i);

                threadIdsBuff.append("\'");
                threadIdsBuff.append(s.getThreadId());
                threadIdsBuff.append("\'");
                threadIdsBuff.append(",");
            }
        }
        if (threadIdsBuff.length() <= 0) {
            this.traverseSms(visitor, selection, selectionArgs, sortOrder);

        } else {
            // Removes the trailing comma left after the last id.
            threadIdsBuff.deleteCharAt(threadIdsBuff.length() - 1);
            // The caller's selection, if any, is joined after the thread list with "and".
            String selectionNew = selection == null ? "" : " and " + selection;
            this.traverseSms(visitor, " thread_id in (" + threadIdsBuff.toString() + ") " + selectionNew,
                    selectionArgs, sortOrder);
        }
    }

    /**
     * Same selection scheme as getSelectSms but by address, with quotes doubled; String.valueOf
     * turns a null address into the literal text null.
     */
    @Override
    public void getSmsRestoreSelectSms(Visitor visitor, String selection, String[] selectionArgs,
                                String sortOrder, List<Boolean> checkList, List<SmsConversation> allConversationList) {
        StringBuilder address = new StringBuilder();
        for (int i = 0;i < checkList.size(); i++) {
            if (checkList.get(i)) {
                SmsConversation s = allConversationList.get(i);

                address.append("\'");
                address.append(String.valueOf(s.getAddress()).replace("'", "''"));
                address.append("\'");
                address.append(",");
            }
        }
        if (address.length() <= 0) {
            this.traverseSms(visitor, selection, selectionArgs, sortOrder);
        } else {
            address.deleteCharAt(address.length() - 1);
            String selectionNew = selection == null ? "" : " and " + selection;
            this.traverseSms(visitor, " sms.address in (" + address.toString() + ") " + selectionNew,
                    selectionArgs, sortOrder);
        }
    }

    /**
     * 获取短信会话人的电话或者联系人姓名
     *
     *
     * @param conversationList
     *            短信会话集合
     *
     * @return 填好名称的短信会话集合
     */
    @Override
    public List<SmsConversation> getSmsConversationName(List<SmsConversation> conversationList) {
        // An empty list comes back untouched, without loading contacts. Otherwise the phone map is
        // loaded once, and each conversation's name becomes the contact's display name when found,
        // else its raw address. The same list is modified in place and returned.
        if (conversationList.size() == 0) {
            return conversationList;
        }

        RawContactDaoImpl rawDaoImpl = new RawContactDaoImpl();
        String name = null;
        Map<String, String> phoneName = rawDaoImpl.loadAllPhoneNo2DisplayNameMap();
        for (SmsConversation smsConversation : conversationList) {
            String phone = SmsUtil.formatPhone(smsConversation.getAddress());
            String contactId = null;
            if(phoneName != null) {
                contactId = getConatactId(phoneName, phone);
            }

            if (TextUtils.isEmpty(contactId)) {
                name = smsConversation.getAddress();
            } else {
                // The map value is parsed as an integer id, so a non-numeric value throws
                // NumberFormatException.
                RawContact rawContact = rawDaoImpl.getExtendRawContactInfo(Integer.parseInt(contactId));
                if (rawContact == null) {
                    name = smsConversation.getAddress();
                } else {
                    name = rawContact.displayName;
                }
            }
            smsConversation.setName(name);
        }
        return conversationList;
    }

    /**
     * Appends to the caller's list only; ops and temSmsList are untouched, and the message's own
     * read value is kept.
     */
    public void buildInsertSms2Opertions(List<ContentProviderOperation> opLenovos, Sms item) {
        ContentProviderOperation.Builder cpb = ContentProviderOperation.newInsert(SMS_URI);

        cpb.withValue("address", item.getAddress());
        cpb.withValue("date", item.getDate());
        cpb.withValue("type", item.getType());
        cpb.withValue("subject", item.getSubject());
        cpb.withValue("body", item.getBody());
        cpb.withValue("service_center", item.getServiceCenter());
        cpb.withValue("locked", item.getLocked());
        cpb.withValue("read", item.getRead());
        opLenovos.add(cpb.build());
    }

    /**
     * Matches existing rows by type, body and date rather than by _id and sets only locked, so
     * every row with that triple is updated. The selection reads "type = ?  and body = ?  and date
     * = ? ", with the arguments in the same order.
     */
    public void buildUpdateSms2Opertions(List<ContentProviderOperation> opLenovos, Sms item) {
        ContentProviderOperation.Builder cpb = ContentProviderOperation.newUpdate(SMS_URI);
        StringBuffer selection  = new StringBuffer();
        selection.append(SMS_FIELDS[SMS_INDEX_TYPE]);
        selection.append(" = ? ");
        selection.append(" and ");
        selection.append(SMS_FIELDS[SMS_INDEX_BODY]);
        selection.append(" = ? ");
        selection.append(" and ");
        selection.append(SMS_FIELDS[SMS_INDEX_DATE]);
        selection.append(" = ? ");
        cpb.withSelection(selection.toString(), new String[]{(item.getType()+""),(item.getBody()),(item.getDate()+"")});
        cpb.withValue("locked", item.getLocked());
        opLenovos.add(cpb.build());
    }

}
