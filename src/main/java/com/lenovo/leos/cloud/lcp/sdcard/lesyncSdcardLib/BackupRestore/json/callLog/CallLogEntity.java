/*
 * Holds one call-log record as seven text fields and converts it between three forms: a row of a
 * call-log cursor, a backup JSON object, and ContentValues for inserting into the phone. Each form
 * uses the same seven keys, so a record read from the phone, packed, unpacked and inserted again
 * keeps its fields. pack adds a "backup_type" tag of "type_calllog" that unpack does not read.
 * getEntityType reports CALL_LOG.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.callLog;

import android.content.ContentValues;
import android.database.Cursor;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IContentValues;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IPackable;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IUnpackable;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CallLogEntity implements IPackable ,     IUnpackable, IContentValues, IEntity
{
    /**
     * Each field is copied under one fixed key ("date", "number", "duration", "new", "name",
     * "type", "numbertype") by the cursor constructor, unpack, pack and getContentValues, so a new
     * field has to be added in all four places.
     */
    private String type;
    private String number;
    private String date;
    private String duration;
    private String isNew;
    private String name;
    private String numberType;
    
    public String getNumberType()
    {
        return numberType;
    }

    public void setNumberType(String numberType)
    {
        this.numberType = numberType;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getDuration()
    {
        return duration;
    }

    public void setDuration(String duration)
    {
        this.duration = duration;
    }

    public String getIsNew()
    {
        return isNew;
    }

    public void setIsNew(String isNew)
    {
        this.isNew = isNew;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public CallLogEntity()
    {
    }

    /**
     * Reads only the cursor's current row, so the caller must position the cursor on the wanted
     * row before calling this.
     */
    public CallLogEntity(Cursor cursor)
    {
        setDate(FileUtils.getStringFromCursor(cursor, "date"));
        setNumber(FileUtils.getStringFromCursor(cursor, "number"));
        setDuration(FileUtils.getStringFromCursor(cursor, "duration"));
        setIsNew(FileUtils.getStringFromCursor(cursor, "new"));
        setName(FileUtils.getStringFromCursor(cursor, "name"));
        setType(FileUtils.getStringFromCursor(cursor, "type"));
        setNumberType(FileUtils.getStringFromCursor(cursor, "numbertype"));
        
    }

    /**
     * On a JSONException this logs and returns false, and any setter that already ran keeps its
     * value, so a failed call can leave the object partly filled.
     */
    @Override
    public boolean unpack(String content)
    {
        boolean result = true;
        try
        {
            JSONObject json = new JSONObject(content);
            this.setDate(FileUtils.getValueFromJson(json, "date"));
            this.setNumber(FileUtils.getValueFromJson(json, "number"));
            this.setDuration(FileUtils.getValueFromJson(json, "duration"));
            this.setIsNew(FileUtils.getValueFromJson(json, "new"));
            this.setName(FileUtils.getValueFromJson(json, "name"));
            this.setType(FileUtils.getValueFromJson(json, "type"));
            this.setNumberType(FileUtils.getValueFromJson(json, "numbertype"));
        }
        catch (JSONException e)
        {
            result = false;
            LogUtil.e("CallLogEntity->unpack failed!cause:" + e.getMessage());
        }
        return result;
    }

    /**
     * org.json's put removes a key when the value is null, so unset fields are left out: an entity
     * with only number "555" packs to {"backup_type":"type_calllog","number":"555"}.
     */
    @Override
    public JSONObject pack()
    {
        JSONObject result = new JSONObject();
        try
        {
            result.put("backup_type", "type_calllog");
            result.put("date", getDate());
            result.put("number", getNumber());
            result.put("duration", getDuration());
            result.put("new", getIsNew());
            result.put("name", getName());
            result.put("type", getType());
            result.put("numbertype", getNumberType());
        }
        catch (JSONException e)
        {
            LogUtil.w(e);
            // The result is null rather than a partly built object, so callers must check for
            // null.
            result = null;
        }
        return result;
    }

    /**
     * Returns a new ContentValues holding all seven keys, with unset fields stored as null entries
     * and every value as a String.
     */
    @Override
    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("date", getDate());
        values.put("number", getNumber());
        values.put("duration", getDuration());
        values.put("new", getIsNew());
        values.put("name", getName());
        values.put("type", getType());
        values.put("numbertype", getNumberType());
        return values;
    }

    @Override
    public BackupEntity.EntityType getEntityType()
    {
        return BackupEntity.EntityType.CALL_LOG;
    }
}
