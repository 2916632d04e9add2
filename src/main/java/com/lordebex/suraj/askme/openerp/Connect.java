/*
 * Logs a user in to an OpenERP server over XML-RPC by calling login on the server's /xmlrpc/common
 * endpoint with the database, user name and password. Connecting turns the reply into an int. It
 * returns the user id when the server answers with an Integer and 0 for any other reply. It
 * returns -1 when the URL is malformed, the call fails or any other exception occurs.
 */
package com.lordebex.suraj.askme.openerp;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class Connect
{
 /**
  * Holds the arguments of the latest login call; it is rebuilt on each call.
  */
 Object[] params;

public int Connecting(String protocol,String servername,int port,String database,String userName,String userpassword)
    {
        XmlRpcClient client;
        try
        {
            client = new XmlRpcClient();
            XmlRpcClientConfigImpl common_config = new XmlRpcClientConfigImpl();
            common_config.setEnabledForExtensions(false);
            // A port of 0 builds the URL without one, so the protocol's default port is used, for
            // example 80 for http.
            if (port != 0)
            {
                common_config.setServerURL(new URL(protocol, servername, port, "/xmlrpc/common"));
            }
            else
            {
                common_config.setServerURL(new URL(protocol, servername, "/xmlrpc/common"));
            }
            client.setConfig(common_config);
            params = new Object[]{database, userName, userpassword};
            Object id = client.execute("login", params);
            Log.d("id", id.toString());
            if (id instanceof Integer)
            {
                return (Integer)id;
            }
            else
                return 0;
        }
        catch (XmlRpcException e)
        {
            Log.d("Error", "XmlException Error while logging to OpenERP: " + e.toString());
            return -1;
        }
        catch (MalformedURLException e)
        {
            Log.d("Error", "Malformed URL Error while logging to OpenERP: " + e.toString());
            return -1;
        }
        catch (Exception e)
        {
            Log.d("Error", "Error while logging to OpenERP: " + e.toString());
            return -1;
        }
    }
}
