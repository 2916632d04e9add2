/*
 * Keeps one process-wide Font and two static typefaces loaded from the bundled font assets, so
 * each typeface is created once and reused. getsInstance builds the singleton and both typefaces
 * on its first call, and each getter reloads its typeface only if it is still null.
 */
package com.lordebex.odoo.askme.common;

import android.content.Context;
import android.graphics.Typeface;

public class Font {
    private static Font font = null;
    /**
     * Only the context from the first getsInstance call is kept; contexts passed later are not
     * stored here.
     */
    Context context = null;
    private static Typeface regular = null;
    private static Typeface  bold = null;


    public Font(Context context){
        this.context = context;
    }

    public static synchronized Font getsInstance (Context context) {
        if (font == null) {
            font = new Font(context);
            regular = Typeface.createFromAsset(context.getAssets(), "montserrat_regular.ttf");
            bold = Typeface.createFromAsset(context.getAssets(), "montserrat_bold.ttf");
        }
        return font;
    }

    public Typeface getRegular(Context context){
        if(regular == null) {
            regular = Typeface.createFromAsset(context.getAssets(), "montserrat_regular.ttf");
        }
        return regular;
    }

    public Typeface getBold(Context context){
        if(bold == null) {
            bold = Typeface.createFromAsset(context.getAssets(), "montserrat_bold.ttf");
        }
        return bold;
    }



}
