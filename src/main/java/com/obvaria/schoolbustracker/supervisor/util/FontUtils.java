/*
 * Loads font files from the app's assets and applies them to views. getTypeface caches each
 * Typeface by file name in a static map and falls back to the default typeface on failure.
 * setTypeFace walks a view tree, lets a view's tag name another font, and sets the font on text
 * views.
 */
package com.obvaria.schoolbustracker.supervisor.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontUtils {

    private static Map<String, Typeface> loadedTypefaces;

    /**
     * Created lazily on the first lookup.
     */
    private static Map<String, Typeface> getLoadedTypefaces() {
        if (loadedTypefaces == null) {
            loadedTypefaces = new HashMap<>();
        }
        return loadedTypefaces;
    }

    /**
     * Looks the name up in the cache, and otherwise loads "fonts/" plus the name from assets, so
     * "Lato-Bold.ttf" becomes "fonts/Lato-Bold.ttf". Any exception is logged and Typeface.DEFAULT
     * is returned. That fallback is not cached, so a failed font is tried again on the next call.
     */
    public static Typeface getTypeface(Context applicationContext, String fontFullName) {
        Typeface typeface;

        try {
            typeface = getLoadedTypefaces().get(fontFullName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(applicationContext.getAssets(), Font.PATH + fontFullName);
                getLoadedTypefaces().put(fontFullName, typeface);
            }
        } catch (Exception ex) {
            Log.e("FONT_UTILS", "Error al cargar fuente: " + fontFullName, ex);
            typeface = Typeface.DEFAULT;
        }
        return typeface;
    }


    public static Typeface getTypeface(Context applicationContext, Font font) {
        return getTypeface(applicationContext, font.getFontName());
    }


    /**
     * A tag ending in ".ttf" replaces the font for this view, and also for its children, because
     * tmpTf is passed down. A ViewGroup with applyToAllChildren returns true without a font being
     * set on itself. Otherwise the method returns true only when a TextView not tagged "keep-font"
     * received the font.
     */
    public static boolean setTypeFace(Context applicationContext, View view, Typeface typeface, boolean applyToAllChildren, boolean useFontInTag) {
        Typeface tmpTf = typeface;
        Object tag = view.getTag();

        if (useFontInTag && tag != null) {
            String fontInTag = tag.toString();

            if (fontInTag.toLowerCase().endsWith(TTF_EXTENSION)) {
                tmpTf = FontUtils.getTypeface(applicationContext, fontInTag);
            }
        }

        if (applyToAllChildren && view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                FontUtils.setTypeFace(applicationContext, viewGroup.getChildAt(i), tmpTf, applyToAllChildren, useFontInTag);
            }
            return true;

        } else {
            // respeta si el view/text view tienes puesto en el tag la palabra "keep-font" (reservada)
            if (view instanceof TextView && !"keep-font".equals(tag)) {
                ((TextView) view).setTypeface(tmpTf);
                return true;

            } else if (view instanceof Button && !"keep-font".equals(tag)) {
                ((Button) view).setTypeface(tmpTf);
                return true;

            }
        }

        return false;

    }

    public static boolean setTypeFace(Context applicationContext, View view, Font font, boolean applyToAllChildren, boolean useFontInTag) {
        return setTypeFace(applicationContext, view, getTypeface(applicationContext, font), applyToAllChildren, useFontInTag);
    }

    private static final String TTF_EXTENSION = ".ttf";

    /**
     * Each constant holds a file name inside the assets "fonts/" folder. getFontName gives the
     * bare name used as the cache key, and getFontFullAssetsPath gives the path relative to
     * assets.
     */
    public enum Font {
        LATO_BOLD("Lato-Bold.ttf"),
        LATO_REGULAR("Lato-Regular.ttf"),
        MONTSERRAT_BOLD("Montserrat-Bold.ttf");

        protected String name;

        Font(String name) {
            this.name = name;
        }

        public String getFontName() {
            return name;
        }

        public String getFontFullAssetsPath() {
            return Font.PATH + name;
        }

        public static final String PATH = "fonts/";


    }
}
