/*
 * Fetches the names of the databases an OpenERP server offers by calling list on its /xmlrpc/db
 * endpoint, and prepares them for a dropdown. getDatabaseList returns a vector headed by a Select
 * Database placeholder and followed by each String entry of the reply, or null on failure.
 * getValid reports whether the last fetch succeeded, so it is meaningful only after
 * getDatabaseList has run.
 */
package com.lordebex.suraj.askme.openerp;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class DatabaseList
{
        /**
         * Reset to true at the start of each fetch and set false by every failure path; it is also
         * true before any fetch.
         */
        private boolean validurl = true;
/*
* Retrieve Array (String) containing databases
* */

    public Vector<String> getDatabaseList(String protocol, String server, int port)
    {
        validurl = true;
        try
        {
            XmlRpcClient xmlRpcClient = new XmlRpcClient();
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setEnabledForExtensions(false);
            if (port != 0)
            {
                config.setServerURL(new URL(protocol, server, port, "/xmlrpc/db"));
            }
            else
            {
                config.setServerURL(new URL(protocol, server, "/xmlrpc/db"));
            }
            xmlRpcClient.setConfig(config);
            // The list method takes no arguments, hence the empty vector.
            Object result = xmlRpcClient.execute("list", new Vector());

            // Fill the db list from the databases that are available
            // on the server
            Object[] databases = (Object[]) result;
            Vector<String> dbs = new Vector<String>();
            dbs.add("Select Database");
            for (int i = 0; i < databases.length; i++)
                {
                if (databases[i] instanceof String)
                    {
                    dbs.addElement((String) databases[i]);
                    Log.d("DBBBBB","dbssss in OPENERP : "+dbs);
                    }
                }
            return dbs;
        }
        catch (XmlRpcException e)
        {
            validurl = false;
            Log.d("Log", "XmlException Error while retrieving OpenERP Databases: " + e.toString());
            return null;
        }
        catch (MalformedURLException e)
        {
            validurl = false;
            Log.d("Log", "Malformed URL Exception: " + e.toString());
            return null;
        }
        catch (Exception e)
        {
            validurl = false;
            Log.d("Log", "Error while retrieving OpenERP Databases: " + e.toString());
            return null;
        }
    }

    public boolean getValid()
        {
        return validurl;
        }

}
