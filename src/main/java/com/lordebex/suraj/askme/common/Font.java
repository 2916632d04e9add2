/*
 * Supplies the regular and bold Montserrat typefaces loaded from the app's assets, kept in static
 * fields so every caller shares one loaded copy. getsInstance creates the single instance and
 * loads both faces on its first call. getRegular and getBold reload a face from assets only if it
 * is still null.
 */
package com.lordebex.suraj.askme.common;

import android.content.Context;
import android.graphics.Typeface;

public class Font
{
    Context context = null;
    private static Font font = null;
    private static Typeface regular = null;
    private static Typeface bold = null;

    public Font(Context context)
    {
        this.context = context;
    }

    public static synchronized Font getsInstance(Context context)
    {
        if (font == null)
        {
            font = new Font(context);
            regular = Typeface.createFromAsset(context.getAssets(), "montserrat_regular.ttf");
            bold = Typeface.createFromAsset(context.getAssets(), "montserrat_bold.ttf");
        }
        return font;
    }

    public Typeface getRegular(Context context)
    {
        if (regular == null)
            regular = Typeface.createFromAsset(context.getAssets(), "montserrat_regular.ttf");
        return regular;
    }

    public Typeface getBold(Context context)
    {

        if (bold == null)
            bold = Typeface.createFromAsset(context.getAssets(), "montserrat_bold.ttf");
        return bold;
    }
}
