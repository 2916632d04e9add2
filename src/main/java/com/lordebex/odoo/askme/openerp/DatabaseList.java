/*
 * Fetches the database names an XML-RPC server offers through the list method at /xmlrpc/db. On
 * success the returned Vector starts with a "Select Database" placeholder followed by each String
 * entry of the reply. On any failure the method returns null and clears validurl, and getValid
 * reports that until the next call resets it.
 */
package com.lordebex.odoo.askme.openerp;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class DatabaseList {
    private boolean validurl = true;
    @SuppressWarnings({ "unused", "rawtypes" })
    public Vector<String> getDatabaseList(String protocol,String server,int port) {
        validurl = true;
        try {

            // setup XML-RPC
            XmlRpcClient xmlRpcClient = new XmlRpcClient();
            XmlRpcClientConfigImpl xmlRpcConfig = new XmlRpcClientConfigImpl();
            xmlRpcConfig.setEnabledForExtensions(false);
            if(port != 0)
                xmlRpcConfig.setServerURL(new URL(protocol, server, port, "/xmlrpc/db"));
            else
                xmlRpcConfig.setServerURL(new URL(protocol, server, "/xmlrpc/db"));
            xmlRpcClient.setConfig(xmlRpcConfig);

            // query server
            Vector argv = new Vector();
            Object result = xmlRpcClient.execute("list", argv);
            // The reply is cast to an array; any other reply type throws ClassCastException, which
            // the general catch turns into null.
            Object[] databases = (Object[]) result;
            Vector<String> dbs = new Vector<String>();
            // The placeholder is at index 0, so real names start at index 1; for example, a reply
            // with two names yields a list of three.
            dbs.add("Select Database");
            for (int j = 0; j < databases.length; j++) {
                // Entries that are not Strings are skipped without notice.
                if (databases[j] instanceof String) {
                    dbs.addElement((String) databases[j]);
                    Log.d("DBBBBB", "dbssss in OPENERP : " + dbs);
                }
            }
            return dbs;
        }
        catch (XmlRpcException exception) {
            Log.d("Log",
                    "XmlException Error while retrieving OpenERP Databases: "
                            + exception.toString());
            validurl = false;
            return null;
        }
        catch (MalformedURLException exception){
            Log.d("Log", "Malformed URL Exception: " + exception.toString());
            validurl = false;
            return null;
        }
        catch (Exception e) {
            Log.d("Log",
                    "Error while retrieving OpenERP Databases: " + e.toString());
            validurl = false;
            return null;
        }
    }
    public boolean getValid(){
        return validurl;
    }
}
