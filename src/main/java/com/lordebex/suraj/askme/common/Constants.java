/*
 * Holds the base addresses of two back-end servers, one labelled flask and one nodejs.
 */
package com.lordebex.suraj.askme.common;

public class Constants
{
    public final static String flask_server = "http://voiceserver.example:5000";
    public static final String nodejs_server = " http://voiceserver.example:9999";
}
