/*
 * Keeps the app's login state in one SQLite table named login, one row per server-side user id,
 * holding connection settings, credentials and profile fields. loginUser inserts or updates a row
 * and flags it logged in, and UpdateUser later fills in the name, partner id and image. isLogin
 * returns the first flagged row as a Bundle, and getProfile reads the profile columns for a given
 * id. One shared helper comes from getsInstance, and loginUser, UpdateUser, isLogin and getProfile
 * close the database after use.
 */
package com.lordebex.suraj.askme.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

public class Database extends SQLiteOpenHelper
{
    private final static String dbName = "askme";
    private final static int dbVersion = 1;
    private final static String tableLogin = "login";
    private final static String loginField_id = "id";
    private final static String loginField_username = "username";
    private final static String loginField_password = "password";
    private final static String loginField_protocol = "protocol";
    private final static String loginField_domain = "domain";
    private final static String loginField_port = "port";
    private final static String loginField_database = "database";
    private final static String loginField_islogin = "islogin";
    private final static String loginField_name = "name";
    private final static String loginField_partnerid = "partnerid";
    private final static String loginField_image = "image";

    Context context = null;
    /**
     * Static so getsInstance hands every caller the same helper, built from the first Context it
     * receives.
     */
    private static Database database = null;

    public Database(Context context)
    {
        super(context, dbName, null, dbVersion);
        this.context = context;
    }

    public static synchronized Database getsInstance(Context context)
    {
        if (database == null)
        {
            database = new Database(context);
        }
        return database;
    }


    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Column order matters: isLogin reads by index 0 to 6, so id, username, password,
        // protocol, domain, port and database must stay first, in this order.
        String createLoginTable = "CREATE TABLE " + tableLogin + " (" +
                loginField_id + " Integer PRIMARY KEY," +
                loginField_username + " Text," +
                loginField_password + " Text," +
                loginField_protocol + " Text," +
                loginField_domain + " Text," +
                loginField_port + " Integer," +
                loginField_database + " Text," +
                loginField_islogin + " Boolean,"+
                loginField_name+" Text,"+
                loginField_partnerid+" Integer,"+
                loginField_image+" BLOB)";

        db.execSQL(createLoginTable);
    }

    /**
     * Upserts by id: a SELECT on the id chooses between insert and update, and both set islogin
     * true. A second login for user 7 therefore rewrites that user's row rather than adding
     * another. The result is true on every path; errors are only printed.
     */
    public boolean loginUser(int id, String username, String password, String protocol, String domain, int port, String database)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(loginField_id, id);
        values.put(loginField_username, username);
        values.put(loginField_password, password);
        values.put(loginField_protocol, protocol);
        values.put(loginField_domain, domain);
        values.put(loginField_port, port);
        values.put(loginField_database, database);
        values.put(loginField_islogin, true);
        try
        {
            String selectquery="SELECT * FROM "+tableLogin+" WHERE "+loginField_id+"="+id;
            Cursor cursor = db.rawQuery(selectquery,null);
            if(cursor.getCount()<=0)
            {
         //insert new user in table
                db.insert(tableLogin,null,values);
            }
            else
            {
        // update oldUser data
                db.update(tableLogin,values,loginField_id+"=?",new String[] { String.valueOf(id) });
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        db.close();
        return true;
    }

    /**
     * Writes profile fields onto the existing row for userid; if no row has that id, the update
     * changes nothing. Returns true on every path.
     */
    public boolean UpdateUser(int userid,int partnerid,String name,String image)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            ContentValues values = new ContentValues();
            values.put(loginField_name,name);
            values.put(loginField_partnerid,partnerid);
            values.put(loginField_image,image);

            db.update(tableLogin, values, loginField_id + "=?", new String[]{String.valueOf(userid)});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        db.close();
        return true;
    }

    /**
     * Returns an empty Bundle when no row is flagged or the read fails, so callers can test for a
     * key such as userid. If several rows are flagged, only the first returned is used. The port
     * is read as a string even though its column is Integer.
     */
    public Bundle isLogin()
    {
        Bundle data = new Bundle();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // The boolean true that loginUser stores is held by SQLite as 1; userLogout stores the
            // text false, which does not equal 1, so that row drops out of this query.
            String selectquery = "SELECT * FROM " + tableLogin + " WHERE " + loginField_islogin + "=1";
            Cursor cursor = db.rawQuery(selectquery, null);

            if (cursor.moveToFirst()) {
                data.putInt("userid", cursor.getInt(0));
                data.putString("username", cursor.getString(1));
                data.putString("password", cursor.getString(2));
                data.putString("protocol", cursor.getString(3));
                data.putString("domain", cursor.getString(4));
                data.putString("port", cursor.getString(5));
                data.putString("database", cursor.getString(6));
            }
            cursor.close();
            db.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Clears the logged-in flag for the given id so isLogin no longer returns that row.
     */
    public void userLogout(int userId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues val = new ContentValues();
        val.put(loginField_islogin,"false");
        db.update(tableLogin,val,loginField_id+"="+userId,null);
    }

    /**
     * Reads name, partnerid, image and username for one user, exposing the username under the key
     * email. An unknown id or a read error gives an empty Bundle.
     */
    public Bundle getProfile(int userId)
    {
        Bundle bundle = new Bundle();
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectquery = "SELECT "+loginField_name+","+loginField_partnerid+","+loginField_image+","+loginField_username+" FROM " + tableLogin + " WHERE " + loginField_id + "=" + userId;
            Cursor cursor = db.rawQuery(selectquery, null);

            if (cursor.moveToFirst()) {
                bundle.putString("name",cursor.getString(0));
                bundle.putInt("partnerid",cursor.getInt(1));
                bundle.putString("image",cursor.getString(2));
                bundle.putString("email",cursor.getString(3));
            }
            cursor.close();
            db.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * No migration steps exist, so a change of dbVersion leaves existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }


}
