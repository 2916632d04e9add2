/*
 * Authenticates a user against an XML-RPC server's /xmlrpc/common endpoint by calling its login
 * method with the database, email and password. Connecting returns the server's Integer reply as
 * the user id, 0 when the reply is not an Integer, and -1 on any exception, including a malformed
 * URL or a failed call.
 */
package com.lordebex.odoo.askme.openerp;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class Connect {
    Object[] params;
    public int Connecting(String protocol, String serverName, int port, String database, String email, String password){
        try {
            // setup XML-RPC
            XmlRpcClient xmlRpcClient = new XmlRpcClient();
            XmlRpcClientConfigImpl xmlRpcConfig = new XmlRpcClientConfigImpl();
            xmlRpcConfig.setEnabledForExtensions(false);
            // A port of 0 means no explicit port, so the URL uses the protocol's default; for
            // example, http with port 0 goes to port 80.
            if(port!=0)
                xmlRpcConfig.setServerURL(new URL(protocol,serverName,port,"/xmlrpc/common"));
            else
                xmlRpcConfig.setServerURL(new URL(protocol,serverName,"/xmlrpc/common"));
            xmlRpcClient.setConfig(xmlRpcConfig);

            // authenticate
            params =new Object[] { database, email,password};
            Object result = xmlRpcClient.execute("login", params);
            // A null reply makes toString throw here, and the last catch turns that into -1.
            Log.d("id",result.toString());
            // Any reply that is not an Integer maps to 0, which keeps it apart from -1, the result
            // for a call that threw.
            if (result instanceof Integer)
                return (Integer)result;
            else
                return 0;
        } catch (XmlRpcException exception) {
            Log.d("Error", "XmlException Error while logging to OpenERP: " + exception.toString());
            return -1;
        }
        catch (MalformedURLException exception){
            Log.d("Error", "Malformed URL Error while logging to OpenERP: " + exception.toString());
            return -1;
        }
        catch (Exception e) {
            Log.d("Error", "Error while logging to OpenERP: " + e.toString());
            return -1;
        }
    }
}
