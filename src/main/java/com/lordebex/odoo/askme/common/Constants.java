/*
 * Holds fixed base URLs for two backend servers as public string constants.
 */
package com.lordebex.odoo.askme.common;

public class Constants {
    public static final String flask_server     = "http://voice.example:5000";
    public static final String nodejs_server    = " http://voice.example:9999";
}
