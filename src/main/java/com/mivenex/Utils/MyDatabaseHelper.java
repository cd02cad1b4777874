/*
 * Keeps string key/value pairs, BLE transfer log entries and voice log rows in a local SQLite
 * database through SQLiteOpenHelper. Creation and upgrade run the same three create-if-not-exists
 * statements, so an upgrade adds missing tables but leaves existing ones as they are. setValue
 * tries an update first and inserts when no row matched. getValue returns an empty string when no
 * row is found; the two-argument form turns an empty result or an error into the given default.
 */
package com.mivenex.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE="keyval";
    public static final String TABLE_TRSLOG="bletrs";
    public static final String TABLE_VoiceLOG="voice_log";
    /**
     * Projection used by getValue; only the val column is read.
     */
    public static final String[] columns={"val"};
    public static final String[] columns_VoiceLOG={"sdt","recsec","uri"};

    /**
     * key is the primary key, so the table holds at most one row per key.
     */
    public static final String CREATE_KeyVal="CREATE TABLE if not exists "+TABLE+" (key text primary key,val text )";
    public static final String CREATE_TRSLOG="create table if not exists "+TABLE_TRSLOG+" (skey text primary key, val text)";
    public static final String CREATE_VoiceLOG="create table if not exists "
            +TABLE_VoiceLOG+" (skey text primary key, sdt text, recsec text, uri text)";
    private Context myContext;
    public MyDatabaseHelper(Context context,String name, SQLiteDatabase.CursorFactory factory,int version){
        super(context,name,factory,version);
        myContext=context;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_KeyVal);
            db.execSQL(CREATE_TRSLOG);
            db.execSQL(CREATE_VoiceLOG);
        }catch (SQLException ex){
            ex.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Existing tables are kept unchanged, so columns added to these statements later would
            // not reach already-created tables.
            db.execSQL(CREATE_KeyVal);
            db.execSQL(CREATE_TRSLOG);
            db.execSQL(CREATE_VoiceLOG);
        }catch (SQLException ex){
            ex.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public String getValue(String key,String defval){
        String v="";
        try {
            v=getValue(key);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // A stored empty string is treated like a missing key, e.g. a stored "" returns defval.
        if(v == null || v.isEmpty()) return defval;
        return v;
    }
    public String getValue(String key)
    {
        SQLiteDatabase sdb=this.getReadableDatabase();
        // Only the first matching row is read; the cursor is closed before returning on every path
        // where it is non-null.
        Cursor cr= sdb.query(TABLE,columns,"key = ?",new String[]{key},null,null,null,null);
        if(cr==null){
            return "";
        }
        if(cr.getCount()>0){
            while(cr.moveToNext()){
                String val= cr.getString(cr.getColumnIndex("val"));
                cr.close();
                return val;
            }
        }
        cr.close();
        return "";
    }
    public void setValue(String key,String val){
        SQLiteDatabase sdb=this.getWritableDatabase();
        ContentValues vals=new ContentValues();
        vals.put("val",val);
        // update returns the number of rows changed; 0 means the key is absent, e.g. the first
        // setValue("a","1") inserts and the second updates that row.
        int result=sdb.update(MyDatabaseHelper.TABLE,vals,"key=?",new String[]{key});
        if(result==0){
            addValue(key,val);
        }
    }
    public void addValue(String key,String val){
        SQLiteDatabase sdb=this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("key",key);
        values.put("val",val);
        sdb.insert(MyDatabaseHelper.TABLE,null,values);
    }
    public int addCtrl(String skey,String val){
        SQLiteDatabase sdb=this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("skey",skey);
        values.put("val",val);
        // SQLiteDatabase.insert returns -1 on error, including a duplicate skey; the row id is
        // truncated to int.
        long id= sdb.insert(MyDatabaseHelper.TABLE_TRSLOG,null,values);
        return (int)id;
    }
    public int delBleCtrl(String skey){
        SQLiteDatabase sdb=this.getWritableDatabase();
        try {
            // Returns the number of rows deleted, or -1 if an exception was thrown.
            return sdb.delete(TABLE_TRSLOG, "skey=?", new String[]{skey});
        }catch (SQLException ex){
            ex.printStackTrace();
        }catch (Exception ex){

        }
        return -1;
    }
    //通用查询
    public Cursor query(String table,String[] columns,String sel,String[] selArg,String group,String having,String order,String limit){
        // The returned cursor is left open; the caller must close it.
        SQLiteDatabase sdb=this.getWritableDatabase();
        Cursor cr= sdb.query(table,columns,sel,selArg,group,having,order,limit);
        return cr;
    }
}
