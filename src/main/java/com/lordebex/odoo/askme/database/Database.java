/*
 * Stores login and profile details in a single SQLite table with one row per user id, reached
 * through the shared helper from getsInstance. loginUser inserts or updates a row and sets
 * islogin, and UpdateUser then adds the name, partner id and image to that row. isLogin reads the
 * first row with islogin set and getProfile reads the profile columns back, both into Bundles,
 * while userLogout changes islogin for one id. Most methods print and swallow errors, so callers
 * get true or an empty Bundle rather than an exception.
 */
package com.lordebex.odoo.askme.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

public class Database extends SQLiteOpenHelper{
    private static final String dbName = "askme";
    /**
     * At version 1, onCreate builds the table on first open; onUpgrade runs only after this number
     * is raised.
     */
    private static final int    dbVersion = 1;
    private static final String  tableLogin        =  "login";
    private static final String loginField_id            = "id";
    private static final String loginField_username      = "username";
    private static final String loginField_password      = "password";
    private static final String loginField_protocol      = "protocol";
    private static final String loginField_domain        = "domain";
    private static final String loginField_port          = "port";
    private static final String loginField_database      = "database";
    private static final String loginField_islogin       = "islogin";
    private static final String loginField_name          = "name";
    private static final String loginField_partnerid     = "partnerid";
    private static final String loginField_image         = "image";

    Context context = null;
    /**
     * One shared helper; getsInstance is synchronized, so concurrent first calls still create only
     * one.
     */
    private static Database database = null;

    public Database(Context context) {
        super(context, dbName, null, dbVersion);
        this.context = context;
    }
    public static synchronized Database getsInstance (Context context) {
        if (database == null) {
            database = new Database(context);
        }
        return database;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the indexes isLogin reads: 0 id, 1 username, 2 password, 3
        // protocol, 4 domain, 5 port, 6 database.
        String CreateTableLogin = "create table " + tableLogin +
                "("+
                loginField_id        + " Integer PRIMARY KEY," +
                loginField_username  + " Text," +
                loginField_password  + " Text," +
                loginField_protocol  + " Text," +
                loginField_domain    + " Text," +
                loginField_port      + " Integer," +
                loginField_database  + " Text," +
                loginField_islogin   + " Boolean," +
                loginField_name      + " Text," +
                loginField_partnerid + " Integer," +
                loginField_image     + " BLOB"+
                ")";

        db.execSQL(CreateTableLogin);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Stores the login details of the user (inserting or updating the row) and marks the user as logged in.
     * @return always true
     */
    public boolean loginUser(int id,String username,String password,String protocol,String domain,int port,String database){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(loginField_id, id);
        values.put(loginField_username, username);
        values.put(loginField_password, password);
        values.put(loginField_protocol, protocol);
        values.put(loginField_domain, domain);
        values.put(loginField_port, port);
        values.put(loginField_database, database);
        // SQLite stores true as the integer 1, which is the value isLogin's islogin=1 filter
        // matches.
        values.put(loginField_islogin, true);

        try {
            // id is the primary key, so an existing row is updated and otherwise a new one is
            // inserted. For example, a second login with id 7 overwrites row 7's credentials but
            // keeps its name, partnerid and image, because those columns are not in values.
            Cursor cursor = db.rawQuery("SELECT * FROM " + tableLogin + " WHERE " + loginField_id + "=" + id, null);
            if (cursor.getCount() <= 0) {
                db.insert(tableLogin, null, values);
            }else{
                db.update(tableLogin, values, loginField_id+ "=?" , new String[] {String.valueOf(id)});
            }
            cursor.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // This close is reached even when the query or write fails, because the catch only prints.
        db.close();
        return  true;
    }

    public boolean UpdateUser(int id,int partnerid, String name,String image){
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(loginField_name, name);
            values.put(loginField_partnerid, partnerid);
            values.put(loginField_image, image);

            // Only an existing row is changed; if loginUser never stored this id, nothing is
            // written and true is still returned.
            db.update(tableLogin, values, loginField_id + "=?", new String[]{String.valueOf(id)});
        }catch (Exception e){
            e.printStackTrace();
        }
        db.close();
        return  true;
    }

    public Bundle isLogin() {
        Bundle bundle = new Bundle();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM " + tableLogin + " WHERE " + loginField_islogin + "=1", null);
            // Only the first matching row is read; with no logged-in row the Bundle comes back
            // empty, so a missing userid key means no one is logged in.
            if (cursor.moveToFirst()) {
                bundle.putInt("userid", cursor.getInt(0));
                bundle.putString("username", cursor.getString(1));
                bundle.putString("password", cursor.getString(2));
                bundle.putString("protocol", cursor.getString(3));
                bundle.putString("domain", cursor.getString(4));
                // port is read as a string, so callers must fetch it with getString rather than
                // getInt.
                bundle.putString("port", cursor.getString(5));
                bundle.putString("database", cursor.getString(6));
            }
            cursor.close();
            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return  bundle;
    }

    public void userLogout(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues values = new ContentValues();
        // Stores the text false in islogin, which does not equal 1, so isLogin stops returning
        // this row.
        values.put(loginField_islogin, "false");
        db.update(tableLogin, values, loginField_id + "=" + id, null);
    }
    public Bundle getProfile(int id){
        Bundle bundle=new Bundle();
        try{
            SQLiteDatabase db=this.getReadableDatabase();
            // The SELECT order sets the indexes below: name 0, partnerid 1, image 2, username 3,
            // and username is returned under the key email.
            String query="SELECT "+loginField_name+","+loginField_partnerid+","+loginField_image+","+loginField_username+" FROM login WHERE "+loginField_id+"="+id;
            Cursor cursor=db.rawQuery(query,null);
            if(cursor.moveToFirst()) {
                bundle.putString("name", cursor.getString(0));
                bundle.putInt("partnerid", cursor.getInt(1));
                bundle.putString("image", cursor.getString(2));
                bundle.putString("email",cursor.getString(3));
            }
            cursor.close();
            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return bundle;
    }

}
